/*
 * Exercises the FileDownloader service against paths served by the test's HTTP server. Most tests
 * call onHandleIntent directly, so each download finishes on the test thread before its broadcasts
 * are awaited. Each request is an Intent from download, and optional extras set the Accept header,
 * rejected MIME types and overwriting. Results come from the broadcasts, the files left in the
 * cache folder and the request headers the server recorded.
 */
package com.cynelor.laguiklimbandoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class FileDownloaderTest extends AppTest {
    /**
     * Built and created once per test instance, and reused by every onHandleIntent call in that
     * test.
     */
    final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
    final File folder = app.getCacheDir();

    /**
     * A null target becomes a null TO_PATH extra rather than an absent one, and the service
     * reports that as an invalid-parameters error.
     */
    Intent download(String fromUri, File to) {
        return new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", fromUri)
                .putExtra(EXTRA + "TO_PATH", to == null ? null : to.getPath());
    }

    @Test
    public void downloadsIntoFileOrFolderWithAcceptHeader() throws Exception {
        // 3 << 20 is 3,145,728 bytes, large enough that a PROGRESS broadcast of at least 2 << 20
        // (2,097,152) bytes is expected. Every byte is 7, so a short or shifted copy fails the
        // array comparison.
        byte[] song = new byte[3 << 20];
        Arrays.fill(song, (byte) 7);
        String url = serve("/music/song.mp3", 200, "audio/mpeg", song);

        downloader.get().onHandleIntent(download(url, new File(folder, "a.mp3")).putExtra(EXTRA + "ACCEPT_HEADER", "audio/*"));
        assertEquals(new File(folder, "a.mp3").getPath(), await(DOWNLOADER + "broadcast.DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        Intent progress = await(DOWNLOADER + "broadcast.PROGRESS");
        assertTrue(progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0) >= 2 << 20);
        assertEquals(3 << 20, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        await(DOWNLOADER + "broadcast.DOWNLOADED");
        assertArrayEquals(song, Files.readAllBytes(new File(folder, "a.mp3").toPath()));
        // The first recorded request header shows that the ACCEPT_HEADER extra was sent as the
        // Accept header.
        assertEquals("audio/*", acceptHeaders.get(0));

        // With a folder as the target, the file is named after the URL's last path segment, here
        // song.mp3.
        downloader.get().onHandleIntent(download(url, folder));
        assertEquals(new File(folder, "song.mp3").getPath(), await(DOWNLOADER + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(new File(folder, "song.mp3").exists());
    }

    @Test
    public void reportsErrorsForBadTypeStatusAndParameters() throws Exception {
        String page = serve("/page", 200, "text/html; charset=utf-8", "<html/>".getBytes());
        File target = new File(folder, "page.mp3");
        // The response type carries a charset parameter, yet listing only text/html must still
        // reject it, and the message must name the type.
        downloader.get().onHandleIntent(download(page, target).putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
        assertTrue(await(DOWNLOADER + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(target.exists());

        downloader.get().onHandleIntent(download(url("/none"), target));
        assertTrue(await(DOWNLOADER + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(target.exists());

        downloader.get().onHandleIntent(download(page, null));
        assertEquals(app.getString(R.string.error_invalid_parameters), await(DOWNLOADER + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void keepsExistingFileUnlessOverwriting() throws Exception {
        String url = serve("/new.mp3", 200, "audio/mpeg", "new".getBytes());
        File target = new File(folder, "kept.mp3");
        Files.write(target.toPath(), "old".getBytes());

        downloader.get().onHandleIntent(download(url, target).putExtra(EXTRA + "OVERWRITE", false));
        await(DOWNLOADER + "broadcast.DOWNLOADED");
        assertEquals("old", new String(Files.readAllBytes(target.toPath())));
        // An empty header list shows that no request reached the server. The existing file is kept
        // and still reported as DOWNLOADED.
        assertTrue(acceptHeaders.isEmpty());

        downloader.get().onHandleIntent(download(url, target));
        await(DOWNLOADER + "broadcast.DOWNLOADED");
        assertEquals("new", new String(Files.readAllBytes(target.toPath())));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        final CountDownLatch cancelSent = new CountDownLatch(1);
        // Declares 8 << 20 bytes but sends only 1 MiB, then blocks on the latch, so the download
        // is still running when the cancel arrives.
        server.createContext("/long.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 8 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1 << 20]);
                out.flush();
                cancelSent.await();
                out.write(new byte[7 << 20]);
            } catch (Exception ignored) {
                // the client hangs up once it has cancelled
            }
        });
        File target = new File(folder, "long.mp3");
        ServiceController<FileDownloader> service = Robolectric.buildService(FileDownloader.class, download(url("/long.mp3"), target)).create();
        // The download must not block the test here, because the cancel below is sent while the
        // server is holding back bytes.
        service.startCommand(0, 1);
        await(DOWNLOADER + "broadcast.DOWNLOADING");

        service.withIntent(new Intent(DOWNLOADER + "action.CANCEL")).startCommand(0, 2);
        cancelSent.countDown();
        assertEquals(url("/long.mp3"), await(DOWNLOADER + "broadcast.CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        await(DOWNLOADER + "broadcast.CANCELLED");
        assertFalse(target.exists());
        // A second cancel with nothing running, then draining the main looper, flushes late
        // broadcasts. None of those recorded may be DOWNLOADED or ERROR.
        service.get().onHandleIntent(new Intent(DOWNLOADER + "action.CANCEL"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.toString(), broadcasts.stream().noneMatch(b -> b.getAction().endsWith("DOWNLOADED") || b.getAction().endsWith("ERROR")));
    }
}
