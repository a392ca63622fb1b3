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
 * Service that owns the active AudioCacheMap, starts FileDownloader, AudioCacheSaver and
 * AudioCacheLoader, and turns their results into its own local broadcasts. At most one save and
 * one load are tracked at a time, through savingFile and loadingFile.
 */
public class AudioCacheService extends Service implements CacheJob {

    private static final String ACTION_START = "com.cynelor.laguiklimbandoffline.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.cynelor.laguiklimbandoffline.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.cynelor.laguiklimbandoffline.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.cynelor.laguiklimbandoffline.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.cynelor.laguiklimbandoffline.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.cynelor.laguiklimbandoffline.AudioCache.action.DELETE";

    private static final String EXTRA_FILENAME = "com.cynelor.laguiklimbandoffline.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.cynelor.laguiklimbandoffline.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FILE = "com.cynelor.laguiklimbandoffline.extra.FILE";
    private static final String EXTRA_STATUS = "com.cynelor.laguiklimbandoffline.extra.STATUS";
    private static final String EXTRA_PROGRESS_BYTES = "com.cynelor.laguiklimbandoffline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.cynelor.laguiklimbandoffline.extra.TOTAL_BYTES";
    private static final String EXTRA_FROM_URI = "com.cynelor.laguiklimbandoffline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.cynelor.laguiklimbandoffline.extra.TO_PATH";

    private static final String EXTRA_OVERWRITE = "com.cynelor.laguiklimbandoffline.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.cynelor.laguiklimbandoffline.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.cynelor.laguiklimbandoffline.extra.AUTOPLAY_INTENT";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cynelor.laguiklimbandoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.cynelor.laguiklimbandoffline.extra.TIMESTAMP";
    private static final String EXTRA_KEY = "com.cynelor.laguiklimbandoffline.extra.KEY";
    private static final String EXTRA_PATH = "com.cynelor.laguiklimbandoffline.extra.PATH";

    private static final String EXTRA_ERROR_MESSAGE = "com.cynelor.laguiklimbandoffline.extra.ERROR_MESSAGE";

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
     * This is the name of the cache file backing audioCache. Downloads carry it, so receivers can
     * tell whether a broadcast belongs to the current map.
     */
    String currentFile = "";

    private CacheJob.StatusListener listener;

    /**
     * This holds a load waiting for the running save to finish. It is cleared once that load
     * starts.
     */
    private String queuedFile = "";
    private String savingFile;
    private String loadingFile;

    /**
     * The map has unsaved changes whenever lastActivityTime is later than lastSaveTime. Both are
     * wall-clock milliseconds.
     */
    private long lastSaveTime;
    private long lastActivityTime;

