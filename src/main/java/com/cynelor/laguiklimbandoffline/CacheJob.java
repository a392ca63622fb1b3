/*
 * The cache service implements this interface; the activity passes itself in as the listener, and
 * passing null detaches it.
 */
package com.cynelor.laguiklimbandoffline;

/**
 * Work on the audio cache that reports each item's status changes to a listener.
 */
public interface CacheJob {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setStatusListener(StatusListener listener);
}
