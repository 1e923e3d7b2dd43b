/*
 * Robolectric tests of Audio368663 through the shared Host helper. They start the screen, drive it
 * with clicks, context-menu picks and lifecycle changes, then read back views, dialogs and player
 * state. Bundled tracks are faked by routing every asset descriptor to one shadow source with a
 * fixed duration and tags. Stream status pages come from a loopback HttpServer that counts
 * requests. Tests that need their own tracks write a playlist file before the screen starts, and
 * the server, when started, is stopped after each test.
 */
package com.teldeto.Irinarimescelmaibundj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio368663: start, playback controls and Track info. */
public class Audio368663Test extends ScreenStartTest {
    /**
     * Counts requests to /7.html within one test. JUnit makes a new instance per test, so the
     * count starts at 0 each time.
     */
    private final AtomicInteger statusPageHits = new AtomicInteger();
    /**
     * Set only by startWithOwnTracks and null otherwise, which stopServer checks.
     */
    private HttpServer server;

    public Audio368663Test() {
        super(Audio368663.class);
    }

    @Before
    public void bundledTracks() {
        // Asset descriptors of the bundled tracks all stand for one playable, tagged source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // 125000 ms is the duration the screen shows as "2:05" (125 s = 2 min 5 s). The descriptor
        // offset is ignored, so every bundled track shares this duration and these tags.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(125000, 0));
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    }

