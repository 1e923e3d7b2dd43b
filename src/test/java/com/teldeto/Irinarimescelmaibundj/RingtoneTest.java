/*
 * Tests the long-press actions that copy a track to public storage and make it the default
 * ringtone, notification or alarm sound, on both list screens. MediaRows stands in for
 * MediaStore's audio table, so a test can read back the row the app inserted and its flags.
 * RingtoneManager's defaults show which row was chosen. The tests build the context menu directly,
 * answer the dialogs, and feed back the settings screen result and the storage permission result
 * in the order the screen asks: write settings first, then storage. A local HTTP server supplies
 * remote tracks, one of which breaks off partway through its body.
 */
package com.teldeto.Irinarimescelmaibundj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Long-press a track and set it as ringtone, notification or alarm sound, with the permission steps before. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The body the server sends for remote tracks, compared byte for byte with the copied file.
     */
    private static final byte[] TONE = "remote tone bytes".getBytes(StandardCharsets.UTF_8);

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio368659", Audio368659.class}, {"Audio368675", Audio368675.class}});
    }

    private final Class<? extends Activity> screen;
    private Host host;
    private HttpServer server;
    private MediaRows media;

    /**
     * MediaStore's audio table as far as the app uses it: insert, and delete by file path. Robolectric's own fake media
     * provider throws on a delete that matches nothing, which the platform's provider does not.
     */
    public static class MediaRows extends ContentProvider {
        /**
         * Rows keyed by the id that insert returns; tests look up a default sound here by the id
         * in its URI.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();
        private long lastId;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids start at 1 and only grow, so a deleted row never has its id reused. The values
            // are copied, so later changes by the caller leave the stored row as it was.
            rows.put(++lastId, new ContentValues(values));
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // Only a selection of exactly DATA=? removes rows, namely those whose path equals
            // args[0]. Any other selection removes nothing.
            rows.values().removeIf(row -> (MediaStore.MediaColumns.DATA + "=?").equals(selection)
                    && args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            // Returns the number of rows removed, which is 0 when nothing matched, without
            // throwing.
            return before - rows.size();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public RingtoneTest(String name, Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        host = new Host();
        // Registers MediaRows under MediaStore's authority, so the app's inserts and deletes on
        // media URIs land here.
        media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        // Storage is mounted by default; job3 switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void allowWriteSettings(boolean allowed) {
        // Write settings is an app-op, not a runtime permission. MODE_ERRORED makes the check
        // fail, so the screen asks for it.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses the row: the entry with that title in the context menu the screen builds, or null. */
    private static MenuItem entry(Activity activity, int row, int title) {
        // Lays out the list so that the view holder for the row exists.
        Host.rowTitles(activity);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Building the menu from the row's view runs the screen's own context-menu setup without
        // showing a dialog. Titles are compared with the resolved string resource.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(Activity activity, int row, int title) {
        // Calls the screen's handler as a real menu pick would, then settles so the copy, any
        // download and the settings writes finish.
        activity.onContextItemSelected(entry(activity, row, title));
        host.settle();
    }

    /** The confirm dialog's message; then taps its button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE). */
    private String answerDialog(int button) {
        // The message is read before the click, because the click may dismiss the dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        host.settle();
        return message;
    }

    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    private static File publicFile(String folder, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }

    /** Checks that the default sound of the type is the MediaStore row of the file, flagged for that type only. */
    private void assertDefaultIs(int type, File file, byte[] content) throws Exception {
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        Uri uri = defaultSound(type);
        // The default must be a row under the external audio URI: rebuilding the URI from its own
        // id must give the same URI.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(uri)), uri);
        ContentValues row = media.rows.get(ContentUris.parseId(uri));
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // Each flag is true only for its own type, so a file set as the alarm is not also flagged
        // as a ringtone.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(type == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    private byte[] bundledTrack1() throws Exception {
        // The same folder pattern PlaybackTest writes: the simple name, then
        // playlist_835610_702461_, then the name without its first five characters.
        String folder = screen.getSimpleName() + "/playlist_835610_702461_" + screen.getSimpleName().substring(5);
        try (InputStream in = host.app.getAssets().open(folder + "/track1.wav")) {
            // available() is taken as the whole asset length, and one read must fill it, or the
            // assertion fails.
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    private void assertNothingSet() {
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
        assertFalse(publicFile(Environment.DIRECTORY_RINGTONES, "track1.wav").exists());
        assertFalse(publicFile(Environment.DIRECTORY_ALARMS, "track1.wav").exists());
    }

    @Test
    public void job1_bundledTrackBecomesRingtoneNotificationAndAlarm() throws Exception {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        Activity activity = host.start(screen).get();

        choose(activity, 0, R.string.audio_context_menu_ringtone);
        assertDefaultIs(RingtoneManager.TYPE_RINGTONE, publicFile(Environment.DIRECTORY_RINGTONES, "track1.wav"), bundledTrack1());
        choose(activity, 0, R.string.audio_context_menu_notification_sound);
        assertDefaultIs(RingtoneManager.TYPE_NOTIFICATION, publicFile(Environment.DIRECTORY_NOTIFICATIONS, "track1.wav"), bundledTrack1());
        choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertDefaultIs(RingtoneManager.TYPE_ALARM, publicFile(Environment.DIRECTORY_ALARMS, "track1.wav"), bundledTrack1());
        // Setting it again replaces the file's row instead of adding a second one.
        choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        // One row per type's file; a second alarm row would make this four.
        assertEquals(3, media.rows.size());
        assertDefaultIs(RingtoneManager.TYPE_ALARM, publicFile(Environment.DIRECTORY_ALARMS, "track1.wav"), bundledTrack1());
    }

    @Test
    public void job2_asksForWriteSettingsThenStorageAndCarriesOnWhenGranted() throws Exception {
        allowWriteSettings(false);
        Activity activity = host.start(screen).get();

        choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        // With write settings refused, the first pick shows the explanation. Its positive button
        // opens the system screen for this package's write-settings grant.
        assertEquals(activity.getString(R.string.write_settings_permission_request), answerDialog(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.intent.getData());
        assertEquals(50, settings.requestCode);

        allowWriteSettings(true);
        // The grant is switched on before the result comes back, as the user would do on the
        // settings screen. The screen then checks again and moves on to the storage request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);

        shadowOf(host.app).grantPermissions(STORAGE);
        // Robolectric does not answer permission requests, so the result is handed to the screen
        // here. After settling, the alarm is set just as in job1.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertDefaultIs(RingtoneManager.TYPE_ALARM, publicFile(Environment.DIRECTORY_ALARMS, "track1.wav"), bundledTrack1());
    }

    @Test
    public void job3_liveStreamAndMissingStorageAreRefusedWithTheirToasts() {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        Activity activity = host.start(screen).get();

        // Row 3 is the live stream Radio, which cannot be copied.
        choose(activity, 3, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());

        // With storage removed, the ringtone attempt stops before anything is written, so no
        // default and no file exist.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(activity, 0, R.string.audio_context_menu_ringtone);
        assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());
        assertNothingSet();
    }

    @Test
    public void withoutAPhoneOnlyTheRingtoneEntryIsHidden() {
        Activity activity = host.start(screen).get();
        // The phone type is set after the screen starts; entry builds the menu anew on each call,
        // so it sees the change.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(activity, 0, R.string.audio_context_menu_ringtone));
        assertNotNull(entry(activity, 0, R.string.audio_context_menu_notification_sound));
    }

    @Test
    public void eachRefusalDropsTheRequest() {
        allowWriteSettings(false);
        // Makes the screen show its storage explanation before requesting, so the explanation's
        // negative button can be tested.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Activity activity = host.start(screen).get();

        // Declining the write-settings dialog opens no settings screen.
        choose(activity, 0, R.string.audio_context_menu_ringtone);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Coming back from the settings screen without the grant asks for nothing more.
        choose(activity, 0, R.string.audio_context_menu_ringtone);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Still null, so no storage request was made.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Declining the storage explanation requests nothing; refusing the permission sets nothing.
        allowWriteSettings(true);
        choose(activity, 0, R.string.audio_context_menu_ringtone);
        // Write settings is now allowed, so the first dialog is the storage explanation; declining
        // it requests nothing.
        assertEquals(activity.getString(R.string.file_save_permission_request), answerDialog(DialogInterface.BUTTON_NEGATIVE));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        choose(activity, 0, R.string.audio_context_menu_ringtone);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNothingSet();
    }

    @Test
    public void remoteTrackIsFetchedOverHttpAndABrokenDownloadSetsNothing() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler for every path: broken.mp3 gets part of the body and then an exception, any
        // other path gets all of TONE.
        server.createContext("/", exchange -> {
            boolean broken = exchange.getRequestURI().getPath().endsWith("broken.mp3");
            // A length of 0 makes HttpServer send a chunked body, so the client waits for a
            // closing chunk that never comes.
            exchange.sendResponseHeaders(200, broken ? 0 : TONE.length);
            exchange.getResponseBody().write(TONE);
            if (broken) {
                // Thrown out of the handler, this drops the connection before the chunked body ends.
                exchange.getResponseBody().flush();
                throw new IOException("broken off");
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // A hand-written playlist with two remote tracks, Tone at row 0 and Broken at row 1.
        // savedAt is now, so the screen uses it instead of building its own list.
        String json = "{\"formatVersion\":1,\"savedAt\":" + System.currentTimeMillis() + ",\"id\":\"" + screen.getName()
                + "\",\"items\":[{\"url\":\"" + base + "tone.mp3\",\"title\":\"Tone\",\"type\":\"REMOTE\"},"
                + "{\"url\":\"" + base + "broken.mp3\",\"title\":\"Broken\",\"type\":\"REMOTE\"}]}";
        Files.write(host.app.getFileStreamPath(screen.getSimpleName() + "_playlist.json").toPath(),
                json.getBytes(StandardCharsets.UTF_8));
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        Activity activity = host.start(screen).get();

        choose(activity, 0, R.string.audio_context_menu_notification_sound);
        // The file is named after the URL's last segment, tone.mp3, and holds exactly the bytes
        // the server sent.
        assertDefaultIs(RingtoneManager.TYPE_NOTIFICATION, publicFile(Environment.DIRECTORY_NOTIFICATIONS, "tone.mp3"), TONE);

        choose(activity, 1, R.string.audio_context_menu_ringtone);
        // The broken download leaves no ringtone default and no file behind.
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertFalse(publicFile(Environment.DIRECTORY_RINGTONES, "broken.mp3").exists());
    }
}
