/*
 * Exercises the Track info entry of a row's long-press menu on both screen classes. Before each
 * test a nine-item playlist is written to the screen's private file and the screen is started, so
 * rows 0 to 8 map to the items in setUp order. Loopback HTTP servers answer the live-stream
 * lookups and count their hits, which lets tests tell a remembered bad page from a retried failed
 * connection. The helpers ask, info and section drive the menu, wait for the info dialog and read
 * its sections.
 */
package com.teldeto.Irinarimescelmaibundj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from the context menu: the wait dialog, the lookups behind it, and the info dialog. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String HTML = "text/html";
    private static final String GOOD = "<html><body>12,1,30,100,9,128,Song, with comma &amp; more</body></html>";
    private static final String BROKEN = "<html><body>Server is busy</body></html>";
    /**
     * Lines in the title and status sections are joined with this separator, so expected texts are
     * built with it.
     */
    private static final String NL = System.getProperty("line.separator");

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Every test runs once per screen class; the {0} name puts the class into each test's
        // display name.
        return Arrays.asList(new Object[][] {{Audio368659.class}, {Audio368675.class}});
    }

    private final Class<? extends Activity> screenClass;
    private final List<HttpServer> servers = new ArrayList<>();
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /**
     * Eighty-one lines, enough for the info dialog's scroll view to scroll to 40 and for the whole
     * text to be compared after a rotation.
     */
    private String longDescription;

    public TrackInfoTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    /** A stream server on a free loopback port that answers every path (its /7.html) with one page. */
    private final class Page {
        final AtomicInteger hits = new AtomicInteger();
        /**
         * When set, each request blocks here until the latch is counted down, which keeps a lookup
         * in flight while a test acts.
         */
        final CountDownLatch gate;
        final int port;
        /**
         * Written on the server's handler thread and read by the test thread, hence volatile.
         */
        volatile String path;
        volatile String agent;

        Page(int port, int status, String type, String body, CountDownLatch gate) throws IOException {
            this.gate = gate;
            // Port 0 lets the system pick a free port; the real one is read back after start.
            // Passing an old port restarts a server there.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", exchange -> answer(exchange, status, type, body));
            server.start();
            servers.add(server);
            this.port = server.getAddress().getPort();
        }

        private void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
            // Counted before waiting on the gate, so a test can see a request has arrived while
            // its answer is still held.
            hits.incrementAndGet();
            path = exchange.getRequestURI().getPath();
            agent = exchange.getRequestHeaders().getFirst("User-Agent");
            try {
                if (gate != null) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupted wait is wrapped in
                // one.
                throw new IOException(e);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // The body length is sent up front, so the response uses a fixed length rather than
            // chunks.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }

        String url(String path) {
            return "http://127.0.0.1:" + port + path;
        }
    }

    private Page radio;
    private Page broken;
    private Page missing;
    private Page garbled;
    private Page dead;
    private Page slow;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Every file-descriptor data source becomes the key "asset", so metadata added under that
        // key applies to any bundled track opened by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        radio = new Page(0, 200, HTML, GOOD, null);
        broken = new Page(0, 200, HTML, BROKEN, null);
        missing = new Page(0, 404, HTML, "<html><body>Not found</body></html>", null);
        // The first field is not a number, so this page should be judged malformed even though its
        // shape matches GOOD.
        garbled = new Page(0, 200, HTML, "<html><body>n/a,1,30,100,9,128,Song</body></html>", null);
        dead = new Page(0, 200, HTML, GOOD, null);
        // Stops the server just created for dead but keeps its port, so lookups for the Dead row
        // fail to connect until a test starts a Page on that port again.
        servers.remove(servers.size() - 1).stop(0);
        slow = new Page(0, 200, HTML, BROKEN, new CountDownLatch(1));
        StringBuilder text = new StringBuilder("A long description");
        for (int i = 0; i < 80; i++) {
            text.append('\n').append("line ").append(i);
        }
        longDescription = text.toString();
        // Row order matters: tests address items by position, e.g. row 2 is Radio and row 8 is
        // Slow. Lost names a file that is not bundled.
        JSONArray items = new JSONArray()
                .put(item("track1.wav", "Tone", longDescription, "ASSET"))
                .put(item(radio.url("/remote.mp3"), "Remote", "A remote file", "REMOTE"))
                .put(item(radio.url("/;stream.mp3"), "Radio", "A live stream", "LIVE_STREAM"))
                .put(item(broken.url("/"), "Broken", null, "LIVE_STREAM"))
                .put(item(missing.url("/"), "Missing", null, "LIVE_STREAM"))
                .put(item(garbled.url("/"), "Garbled", null, "LIVE_STREAM"))
                .put(item(dead.url("/"), "Dead", null, "LIVE_STREAM"))
                .put(item("lost.wav", "Lost", "Not bundled", "ASSET"))
                .put(item(slow.url("/"), "Slow", null, "LIVE_STREAM"));
        String name = screenClass.getSimpleName();
        JSONObject playlist = new JSONObject()
                .put("formatVersion", 1)
                .put("savedAt", System.currentTimeMillis())
                .put("id", screenClass.getName())
                .put("folder", name + "/playlist_835610_702461_" + name.substring(5))
                .put("items", items);
        // Mode 0 is private; the file is written before the screen starts, so this playlist is
        // what the screen loads, with no expansion of its default.
        try (OutputStream out = host.app.openFileOutput(name + "_playlist.json", 0)) {
            out.write(playlist.toString().getBytes(StandardCharsets.UTF_8));
        }
        controller = host.start(screenClass);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // Releases any handler still blocked on the slow page before the servers stop, otherwise
        // stop could wait on that thread.
        slow.gate.countDown();
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private static JSONObject item(String url, String title, String description, String type) throws Exception {
        return new JSONObject().put("url", url).put("title", title).put("description", description).put("type", type);
    }

    /** Long-presses a row, picks Track info from the menu the app built, and returns the wait dialog. */
    private Dialog ask(int row) {
        Host.rowTitles(screen);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Row must already have a child view at that index; only rows laid out on screen can be
        // long-pressed.
        assertTrue(list.getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        int i = 0;
        // Finds the entry by its string rather than its position, so reordering the menu does not
        // break tests; a menu without it runs past the adapter's end.
        while (!((MenuItem) items.getItem(i)).getTitle().equals(screen.getString(R.string.audio_context_menu_track_info))) {
            i++;
        }
        shadowOf(menu).clickOnItem(i);
        Dialog wait = ShadowDialog.getLatestDialog();
        // The lookup must be pending at this point: the latest dialog has to be a showing
        // ProgressDialog, not the info dialog.
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        return wait;
    }

    /** Waits for the info dialog to show. */
    private Dialog info() throws Exception {
        // Only the info dialog has a title_text view, which tells it apart from the wait dialog
        // that is latest until the lookup finishes.
        host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        // After a rotation this proves the dialog belongs to the new activity, not to the
        // destroyed one.
        assertSame(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a dialog section, or null when the section is hidden. */
    private static String section(Dialog dialog, int headingId, int textId) {
        TextView text = dialog.findViewById(textId);
        boolean shown = text.getVisibility() == View.VISIBLE;
        // A heading and its text must be shown or hidden together; a mismatch fails here.
        assertEquals(shown, dialog.findViewById(headingId).getVisibility() == View.VISIBLE);
        return shown ? text.getText().toString() : null;
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    /** Asks for the info of a row and returns the info dialog once it shows. */
    private Dialog infoOf(int row) throws Exception {
        ask(row);
        return info();
    }

    private static String status(Dialog dialog) {
        return section(dialog, R.id.shoutcast_heading, R.id.shoutcast_text);
    }

    @Test
    public void bundledTrackShowsItsMetadata() throws Exception {
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog dialog = infoOf(0);
        assertEquals("Tone", title(dialog));
        assertEquals("The Artist", section(dialog, R.id.artist_heading, R.id.artist_text));
        assertEquals("The Album", section(dialog, R.id.album_heading, R.id.album_text));
        assertEquals("1999", section(dialog, R.id.year_heading, R.id.year_text));
        assertNull(status(dialog));
        assertEquals(longDescription, section(dialog, R.id.description_heading, R.id.description_text));
    }

    @Test
    public void remoteFileShowsItsMetadata() throws Exception {
        DataSource remote = DataSource.toDataSource(radio.url("/remote.mp3"));
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Dialog dialog = infoOf(1);
        assertEquals("Remote", title(dialog));
        assertEquals("Remote Artist", section(dialog, R.id.artist_heading, R.id.artist_text));
        assertNull(section(dialog, R.id.album_heading, R.id.album_text));
        assertEquals("2001", section(dialog, R.id.year_heading, R.id.year_text));
        assertNull(status(dialog));
        assertEquals("A remote file", section(dialog, R.id.description_heading, R.id.description_text));
        // Remote file metadata comes from the shadow retriever, so the server must see no request
        // at all.
        assertEquals(0, radio.hits.get());
    }

    @Test
    public void liveStreamShowsItsStatusPageAndAMalformedPageIsNotAskedAgain() throws Exception {
        Dialog dialog = infoOf(2);
        // The lookup asks for /7.html on the stream's host whatever path the item has, and sends a
        // browser-like User-Agent.
        assertEquals("/7.html", radio.path);
        assertTrue(radio.agent.startsWith("Mozilla"));
        // GOOD yields Listeners 12 (9 unique), peak 30, max 100 and 128 kbps; everything after the
        // sixth comma is the song, commas kept and &amp; turned into &.
        assertEquals("Radio" + NL + NL + "Song, with comma & more", title(dialog));
        assertEquals("Status: online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", status(dialog));
        assertNull(section(dialog, R.id.artist_heading, R.id.artist_text));
        assertEquals("A live stream", section(dialog, R.id.description_heading, R.id.description_text));
        dialog.cancel();

        for (int i = 0; i < 2; i++) {
            dialog = infoOf(3);
            assertEquals("Broken", title(dialog));
            assertNull(status(dialog));
            dialog.cancel();
        }
        // The busy page was fetched once and shown with no status both times, so a malformed page
        // is remembered and not asked for again.
        assertEquals(1, broken.hits.get());
    }

    @Test
    public void cancellingTheWaitStopsTheLookupAndMarksNothingBad() throws Exception {
        Dialog wait = ask(8);
        // Waits until the slow server holds the request, so the cancel lands during the lookup.
        host.waitFor(() -> slow.hits.get() == 1);
        wait.cancel();
        assertFalse(wait.isShowing());
        slow.gate.countDown();
        CountDownLatch drained = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this latch trips only after
        // everything queued on it earlier, giving the cancelled lookup time to finish before the
        // checks.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        host.settle();
        // No info dialog appeared after the cancel; the cancelled wait dialog is still the latest.
        assertSame(wait, ShadowDialog.getLatestDialog());

        assertEquals("Slow", title(infoOf(8)));
        // A second request proves the cancelled lookup was not recorded as a bad page.
        assertEquals(2, slow.hits.get());
    }

    @Test
    public void infoDialogSurvivesARotationWithItsTextAndScrollPosition() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        Dialog dialog = infoOf(0);
        // Settles the dialog's layout before scrolling, otherwise the scroll position could be
        // lost.
        host.settle();
        ScrollView scroll = dialog.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 40);
        assertEquals(40, scroll.getScrollY());
        controller.recreate();
        screen = controller.get();
        dialog = info();
        assertEquals("Tone", title(dialog));
        assertEquals("The Artist", section(dialog, R.id.artist_heading, R.id.artist_text));
        assertEquals(longDescription, section(dialog, R.id.description_heading, R.id.description_text));
        // Offset 40 only survives because the long description makes the content taller than the
        // view.
        assertEquals(40, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void badPagesAreRememberedAcrossRotationButAFailedConnectionIsRetried() throws Exception {
        for (int i = 0; i < 2; i++) {
            assertNull(status(infoOf(5)));
            ShadowDialog.getLatestDialog().cancel();
        }
        // Two asks, one hit: the garbled page is remembered as bad.
        assertEquals(1, garbled.hits.get());

        infoOf(4).cancel();
        controller.recreate();
        screen = controller.get();
        host.settle();
        assertNull(status(infoOf(4)));
        ShadowDialog.getLatestDialog().cancel();
        // The 404 for Missing was fetched before the rotation and not after, so bad pages are
        // remembered across recreation.
        assertEquals(1, missing.hits.get());

        assertNull(status(infoOf(6)));
        ShadowDialog.getLatestDialog().cancel();
        infoOf(4).cancel();
        // The failed connection to Dead did not reset what is remembered about Missing.
        assertEquals(1, missing.hits.get());
        new Page(dead.port, 200, HTML, GOOD, null);
        // Dead is asked again after its server comes back, so a failed connection is not
        // remembered as bad and the retry shows the status.
        assertTrue(status(infoOf(6)).startsWith("Status: online"));
    }

    @Test
    public void unreadableFilesShowTitleAndDescriptionOnly() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        assertEquals("The Artist", section(infoOf(0), R.id.artist_heading, R.id.artist_text));
        ShadowDialog.getLatestDialog().cancel();

        Dialog dialog = infoOf(7);
        assertEquals("Lost", title(dialog));
        assertNull(section(dialog, R.id.artist_heading, R.id.artist_text));
        assertEquals("Not bundled", section(dialog, R.id.description_heading, R.id.description_text));
        dialog.cancel();

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(radio.url("/remote.mp3")),
                new IllegalArgumentException("unreadable"));
        dialog = infoOf(1);
        assertEquals("Remote", title(dialog));
        assertNull(section(dialog, R.id.artist_heading, R.id.artist_text));
        assertNull(section(dialog, R.id.year_heading, R.id.year_text));
    }

    @Test
    public void rotationDuringTheWaitStartsTheLookupAgain() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ask(0);
        // Recreated while the wait dialog is up and before the lookup finishes; the new screen
        // must still end with the info dialog.
        controller.recreate();
        screen = controller.get();
        host.settle();
        Dialog dialog = info();
        assertEquals("Tone", title(dialog));
        assertEquals("The Artist", section(dialog, R.id.artist_heading, R.id.artist_text));
    }
}
