/*
 * Every field is volatile because worker services write paths and flags while the main thread
 * reads them. empty() returns a new, unshared item each time, so changes to it reach no map.
 */
package com.cynelor.laguiklimbandoffline;

/**
 * The cache's record of one track: where its file is, whether that file holds the whole track,
 * and how its download is going.
 */
public class CacheItem {

    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    volatile String path = "";
    volatile boolean cached;
    volatile CacheState state = CacheState.READY;
    volatile int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
