/*
 * Runs on the IntentService worker thread: enters the foreground in onCreate, writes the map that
 * AudioCacheService has registered under the given name, and reports one of three actions by local
 * broadcast. The cancel flag is checked only after the write has been tried.
 */
package com.cynelor.laguiklimbandoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file. Answers SAVED, or ERROR when no map
 * is registered under the name or the file cannot be written, or CANCELLED when the service is
 * destroyed first.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.cynelor.laguiklimbandoffline.extra.FILENAME";

    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    /**
     * Flags the running work, as FileDownloader does, so that it reports CANCELLED.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * The saver and the updater are started with startForegroundService, so each enters the
     * foreground at once, on the channel that AudioCacheService creates.
     */
    static void enterForeground(Service service) {
        // The saver and the updater share this notification id, and the channel is named
        // "audio_cache".
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Null when no map is registered under the name; saved then stays false and the answer is
        // ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        boolean saved = false;
        if (map != null) {
            try {
                map.save(this, fileName);
                saved = true;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Precedence: CANCELLED wins even if the file was written, then SAVED, then ERROR.
        Intent broadcast = new Intent(cancelled ? "com.cynelor.laguiklimbandoffline.AudioCacheSaver.broadcast.CANCELLED"
                : saved ? "com.cynelor.laguiklimbandoffline.AudioCacheSaver.broadcast.SAVED" : "com.cynelor.laguiklimbandoffline.AudioCacheSaver.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is sent back, unlike the loader and the updater, which return every
        // extra of the request.
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
