/*
 * Runs on the IntentService worker thread after entering the foreground. It picks a map in three
 * steps (registered, loaded from file, new), marks one key as cached at a path, and writes the
 * whole map back. A read error other than a missing file skips the write and reports ERROR.
 */
package com.cynelor.laguiklimbandoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as cached at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the one AudioCacheService has open. The map registered under that name is used, else the
 * file's own, else a new one, and it is written back to the file. Answers SAVED, ERROR or
 * CANCELLED (the service was destroyed first), each with all of the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cynelor.laguiklimbandoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.cynelor.laguiklimbandoffline.extra.KEY";
    private static final String EXTRA_PATH = "com.cynelor.laguiklimbandoffline.extra.PATH";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    /**
     * Flags the running work, as FileDownloader does, so that it reports CANCELLED.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = "com.cynelor.laguiklimbandoffline.AudioCacheUpdater.broadcast.SAVED";
        try {
            // The registered map is preferred, so the change lands in the map other code already
            // reads, and a save does not overwrite it with stale contents.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException ex) {
                    // A missing file starts a new map, so the first downloaded track creates the
                    // cache file.
                    map = new AudioCacheMap(null);
                }
            }
            // No state is set: that would reach a listener still attached to the map off the
            // main thread.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setCached(key, true);
            // The whole map is rewritten, not just this key.
            map.save(this, fileName);
            // Checked only after the save, so a cancelled run has still written the file.
            if (cancelled) {
                action = "com.cynelor.laguiklimbandoffline.AudioCacheUpdater.broadcast.CANCELLED";
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            action = "com.cynelor.laguiklimbandoffline.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
