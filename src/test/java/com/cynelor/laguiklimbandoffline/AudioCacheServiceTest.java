/*
 * Tests AudioCacheService directly, with no activity. Each test has its own created service and
 * reaches it three ways: through its binder, through started intents sent to the same instance,
 * and through fake FileDownloader broadcasts. AppTest's HTTP server serves the downloads and the
 * services that until starts run them, so results are awaited as broadcasts. The cases cover
 * queuing and completing downloads, the cache map on disk, deletion, conditional saving, loading
 * and merging cache files, switching caches during a download, and status reporting.
 */
package com.cynelor.laguiklimbandoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheServiceTest extends AppTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own created service.
     */
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    @SuppressWarnings("unchecked")
    final AudioCacheService cache = ((ServiceBinder<AudioCacheService>) controller.get().onBind(null)).getService();
    /**
     * The name is unique to this run, so no file saved by another test is found when the cache is
     * selected.
     */
    final String cacheFile = "songs" + System.nanoTime() + ".cache";
    final byte[] song = "ID3 audio bytes".getBytes();

    String cachedSong() throws Exception {
        String url = serve("/tracks/song.mp3", 200, "audio/mpeg", song);
        // The file does not exist yet, so selecting it reports ERROR; taking that broadcast here
        // keeps a later await for ERROR from picking it up.
        cache.selectCache(cacheFile, false);
        await(CACHE + "broadcast.ERROR");
        assertTrue(cache.requestDownload(url));
        await(CACHE + "broadcast.DOWNLOADED");
        return url;
    }

    void startCommand(Intent intent) {
        // Delivers the intent to the same service instance, as Android does for a service that is
        // already running.
        controller.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void downloadsTrackIntoCacheInForegroundAndSavesMap() throws Exception {
        String url = serve("/tracks/song.mp3", 200, "audio/mpeg", song);
        cache.selectCache(cacheFile, false);
        // The autoplay intent is a broadcast with action test.PLAY, so the test can see in the
        // app's sent broadcasts that it fired.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        startCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        assertEquals("QUEUED", await(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals(R.id.audio_download_notification, shadowOf(controller.get()).getLastForegroundNotificationId());
        // This is a fake FileDownloader progress broadcast of 5 of 20 bytes. The notification's
        // progress reads 5, the byte count, rather than a 25 percent value.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DOWNLOADER + "broadcast.PROGRESS").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "PROGRESS_BYTES", 5L).putExtra(EXTRA + "TOTAL_BYTES", 20L));
        shadowOf(Looper.getMainLooper()).idle();
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
        assertEquals(5, progress.extras.getInt(Notification.EXTRA_PROGRESS));

        Intent downloaded = await(CACHE + "broadcast.DOWNLOADED");
        assertArrayEquals(song, Files.readAllBytes(new File(downloaded.getStringExtra(EXTRA + "TO_PATH")).toPath()));
        assertTrue(cache.isCached(url));
        // After the download the autoplay intent is sent, the foreground state ends, and the map
        // is saved to cacheFile.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertEquals(cacheFile, await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Dropping the registered map forces a new service instance to read cacheFile from disk on
        // LOAD_CACHE.
        AudioCacheService.registerCacheMap(cacheFile, null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", cacheFile), 0, 1);
        until(() -> AudioCacheService.getCacheMap(cacheFile) != null);
        assertTrue(AudioCacheService.getCacheMap(cacheFile).isCached(url));
    }

    @Test
    public void cachedTrackIsNotDownloadedAgainUnlessForced() throws Exception {
        String url = cachedSong();

        assertTrue(cache.requestDownload(url));
        // The second request is answered from the cache without fetching anything: the server
        // still counts only one Accept header.
        assertEquals(cache.getFilePath(url), await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, acceptHeaders.size());

        // OVERWRITE downloads again even though the item is cached, which replaces the damaged
        // bytes.
        Files.write(new File(cache.getFilePath(url)).toPath(), "damaged".getBytes());
        startCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", true));
        assertArrayEquals(song, Files.readAllBytes(new File(await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH")).toPath()));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // Two SAVED broadcasts are taken: one left over from cachedSong's download and one from
        // the forced download.
        await(CACHE + "broadcast.SAVED");
        await(CACHE + "broadcast.SAVED");

        String page = serve("/notes.html", 200, "text/html", "<html/>".getBytes());
        assertTrue(cache.requestDownload(page));
        Intent error = await(CACHE + "broadcast.ERROR");
        assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
        // The page is refused by its MIME type, and the error carries the URL and a message naming
        // text/html.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, requestDownload refuses and returns false.
        assertFalse(cache.requestDownload(url("/tracks/other.mp3")));
    }

    @Test
    public void deletesCachedTrack() throws Exception {
        String url = cachedSong();
        String path = cache.getFilePath(url);

        startCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", url));
        assertEquals(path, await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));

        // Deleting an item that is not cached returns false. Since await already took the first
        // DELETED, the list must hold no other.
        assertFalse(cache.deleteCachedFile(url));
        until(() -> true);
        assertTrue(broadcasts.stream().noneMatch(intent -> intent.getAction().endsWith("DELETED")));

        assertTrue(cache.requestDownload(url));
        await(CACHE + "broadcast.DOWNLOADED");
        startCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", url));
        // Destroying the service right after DELETE still lets the deletion finish, and the
        // registered map for cacheFile reflects it.
        controller.destroy();
        await(CACHE + "broadcast.DELETED");
        assertFalse(new File(path).exists());
        assertFalse(AudioCacheService.getCacheMap(cacheFile).isCached(url));
    }

    @Test
    public void savesOnlyIfChangedWhenAsked() throws Exception {
        cache.selectCache(cacheFile, false);
        await(CACHE + "broadcast.ERROR");
        Intent save = new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        startCommand(save);
        // An unchanged map starts no saver service.
        assertNull(shadowOf(app).peekNextStartedService());

        // Setting a flag and a state marks the map as changed, so the same intent now saves it.
        cache.setItemFlag("key", true);
        cache.setItemState("key", CacheItem.CacheState.READY);
        startCommand(save);
        assertEquals(cacheFile, await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.load(app, cacheFile).isCached("key"));
    }

    @Test
    public void loadsSelectedCacheAndReportsMissingOne() throws Exception {
        AudioCacheMap stored = new AudioCacheMap(null);
        stored.setPath("key", "/music/key.mp3");
        stored.setCached("key", true);
        stored.save(app, cacheFile);

        cache.selectCache(cacheFile, false);
        // This state is set while the load is still pending. After LOADED it is still QUEUED, so
        // the loaded entries join the items in memory instead of replacing them.
        cache.setItemState("queued", CacheItem.CacheState.QUEUED);
        assertEquals(cacheFile, await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("/music/key.mp3", cache.getFilePath("key"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("queued").state);

        startCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        assertEquals("", await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void mergeAndDeleteAbsorbsAnotherCacheFile() throws Exception {
        cache.selectCache(cacheFile, false);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached("old", true);
        old.save(app, "old.cache");

        // AudioCacheLoader with MERGE_AND_DELETE folds old.cache into the selected cache, marks
        // old.cache as not found, registers no map for it and removes its file; until waits for
        // the file's removal.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("old.cache", await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached("old"));
        assertTrue(AudioCacheService.isNotFound(app, "old.cache"));
        assertNull(AudioCacheService.getCacheMap("old.cache"));
        until(() -> !app.getFileStreamPath("old.cache").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoIt() throws Exception {
        String url = serve("/tracks/song.mp3", 200, "audio/mpeg", song);
        cache.selectCache(cacheFile, false);
        cache.requestDownload(url);
        // The cache is switched while the download is pending. The result still goes into
        // cacheFile on disk, and the new current cache never gets the item.
        cache.selectCache("next.cache", false);

        assertEquals(url, await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(cache.hasItem(url));
        AudioCacheMap tagged = AudioCacheMap.load(app, cacheFile);
        assertTrue(tagged.isCached(url));
        assertTrue(new File(tagged.getPath(url)).exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsReleasedWhenItFailsOrIsCancelled() throws Exception {
        String page = serve("/notes.html", 200, "text/html", "<html/>".getBytes());
        cache.selectCache(cacheFile, false);
        assertTrue(cache.requestDownload(page));
        cache.selectCache("next.cache", false);
        // The page fails the download under the previous cache file, and the service still leaves
        // the foreground.
        await(DOWNLOADER + "broadcast.ERROR");
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        cache.selectCache(cacheFile, false);
        assertTrue(cache.requestDownload(page));
        cache.selectCache("next.cache", false);
        // A cancellation naming cacheFile is handled the same way, even though another cache is
        // current.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DOWNLOADER + "broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", page).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cacheFile));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void binderQueriesAndUpdatesReportStatusChanges() throws Exception {
        final List<String> heard = new ArrayList<>();
        // After a state, a progress and a flag update, heard holds one entry: the listener hears
        // state changes only.
        cache.setStatusListener((key, state) -> heard.add(key + " " + state));

        cache.setItemState("key", CacheItem.CacheState.DOWNLOADING);
        cache.setItemProgress("key", 40);
        cache.setItemFlag("key", true);

        Intent change = await(CACHE + "broadcast.STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("key", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("[key DOWNLOADING]", heard.toString());
        assertTrue(cache.hasItem("key") && cache.isCached("key"));
        assertEquals(40, cache.getItem("key").progress);
        assertFalse(cache.hasItem("other"));
        // An unknown key has no item, and its path reads as an empty string.
        assertEquals("", cache.getFilePath("other"));
    }
}
