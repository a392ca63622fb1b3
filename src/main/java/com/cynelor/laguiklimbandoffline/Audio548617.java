/*
 * Lists the playlist's tracks in a RecyclerView and lets the user download, delete or look up each
 * one. The playlist comes from Audio548617_PlaylistManager. If none is current, a load service is
 * started, and PlaylistReceiver fills the adapter when its broadcast arrives; when nothing loads,
 * it asks for an expand from string arrays. AudioCacheService is both started and bound. Once
 * connected, it is given the cache file, reports status changes to onStatusChanged, and decides
 * each row's cached mark. A track-info lookup runs as a chain: showTrackInfo(item) shows dialog 3
 * and starts UrlMetadataTask, whose result leads to TagReader or TitleOnlyDialogRunnable, which
 * fill the shared trackInfo fields and open dialog 2.
 */
package com.cynelor.laguiklimbandoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The main screen: the header image and the playlist's tracks. A tap on a track opens its options
 * (dialog 1): download it for offline listening, delete it again, or look up its track info
 * (dialog 2; dialog 3 shows while the lookup runs).
 */
public class Audio548617 extends Activity implements CacheJob.StatusListener, DialogInterface.OnClickListener {

    /**
     * File names in app-private storage: the playlist file is given to both the load and the
     * expand request, and the cache file is selected on the cache service once it is bound.
     */
    static final String PLAYLIST_FILE = "Audio548617.playlist";
    static final String CACHE_FILE = "Audio548617.cache";

    /**
     * The three actions PlaylistReceiver hears. It treats every action except NOT_LOADED as
     * meaning the manager's current playlist is ready to show.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.cynelor.laguiklimbandoffline.Audio548617.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cynelor.laguiklimbandoffline.Audio548617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cynelor.laguiklimbandoffline.Audio548617.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    String lastHtml;
    /**
     * The text for dialog 2. clearTrackInfo resets every field to empty before each fill, and
     * updateTrackInfoViews copies the fields into the views.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set to true each time dialog 2 is about to open with new values; clearTrackInfo sets it back
     * to false.
     */
    boolean showingTrackInfo;

