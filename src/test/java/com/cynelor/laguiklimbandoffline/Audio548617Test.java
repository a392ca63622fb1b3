/*
 * Exercises the activity end to end. Tests seed a playlist or let the app build its own, launch
 * through AppTest, read rows by laying out the track list, and act through each row's dialog. They
 * cover saving and reloading the playlist, downloading and deleting a track, and the four outcomes
 * of asking for track info.
 */
package com.cynelor.laguiklimbandoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

public class Audio548617Test extends AppTest {

    /**
     * Turns each path into a served URL and names it Song i, then sets the playlist before launch
     * so the activity shows these tracks instead of building its own.
     */
    Audio548617 start(String... tracks) throws Exception {
        String[] titles = new String[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            titles[i] = "Song " + i;
            tracks[i] = url(tracks[i]);
        }
        Audio548617_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "base")
                .addEntries(tracks, titles, new String[] {"About 0", "About 1", "About 2", "About 3"}, new String[0]).build());
        return launch().get();
    }

    static String row(Audio548617 activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
        // Measuring and laying out at 480x800 makes the list create and bind rows for the visible
        // positions before one is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return ((TextView) list.getChildAt(position)).getText().toString();
    }

    /**
     * Taps the track's row and then one of its options: 0 download, 1 delete, 2 track info.
     */
    void choose(Audio548617 activity, int position, int option) {
        // row runs first so that the child at position exists to be clicked.
        row(activity, position);
        ((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(position).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(option);
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() throws Exception {
        ActivityController<Audio548617> first = launch();
        // With no playlist set, the first start finds none saved, expands one and saves it; each
        // await takes its own broadcast whenever it arrived.
        await(PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED");
        await(PLAYLIST + "broadcast.PLAYLIST_EXPANDED");
        await(PLAYLIST + "broadcast.PLAYLIST_SAVED");
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles[1], row(first.get(), 1));
        until(() -> ((ImageView) first.get().findViewById(R.id.header_image)).getDrawable() != null);

        first.destroy();
        // Clearing the static playlist makes the second launch read the one saved by the first,
        // which PLAYLIST_LOADED confirms.
        Audio548617_PlaylistManager.setCurrentPlaylist(null);
        Audio548617 second = launch().get();
        await(PLAYLIST + "broadcast.PLAYLIST_LOADED");
        assertEquals(titles.length, ((RecyclerView) second.findViewById(R.id.track_list)).getAdapter().getItemCount());
        assertEquals(titles[3], row(second, 3));
    }

    @Test
    public void trackIsDownloadedAndDeletedFromItsOptions() throws Exception {
        serve("/song.mp3", 200, "audio/mpeg", "audio".getBytes());
        Audio548617 activity = start("/song.mp3");
        assertEquals("Song 0", row(activity, 0));

        choose(activity, 0, 0);
        await(CACHE + "broadcast.DOWNLOADED");
        // After the download the row shows the track_cached text for the title, and deleting the
        // track returns the row to the plain title.
        assertEquals(app.getString(R.string.track_cached, "Song 0"), row(activity, 0));

        choose(activity, 0, 1);
        await(CACHE + "broadcast.DELETED");
        assertEquals("Song 0", row(activity, 0));
    }

    @Test
    public void trackInfoComesFromTheTagOfTheTrackOrItsPageElseTitleOrToast() throws Exception {
        byte[] audio = Files.readAllBytes(Paths.get("stubs/sample-audio/track3.mp3"));
        serve("/tagged.mp3", 200, "audio/mpeg", audio);
        // The relative link tagged.mp3 resolves to /tagged.mp3, so track 1 reads the same tag as
        // track 0.
        serve("/page", 200, "text/html", "<a href=\"tagged.mp3\">listen</a>".getBytes());
        serve("/plain", 200, "text/html", "<html>no audio</html>".getBytes());
        // /none.mp3 is never served, so the linked audio cannot be read and the test expects the
        // unable_to_get_track_info toast.
        serve("/gone", 200, "text/html", "<a href='/none.mp3'>gone</a>".getBytes());
        Audio548617 activity = start("/tagged.mp3", "/page", "/plain", "/gone");

        choose(activity, 0, 2);
        until(() -> "Song 0".equals(activity.trackInfoTitle));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(activity.showingTrackInfo && dialog.isShowing());
        assertEquals("Laguiklimband", ((TextView) dialog.findViewById(R.id.track_info_artist)).getText().toString());
        assertEquals("Sample Single 2023", activity.trackInfoAlbum + " " + activity.trackInfoYear);

        choose(activity, 1, 2);
        until(() -> "Song 1".equals(activity.trackInfoTitle));
        assertEquals("Sample Single", activity.trackInfoAlbum);

        // The /plain page has no audio link, so the dialog falls back to the playlist's title and
        // description, the artist stays empty, and lastHtml still holds the fetched page.
        choose(activity, 2, 2);
        until(() -> "Song 2".equals(activity.trackInfoTitle));
        assertEquals("About 2", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.track_info_description)).getText().toString());
        assertEquals("", activity.trackInfoArtist);
        assertTrue(activity.lastHtml.contains("no audio"));

        choose(activity, 3, 2);
        until(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }
}