    /**
     * This registry is static so maps can be looked up by file name across service instances. It
     * is created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager localBroadcast;

    /**
     * This is null when empty. Every removal path sets it back to null once the last key is gone.
     */
    private Set<String> pendingDownloads;
    /**
     * This counts downloads holding the service in the foreground. It is clamped at 0, and the
     * foreground ends when it reaches 0.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String str, String str2, boolean z) {
            if (z) {
                AudioCacheService.this.broadcastDeleted(str, str2);
            } else {
                AudioCacheService.this.broadcastErrorMessage(str, AudioCacheService.this.getString(R.string.unable_to_delete_file, str2));
            }
        }
    };

    AudioCacheMap audioCache = new AudioCacheMap(deleteListener);

    /**
     * Every status change updates lastActivityTime, which is what hasUnsavedChanges compares. The
     * change is then broadcast and forwarded to the external listener, if one is set.
     */
    private CacheJob.StatusListener statusListener = new CacheJob.StatusListener() {
        @Override
        public final void onStatusChanged(String str, CacheItem.CacheState cacheState) {
            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_STATUS, cacheState.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, str);
            AudioCacheService.this.localBroadcast.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(str, cacheState);
            }
        }
    };

    /**
     * A null or empty name is ignored. A null map removes the entry for that name.
     */
    public static void registerCacheMap(String str, AudioCacheMap audioCacheMap) {
        if (str != null && str.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(str, audioCacheMap);
                    return;
                }
                cacheMaps.remove(str);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String str) {
        if (str == null || str.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(str);
    }

    /**
     * Flags live in the private preferences file "AudioCacheService" under "notfound_" plus the
     * name. The name must not be null here.
     */
    static boolean isNotFound(Context context, String str) {
        if (str.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", 0);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean("notfound_" + str, false);
            }
        }
        return false;
    }

    /**
     * apply() writes in the background. No code here ever clears the flag.
     */
    private static void markNotFound(Context context, String str) {
        if (str != null && str.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", 0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + str, true);
                    edit.apply();
                }
            }
        }
    }

    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSaveTime;
    }

    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            long currentTimeMillis = System.currentTimeMillis();
            startSave(currentFile, audioCache);
        }
    }

    /**
     * The builder is built once and reused so progress updates edit the same notification.
     * "audio_cache" must match the channel id created in onCreate. setOnlyAlertOnce keeps repeated
     * updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A set, so repeated DOWNLOADING events for one key add it only once.
     */
    private void addPendingDownload(String str) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(str);
    }

    /**
     * The map is registered before the saver starts so AudioCacheSaver can fetch it by name. A
     * second request for the file already being saved is dropped until SAVED, CANCELLED or ERROR
     * clears savingFile.
     */
    private void startSave(String str, AudioCacheMap audioCacheMap) {
        if (str != null && str.length() > 0 && audioCacheMap != null && !str.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(str, audioCacheMap);
            intent.putExtra(EXTRA_FILENAME, str);
            savingFile = str;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A load of the file already loading is ignored. A successful start also consumes queuedFile
     * if it named this file.
     */
    final void loadFile(String str) {
        if (str != null && str.length() > 0 && !str.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, str);
            loadingFile = str;
            startService(intent);
            if (str.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * With no registered map, an empty map is created, registered and listened to, and the real
     * contents are loaded asynchronously. With a registered map, this service's listeners are
     * attached to it. When z is true, the previous map is merged into it via mergeFrom before it
     * replaces audioCache.
     */
    final void selectCache(String str, boolean z) {
        AudioCacheMap cacheMap = getCacheMap(str);
        if (cacheMap == null) {
            audioCache = new AudioCacheMap(deleteListener);
            audioCache.statusListener = statusListener;
            registerCacheMap(str, audioCache);
            loadFile(str);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            if (z && audioCache != null && cacheMap != audioCache) {
                cacheMap.mergeFrom(audioCache);
            }
            audioCache = cacheMap;
        }
        currentFile = str;
    }

    final void saveFile(String str) {
        startSave(str, audioCache);
    }

    final boolean isPending(String str) {
        return pendingDownloads != null && str != null && pendingDownloads.contains(str);
    }

    final void broadcastDeleted(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, str);
        intent.putExtra(EXTRA_TO_PATH, str2);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, str2);
        intent.putExtra(EXTRA_FILE, str);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, str);
        intent.putExtra(EXTRA_TO_PATH, str2);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * An empty EXTRA_FILE marks an error not tied to any file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String str) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, str);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(String str) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, str);
        localBroadcast.sendBroadcast(intent);
    }

    @Override
    public final void setStatusListener(CacheJob.StatusListener listener) {
        this.listener = listener;
    }

    public final boolean requestDownload(String str) {
        return downloadFile(str, false, false, null);
    }

    /**
     * z skips the already-cached shortcut, z2 requests autoplay, and pendingIntent is sent when
     * the download finishes. Only a download that is started increments activeDownloads and
     * enters the foreground; a request that starts none (a pending or empty key, a cached file, no
     * network) leaves both as they are.
     */
    public final boolean downloadFile(String str, boolean z, boolean z2, PendingIntent pendingIntent) {
        if (isPending(str)) {
            return true;
        }
        if (audioCache == null || str == null || str.length() <= 0) {
            return false;
        }
        // A cached entry counts only while its file still exists on disk. Otherwise the item is
        // queued and downloaded again.
        if (!z && audioCache.isCached(str)) {
            String e = audioCache.getPath(str);
            if (new File(e).exists()) {
                audioCache.setState(str, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, str);
                intent.putExtra(EXTRA_TO_PATH, e);
                localBroadcast.sendBroadcast(intent);
                return true;
            }
        }
        if (NetworkUtils.isAvailable()) {
            audioCache.setState(str, CacheItem.CacheState.QUEUED);
            // The cache directory is created before the path is assigned, so the target folder
            // exists when FileDownloader starts.
            new File(audioCache.getDirectory()).mkdirs();
            audioCache.setPath(str, audioCache.buildPath(str));
            Intent intent2 = new Intent(this, FileDownloader.class);
            intent2.putExtra(EXTRA_FROM_URI, str);
            intent2.putExtra(EXTRA_TO_PATH, audioCache.getPath(str));
            // Audio is the accepted type, and text/html is listed as unacceptable for
            // FileDownloader.
            intent2.putExtra("com.cynelor.laguiklimbandoffline.extra.ACCEPT_HEADER", "audio/*");
            intent2.putExtra(EXTRA_AUTOPLAY, z2);
            // FileDownloaderReceiver reads this name back from the downloader's broadcasts to tell
            // whether they belong to the current map.
            intent2.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
            intent2.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (pendingIntent != null) {
                intent2.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
            }
            intent2.putExtra(EXTRA_OVERWRITE, z);
            ArrayList arrayList = new ArrayList();
            arrayList.add("text/html");
            intent2.putStringArrayListExtra("com.cynelor.laguiklimbandoffline.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
            Notification notification = getNotificationBuilder().setContentText("").build();
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            startService(intent2);
            // The key is marked pending only after the downloader has been started.
            addPendingDownload(str);
            return true;
        }
        return false;
    }

    /**
     * This requires network access and a cached entry, otherwise it returns false. An existing
     * file is deleted on FileDeleter, and the flag and state change only in the callback. If the
     * file is already gone, the entry is reset at once. An empty recorded path still returns true
     * with no change.
     */
    public final boolean deleteCachedFile(String str) {
        if (audioCache == null || str == null || str.length() <= 0) {
            return false;
        }
        if (NetworkUtils.isAvailable() && audioCache.isCached(str)) {
            final String e = audioCache.getPath(str);
            if (e != null && e.length() > 0) {
                if (new File(e).exists()) {
                    // This final copy is captured by the callback below.
                    final String str2 = str;
                    // The map is captured too: onDestroy nulls audioCache, and selectCache may
                    // replace it, before the callback runs.
                    final AudioCacheMap map = audioCache;
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean z) {
                            if (z) {
                                map.setCached(str2, false);
                                map.setState(str2, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(str2, e);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(str2, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{e}));
                        }
                    }).execute(new String[]{e});
                    return true;
                }
                audioCache.setCached(str, false);
                audioCache.setState(str, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    public final boolean isCached(String str) {
        if (audioCache != null) {
            return audioCache.isCached(str);
        }
        return false;
    }

    public final String getFilePath(String str) {
        if (audioCache != null) {
            return audioCache.getPath(str);
        }
        return "";
    }

    public final CacheItem getItem(String str) {
        if (audioCache != null) {
            return audioCache.getItem(str);
        }
        // Without a map, CacheItem.empty() is returned rather than null.
        return CacheItem.empty();
    }

    public final boolean hasItem(String str) {
        if (audioCache != null) {
            return audioCache.hasItem(str);
        }
        return false;
    }

    public final void setItemState(String str, CacheItem.CacheState cacheState) {
        if (audioCache != null) {
            audioCache.setState(str, cacheState);
        }
    }

    public final void setItemProgress(String str, int i) {
        if (audioCache != null) {
            audioCache.setProgress(str, i);
        }
    }

    public final void setItemFlag(String str, boolean z) {
        if (audioCache != null) {
            audioCache.setCached(str, z);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind on the next bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.context = AudioCacheMap.context = getApplicationContext();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService("notification");
        if (Build.VERSION.SDK_INT >= 26) {
            // Importance 2 is IMPORTANCE_LOW, so the channel makes no sound. Lockscreen visibility
            // -1 is VISIBILITY_SECRET.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), 2);
            notificationChannel.setLockscreenVisibility(-1);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The shared EMPTY map is replaced so that statusListener is never attached to it.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(deleteListener);
        }
        audioCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.cynelor.laguiklimbandoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.cynelor.laguiklimbandoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.cynelor.laguiklimbandoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, intentFilter2);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, intentFilter3);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.cynelor.laguiklimbandoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.cynelor.laguiklimbandoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.cynelor.laguiklimbandoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, intentFilter4);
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

    /**
     * All receivers are unregistered and savingFile is reset before the final save. Resetting lets
     * startSave run even while another save is tracked. The SAVED reply for this last save reaches
     * no receiver of this instance.
     */
    @Override
    public void onDestroy() {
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
        saveCurrentIfChanged();
        // Listeners are detached because the map can stay in the static registry after this
        // service is gone.
        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    /**
     * Return value 2 is START_NOT_STICKY. A missing or empty filename falls back to currentFile.
     * ACTION_SET_ITEM does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            return 2;
        }
        if (action.equals(ACTION_SAVE_CACHE)) {
            String stringExtra = intent.getStringExtra(EXTRA_FILENAME);
            if ((stringExtra == null || stringExtra.length() == 0) && currentFile != null && currentFile.length() > 0) {
                stringExtra = currentFile;
            }
            // With EXTRA_ONLY_IF_CHANGED set, the save runs only if a status change happened after
            // the last save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveFile(stringExtra);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String stringExtra2 = intent.getStringExtra(EXTRA_FILENAME);
            if ((stringExtra2 == null || stringExtra2.length() == 0) && currentFile != null && currentFile.length() > 0) {
                stringExtra2 = currentFile;
            }
            loadFile(stringExtra2);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else {
            if (action.equals(ACTION_DOWNLOAD)) {
                downloadFile(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            } else if (action.equals(ACTION_DELETE)) {
                deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
            }
        }
        return 2;
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file. Each
     * outcome for a pending key releases one foreground count. When the count reaches zero, the
     * current map is saved if changed and the foreground notification is removed.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PendingIntent pendingIntent;
            String action = intent.getAction();
            if ("com.cynelor.laguiklimbandoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String stringExtra = intent.getStringExtra(EXTRA_KEY);
                if (stringExtra != null && stringExtra.length() > 0) {
                    String stringExtra2 = intent.getStringExtra(EXTRA_PATH);
                    // The autoplay intent is sent before the pending check, so playback is
                    // requested even for keys this instance was not tracking. A cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false) && (pendingIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)) != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException unused) {
                        }
                    }
                    if (isPending(stringExtra)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(stringExtra);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(stringExtra, stringExtra2);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                    broadcastDownloaded(stringExtra, stringExtra2);
                }
            } else if ("com.cynelor.laguiklimbandoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String stringExtra3 = intent.getStringExtra(EXTRA_KEY);
                if (stringExtra3 != null && stringExtra3.length() > 0 && isPending(stringExtra3)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(stringExtra3);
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
                String stringExtra4 = intent.getStringExtra(EXTRA_KEY);
                if (stringExtra4 != null && stringExtra4.length() > 0 && isPending(stringExtra4)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(stringExtra4);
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

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE set, a loaded file other than
     * currentFile is absorbed: it becomes audioCache after merging the previous map into it, is
     * re-registered under currentFile, has its own file deleted, is marked not found, and loses
     * its registry entry. Without the flag, a load is accepted only while its name still equals
     * currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String stringExtra = intent.getStringExtra(EXTRA_FILENAME);
                if (stringExtra != null && stringExtra.length() > 0) {
                    if (intent.getBooleanExtra("com.cynelor.laguiklimbandoffline.extra.MERGE_AND_DELETE", false)) {
                        boolean z = false;
                        // If the name equals currentFile, or no map is registered under it, z
                        // stays false and nothing is merged, broadcast or deleted.
                        if (!stringExtra.equals(currentFile)) {
                            AudioCacheMap cacheMap = getCacheMap(stringExtra);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusListener;
                                if (!(cacheMap == audioCache || audioCache == null)) {
                                    cacheMap.mergeFrom(audioCache);
                                }
                                audioCache = cacheMap;
                                // The merged map is now stored under currentFile. The absorbed
                                // name is dropped from the registry a few lines below.
                                registerCacheMap(currentFile, audioCache);
                                // This is the named file in the app's private files directory.
                                File fileStreamPath = getFileStreamPath(stringExtra);
                                String absolutePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean z) {
                                        }
                                    }).execute(new String[]{absolutePath});
                                }
                                markNotFound(AudioCacheService.this, stringExtra);
                                if (!(stringExtra == null || stringExtra.length() <= 0 || cacheMaps == null)) {
                                    cacheMaps.remove(stringExtra);
                                }
                                z = true;
                            }
                        }
                        if (z) {
                            // Bumping lastActivityTime makes hasUnsavedChanges true, so the merged
                            // map is written out under currentFile by the next change-driven save.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(stringExtra);
                            return;
                        }
                        return;
                    } else if (stringExtra.equals(currentFile)) {
                        selectCache(stringExtra, true);
                        if (stringExtra.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(stringExtra);
                        loadingFile = "";
                    }
                }
            } else if ("com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String stringExtra2 = intent.getStringExtra(EXTRA_FILENAME);
                if (stringExtra2 != null && stringExtra2.equals(loadingFile)) {
                    broadcastCancelled(stringExtra2);
                    loadingFile = "";
                }
            } else if ("com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String stringExtra3 = intent.getStringExtra(EXTRA_FILENAME);
                // During a merge, a missing file is only flagged so isNotFound reports it later.
                // Otherwise an error is broadcast, but only for the load being tracked.
                if (intent.getBooleanExtra("com.cynelor.laguiklimbandoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, stringExtra3);
                } else if (stringExtra3 != null && stringExtra3.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.cynelor.laguiklimbandoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String stringExtra4 = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra("com.cynelor.laguiklimbandoffline.extra.MERGE_AND_DELETE", false) && stringExtra4 != null && stringExtra4.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only the file in savingFile is acted on. Every outcome
     * frees the save slot first and then starts any load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelor.laguiklimbandoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String stringExtra = intent.getStringExtra(EXTRA_FILENAME);
                if (stringExtra != null && stringExtra.equals(savingFile)) {
                    // This timestamp is what makes hasUnsavedChanges false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_SAVED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(EXTRA_FILENAME, stringExtra);
                    localBroadcast.sendBroadcast(intent2);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.cynelor.laguiklimbandoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String stringExtra2 = intent.getStringExtra(EXTRA_FILENAME);
                if (stringExtra2 != null && stringExtra2.equals(savingFile)) {
                    broadcastCancelled(stringExtra2);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.cynelor.laguiklimbandoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String stringExtra3 = intent.getStringExtra(EXTRA_FILENAME);
                if (stringExtra3 != null && stringExtra3.equals(savingFile)) {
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
     * Relays FileDownloader events into the current map. z is true when the event was started for
     * currentFile. Events tagged with another file are applied only if the current map already has
     * the item. Completion, cancel and error each release one foreground count when the download
     * is pending or belongs to the current file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stringExtra = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean z = stringExtra != null && stringExtra.equals(currentFile);
            if ("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String stringExtra2 = intent.getStringExtra(EXTRA_FROM_URI);
                // Downloads first seen here, such as those started by an earlier instance, are
                // added to pendingDownloads so their completion is matched.
                if (stringExtra2 != null && stringExtra2.length() > 0 && (z || audioCache.hasItem(stringExtra2))) {
                    String stringExtra3 = intent.getStringExtra(EXTRA_TO_PATH);
                    audioCache.setState(stringExtra2, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(stringExtra2);
                    Intent intent2 = new Intent();
                    intent2.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(EXTRA_FROM_URI, stringExtra2);
                    intent2.putExtra(EXTRA_TO_PATH, stringExtra3);
                    localBroadcast.sendBroadcast(intent2);
                }
            }
            if ("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String stringExtra4 = intent.getStringExtra(EXTRA_FROM_URI);
                if (stringExtra4 != null && stringExtra4.length() > 0) {
                    if (z || audioCache.hasItem(stringExtra4)) {
                        String stringExtra5 = intent.getStringExtra(EXTRA_TO_PATH);
                        audioCache.setCached(stringExtra4, true);
                        audioCache.setState(stringExtra4, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException unused) {
                                }
                            }
                        }
                        // This is decided before the key is removed from pendingDownloads below.
                        // Removing first would make isPending false.
                        boolean z3 = z || isPending(stringExtra4);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(stringExtra4);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(stringExtra4, stringExtra5);
                        if (z3) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A finished download tagged with another cache file is passed to
                    // AudioCacheUpdater with every original extra plus the key and path. Its
                    // outcome returns through AudioCacheUpdaterReceiver. This runs even when the
                    // branch above already handled the item in the current map.
                    if (!z) {
                        String stringExtra6 = intent.getStringExtra(EXTRA_TO_PATH);
                        if (!(stringExtra == null || stringExtra.isEmpty() || stringExtra4 == null || stringExtra4.isEmpty() || stringExtra6 == null || stringExtra6.isEmpty())) {
                            Intent intent3 = new Intent("com.cynelor.laguiklimbandoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                intent3.putExtras(intent.getExtras());
                            }
                            intent3.putExtra(EXTRA_AUDIO_CACHE_FILENAME, stringExtra);
                            intent3.putExtra(EXTRA_KEY, stringExtra4);
                            intent3.putExtra(EXTRA_PATH, stringExtra6);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent3);
                        }
                    }
                }
                return;
            }
            if ("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String stringExtra7 = intent.getStringExtra(EXTRA_FROM_URI);
                if (stringExtra7 != null && stringExtra7.length() > 0 && (z || audioCache.hasItem(stringExtra7))) {
                    long longExtra = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long longExtra2 = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String stringExtra8 = intent.getStringExtra(EXTRA_TO_PATH);
                    String str = "";
                    if (stringExtra8 != null) {
                        // file name after the last '/' or, failing that, the last '\'
                        int lastIndexOf = stringExtra8.lastIndexOf(47);
                        if (lastIndexOf < 0) {
                            lastIndexOf = stringExtra8.lastIndexOf(92);
                        }
                        String str2 = lastIndexOf >= 0 ? stringExtra8.substring(lastIndexOf + 1) : stringExtra8;
                        str = str2;
                    }
                    // This uses the same id as startForeground, so the ongoing notification is
                    // updated in place. For example, 1,048,576 of 4,194,304 bytes shows a
                    // quarter-filled bar.
                    notificationManager.notify(R.id.audio_download_notification, getNotificationBuilder().setContentText(str).setProgress((int) longExtra2, (int) longExtra, false).build());
                }
            } else if ("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String stringExtra9 = intent.getStringExtra(EXTRA_FROM_URI);
                if (stringExtra9 != null && stringExtra9.length() > 0) {
                    if (z || audioCache.hasItem(stringExtra9)) {
                        audioCache.setState(stringExtra9, CacheItem.CacheState.CANCELLED);
                    }
                    if (z || isPending(stringExtra9)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(stringExtra9);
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
                String stringExtra10 = intent.getStringExtra(EXTRA_FROM_URI);
                if (stringExtra10 != null && stringExtra10.length() > 0) {
                    if (z || audioCache.hasItem(stringExtra10)) {
                        audioCache.setState(stringExtra10, CacheItem.CacheState.ERROR);
                        String stringExtra11 = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (stringExtra11 == null || stringExtra11.length() <= 0) {
                            broadcastError();
                        } else {
                            broadcastErrorMessage(stringExtra10, stringExtra11);
                        }
                    }
                    if (z || isPending(stringExtra10)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(stringExtra10);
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
