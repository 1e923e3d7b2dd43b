package com.teldeto.Irinarimescelmaibundj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** A screen starts and lists its tracks through its playlist manager; each screen's test class extends this. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenStartTest {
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
        Host.write(file, Host.read(file).replace("Tone Two", "Saved Tone"));
        ActivityController<? extends Activity> second = host.start(screen);
        assertEquals("Saved Tone", Host.rowTitles(second.get())[1]);
    }
}
