/*
 * Keeps the current audio cache map and runs its downloads, loads, saves and deletes by starting
 * the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services, then
 * reporting changes as local broadcasts. Requests leave as intents, and results come back as local
 * broadcasts caught by four inner receivers, which update audioCache, the pending-download set and
 * the foreground count. A static registry maps cache file names to maps, so the saver can be
 * handed a map by name and a placeholder map can be merged with the loaded one. savingFile and
 * loadingFile block a duplicate save or load of the same name, and lastActivityTime against
 * lastSaveTime decides whether a save is needed. The service stays in the foreground while
 * activeDownloads is above zero; when it falls to zero, changes are saved and stopForeground is
 * called.
 */
package com.cynelor.laguiklimbandoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheJob through setStatusListener. The public methods act on whatever map audioCache
 * holds at call time, so they follow selectCache switches and merge loads.
 */
public class AudioCacheService extends Service implements CacheJob {

    /**
     * Actions handled by onStartCommand; ACTION_START only brings the service up and does nothing
     * else.
     */
    private static final String ACTION_START = "com.cynelor.laguiklimbandoffline.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.cynelor.laguiklimbandoffline.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.cynelor.laguiklimbandoffline.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.cynelor.laguiklimbandoffline.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.cynelor.laguiklimbandoffline.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.cynelor.laguiklimbandoffline.AudioCache.action.DELETE";

    /**
     * Extra keys shared with the helper services and with receivers of this service's broadcasts;
     * FROM_URI carries the download key and TO_PATH the local target path.
     */
    private static final String EXTRA_FILENAME = "com.cynelor.laguiklimbandoffline.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.cynelor.laguiklimbandoffline.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FILE = "com.cynelor.laguiklimbandoffline.extra.FILE";
    private static final String EXTRA_STATUS = "com.cynelor.laguiklimbandoffline.extra.STATUS";
    private static final String EXTRA_PROGRESS_BYTES = "com.cynelor.laguiklimbandoffline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.cynelor.laguiklimbandoffline.extra.TOTAL_BYTES";
    private static final String EXTRA_FROM_URI = "com.cynelor.laguiklimbandoffline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.cynelor.laguiklimbandoffline.extra.TO_PATH";

    /**
     * Download options travel with the request and come back on the DOWNLOADED or updater SAVED
     * broadcast, where the AUTOPLAY_INTENT PendingIntent is sent if AUTOPLAY is true.
     */
    private static final String EXTRA_OVERWRITE = "com.cynelor.laguiklimbandoffline.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.cynelor.laguiklimbandoffline.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.cynelor.laguiklimbandoffline.extra.AUTOPLAY_INTENT";

    /**
     * AUDIO_CACHE_FILENAME tags a download with the cache file it was started for and TIMESTAMP
     * with its start time; KEY and PATH name the item in AudioCacheUpdater results.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cynelor.laguiklimbandoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.cynelor.laguiklimbandoffline.extra.TIMESTAMP";
    private static final String EXTRA_KEY = "com.cynelor.laguiklimbandoffline.extra.KEY";
    private static final String EXTRA_PATH = "com.cynelor.laguiklimbandoffline.extra.PATH";

    private static final String EXTRA_ERROR_MESSAGE = "com.cynelor.laguiklimbandoffline.extra.ERROR_MESSAGE";

    /**
     * Every broadcast sent here carries CATEGORY_DEFAULT, so a receiving filter must list that
     * category to match.
     */
    private static final String BROADCAST_STATUS_CHANGE = "com.cynelor.laguiklimbandoffline.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_SAVED = "com.cynelor.laguiklimbandoffline.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_LOADED = "com.cynelor.laguiklimbandoffline.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_DOWNLOADED = "com.cynelor.laguiklimbandoffline.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.cynelor.laguiklimbandoffline.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DELETED = "com.cynelor.laguiklimbandoffline.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_CANCELLED = "com.cynelor.laguiklimbandoffline.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.cynelor.laguiklimbandoffline.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.cynelor.laguiklimbandoffline.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Name of the cache file audioCache belongs to, empty until selectCache runs; downloads are
     * tagged with it and receivers compare their tag against it.
     */
    String currentFile = "";

    /**
     * Single external listener, called after the local STATUS_CHANGE broadcast; setStatusListener
     * replaces it rather than adding another.
     */
    private CacheJob.StatusListener listener;

    /**
     * Load to start once the running save finishes; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and loadFile clears it when it covers the same name.
     */
    private String queuedFile = "";
    /**
     * Name of the save in flight; while set, startSave refuses another save of the same name until
     * a matching saver broadcast resets it to empty.
     */
    private String savingFile;
    /**
     * Name of the load in flight; loadFile refuses the same name until a loader broadcast for it
     * resets this to empty.
     */
    private String loadingFile;

