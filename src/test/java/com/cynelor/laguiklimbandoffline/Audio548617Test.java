package com.cynelor.laguiklimbandoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Audio548617Test extends AppTest {
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

    Audio548617 start(String... tracks) throws Exception {
        if (tracks.length > 0) {
            String[] titles = new String[tracks.length];
            for (int i = 0; i < tracks.length; i++) {
                titles[i] = "Song " + i;
                tracks[i] = url(tracks[i]);
            }
            Audio548617_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "base")
                    .addEntries(tracks, titles, titles, new String[0]).build());
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Audio548617 activity = Robolectric.buildActivity(Audio548617.class).setup().get();
        until(() -> cache.currentFile.equals(Audio548617.CACHE_FILE));
        return activity;
    }

    View row(Audio548617 activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    String text(Audio548617 activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsHeaderAndExpandedPlaylist() throws Exception {
        Audio548617 activity = start();

        await(PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED");
        await(PLAYLIST + "broadcast.PLAYLIST_EXPANDED");
        await(PLAYLIST + "broadcast.PLAYLIST_SAVED");
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.track_list)).getAdapter().getItemCount());
        assertEquals(titles[1], text(activity, 1, R.id.track_title));
        assertTrue(app.getFileStreamPath(Audio548617.PLAYLIST_FILE).exists());
        until(() -> ((ImageView) activity.findViewById(R.id.header_image)).getDrawable() != null);
    }

    @Test
    public void trackIsDownloadedAndDeletedFromItsRow() throws Exception {
        serve("/song.mp3", 200, "audio/mpeg", "audio".getBytes());
        Audio548617 activity = start("/song.mp3");
        assertEquals(app.getString(R.string.download), text(activity, 0, R.id.track_download));

        row(activity, 0).findViewById(R.id.track_download).performClick();
        await(CACHE + "broadcast.DOWNLOADED");
        assertEquals(app.getString(R.string.status_cached), text(activity, 0, R.id.track_status));
        assertEquals(app.getString(R.string.delete), text(activity, 0, R.id.track_download));

        row(activity, 0).findViewById(R.id.track_download).performClick();
        await(CACHE + "broadcast.DELETED");
        assertEquals("", text(activity, 0, R.id.track_status));
    }

    @Test
    public void trackInfoComesFromId3TagOrTitleOrFailsWithToast() throws Exception {
        byte[] audio = new byte[300];
        System.arraycopy("TAG".getBytes(), 0, audio, 172, 3);
        System.arraycopy("The Band".getBytes(), 0, audio, 172 + 33, 8);
        System.arraycopy("1999".getBytes(), 0, audio, 172 + 93, 4);
        serve("/tagged.mp3", 200, "audio/mpeg", audio);
        serve("/page", 200, "text/html", "<html>no audio</html>".getBytes());
        serve("/broken.mp3", 500, "audio/mpeg", new byte[0]);
        Audio548617 activity = start("/tagged.mp3", "/page", "/broken.mp3");

        row(activity, 0).findViewById(R.id.track_info).performClick();
        until(() -> "Song 0".equals(activity.trackInfoTitle));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(activity.showingTrackInfo && dialog.isShowing());
        assertEquals("The Band", ((TextView) dialog.findViewById(R.id.track_info_artist)).getText().toString());
        assertEquals("1999", activity.trackInfoYear);

        row(activity, 1).findViewById(R.id.track_info).performClick();
        until(() -> "Song 1".equals(activity.trackInfoTitle));
        assertEquals("", activity.trackInfoArtist);
        assertTrue(activity.lastHtml.contains("no audio"));

        row(activity, 2).findViewById(R.id.track_info).performClick();
        until(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void trackListDropsItsAdapterWhenDetached() throws Exception {
        RecyclerView list = (RecyclerView) start().findViewById(R.id.track_list);

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
