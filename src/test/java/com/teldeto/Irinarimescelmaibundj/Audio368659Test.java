/*
 * Has no tests of its own; every test comes from ScreenStartTest with Audio368659 as its screen.
 */
package com.teldeto.Irinarimescelmaibundj;

/** Starts Audio368659 in the Robolectric host. */
public class Audio368659Test extends ScreenStartTest {
    public Audio368659Test() {
        super(Audio368659.class);
    }
}
