/*
 * Holds a CacheItem per key in a concurrent map, shared by the main thread and worker services.
 * The setters create items on demand, while the getters never add any. load and save use one
 * binary layout: a count, then key, path and cached flag per item; state and progress are not
 * stored. setState reports to statusListener, and mergeFrom reports a deleted duplicate file to
 * deleteListener.
 */
package com.cynelor.laguiklimbandoffline;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a CacheItem for each track URL. Saved to and loaded from a file in
 * app-private storage, holding each item's URL, path and cached flag.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * A shared map with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The application context that AudioCacheService hands over when it starts.
     */
    static Context context;

    /**
     * Volatile because the listeners are set on one thread and read on whichever thread changes
     * state or merges.
     */
    volatile DeleteListener deleteListener;
    volatile CacheJob.StatusListener statusListener;

    /**
     * A ConcurrentHashMap lets readers and the copy in save run without holding the lock that
     * item() takes.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // openFileInput throws FileNotFoundException for a missing file, which callers use to tell
        // "no cache yet" apart from a read error.
        DataInputStream dis = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // A count of zero or less gives an empty map. Loaded items start READY with progress
            // 0, because only key, path and flag are stored.
            for (int n = dis.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem();
                String key = dis.readUTF();
                item.path = dis.readUTF();
                item.cached = dis.readBoolean();
                map.items.put(key, item);
            }
        } finally {
            dis.close();
        }
        return map;
    }

    void save(Context context, String fileName) throws IOException {
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            // A copy, so the count written matches the entries while the main thread changes the map.
            List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
            dos.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                dos.writeUTF(entry.getKey());
                // writeUTF fails for a string longer than 65535 encoded bytes, so an oversized key
                // or path ends the save with an IOException.
                dos.writeUTF(entry.getValue().path);
                dos.writeBoolean(entry.getValue().cached);
            }
        } finally {
            dos.close();
        }
    }

    /**
     * Synchronized because get-then-put is not atomic. Two threads asking for the same new key get
     * the same item, and neither update is lost.
     */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * An unknown key gives an empty item that is not added to the map.
     */
    CacheItem getItem(String key) {
        // A null key is never looked up, so it also gives a fresh empty item.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * False for a null or unknown key.
     */
    boolean isCached(String key) {
        return getItem(key).cached;
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    void setPath(String key, String path) {
        item(key).path = path;
    }

    void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The listener is called on whichever thread calls setState, so a main-thread listener needs
     * the call made on the main thread.
     */
    void setState(String key, CacheItem.CacheState state) {
        item(key).state = state;
        CacheJob.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * The app's own external Music folder, which it may write without a runtime permission.
     */
    String getDirectory() {
        return context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    String buildPath(String key) {
        // guessFileName with no content disposition or MIME type takes the name from the URL's
        // last path segment. Two URLs ending in the same name therefore get the same path.
        return new File(getDirectory(), URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    /**
     * Takes each item of the other map that this one lacks or does not hold cached. Where both
     * hold a key cached in different files, the other map's file is deleted and reported to
     * deleteListener.
     */
    void mergeFrom(AudioCacheMap other) {
        // Cases: if mine is missing or not cached, theirs replaces it, whether cached or not. If
        // both are cached in different files, theirs is deleted and mine kept. If both are cached
        // in the same file, or theirs is not cached, mine stays and nothing is deleted.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey()), theirs = entry.getValue();
            if (mine == null || !mine.cached) {
                // The other map's CacheItem object itself is put in, so both maps then share it.
                items.put(entry.getKey(), theirs);
            } else if (theirs.cached && !theirs.path.equals(mine.path)) {
                // The result of File.delete is reported as is, including false when the file could
                // not be removed.
                boolean deleted = new File(theirs.path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(entry.getKey(), theirs.path, deleted);
                }
            }
        }
    }
}