    @After
    public void stopServer() {
        // stop(0) closes the server at once, without waiting for exchanges still in progress.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollow() {
        Host host = new Host();
        Audio368663 screen = host.start(Audio368663.class).get();
        // Before any click no track is shown, and the shuffle and repeat indicators are hidden.
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.indicator_shuffle).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.indicator_repeat).getVisibility());

        row(screen, 0).performClick();
        host.settle();
        assertEquals("Tone One", text(screen, R.id.track_title));
        assertEquals("2:05", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Advancing the main looper by 3500 ms moves playback 3.5 s, shown as "0:03" because
        // seconds are truncated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(AudioService.PlayerState.Paused, host.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        // Next while paused loads Tone Two and shows pause again, so the new track plays.
        screen.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals("Tone Two", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Stop leaves the player Stopped rather than Paused, with play visible.
        screen.findViewById(R.id.stop).performClick();
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, host.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aScreenThatComesBackReloadsItsSavedList() throws Exception {
        Host host = new Host();
        ActivityController<Audio368663> controller = host.start(Audio368663.class);
        // The playlist file is edited while the screen is stopped. Row 1 must show the edited
        // title after the restart, which proves the list was read back from that file.
        controller.pause().stop();
        host.settle();
        File file = host.playlistFile(screen);
        Host.write(file, Host.read(file).replace("Tone Two", "Saved Tone"));
        controller.restart().resume();
        host.settle();
        assertEquals("Saved Tone", Host.rowTitles(controller.get())[1]);
    }

    @Test
    public void trackInfoShowsABundledTracksTags() throws Exception {
        Host host = new Host();
        Audio368663 screen = host.start(Audio368663.class).get();
        // Row 0 is a bundled track, so artist, album and year come from the shadow tags set in
        // bundledTracks. The stream heading stays hidden.
        Dialog info = trackInfo(host, screen, 0);
        assertEquals("Tone One", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("Test Tones", text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void trackInfoSurvivesRotationsDuringTheLookupAndWhileShown() throws Exception {
        Host host = new Host();
        ActivityController<Audio368663> controller = host.start(Audio368663.class);
        // The screen turns before the lookup reports back: the new screen looks the track up again.
        pickTrackInfo(controller.get(), 1);
        host.rotate(controller);
        // The dialog found here belongs to the recreated screen and shows row 1, Tone Two, with
        // the shared shadow tags.
        Dialog info = waitForInfoDialog(host);
        assertEquals("Tone Two", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));

        // This second rotation happens while the dialog shows. A new Dialog instance must reappear
        // with the same title, artist and description.
        host.rotate(controller);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertNotSame(info, restored);
        assertTrue(restored.isShowing());
        assertEquals("Tone Two", text(restored, R.id.title_text));
        assertEquals("Tone Maker", text(restored, R.id.artist_text));
        assertEquals("Another short bundled tone", text(restored, R.id.description_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusPage() throws Exception {
        Host host = new Host();
        // The record maps to 12 current, 1 status (shown as online), 20 peak, 100 max, 9 unique
        // listeners and 128 kbps. The song title is appended to the stream title after a blank
        // line.
        Audio368663 screen = startWithOwnTracks(host, "<html><body>12,1,20,100,9,128,Night Song</body></html>");
        Dialog info = trackInfo(host, screen, 1);
        String nl = System.lineSeparator();
        assertEquals("Live Stream" + nl + nl + "Night Song", text(info, R.id.title_text));
        assertEquals(String.join(nl, "Status: online", "Listeners: 12 (9 unique)", "Peak listeners: 20", "Max listeners: 100",
                "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
        // A live stream row shows no artist line, and its description comes from the playlist
        // item.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("On the air", text(info, R.id.description_text));
    }

    @Test
    public void aStreamWhoseStatusPageIsNoRecordIsNotAskedAgain() throws Exception {
        Host host = new Host();
        // Text without commas splits into one field, fewer than the seven needed, so
        // StreamInfoTask reports BAD_HTML for this URL.
        Audio368663 screen = startWithOwnTracks(host, "<html><body>Not a status record</body></html>");
        Dialog info = trackInfo(host, screen, 1);
        assertEquals("Live Stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.cancel();

        // A second Track info still opens a dialog, but the server count stays at 1, so the URL
        // was not fetched again.
        Dialog again = trackInfo(host, screen, 1);
        assertTrue(again.isShowing());
        assertEquals("Live Stream", text(again, R.id.title_text));
        assertEquals(1, statusPageHits.get());
    }

    @Test
    public void trackInfoOfABundledTrackThatCannotBeOpenedShowsTheItemsOwnTexts() throws Exception {
        Host host = new Host();
        // Only row 0 is looked up here, so the empty status page is never requested. missing.wav
        // is not among the assets, so the dialog falls back to the playlist item's own title and
        // description.
        Audio368663 screen = startWithOwnTracks(host, "");
        Dialog info = trackInfo(host, screen, 0);
        assertEquals("Lost Tone", text(info, R.id.title_text));
        assertEquals("Not in the assets", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /** Starts the screen on a saved playlist of a missing bundled track and a live stream of this test's server. */
    private Audio368663 startWithOwnTracks(Host host, String statusPage) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address. The port is read back
        // below to build the stream URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            statusPageHits.incrementAndGet();
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            // A text/html type passes StreamInfoTask's content-type check. The known length sends
            // the body as one fixed-length response.
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        // A saved playlist with formatVersion 1, the activity class name as id, the asset folder
        // and current index 0, followed by one ASSET item and one LIVE_STREAM item.
        String json = "{\"formatVersion\":1,\"id\":\"" + Audio368663.class.getName() + "\","
                + "\"folder\":\"Audio368663/playlist_835610_702461_368663\",\"currentIndex\":0,\"items\":["
                + "{\"url\":\"missing.wav\",\"title\":\"Lost Tone\",\"description\":\"Not in the assets\",\"type\":\"ASSET\"},"
                + "{\"url\":\"" + live + "\",\"title\":\"Live Stream\",\"description\":\"On the air\",\"type\":\"LIVE_STREAM\"}]}";
        Host.write(host.playlistFile(screen), json);
        Audio368663 screen = host.start(Audio368663.class).get();
        // Two rows show the screen loaded exactly this file's items.
        assertEquals(2, Host.rowTitles(screen).length);
        return screen;
    }

    /**
     * Opens Track info for one row and returns the dialog once it shows.
     */
    private static Dialog trackInfo(Host host, Audio368663 screen, int index) throws Exception {
        pickTrackInfo(screen, index);
        return waitForInfoDialog(host);
    }

    /** Picks Track info from the context menu that the row builds. */
    private static void pickTrackInfo(Audio368663 screen, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        // findItem looks the item up by id, so this relies on the row's menu using the row index
        // as the Track info id. The title check catches a mismatch.
        MenuItem item = menu.findItem(index);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
        // Calls the screen's handler directly, as a real menu pick would.
        screen.onContextItemSelected(item);
    }

    private static Dialog waitForInfoDialog(Host host) throws Exception {
        // Also requires title_text, so a showing dialog with another layout does not end the wait.
        host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static View row(Audio368663 screen, int index) {
        Host.rowTitles(screen);
        // getChildAt counts laid-out child views, so index matches the list position only while
        // the list shows its first row.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private static String text(Audio368663 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