    /**
     * Set by TrackHolder.onClick just before dialog 1 opens, and read by onClick when an option is
     * picked, so it always names the last tapped row.
     */
    private AudioItem selectedItem;
    /**
     * Must exist before dialog 2 is first built, because onCreateDialog hands it to setView. After
     * that, the same views are updated in place for every later lookup.
     */
    private View trackInfoView;
    /**
     * Null until the connection reports the service, and null again after a disconnect or
     * onDestroy. Every use checks it first.
     */
    private AudioCacheService cacheService;
    /**
     * Final single instances, so onDestroy can unregister the same receiver and unbind the same
     * connection that onCreate used.
     */
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final CacheConnection cacheConnection = new CacheConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio548617);
        Glide.with(this).load(R.drawable.header).into((ImageView) findViewById(R.id.header_image));
        RecyclerView trackList = (RecyclerView) findViewById(R.id.track_list);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        trackList.setAdapter(adapter);

        // The receiver is registered before the load is requested below, so the load's answer
        // finds it in place.
        IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
        // A filter that carries the default category lets broadcasts match when they carry that
        // category, which the services' broadcasts add.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // A playlist the manager already holds is shown at once. Otherwise the list stays empty
        // until PlaylistReceiver hears back from the load service.
        Playlist playlist = Audio548617_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            adapter.setItems(playlist.items);
        } else {
            startService(Audio548617_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }

        // Started as well as bound, so that downloads go on after this screen closes.
        Intent cacheIntent = new Intent("com.cynelor.laguiklimbandoffline.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Teardown order: the receiver goes first, so no later broadcast reaches this activity.
        // The status listener is detached so the service stops calling back into it. The unbind
        // matches the bind made in onCreate, whether or not the service ever connected.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (cacheService != null) {
            cacheService.setStatusListener(null);
            cacheService = null;
        }
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String key, CacheItem.CacheState state) {
        // Only the key comes with the change, and rows are not looked up by URL, so every visible
        // row is rebound.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog builds each id once and keeps the dialog until removeDialog. Dialog 3 is
        // removed after every lookup, so each lookup gets a fresh progress dialog. Dialog 2 is
        // never removed, so it keeps reusing trackInfoView.
        if (id == 1) {
            return new AlertDialog.Builder(this).setItems(R.array.track_options, this).create();
        }
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The options of the selected track, in the order of R.array.track_options.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Index 2 opens track info even without the service. Index 1 deletes, and any other index,
        // 0 included, requests the download. Both of these act only once the cache service is
        // bound; otherwise the tap does nothing.
        if (which == 2) {
            showTrackInfo(selectedItem);
        } else if (cacheService != null && which == 1) {
            cacheService.deleteCachedFile(selectedItem.url);
        } else if (cacheService != null) {
            cacheService.requestDownload(selectedItem.url);
        }
    }

    void showTrackInfo(AudioItem item) {
        // Each follow-up shown here (TitleOnlyDialogRunnable, TrackInfoErrorRunnable,
        // TrackInfoDialogCallback) removes dialog 3 before showing dialog 2 or a toast.
        showDialog(3);
        new UrlMetadataTask(new MetadataResultListener(this, item)).execute(item.url);
    }

    /**
     * Without a result there is no audio to read, and the dialog shows the title alone.
     */
    void showTrackInfo(AudioItem item, SearchResult searchResult) {
        if (searchResult == null) {
            // runOnUiThread puts the dialog work on the main thread, whichever thread delivered
            // the result.
            runOnUiThread(new TitleOnlyDialogRunnable(this, item));
        } else {
            // The tag is read from the search result's URL, not from the item's own URL.
            new TagReader(item).execute(searchResult.url);
        }
    }

    void clearTrackInfo() {
        // Empty strings rather than null, so setText always receives a value.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        showingTrackInfo = false;
    }

    /**
     * Makes the views of dialog 2 the first time and shows the current track-info fields in them.
     */
    void prepareTrackInfoDialog() {
        if (trackInfoView == null) {
            // Inflated without a parent, because the AlertDialog supplies the container when the
            // view is passed to setView.
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        }
        updateTrackInfoViews();
    }

    void updateTrackInfoViews() {
        // Before the first prepareTrackInfoDialog there are no views, so the values wait in the
        // fields until prepareTrackInfoDialog calls this again.
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.track_info_title)).setText(trackInfoTitle);
            ((TextView) trackInfoView.findViewById(R.id.track_info_artist)).setText(trackInfoArtist);
            ((TextView) trackInfoView.findViewById(R.id.track_info_album)).setText(trackInfoAlbum);
            ((TextView) trackInfoView.findViewById(R.id.track_info_year)).setText(trackInfoYear);
            ((TextView) trackInfoView.findViewById(R.id.track_info_description)).setText(trackInfoDescription);
        }
    }

    /**
     * Receives the metadata search result for one item and shows its track info.
     */
    private static final class MetadataResultListener implements UrlMetadataTask.ResultListener {
        final Audio548617 activity;
        final AudioItem item;

        MetadataResultListener(final Audio548617 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(final SearchResult searchResult) {
            // The search result may be null; showTrackInfo then falls back to the title-only
            // dialog.
            activity.showTrackInfo(item, searchResult);
        }

        @Override
        public final void onFetchFinished(final String lastHtml, final int code) {
            // Only codes -3 and -1 store the fetched HTML; other codes keep the previous value.
            if (code == -3 || code == -1) {
                activity.lastHtml = lastHtml;
            }
        }
    }

    /**
     * Fills the activity's track-info fields from the lookup result and opens dialog 2 after removing
     * dialog 3.
     */
    private static final class TrackInfoDialogCallback implements TrackInfoCallback {
        final Audio548617 activity;
        final AudioItem item;

        TrackInfoDialogCallback(final Audio548617 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is removed first, so the progress dialog never stays open behind dialog 2.
            activity.removeDialog(3);
            activity.clearTrackInfo();
            activity.trackInfoTitle = item.title;
            // A null result still opens the dialog, using the item's title and description with blank
            // artist, album and year.
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            }
            else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // Fields are set and views updated before showDialog(2), so the dialog opens with the new
            // values.
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            // On the first lookup the call above finds no views; this call inflates them and
            // copies the fields in, so the dialog still opens filled.
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
        }
    }

    /**
     * Opens the track-info dialog using only the item's title and description.
     */
    private static final class TitleOnlyDialogRunnable implements Runnable {
        final Audio548617 activity;
        final AudioItem item;

        TitleOnlyDialogRunnable(final Audio548617 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.clearTrackInfo();
            // Here the dialog is prepared before the fields are filled; updateTrackInfoViews below
            // applies them.
            activity.prepareTrackInfoDialog();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Handles a failed track-info lookup by closing dialog 3 and showing a toast.
     */
    private static final class TrackInfoErrorRunnable implements Runnable {
        final Audio548617 activity;

        TrackInfoErrorRunnable(final Audio548617 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads a track's ID3v1 tag off the UI thread and shows it; a failed read shows a toast.
     */
    private final class TagReader extends AsyncTask<String, Void, TrackInfo> {
        private final AudioItem item;
        /**
         * Written in doInBackground and read in onPostExecute. A null TrackInfo with no error
         * still goes to TrackInfoDialogCallback, which shows blanks.
         */
        private IOException error;

        TagReader(AudioItem item) {
            this.item = item;
        }

        @Override
        protected TrackInfo doInBackground(String... urls) {
            try {
                // Only the first URL is read, and showTrackInfo passes exactly one.
                return TrackInfo.fromUrl(urls[0]);
            } catch (IOException ex) {
                error = ex;
                return null;
            }
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo) {
            if (error != null) {
                // onPostExecute already runs on the main thread, so the runnable is called
                // directly instead of being posted.
                new TrackInfoErrorRunnable(Audio548617.this).run();
            } else {
                new TrackInfoDialogCallback(Audio548617.this, item).onTrackInfo(trackInfo);
            }
        }
    }

    /**
     * Shows the playlist once it is loaded or expanded. When no saved playlist loads, the playlist
     * is expanded from the app's string arrays and saved for the next start.
     */
    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // The builder has no entries, so the playlist set as current is empty until the
                // expand request answers with EXPANDED.
                Playlist.PlaylistBuilder playlist = new Playlist.PlaylistBuilder("Audio548617", "Audio548617");
                playlist.title = getString(R.string.app_name);
                Audio548617_PlaylistManager.setCurrentPlaylist(playlist.build());
                startService(Audio548617_PlaylistManager.createExpandIntent(context, PLAYLIST_FILE, R.array.playlist_files,
                        R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types));
            } else {
                // LOADED and EXPANDED both read the manager's current playlist; nothing is taken
                // from the intent itself.
                adapter.setItems(Audio548617_PlaylistManager.getCurrentPlaylist().items);
            }
        }
    }

    private final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Binder extras give no generic type at run time, so the cast to
            // ServiceBinder<AudioCacheService> is unchecked.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The cache file is selected before the listener is attached.
            cacheService.selectCache(CACHE_FILE, false);
            cacheService.setStatusListener(Audio548617.this);
            // Rows bound before the connection showed no cached mark, so they are redrawn now.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Rows bound after this show every track as not cached, and the options do nothing
            // except track info.
            cacheService = null;
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * Empty until a playlist arrives. setItems keeps the given list itself, without copying
         * it.
         */
        private List<AudioItem> items = Collections.emptyList();

        void setItems(List<AudioItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row itself.
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * A track's row: its title and whether it is cached. A tap opens the track's options.
     */
    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Replaced on every bind, so a recycled row opens the options for the track it shows now.
         */
        private AudioItem item;

        TrackHolder(View row) {
            super(row);
            row.setOnClickListener(this);
        }

        void bind(AudioItem item) {
            this.item = item;
            // The row layout's root is cast to TextView. Without a bound service, every track
            // reads as not cached.
            boolean cached = cacheService != null && cacheService.isCached(item.url);
            ((TextView) itemView).setText(cached ? getString(R.string.track_cached, item.title) : item.title);
        }

        @Override
        public void onClick(View view) {
            selectedItem = item;
            // selectedItem is set before showDialog, so the option handler reads this row's track.
            showDialog(1);
        }
    }
}
