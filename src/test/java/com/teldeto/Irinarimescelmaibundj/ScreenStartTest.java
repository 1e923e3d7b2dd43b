/*
 * Shared start-up tests run against whichever screen class a subclass passes in. Each test builds
 * a fresh Host, starts the screen through it and checks three things: the rows shown and the
 * playlist file left behind, how a cancel sent mid-load ends, and that no service binding outlives
 * the activity. Subclasses only choose the activity, and all other state is local to each test.
 */
package com.teldeto.Irinarimescelmaibundj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A screen starts, lists its tracks through its playlist manager and lets its services go when it stops; each screen's test class extends this. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenStartTest {
    /**
     * Row titles every screen must show, in this order, after expanding its default playlist; the
     * first test reads index 1, so Tone Two must stay second.
     */
    static final String[] TRACKS = {"Tone One", "Tone Two", "Remote Track", "Live Stream"};
    final Class<? extends Activity> screen;

    ScreenStartTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Test
    public void firstStartExpandsAndSavesThenNextStartLoadsTheFile() throws Exception {
        Host host = new Host();
        ActivityController<? extends Activity> first = host.start(screen);
        assertArrayEquals(TRACKS, Host.rowTitles(first.get()));
        assertTrue(host.playlistFile(screen).exists());
        first.pause().stop().destroy();
        host.settle();

        File file = host.playlistFile(screen);
        // Renaming row 1 only inside the saved file proves the second start read that file, since
        // a fresh expansion would bring back Tone Two.
        Host.write(file, Host.read(file).replace("Tone Two", "Saved Tone"));
        ActivityController<? extends Activity> second = host.start(screen);
        assertEquals("Saved Tone", Host.rowTitles(second.get())[1]);
    }

    @Test
    public void aCancelBetweenTheLoadAndTheExpansionEndsItAsCancelledOnce() throws Exception {
        Host host = new Host();
        String prefix = "com.teldeto.Irinarimescelmaibundj." + screen.getSimpleName() + ".PlaylistManager.";
        // Explicit intent aimed at the class named after the screen with _PlaylistManager
        // appended, using the same per-screen action prefix as the filter below.
        Intent cancel = new Intent(prefix + "action.CANCEL", null, host.app, Class.forName(screen.getName() + "_PlaylistManager"));
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<String> errors = new ArrayList<>();
        // Registered before the screen's own receiver, so the cancel reaches the manager before the screen asks it to expand.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                    host.begin(cancel);
                } else {
                    // An ERROR broadcast carries its reason in the STATUS extra; collecting every
                    // one lets the final check prove exactly one ended the load, not zero or two.
                    errors.add(intent.getStringExtra("com.teldeto.Irinarimescelmaibundj.PlaylistManager.extra.STATUS"));
                }
            }
        }, filter);
        host.start(screen);
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
    }

    @Test
    public void aScreenStoppedBeforeItsServicesConnectStillUnbindsThem() {
        Host host = new Host();
        // Built directly rather than through Host and stopped right after start, so stop and
        // destroy run before a bound service can have connected.
        Robolectric.buildActivity(screen).create().start().stop().destroy();
        host.settle();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }
}
