/*
 * Drives the playlist manager by handing it action intents and checks the broadcasts it sends, the
 * static current playlist and the files it writes to app storage. Tests set the current playlist
 * through the static setter first, because saving and expanding work on it and loading replaces
 * it. Outcomes are read from the STATUS, FILENAME and PLAYLIST_ID extras, and the overall status
 * from shared preferences.
 */
package com.cynelor.laguiklimbandoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class PlaylistManagerTest extends AppTest {
    static final String MANAGER_EXTRA = "com.cynelor.laguiklimbandoffline.PlaylistManager.extra.";

    final ServiceController<Audio548617_PlaylistManager> manager = Robolectric.buildService(Audio548617_PlaylistManager.class).create();

    /**
     * Builds an explicit intent for the given action with a FILENAME extra, which some tests set
     * to null or empty on purpose.
     */
    Intent request(String action, String fileName) {
        return new Intent(PLAYLIST + "action." + action, null, app, Audio548617_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA + "FILENAME", fileName);
    }

    String status(Intent broadcast) {
        return broadcast.getStringExtra(MANAGER_EXTRA + "STATUS");
    }

    /**
     * Two URLs and titles are given but only one description and no track types, so loading must
     * fill the gaps. The saved broadcast has to echo the file name.
     */
    void savePlaylist(String id, String fileName) throws Exception {
        Audio548617_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(id, "base")
                .addEntries(new String[] {"http://a/1.mp3", "http://a/2.mp3"}, new String[] {"One", "Two"}, new String[] {"d1"}, new String[0]).build());
        manager.get().onHandleIntent(request("SAVE", fileName));
        assertEquals(fileName, await(PLAYLIST + "broadcast.PLAYLIST_SAVED").getStringExtra(MANAGER_EXTRA + "FILENAME"));
    }

    @Test
    public void savedPlaylistLoadsUnderItsId() throws Exception {
        savePlaylist("p1", "saved.playlist");
        // Clearing the current playlist makes sure the values checked below come from the file,
        // not from memory.
        Audio548617_PlaylistManager.setCurrentPlaylist(null);

        manager.get().onHandleIntent(Audio548617_PlaylistManager.createLoadIntent(app, "saved.playlist"));

        assertEquals("p1", await(PLAYLIST + "broadcast.PLAYLIST_LOADED").getStringExtra(MANAGER_EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio548617_PlaylistManager.getCurrentPlaylist();
        assertEquals("Two", loaded.items.get(1).title);
        // The second entry had no description when saved and comes back as an empty string.
        assertEquals("", loaded.items.get(1).description);
        assertEquals(LoadStatus.FRESH, Audio548617_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadReportsStaleMissingAndNamelessFiles() throws Exception {
        savePlaylist("p1", "old.playlist");
        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE_MILLISECS passed next, so the
        // load reports STALE instead of loading.
        Thread.sleep(5);
        manager.get().onHandleIntent(request("LOAD", "old.playlist").putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", status(await(PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED")));

        manager.get().onHandleIntent(request("LOAD", "missing.playlist"));
        assertEquals("NOT_FOUND", status(await(PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED")));

        // An empty name is not NOT_FOUND: it arrives on the ERROR broadcast with status
        // ERROR_LOADING.
        manager.get().onHandleIntent(request("LOAD", ""));
        assertEquals("ERROR_LOADING", status(await(PLAYLIST + "broadcast.ERROR")));
    }

    @Test
    public void expandsCurrentPlaylistFromTheAppsArraysAndSaves() throws Exception {
        // An empty playlist under id p2 is filled from the app's resource arrays, then saved to
        // the named file.
        Audio548617_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("p2", "base").build());

        manager.get().onHandleIntent(Audio548617_PlaylistManager.createExpandIntent(app, "expanded.playlist", R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types));

        assertEquals("p2", await(PLAYLIST + "broadcast.PLAYLIST_EXPANDED").getStringExtra(MANAGER_EXTRA + "PLAYLIST_ID"));
        await(PLAYLIST + "broadcast.PLAYLIST_SAVED");
        Playlist expanded = Audio548617_PlaylistManager.getCurrentPlaylist();
        // The expanded playlist is the very object AudioService holds.
        assertSame(expanded, AudioService.playlist);
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles).length, expanded.items.size());
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[2], expanded.items.get(2).url);

        Audio548617_PlaylistManager.setCurrentPlaylist(null);
        manager.get().onHandleIntent(Audio548617_PlaylistManager.createLoadIntent(app, "expanded.playlist"));
        await(PLAYLIST + "broadcast.PLAYLIST_LOADED");
        // Index 3 needs the resource arrays to hold at least four entries, and the track type must
        // survive saving and reloading.
        assertEquals(expanded.items.get(3).type, Audio548617_PlaylistManager.getCurrentPlaylist().items.get(3).type);
    }

    @Test
    public void expandAndSaveFailWithoutCurrentPlaylist() throws Exception {
        manager.get().onHandleIntent(request("EXPAND", "x.playlist"));
        assertEquals("ERROR_EXPANDING", status(await(PLAYLIST + "broadcast.ERROR")));

        manager.get().onHandleIntent(request("SAVE", "x.playlist"));
        assertEquals("ERROR_SAVING", status(await(PLAYLIST + "broadcast.ERROR")));
        // A failed save must leave no file in app storage.
        assertFalse(app.getFileStreamPath("x.playlist").exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        savePlaylist("p1", "saved.playlist");
        // A cancel sent through onStartCommand still affects the next two requests, and each one
        // reports its own CANCELLED status on ERROR.
        manager.get().onStartCommand(request("CANCEL", null), 0, 2);

        manager.get().onHandleIntent(request("LOAD", "saved.playlist"));
        assertEquals("CANCELLED_LOADING", status(await(PLAYLIST + "broadcast.ERROR")));
        manager.get().onHandleIntent(request("EXPAND", null));
        assertEquals("CANCELLED_EXPANDING", status(await(PLAYLIST + "broadcast.ERROR")));
    }

    @Test
    public void statusIsReadFromPreferences() {
        assertEquals(LoadStatus.UNKNOWN, Audio548617_PlaylistManager.getStatus(app));
        // The preferences file is named by the manager's prefix minus its last character, and the
        // status is kept under the STATUS key.
        String prefs = Audio548617_PlaylistManager.getPrefix().substring(0, Audio548617_PlaylistManager.getPrefix().length() - 1);
        app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts as both loading-or-expanding and saving-or-expanding, while SAVING
        // counts only as the latter.
        assertTrue(Audio548617_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audio548617_PlaylistManager.isSavingOrExpanding(app));
        app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
        assertFalse(Audio548617_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audio548617_PlaylistManager.isExpanding(app));
        assertTrue(Audio548617_PlaylistManager.isSavingOrExpanding(app));
    }
}
