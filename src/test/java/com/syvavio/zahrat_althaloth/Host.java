package com.syvavio.zahrat_althaloth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Android does and Robolectric does not: it runs the services that the app
 * starts, answers the app's binds with the real bound services, and tells Robolectric's MediaPlayer
 * stand-in how long each source plays. Not a test.
 */
final class Host {

    /** How long every track plays, in ms. */
    static final int TRACK_MS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    /** Robolectric lists each bind among the started services: the intents only bound, never started. */
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    /**
     * One counter across all services, starting at 1. Only equality with a service's last start id
     * is ever checked.
     */
    private int startId;
    ActivityController<Audio530047> controller;

    /**
     * Static state is reset before the services below are created, so they do not pick up an
     * earlier test's registry or broadcast manager.
     */
    Host() {
        // static state that outlives a Robolectric test
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio530047_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source lasts TRACK_MS and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // the bound services are created when the host starts, and every bind gets them
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        // Binds are matched by Intent.filterEquals, which ignores extras. A started intent with
        // this action and component is therefore taken for a bind and never run.
        Intent playerBind = new Intent("com.syvavio.zahrat_althaloth.audio.action.START", null, app, AudioService.class);
        bindOnly.add(new Intent.FilterComparison(cacheBind));
        bindOnly.add(new Intent.FilterComparison(playerBind));
        // Both services are created once, with a null intent. Any bind matching these intents gets
        // the binder from their onBind.
        answerBinds(create(AudioCacheService.class, null), cacheBind);
        answerBinds(create(AudioService.class, null), playerBind,
                    new Intent("com.syvavio.zahrat_althaloth.audio.action.PLAY", null, app, AudioService.class));
    }

    /**
     * The controller is registered, so later starts reach the same instance. The service is
     * created but not started.
     */
    private <T extends Service> T create(Class<T> cls, Intent intent) {
        ServiceController<T> service = Robolectric.buildService(cls, intent).create();
        running.put(cls, service);
        return service.get();
    }

    private void answerBinds(Service service, Intent... intents) {
        for (Intent intent : intents)
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                                                                        service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> service = running.get(cls);
        // Null for a class never created or already destroyed.
        return service != null ? (T) service.get() : null;
    }

    /** Starts Audio530047 as the launcher does. */
    Audio530047 start(Intent intent) {
        controller = Robolectric.buildActivity(Audio530047.class, intent).create().start().resume().visible();
        return controller.get();
    }

    /** Runs the app till the condition holds: main looper, started services and their threads. */
    void until(BooleanSupplier condition) {
        // Ten seconds of wall time. Each step sleeps, so worker threads progress between checks.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            step();
        }
        // One more step, so work queued by the change that met the condition also runs.
        step();
    }

    /** Lets the app's clock run on, e.g. while a track plays. */
    void advance(int millis) {
        // Each pass idles 100 ms and step idles 20 more, so the clock moves 120 ms per pass.
        // advance(1000) moves it 1200 ms, and advance(250) moves it 360 ms.
        for (int t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            step();
        }
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent intent;
        // Polls until empty, so services started by a service during this loop also run in this
        // step.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (bindOnly.contains(new Intent.FilterComparison(intent)))
                continue;
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // The first start creates the service with its intent; later starts reuse that
                // instance.
                Service service = running.containsKey(cls) ? running.get(cls).get() : create(cls, intent);
                lastStartId.put(cls, ++startId);
                service.onStartCommand(intent, 0, startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // a started service that stopped itself after its last start is destroyed, as Android does
        for (Class<?> cls : new ArrayList<>(lastStartId.keySet())) {
            // The two bound services are never destroyed here, as their binds keep them.
            if (shadowOf(running.get(cls).get()).getStopSelfId() == lastStartId.get(cls)
                && cls != AudioService.class && cls != AudioCacheService.class) {
                lastStartId.remove(cls);
                running.remove(cls).destroy();
            }
        }
        try {
            // Gives the services' own threads a moment to post results to the main looper.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of each row of the track list. */
    List<String> rows() {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Unspecified specs, then a 1080 x 1920 layout. Only rows that fit become children, so
        // only those are returned.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return rows;
    }

    String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }
}
