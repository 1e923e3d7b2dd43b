/*
 * Stands in for the Android system when the list screens run under Robolectric. The constructor
 * builds one AudioService and one AudioCacheService and registers their binders, so every
 * bindService call from a screen connects to these two instances. start and rotate drive an
 * activity and then call settle. settle takes turns idling the main looper and draining
 * Robolectric's record of started services, handing each command to its service through deliver.
 * Any service other than the two bound ones is run as an IntentService, kept one per class and run
 * on its own worker looper. Build the Host before any screen starts, since its constructor resets
 * the shared broadcast manager.
 */
package com.teldeto.Irinarimescelmaibundj;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the system's part around a screen under Robolectric: it binds the screen to the real AudioService and
 * AudioCacheService, runs every service intent the app starts (IntentServices on their own worker thread), and
 * runs the main looper until the app is idle.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    /**
     * One controller per IntentService class name, created on that class's first intent and
     * reused, so later intents reach the same instance and its worker looper.
     */
    private final Map<String, ServiceController<? extends Service>> intentServices = new HashMap<>();

    Host() {
        // LocalBroadcastManager is one per JVM: a fresh one keeps the screens of earlier tests, never stopped,
        // from hearing this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ComponentName audioName = new ComponentName(app, AudioService.class);
        // The same binder object is registered for every matching bind intent, so all screens,
        // even across recreation, talk to this one AudioService instance.
        IBinder audioBinder = audio.onBind(null);
        // One registration per bind action, since a registered intent only answers a bindService
        // call whose intent matches it.
        for (String action : new String[] {"com.teldeto.Irinarimescelmaibundj.audio.action.START", audio.getPlayAction()}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioService.class), audioName, audioBinder);
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    <T extends Activity> ActivityController<T> start(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        settle();
        return controller;
    }

    /** Recreates the screen as a rotation does; PlatformDialogs brings its managed dialogs back. */
    <T extends Activity> T rotate(ActivityController<T> controller) {
        controller.recreate();
        settle();
        return controller.get();
    }

    /** Runs started services and main-looper work until nothing is left to do. */
    void settle() {
        // At most 100 rounds. Each round idles the main looper, which may start services, then
        // takes one started intent. An app that keeps starting services ends in the AssertionError
        // instead of hanging the test.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            // Nothing was started after the idle, so both the looper and the service queue are
            // empty.
            if (next == null) {
                return;
            }
            // Robolectric lists the intents of bindService calls too; a bind starts no command.
            if (!"com.teldeto.Irinarimescelmaibundj.audio.action.START".equals(next.getAction())
                    && !next.filterEquals(new Intent(app, AudioCacheService.class))) {
                deliver(next);
            }
        }
        throw new AssertionError("the app keeps starting services");
    }

    /** Settles until the condition holds, for work that runs on AsyncTask threads. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // The ten-second deadline counts from the first check. Each pass sleeps 10 ms so AsyncTask
        // threads can run, then settles so the results they post reach the main thread.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            settle();
        }
    }

    void deliver(Intent intent) {
        // The intent must name a component; an implicit intent makes getComponent null and this
        // throws.
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // The two bound services get the command directly on the test thread, with flags 0 and
            // start id 1. Every other class is started as an IntentService and then awaited until
            // it has drained its queue.
            audio.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, 1);
        } else {
            awaitWorker(begin(intent));
        }
    }

    File playlistFile(Class<? extends Activity> screen) {
        // Same name pattern the tests write, the simple class name plus _playlist.json, in the
        // app's private files directory.
        return app.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Hands the intent to its IntentService and returns the service at once, while it works on its own thread. */
    Service begin(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = intentServices.get(name);
        if (controller == null) {
            try {
                // The class is loaded by the name in the intent, so it must be a Service subclass
                // on the test classpath. create() runs only once per class.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            intentServices.put(name, controller);
        }
        // startCommand hands the intent to the service's worker. The returned service may still be
        // busy, so callers pass it to awaitWorker before checking results.
        return controller.withIntent(intent).startCommand(0, 1).get();
    }

    /** Waits until the IntentService has handled every intent it was given. */
    static void awaitWorker(Service intentService) {
        // mServiceLooper is the IntentService's worker looper, read by reflection. Idling its
        // shadow runs every queued intent to completion.
        Looper worker = ReflectionHelpers.getField(intentService, "mServiceLooper");
        shadowOf(worker).idle();
    }

    /** The titles the screen's list shows, top to bottom. */
    static String[] rowTitles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A measure and layout pass at 480 by 4000 pixels makes the RecyclerView bind its rows;
        // without it the list has no children. Rows below 4000 pixels are not laid out and are
        // missing from the result.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Child order is on-screen order, so the array runs top to bottom.
        String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString();
        }
        return titles;
    }

    /**
     * Runs the platform's own managed dialogs (showDialog/removeDialog), as on a phone: Robolectric's ShadowActivity
     * prepares a dialog only when it first creates it, does not dismiss it on removeDialog, and saves none across a
     * rotation. Named in robolectric.properties, so every test has the same Activity shadow.
     */
    @Implements(Activity.class)
    public static class PlatformDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // @Direct calls Activity's own showDialog, not this shadow, so the framework's
            // managed-dialog path runs: onCreateDialog, onPrepareDialog and saving across
            // recreate.
            return reflector(Platform.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Platform.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Platform {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }
}
