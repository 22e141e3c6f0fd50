package com.syneren.kalimosodo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Does the host's part around the app under Robolectric, as Android does on a device: it hands each
 * started intent to the service it names, connects bindService to the real services' binders, runs
 * the app's AsyncTasks and lets the main looper and the services' worker threads settle. The
 * device's decoder is Robolectric's ShadowMediaPlayer, which is given a duration for every source.
 */
final class Host {
    /** Duration in ms that the stand-in decoder gives every data source. */
    static final int DURATION = 3000;

    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final List<Runnable> tasks = new ArrayList<>();
    /** Robolectric lists bound intents among the started ones: these are skipped. */
    private static final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    private static final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    private static int startId;

    private Host() {}

    static void install() {
        services.clear();
        tasks.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowPausedAsyncTask.overrideExecutor(command -> { synchronized (tasks) { tasks.add(command); } });
        // The support library keeps one LocalBroadcastManager per process, and AudioCacheService
        // its registry of cache maps; a test is a new process.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        delivered.clear();
        bindOnly.clear();
        bindOnly.add(new Intent.FilterComparison(new Intent("com.syneren.kalimosodo.audio.action.START", null, app(), AudioService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(app(), AudioCacheService.class)));
        // Robolectric connects a bindService call by its intent: these are the ones the app binds with.
        for (Intent intent : List.of(new Intent("com.syneren.kalimosodo.audio.action.PLAY", null, app(), AudioService.class),
                bindOnly.get(0).getIntent(), bindOnly.get(1).getIntent())) {
            Service service = service(intent.getComponent().getClassName());
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    static ActivityController<Audio481221> launch(Intent extras) {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (extras != null) intent.putExtras(extras);
        ActivityController<Audio481221> controller = Robolectric.buildActivity(Audio481221.class, intent).setup();
        settle();
        return controller;
    }

    /**
     * Recreates the screen as a rotation does. Robolectric's showDialog keeps no managed dialogs, so
     * the one showing is dismissed with the old screen and made again by the new one's
     * onCreateDialog and onPrepareDialog, as Android restores it.
     */
    static Audio481221 recreate(ActivityController<Audio481221> controller) {
        Integer id = shadowOf(controller.get()).getLastShownDialogId();
        Dialog shown = id == null ? null : shadowOf(controller.get()).getDialogById(id);
        Audio481221 screen = controller.recreate().get();
        if (shown != null && shown.isShowing()) {
            shown.dismiss();
            Dialog dialog = screen.onCreateDialog(id);
            screen.onPrepareDialog(id, dialog);
            dialog.show();
        }
        return screen;
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        return (T) services.get(cls);
    }

    /** Runs everything the app has queued, until nothing is left. */
    static void settle() {
        int quiet = 0;
        while (quiet < 3) {
            boolean worked = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                // playTrackAt binds with the very intent it has just started.
                if (bindOnly.contains(new Intent.FilterComparison(intent)) || !delivered.add(intent)) continue;
                start(intent);
                worked = true;
            }
            List<Runnable> due;
            synchronized (tasks) { due = new ArrayList<>(tasks); tasks.clear(); }
            for (Runnable task : due) task.run();
            worked |= !due.isEmpty();
            quiet = worked ? 0 : quiet + 1;
            if (!worked) {
                try { Thread.sleep(30); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        }
    }

    private static void start(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
            if (shadowOf(service).isStoppedBySelf()) {
                services.remove(service.getClass());
                service.onDestroy();
            }
        }
    }

    private static Service service(String className) {
        try {
            Class<? extends Service> cls = Class.forName(className).asSubclass(Service.class);
            Service service = services.get(cls);
            if (service == null) {
                service = Robolectric.buildService(cls).create().get();
                services.put(cls, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
