/*
 * Base for the Robolectric tests: each test gets cleared static state, a loopback HTTP server, a
 * receiver that records the app's local broadcasts, and helpers that drive the main looper and the
 * services the app starts. launch wires AudioCacheService so that binder calls and started intents
 * reach one instance. until runs pending work until a condition holds, and await builds on until
 * to take one broadcast from the recorded list. serve needs the server that startApp creates.
 */
package com.cynelor.laguiklimbandoffline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Test plumbing: a local HTTP server, the app's local broadcasts, and the IntentServices that
 * the app starts, run as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * These are action prefixes: startApp and the tests append "action." or "broadcast." and a
     * name to them, and EXTRA prefixes the extra keys.
     */
    static final String PLAYLIST = "com.cynelor.laguiklimbandoffline.Audio548617.PlaylistManager.";
    static final String DOWNLOADER = "com.cynelor.laguiklimbandoffline.FileDownloader.";
    static final String CACHE = "com.cynelor.laguiklimbandoffline.AudioCache.";
    static final String EXTRA = "com.cynelor.laguiklimbandoffline.extra.";

    final Application app = freshApp();
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Written from the server's pool threads, hence a concurrent list; its size counts the
     * requests made to served paths.
     */
    final List<String> acceptHeaders = new CopyOnWriteArrayList<>();
    HttpServer server;
    ServiceController<AudioCacheService> cache;

    /**
     * One sandbox serves several tests, so the app's static state and the receivers that earlier
     * tests' services registered are dropped before this test's services start.
     */
    static Application freshApp() {
        Audio548617_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap(Audio548617.CACHE_FILE, null);
        try {
            // Clearing the singleton makes the next getInstance create a manager bound to this
            // test's app, so receivers left by earlier tests no longer hear broadcasts.
            Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcastManager.setAccessible(true);
            broadcastManager.set(null, null);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void startApp() throws Exception {
        IntentFilter filter = new IntentFilter();
        // An intent with categories only matches a filter that lists all of them; the tests'
        // broadcasts add CATEGORY_DEFAULT, so the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every name is registered under every prefix, 42 actions in all; combinations that are
        // never sent do no harm.
        for (String prefix : new String[] {PLAYLIST, DOWNLOADER, CACHE}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "STATUS_CHANGE", "SAVED", "LOADED", "DELETED", "ALREADY_IN_CACHE"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Port 0 asks for a free ephemeral port on the loopback interface, and url reads the
        // actual port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pooled executor lets the server answer several requests at once, such as a page and
        // the audio it links to.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Serves body at path and returns its URL.
     */
    String serve(String path, final int status, final String type, final byte[] body) {
        // HttpServer accepts one context per path, so each path can be served only once per test.
        // A missing Accept header is recorded as the string "null".
        server.createContext(path, exchange -> {
            acceptHeaders.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return url(path);
    }

    String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /**
     * Launches the app's activity as Android does: AudioCacheService is created, bound and handed
     * the intents it is started with, and the activity waits until it has selected its cache.
     */
    ActivityController<Audio548617> launch() throws Exception {
        // The service is created before the activity, so the binder registered here is the one
        // that the activity's bindService receives.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        ActivityController<Audio548617> activity = Robolectric.buildActivity(Audio548617.class).setup();
        // The activity picks its cache asynchronously, so the test continues only once the bound
        // service has Audio548617.CACHE_FILE selected.
        until(() -> Audio548617.CACHE_FILE.equals(cache.get().currentFile));
        return activity;
    }

    /**
     * Runs the main looper, the services that the app starts and the background work they wait
     * on, until the condition holds.
     */
    @SuppressWarnings("unchecked")
    void until(BooleanSupplier condition) throws Exception {
        // The loop runs at most 1000 rounds of 10 ms virtual and 10 ms real time, about ten
        // seconds, before the final assert fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                // Once launch has created the bound service, AudioCacheService intents go to that
                // controller, so started commands and binder calls share one instance. Any other
                // IntentService gets a new instance built for each intent.
                if (type == AudioCacheService.class && cache != null) {
                    cache.withIntent(intent).startCommand(0, 1);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildService((Class<IntentService>) type, intent).create().startCommand(0, 1);
                }
            }
            // Idling the main looper delivers posted work such as local broadcasts and AsyncTask
            // results, and the sleep gives the HTTP server and the background threads real time to
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the app until the broadcast comes, and takes it from the list.
     */
    Intent await(String action) throws Exception {
        Supplier<Intent> next = () -> broadcasts.stream().filter(intent -> intent.getAction().equals(action)).findFirst().orElse(null);
        until(() -> next.get() != null);
        Intent intent = next.get();
        // Removing the intent means a second await for the same action waits for a new broadcast.
        broadcasts.remove(intent);
        return intent;
    }
}