    /**
     * Wall-clock stamps in milliseconds compared by hasUnsavedChanges; both start at zero, so
     * nothing counts as unsaved until some activity is stamped.
     */
    private long lastSaveTime;
    private long lastActivityTime;

    /**
     * Process-wide registry shared by all service instances, keyed by cache file name;
     * registerCacheMap creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Receivers for the helper services' broadcasts, each registered once in onCreate and
     * unregistered and set to null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager localBroadcast;

    /**
     * Keys of downloads started here or announced as downloading; kept as null rather than empty,
     * and created by addPendingDownload on first use.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground; each release decrements it and clamps at zero,
     * and reaching zero saves changes and calls stopForeground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates modify the same notification that startForeground
     * posted.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Receives delete results reported by a map itself and turns them into DELETED broadcasts or
     * ERROR broadcasts whose text is unable_to_delete_file formatted with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts with no status listener; onCreate attaches statusListener, and selectCache or a merge
     * load may replace the map later.
     */
    AudioCacheMap audioCache = new AudioCacheMap(deleteListener);

    /**
     * Stamps lastActivityTime before anything else, so every state change relayed here makes
     * hasUnsavedChanges true; the broadcast carries the state's enum name and the item key.
     */
    private CacheJob.StatusListener statusListener = new CacheJob.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, key);
            AudioCacheService.this.localBroadcast.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * A null or empty name is ignored; a null map removes the entry for the name, and a non-null
     * map replaces any map registered under it before.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                    return;
                }
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, and also before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }

    /**
     * Reads the notfound_ flag stored by markNotFound in the private AudioCacheService
     * preferences, false when never set; the name must not be null, since length() is called on it
     * first.
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * apply writes to disk in the background, while the in-memory preferences report true at once,
     * so a following isNotFound already sees the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Example: activity stamped at 5000 and the last confirmed save at 4000 gives true; a SAVED
     * broadcast stamping 6000 makes it false until the next activity.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentFile only when something changed since the last confirmed
     * save; called when downloads drain and on destroy.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFile, audioCache);
        }
    }

    /**
     * Uses the audio_cache channel, which onCreate creates on Android O and later. Only-alert-once
     * keeps repeated progress updates silent, and ongoing stops the user from swiping the
     * notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so adding a key that is already pending changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * The saver intent carries only the file name, so the map is published in the registry under
     * that name first. savingFile is set before the start, which drops a repeated request for the
     * same name. ContextCompat.startForegroundService uses startForegroundService on Android O and
     * later, which requires AudioCacheSaver to call startForeground promptly.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFile = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The result arrives at AudioCacheLoaderReceiver; a queued load of the same name is dropped
     * because this load covers it.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * With no registered map, an empty map is created, registered and listened to, and the real
     * contents are loaded asynchronously. With a registered map, this service's listeners are
     * attached to it. When merge is true, the previous map is merged into it via mergeFrom before
     * it replaces audioCache.
     */
    final void selectCache(String fileName, boolean merge) {
        // Example: the first selection of a name finds nothing, so a placeholder map is registered
        // and used at once; when that load reports LOADED, selectCache runs again with merge true
        // and adopts whatever map is then registered under the name, merging the placeholder into
        // it if they differ.
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            audioCache = new AudioCacheMap(deleteListener);
            audioCache.statusListener = statusListener;
            registerCacheMap(fileName, audioCache);
            loadFile(fileName);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            if (merge && audioCache != null && cacheMap != audioCache) {
                cacheMap.mergeFrom(audioCache);
            }
            audioCache = cacheMap;
        }
        // Set after audioCache is settled, so downloads started from now on are tagged with the
        // new name.
        currentFile = fileName;
    }

    final void saveFile(String fileName) {
        startSave(fileName, audioCache);
    }

    /**
     * False for a null key and while no download is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * DELETED uses the same extras as DOWNLOADED: FROM_URI for the key and TO_PATH for the file
     * path.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sends the ERROR action with a message; broadcastError below sends the same action with an
     * empty file name and no message.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations, so listeners can tell them apart only by the
     * file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Only one listener is kept; passing null removes it.
     */
    @Override
    public final void setStatusListener(CacheJob.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Plain request with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean requestDownload(String key) {
        return downloadFile(key, false, false, null);
    }

    /**
     * overwrite skips the already-cached shortcut, autoplay requests autoplay, and pendingIntent is
     * sent when the download finishes. Only a download that is started increments activeDownloads
     * and enters the foreground; a request that starts none (a pending or empty key, a cached file,
     * no network) leaves both as they are.
     */
    public final boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A key that is already pending reports success without a second download or a second
        // foreground count.
        if (isPending(key)) {
            return true;
        }
        if (audioCache == null || key == null || key.length() <= 0) {
            return false;
        }
        // The cached flag alone is not enough; if the file is gone from disk, the request falls
        // through to a new download.
        if (!overwrite && audioCache.isCached(key)) {
            String path = audioCache.getPath(key);
            if (new File(path).exists()) {
                // The READY state and the ALREADY_IN_CACHE broadcast stand in for a download, and
                // this path needs no network.
                audioCache.setState(key, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, path);
                localBroadcast.sendBroadcast(intent);
                return true;
            }
        }
        // Without network nothing changes and false is returned, so the item keeps its previous
        // state.
        if (NetworkUtils.isAvailable()) {
            audioCache.setState(key, CacheItem.CacheState.QUEUED);
            // The mkdirs result is ignored, and a directory that already exists is left as it is.
            new File(audioCache.getDirectory()).mkdirs();
            // The target path is stored in the map before the downloader starts, so getFilePath
            // returns it even while the item is queued.
            audioCache.setPath(key, audioCache.buildPath(key));
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra(EXTRA_FROM_URI, key);
            downloadIntent.putExtra(EXTRA_TO_PATH, audioCache.getPath(key));
            downloadIntent.putExtra("com.cynelor.laguiklimbandoffline.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // FileDownloaderReceiver compares this tag with currentFile when results arrive, and
            // currentFile may have changed by then.
            downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
            downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (pendingIntent != null) {
                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
            }
            downloadIntent.putExtra(EXTRA_OVERWRITE, overwrite);
            // The downloader is told that a text/html reply is unacceptable for an audio request.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.cynelor.laguiklimbandoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // The content text is cleared so no earlier file name is shown; progress broadcasts
            // fill it in.
            Notification notification = getNotificationBuilder().setContentText("").build();
            // The count is raised and the service made foreground before the downloader is
            // started.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            startService(downloadIntent);
            // Marked pending last; from now on a second request for the key returns early.
            addPendingDownload(key);
            return true;
        }
        return false;
    }

    public final boolean deleteCachedFile(String key) {
        // Returns false for an empty key, a null map, no network, or an item not marked cached.
        if (audioCache == null || key == null || key.length() <= 0) {
            return false;
        }
        if (NetworkUtils.isAvailable() && audioCache.isCached(key)) {
            final String path = audioCache.getPath(key);
            // A cached item with an empty path returns true without any change.
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The map is captured: onDestroy nulls audioCache, and selectCache may
                    // replace it, before the callback runs.
                    final AudioCacheMap map = audioCache;
                    // FileDeleter gets the path, true is returned at once, and the outcome arrives
                    // later in onComplete.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            // Success clears the cached flag and resets the item to READY, the
                            // same end state as when the file was already missing.
                            if (deleted) {
                                map.setCached(key, false);
                                map.setState(key, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                // The file is already gone, so only the map is corrected, and this happens
                // synchronously.
                audioCache.setCached(key, false);
                audioCache.setState(key, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * This accessor and those below delegate to the current map; while audioCache is null, as
     * after onDestroy, they return false, an empty string or CacheItem.empty(), or do nothing.
     */
    public final boolean isCached(String key) {
        if (audioCache != null) {
            return audioCache.isCached(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (audioCache != null) {
            return audioCache.getPath(key);
        }
        return "";
    }

    public final CacheItem getItem(String key) {
        if (audioCache != null) {
            return audioCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (audioCache != null) {
            return audioCache.hasItem(key);
        }
        return false;
    }

    public final void setItemState(String key, CacheItem.CacheState cacheState) {
        if (audioCache != null) {
            audioCache.setState(key, cacheState);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (audioCache != null) {
            audioCache.setProgress(key, progress);
        }
    }

    public final void setItemFlag(String key, boolean cached) {
        if (audioCache != null) {
            audioCache.setCached(key, cached);
        }
    }

    /**
     * Every bind gets a new ServiceBinder built around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both helper classes get the application context, not the service, so the context they
        // keep outlives this instance.
        NetworkUtils.context = AudioCacheMap.context = getApplicationContext();
        // LocalBroadcastManager delivers broadcasts only within this process, both for the helper
        // results and for this service's own broadcasts.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW, so the channel makes no sound.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, with no badge, lights or vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer normally supplies a map; a new one is made only if it is null or
        // the shared EMPTY instance, so EMPTY is not given this service's listener.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(deleteListener);
        }
        audioCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // The null check skips registration when a receiver already exists, so each receiver
            // is registered at most once per instance.
            IntentFilter downloaderFilter = new IntentFilter("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.cynelor.laguiklimbandoffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.cynelor.laguiklimbandoffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.cynelor.laguiklimbandoffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, saverFilter);
                // Registration resets savingFile, so no leftover name blocks a save.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
                // Registration resets loadingFile, so no leftover name blocks a load.
                loadingFile = "";
            }
        }
        // Results from AudioCacheUpdater, which receives downloads tagged with a cache file other
        // than the current one.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.cynelor.laguiklimbandoffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.cynelor.laguiklimbandoffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.cynelor.laguiklimbandoffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper broadcast reaches the service while it is
        // being torn down.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before audioCache is set to null below, because startSave needs the current
        // map; it publishes that map in the registry so the saver can find it by name.
        saveCurrentIfChanged();
        // The map can outlive the service in cacheMaps; detaching both listeners stops it from
        // calling into this destroyed instance.
        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    /**
     * Returns START_NOT_STICKY. A missing or empty filename falls back to currentFile.
     * ACTION_SET_ITEM does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is read without a check, so every start intent needs one.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Example: SAVE_CACHE without FILENAME while currentFile is a.json saves a.json; if
            // currentFile is empty too, the empty name reaches startSave, which does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // With ONLY_IF_CHANGED true, the save is skipped unless activity was stamped after the
            // last confirmed save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveFile(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            loadFile(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else {
            if (action.equals(ACTION_DOWNLOAD)) {
                // The PendingIntent extra may be absent, in which case none is sent on completion.
                downloadFile(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            } else if (action.equals(ACTION_DELETE)) {
                deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
            }
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Finishes the bookkeeping for downloads that FileDownloaderReceiver handed to
     * AudioCacheUpdater because they were tagged with another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PendingIntent pendingIntent;
            String action = intent.getAction();
            if ("com.cynelor.laguiklimbandoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay fires only when it was requested and a PendingIntent came with the
                    // result; a PendingIntent that was cancelled is ignored.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false) && (pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)) != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException unused) {
                        }
                    }
                    // A pending key is released here: it leaves the pending set, one foreground
                    // count is returned, and the set goes back to null once empty, the form
                    // addPendingDownload expects.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Clamped at zero, so an extra release cannot make the count negative; at
                        // zero the current map is saved if it changed and the notification is
                        // removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                    // Not pending, for example because FileDownloaderReceiver already removed the
                    // key and released its count, so only the DOWNLOADED broadcast is sent.
                    broadcastDownloaded(key, path);
                }
            } else if ("com.cynelor.laguiklimbandoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error release a count only for a key that is still pending, and send
                // no broadcast.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.cynelor.laguiklimbandoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // MERGE_AND_DELETE makes the loaded map of another file absorb the current map
                    // and take its place, after which that other file is deleted and forgotten.
                    if (intent.getBooleanExtra("com.cynelor.laguiklimbandoffline.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // If the name equals currentFile, or no map is registered under it, merged
                        // stays false and nothing is merged, broadcast or deleted.
                        if (!fileName.equals(currentFile)) {
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusListener;
                                // The current map's entries are merged into the loaded one, unless
                                // they are the same object or there is no current map.
                                if (!(cacheMap == audioCache || audioCache == null)) {
                                    cacheMap.mergeFrom(audioCache);
                                }
                                audioCache = cacheMap;
                                // The merged map is registered under currentFile, so later saves
                                // of currentFile write it; currentFile itself keeps its value.
                                registerCacheMap(currentFile, audioCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete result is not used.
                                File fileStreamPath = getFileStreamPath(fileName);
                                String absolutePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                        }
                                    }).execute(absolutePath);
                                }
                                // Flagged so that isNotFound reports true for this name from now
                                // on.
                                markNotFound(AudioCacheService.this, fileName);
                                if (!(fileName == null || fileName.length() <= 0 || cacheMaps == null)) {
                                    // Dropping the name from the registry makes getCacheMap return
                                    // null for it.
                                    cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping activity makes hasUnsavedChanges true, so the merged map is
                            // written by the next saveCurrentIfChanged.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            return;
                        }
                        return;
                    } else if (fileName.equals(currentFile)) {
                        // Adopts the map now registered under the name and merges in the
                        // placeholder that selectCache set up before the load, if the two differ.
                        selectCache(fileName, true);
                        if (fileName.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        // Stamping activity marks the freshly adopted map as unsaved, so the next
                        // saveCurrentIfChanged writes it.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            } else if ("com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load this service is waiting for is reported; broadcasts for other
                // names are dropped.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge load a missing file is only recorded, without a broadcast; otherwise
                // the waiting load ends with a generic error.
                if (intent.getBooleanExtra("com.cynelor.laguiklimbandoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors of merge loads are ignored; only the load that is waiting reports an
                // error.
                if (!intent.getBooleanExtra("com.cynelor.laguiklimbandoffline.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Each outcome that matches savingFile clears it and then starts the queued load, if any;
     * outcomes for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelor.laguiklimbandoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // Only a successful save stamps lastSaveTime, so after a cancel or an error
                    // the changes still count as unsaved and a later save will run.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcast.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // The queued load waited for this save and runs now; the cancel and error
                        // branches below start it the same way.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.cynelor.laguiklimbandoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.cynelor.laguiklimbandoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Relays FileDownloader events into the current map. forCurrentFile is true when the event was
     * started for currentFile. Events tagged with another file are applied only if the current map
     * already has the item. Completion, cancel and error each release one foreground count when the
     * download is pending or belongs to the current file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing tag counts as another file, so such events apply only to keys the current
            // map already has.
            String cacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean forCurrentFile = cacheFile != null && cacheFile.equals(currentFile);
            if ("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // The key is added to the pending set again as it starts; if it is already
                // pending, nothing changes.
                if (key != null && key.length() > 0 && (forCurrentFile || audioCache.hasItem(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    audioCache.setState(key, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, key);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                    localBroadcast.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || audioCache.hasItem(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is marked cached before its state becomes DOWNLOADED.
                        audioCache.setCached(key, true);
                        audioCache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException unused) {
                                }
                            }
                        }
                        // Computed before the key leaves the pending set, because isPending would
                        // return false afterwards.
                        boolean holdsForeground = forCurrentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: with two downloads running the count is 2; the first DOWNLOADED
                        // leaves 1 and keeps the foreground, and the second reaches 0, saves the
                        // map if it changed and removes the notification.
                        if (holdsForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is passed to AudioCacheUpdater
                    // with the SET_DOWNLOADED action, whether or not the current map also had the
                    // item.
                    if (!forCurrentFile) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The hand-off needs a cache name, a key and a path; if any of them is
                        // missing, it is dropped.
                        if (!(cacheFile == null || cacheFile.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty())) {
                            Intent updaterIntent = new Intent("com.cynelor.laguiklimbandoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras, the autoplay ones included, are copied
                                // first; the three puts that follow set the tag, key and path
                                // under the updater's keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFile);
                            updaterIntent.putExtra(EXTRA_KEY, key);
                            updaterIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                // DOWNLOADED ends here and skips the progress, cancel and error checks below.
                return;
            }
            if ("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // Progress for a key of another cache that the current map does not know is
                // ignored.
                if (key != null && key.length() > 0 && (forCurrentFile || audioCache.hasItem(key))) {
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    String fileName = "";
                    if (path != null) {
                        // file name after the last '/' or, failing that, the last '\'
                        int separator = path.lastIndexOf('/');
                        if (separator < 0) {
                            separator = path.lastIndexOf('\\');
                        }
                        // Example: /x/a.mp3 gives a.mp3, C:\x\a.mp3 gives a.mp3, and a.mp3 with no
                        // separator stays a.mp3.
                        fileName = separator >= 0 ? path.substring(separator + 1) : path;
                    }
                    // Posted under the id that startForeground used, so the foreground
                    // notification itself shows the file name and a progress bar; both byte counts
                    // are narrowed to int for setProgress.
                    notificationManager.notify(R.id.audio_download_notification, getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build());
                }
            } else if ("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    // The state changes only for the current cache or a key this map knows; the
                    // count is released only for the current cache or a pending key.
                    if (forCurrentFile || audioCache.hasItem(key)) {
                        audioCache.setState(key, CacheItem.CacheState.CANCELLED);
                    }
                    if (forCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    // The ERROR state is set first; with no message text a generic ERROR with an
                    // empty file name is sent, otherwise the message goes out tagged with the key.
                    if (forCurrentFile || audioCache.hasItem(key)) {
                        audioCache.setState(key, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message == null || message.length() <= 0) {
                            broadcastError();
                        } else {
                            broadcastErrorMessage(key, message);
                        }
                    }
                    // Released like a cancel: the key leaves the pending set and one foreground
                    // count is returned, with the same save and stopForeground at zero.
                    if (forCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
