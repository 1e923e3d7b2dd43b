/*
 * Passes Audio368675.class to the ScreenStartTest constructor, which takes the screen to start.
 */
package com.teldeto.Irinarimescelmaibundj;

/** Starts Audio368675 in the Robolectric host. */
public class Audio368675Test extends ScreenStartTest {
    public Audio368675Test() {
        super(Audio368675.class);
    }
}
