/*
 * Tests playback on both list screens, running once per screen through the parameterized runner,
 * with the other screen passed as a second parameter. setUp builds a Host, writes the same
 * four-track playlist file for both screens and registers each track's media info with
 * ShadowMediaPlayer. The real AudioService then plays simulated sources. The helpers tap rows,
 * buttons and menus and then settle the Host. idle moves the main looper's clock forward so the
 * shadow player's position advances. The assertions read the control bar's texts, whether play or
 * pause is visible, and each row's state icon.
 */
package com.teldeto.Irinarimescelmaibundj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * Playback on both list screens: each screen plays its own saved playlist (two remote files, a bundled asset and a
 * live stream, all registered with ShadowMediaPlayer) through the real AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /** Nothing fetches these: ShadowMediaPlayer plays the sources registered with it. */
    static final String BASE = "http://127.0.0.1:9/";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds a name, the screen under test and the other screen; the name fills {0} in
        // the test's display name.
        return Arrays.asList(new Object[][] {
                {"Audio368659", Audio368659.class, Audio368675.class},
                {"Audio368675", Audio368675.class, Audio368659.class}});
    }

    final Class<? extends Activity> screen;
    final Class<? extends Activity> otherScreen;
    Host host;
    Activity activity;

    public PlaybackTest(String name, Class<? extends Activity> screen, Class<? extends Activity> otherScreen) {
        this.screen = screen;
        this.otherScreen = otherScreen;
    }

    @Before
    public void setUp() throws Exception {
        // The Host comes first, because it resets LocalBroadcastManager and binds the services
        // before any file or screen exists.
        host = new Host();
        writePlaylist(screen, BASE);
        // The other screen gets the same playlist, so the download test can start it and play its
        // list.
        writePlaylist(otherScreen, BASE);
        // Every bundled asset the service opens counts as the one source "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Durations are in ms: 3725000 is 1:02:05, 65000 is 1:05, 5000 and 10000 are 0:05 and
        // 0:10. The second argument, 0, is the preparation delay, so each source is ready at once.
        media(BASE + "one.mp3", new ShadowMediaPlayer.MediaInfo(3725000, 0));
        media(BASE + "two.mp3", new ShadowMediaPlayer.MediaInfo(65000, 0));
        media("asset", new ShadowMediaPlayer.MediaInfo(5000, 0));
        media(BASE + "live", new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** The screen's saved playlist: One and Two (remote), Tone (bundled asset), Radio (live stream). */
    void writePlaylist(Class<? extends Activity> owner, String base) throws Exception {
        String screenName = owner.getSimpleName();
        // The list shows the items in this order, and the tests address them by index: 0 One, 1
        // Two, 2 Tone, 3 Radio.
        JSONArray items = new JSONArray().put(item("One", base + "one.mp3", "REMOTE")).put(item("Two", base + "two.mp3", "REMOTE"))
                .put(item("Tone", "track1.wav", "ASSET")).put(item("Radio", base + "live", "LIVE_STREAM"));
        // savedAt is now, so the file counts as fresh and the screens use it; PlaylistTest shows
        // that a file older than a day is expanded again.
        JSONObject json = new JSONObject().put("formatVersion", 1).put("savedAt", System.currentTimeMillis())
                .put("id", owner.getName()).put("items", items)
                .put("folder", screenName + "/playlist_835610_702461_" + screenName.substring(5));
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file at the path that
        // Host.playlistFile returns.
        try (FileOutputStream out = host.app.openFileOutput(screenName + "_playlist.json", 0)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    static JSONObject item(String title, String url, String type) throws Exception {
        return new JSONObject().put("title", title).put("url", url).put("type", type);
    }

    static void media(String source, ShadowMediaPlayer.MediaInfo info) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
    }

    static void failing(String source) {
        ShadowMediaPlayer.addException(DataSource.toDataSource(source), new IOException("unreadable"));
    }

    ActivityController<? extends Activity> start() {
        ActivityController<? extends Activity> controller = host.start(screen);
        activity = controller.get();
        return controller;
    }

    void idle(int ms) {
        // idleFor moves the main looper's clock forward by ms and runs everything due in that
        // span, such as position updates and track ends. settle then runs any services they
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    View row(int i) {
        // rowTitles is called for its measure and layout pass, so that row i exists as a child
        // before it is read.
        Host.rowTitles(activity);
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(i);
    }

    void tapRow(int i) {
        row(i).performClick();
        host.settle();
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /** Picks an options-menu entry (also one in a sub-menu) as the toolbar does. */
    void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.settle();
    }

    boolean menuChecked(int id) {
        // Invalidating and settling makes the screen rebuild its menu, so the check state shows
        // the current mode and not the state of the last build.
        activity.invalidateOptionsMenu();
        host.settle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).isChecked();
    }

    /** Long-presses the row and picks the context-menu entry with this title. */
    void contextMenu(int row, String title) {
        assertTrue(row(row).showContextMenu());
        // The long-press context menu appears as an AlertDialog whose list adapter holds
        // MenuItems, which are matched by their title text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = dialog.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(((MenuItem) entries.getItem(i)).getTitle().toString())) {
                shadowOf(dialog).clickOnItem(i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no context-menu entry " + title);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The drawable resource of an image view. */
    static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The row's state marker, or 0 when the row is not marked. */
    int rowIcon(int i) {
        ImageView marker = row(i).findViewById(R.id.row_indicator);
        // A hidden marker counts as 0, whatever drawable is still set on it.
        return marker.getVisibility() == View.VISIBLE ? icon(marker) : 0;
    }

    void assertPlaying(String title) {
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    void assertStopped(String title) {
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    String shared() {
        // Consumes the next started activity, so each share must be read by its own call.
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappedTrackPlaysWithItsTimesAndTheSeekBarSeeks() {
        start();
        tapRow(0);
        assertPlaying("One");
        // Times show as m:ss, or h:mm:ss past an hour: 3725000 ms is 1 h 2 min 5 s, shown as
        // 1:02:05.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("1:02:05", text(R.id.time_total));
        assertEquals(android.R.drawable.ic_media_play, rowIcon(0));
        assertEquals(0, rowIcon(1));

        // After 5.5 s of clock the time reads 0:05, because only whole seconds are shown.
        idle(5500);
        assertEquals("0:05", text(R.id.time_current));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(3725000, seekBar.getMax());
        // Acts as a user drag to 65000 ms. One second later the bar is past that point, which
        // shows the seek reached the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        idle(1000);
        assertTrue(seekBar.getProgress() > 65000);
    }

    @Test
    public void pauseResumeNextPreviousAndStopFromTheControlBarAndTheMenu() {
        start();
        tapRow(0);
        idle(3500);
        tap(R.id.pause);
        assertStopped("One");
        assertEquals(android.R.drawable.ic_media_pause, rowIcon(0));
        idle(500);
        // Half a second into the pause the current time is hidden; once play resumes it shows
        // again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        idle(2500);
        tap(R.id.play);
        idle(1000);
        assertPlaying("One");
        // 3.5 s played, 3 s paused, then 1 s played: 4.5 s into the track, shown as 0:04.
        assertEquals("0:04", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        tap(R.id.next);
        assertPlaying("Two");
        assertEquals(android.R.drawable.ic_media_play, rowIcon(1));
        tap(R.id.prev);
        assertPlaying("One");
        tap(R.id.stop);
        assertStopped("");
        assertEquals(android.R.drawable.presence_invisible, rowIcon(0));

        tapRow(1);
        menu(R.id.stop);
        assertStopped("");
    }

    @Test
    public void trackEndPlaysByTheRepeatMode() {
        start();
        tapRow(1);
        // Two lasts 65 s, so 65.5 s plays it out and the next row, Tone, starts.
        idle(65500);
        assertPlaying("Tone");
        tap(R.id.indicator_repeat); // one track
        // Tone lasts 5 s. With repeat one it starts again at its end, so the time is back to 0:00.
        idle(5500);
        assertPlaying("Tone");
        assertEquals("0:00", text(R.id.time_current));
        tap(R.id.indicator_repeat); // all tracks
        tapRow(3);
        // Radio is the last row and lasts 10 s here. With repeat all its end wraps to the first
        // row, One; with repeat off the same end stops with no track.
        idle(10500);
        assertPlaying("One");
        tap(R.id.indicator_repeat); // off
        tapRow(3);
        idle(10500);
        assertStopped("");
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusChangeTheModeAndTheNextStartKeepsIt() {
        ActivityController<? extends Activity> first = start();
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // The shuffle indicator shows its state only by its color filter, so the filter for off is
        // kept to compare with later.
        android.graphics.ColorFilter sequential = shuffle.getColorFilter();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(sequential, shuffle.getColorFilter());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(sequential, shuffle.getColorFilter());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(repeat));

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertNotEquals(sequential, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(repeat));
        assertTrue(menuChecked(R.id.repeat_mode_all));

        // Destroying the first screen and starting a new one shows the modes were saved, not just
        // held by the old activity.
        first.pause().stop().destroy();
        host.settle();
        start();
        assertTrue(menuChecked(R.id.shuffle_mode_on));
        assertTrue(menuChecked(R.id.repeat_mode_all));
        assertNotEquals(sequential, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void shareSendsTheListeningTextOfTheCurrentOrChosenTrack() {
        start();
        tapRow(0);
        menu(R.id.share);
        // A remote track's share text has its title and URL; the bundled asset at row 2 has its
        // title alone.
        assertEquals("Listening to One " + BASE + "one.mp3", shared());
        contextMenu(2, "Share");
        assertEquals("Listening to Tone", shared());
    }

    @Test
    public void gotoCurrentTrackToastsAndATrackThatCannotOpenShowsTheErrorAndPlaybackMovesOn() {
        start();
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        // From now on two.mp3 throws when opened. Tapping Two shows its error title while playback
        // moves on to Tone, whose 0:05 length is shown and whose row, 2, is marked playing.
        failing(BASE + "two.mp3");
        tapRow(1);
        idle(500);
        assertPlaying("Unable to play Two");
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(android.R.drawable.ic_media_play, rowIcon(2));
    }

    @Test
    public void errorsSkipOnButStopWhenRepeatingOneOrOnceEveryTrackFailed() {
        // An error is scheduled 2000 ms into One. After 2.5 s the error title shows and playback
        // has moved on to Two, whose length 1:05 is displayed.
        ShadowMediaPlayer.MediaInfo breaksAt2s = new ShadowMediaPlayer.MediaInfo(3725000, 0);
        breaksAt2s.scheduleErrorAtOffset(2000, 1, -1004);
        media(BASE + "one.mp3", breaksAt2s);
        start();
        tapRow(0);
        idle(2500);
        assertPlaying("Unable to play One");
        assertEquals("1:05", text(R.id.time_total));

        // With repeat one the error does not move on: playback stops on the failing track.
        tap(R.id.indicator_repeat); // one track
        tapRow(0);
        idle(2500);
        assertStopped("Unable to play One");

        failing(BASE + "one.mp3");
        failing(BASE + "two.mp3");
        failing("asset");
        failing(BASE + "live");
        tap(R.id.indicator_repeat); // all tracks: every track is tried once, then it stops
        tapRow(2);
        // Every source now fails. From row 2 the tries wrap: Tone, Radio, One, Two. It stops on
        // Two, whose error stays shown; from row 1 the last one tried is One.
        assertStopped("Unable to play Two");
        tapRow(1);
        assertStopped("Unable to play One");
    }

    @Test
    public void tappingThePlayingTrackKeepsItGoingWhilePreviousAtTheStartRestartsIt() {
        start();
        tapRow(0);
        idle(3500);
        // Tapping the row that is already playing does not restart it: 3.5 s plus 1 s gives 0:04.
        // Previous then restarts One from the start, so one second later it reads 0:01.
        tapRow(0);
        idle(1000);
        assertEquals("0:04", text(R.id.time_current));
        tap(R.id.prev);
        idle(1000);
        assertPlaying("One");
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseWhilePreparingPausesOncePrepared() {
        // Two is registered again with a 2000 ms preparation delay, so the pause lands while the
        // player prepares. After 2.5 s it is prepared but stays paused, and row 1 shows the pause
        // marker.
        media(BASE + "two.mp3", new ShadowMediaPlayer.MediaInfo(65000, 2000));
        start();
        tapRow(1);
        assertPlaying("Two");
        tap(R.id.pause);
        idle(2500);
        assertStopped("Two");
        assertEquals(android.R.drawable.ic_media_pause, rowIcon(1));
    }

    @Test
    public void liveStreamShowsNoLengthAndIgnoresSeeking() {
        start();
        tapRow(3);
        idle(1500);
        // A live stream's total reads 0:00. The seek to 30000 ms is ignored, so 1.5 s plus 1 s of
        // play reads 0:02.
        assertEquals("0:00", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle(1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void downloadAndPlayLoadsThePlaylistItNamesAndPlaysTheDownloadedFile() throws Exception {
        // Port 0 picks a free port. The server answers every path with 4096 zero bytes as
        // audio/mpeg, which is what the cache service downloads.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[4096];
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            writePlaylist(screen, base);
            String downloaded = base + "two.mp3";
            // Only the cached file's path gets media info; the provider returns null for every
            // other source, so Two can play only from the downloaded copy.
            ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(
                    host.cache.getFilePath(downloaded))) ? new ShadowMediaPlayer.MediaInfo(65000, 0) : null);
            // The service is playing the other screen's list when the download ends.
            activity = host.start(otherScreen).get();
            // Playing the other screen's first row makes the service busy with that list, so the
            // screen under test starts with no track of its own.
            tapRow(0);
            start();
            assertEquals("No track", text(R.id.track_title));

            // Download and play on Two fetches it through AudioCacheService; once the download is
            // done, this screen's Two plays and row 1 is marked.
            contextMenu(1, "Download and play");
            assertPlaying("Two");
            assertEquals(android.R.drawable.ic_media_play, rowIcon(1));
        } finally {
            server.stop(0);
        }
    }
}
