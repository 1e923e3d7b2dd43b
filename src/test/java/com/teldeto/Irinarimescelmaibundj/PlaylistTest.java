/*
 * Checks when a screen uses its saved playlist file and when it builds its list again, on both
 * list screens. savedAndEdited starts the screen once so it writes its file, then edits one title
 * in that file. A screen started later shows the edited title only if it used the file. A
 * backdated file, a malformed file and the Refresh menu item all bring back the list in
 * ScreenStartTest.TRACKS.
 */
package com.teldeto.Irinarimescelmaibundj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/** The saved playlist's staleness rule and the Refresh action, on both screens that have them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistTest {
    static final String[] TRACKS = ScreenStartTest.TRACKS;
    private final Class<? extends Activity> screen;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio368659.class}, {Audio368675.class}});
    }

    public PlaylistTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    /** Starts the screen once, then renames track 2 in the file it saved and, with age > 0, backdates the file. */
    private File savedAndEdited(Host host, long ageMillis) throws Exception {
        // Pausing, stopping and destroying the first screen and then settling lets it write its
        // file before the edit.
        host.start(screen).pause().stop().destroy();
        host.settle();
        File file = host.playlistFile(screen);
        // The renamed title is the marker: Saved Tone at row 1 means the file was used, and TRACKS
        // means the list was built again.
        JSONObject json = new JSONObject(Host.read(file).replace("Tone Two", "Saved Tone"));
        if (ageMillis > 0) {
            json.put("savedAt", System.currentTimeMillis() - ageMillis);
        }
        Host.write(file, json.toString());
        return file;
    }

    @Test
    public void fileOlderThanADayIsExpandedAgain() throws Exception {
        Host host = new Host();
        // 25 hours, past the one-day limit.
        savedAndEdited(host, 25L * 3600 * 1000);
        assertArrayEquals(TRACKS, Host.rowTitles(host.start(screen).get()));
    }

    @Test
    public void malformedFileIsExpandedAgain() throws Exception {
        Host host = new Host();
        Host.write(savedAndEdited(host, 0), "{\"items\": [");
        assertArrayEquals(TRACKS, Host.rowTitles(host.start(screen).get()));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        Host host = new Host();
        savedAndEdited(host, 0);
        ActivityController<? extends Activity> controller = host.start(screen);
        assertEquals("Saved Tone", Host.rowTitles(controller.get())[1]);

        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        host.settle();
        assertArrayEquals(TRACKS, Host.rowTitles(controller.get()));
    }
}
