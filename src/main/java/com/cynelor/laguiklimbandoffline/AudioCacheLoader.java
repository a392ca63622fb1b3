/*
 * Runs on the IntentService worker thread: loads the cache map from app-private storage, publishes
 * it through AudioCacheService.registerCacheMap unless cancelled, and answers with a local
 * broadcast. FileNotFoundException is told apart from other IO errors, so a missing file is not
 * treated as an error.
 */
package com.cynelor.laguiklimbandoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME and registers its map under that name. Answers LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED (the service was destroyed first), each with all of the
 * request's extras, MERGE_AND_DELETE included.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.cynelor.laguiklimbandoffline.extra.FILENAME";

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Starts as LOADED and is replaced only when the load is cancelled or fails.
        String action = "com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // The map has already been read when the flag is checked, but a cancelled load never
            // registers it.
            if (cancelled) {
                action = "com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(fileName, map);
            }
        } catch (FileNotFoundException ex) {
            action = "com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException ex) {
            // Only a non-FileNotFound IOException reaches this branch, because the catch above
            // takes the missing-file case.
            ex.printStackTrace();
            action = "com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
