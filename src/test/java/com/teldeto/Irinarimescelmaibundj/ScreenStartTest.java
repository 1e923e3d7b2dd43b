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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A screen starts and lists its tracks through its playlist manager; each screen's test class extends this. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenStartTest {
    static final String[] TRACKS = {"Tone One", "Tone Two", "Remote Track", "Live Stream"};
    final Class<? extends Activity> screen;

    ScreenStartTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    File playlistFile(Host host) {
        return host.app.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
    }

    static void replaceInFile(File file, String from, String to) throws Exception {
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), json.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstStartExpandsAndSavesThenNextStartLoadsTheFile() throws Exception {
        Host host = new Host();
        ActivityController<? extends Activity> first = host.start(screen);
        assertArrayEquals(TRACKS, Host.rowTitles(first.get()));
        assertTrue(playlistFile(host).exists());
        first.pause().stop().destroy();
        host.settle();

        replaceInFile(playlistFile(host), "Tone Two", "Saved Tone");
        ActivityController<? extends Activity> second = host.start(screen);
        assertEquals("Saved Tone", Host.rowTitles(second.get())[1]);
    }
}
