/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. Each step records a LoadStatus in SharedPreferences and announces its result through
 * LocalBroadcastManager. The static factories build the LOAD and EXPAND intents. CANCEL is acted
 * on at once in onStartCommand, on the main thread, by flagging the service and cancelling the
 * playlistFile and playlistBuilder fields that the worker is using. The static currentPlaylist
 * links the actions: a successful LOAD sets it, EXPAND requires and replaces it, and SAVE writes
 * it out, so EXPAND and SAVE depend on an earlier LOAD.
 */
package com.cynelor.laguiklimbandoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548617_PlaylistManager extends IntentService {

	/**
	 * The trailing dot is stripped to form the SharedPreferences file name, in both setStatus and
	 * getStatus.
	 */
	private static final String PREFIX = 
		"com.cynelor.laguiklimbandoffline.Audio548617.PlaylistManager."; 

	private static final String PREF_STATUS = "STATUS"; 
	
	/**
	 * Returned by getStatus when no status has ever been stored.
	 */
	private static final LoadStatus DEFAULT_STATUS = LoadStatus.UNKNOWN;

	private static final String LOAD = "com.cynelor.laguiklimbandoffline.Audio548617.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.cynelor.laguiklimbandoffline.Audio548617.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.cynelor.laguiklimbandoffline.Audio548617.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.cynelor.laguiklimbandoffline.Audio548617.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.cynelor.laguiklimbandoffline.Audio548617.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cynelor.laguiklimbandoffline.Audio548617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cynelor.laguiklimbandoffline.Audio548617.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.cynelor.laguiklimbandoffline.Audio548617.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.cynelor.laguiklimbandoffline.Audio548617.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the action strings, so receivers must use these exact
	 * keys.
	 */
	private static final String EXTRA_FILENAME = "com.cynelor.laguiklimbandoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cynelor.laguiklimbandoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.cynelor.laguiklimbandoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.cynelor.laguiklimbandoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.cynelor.laguiklimbandoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cynelor.laguiklimbandoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cynelor.laguiklimbandoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cynelor.laguiklimbandoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cynelor.laguiklimbandoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class resets it, so once set it affects every later LOAD and EXPAND handled
	 * by this instance.
	 */
	private volatile boolean cancelled = false;

	// kept so that running work can be cancelled
	private volatile Playlist.PlaylistFile playlistFile; 
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the last status passed to setStatus. Broadcasts send its name as
	 * EXTRA_STATUS.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance and is shared with callers through the static
	 * accessors.
	 */
	private static Playlist currentPlaylist = null;

	public Audio548617_PlaylistManager() {
		super("Audio548617_PlaylistManager");
	}
	
	/**
	 * A max age of 0 disables the age check in loadPlaylistFile. An intent without this extra
	 * would instead default to one day.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent("com.cynelor.laguiklimbandoffline.Audio548617.PlaylistManager.action.LOAD", null, context, Audio548617_PlaylistManager.class);
		intent.putExtra("com.cynelor.laguiklimbandoffline.PlaylistManager.extra.FILENAME", fileName); 
		intent.putExtra("com.cynelor.laguiklimbandoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent; 
	}

	/**
	 * Expands the current playlist from four string arrays and saves it to fileName afterwards.
	 */
	static Intent createExpandIntent(final Context context, final String fileName, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		final Intent intent = new Intent("com.cynelor.laguiklimbandoffline.Audio548617.PlaylistManager.action.EXPAND", null, context, Audio548617_PlaylistManager.class);
		intent.putExtra("com.cynelor.laguiklimbandoffline.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.cynelor.laguiklimbandoffline.PlaylistManager.extra.FILES_RES_ID", filesResId);
		intent.putExtra("com.cynelor.laguiklimbandoffline.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
		intent.putExtra("com.cynelor.laguiklimbandoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
		intent.putExtra("com.cynelor.laguiklimbandoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
		intent.putExtra("com.cynelor.laguiklimbandoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		return intent;
	}
	
	/**
	 * Stores the new PlaylistFile in the field so that CANCEL or onDestroy can mark it. Returns a
	 * playlist only for a fresh file, and null otherwise.
	 */
	private Playlist loadPlaylistFile(String fileName, long maxAge) {
		LoadStatus loadStatus = LoadStatus.UNKNOWN; 
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the read.
				long t = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// A ready or FAILED file returns null and keeps the LOADING status set by
				// onHandleIntent.
				if (playlistFile.isReady() || Playlist.PlaylistFile.FileState.FAILED == playlistFile.state) {
					// status is left unchanged
					return playlist;
				} else {
					long age = t - playlistFile.savedAtMillis;
					// Example: with a one-day maxAge of 86,400,000 ms and a file saved two hours
					// earlier, age is 7,200,000, so the file is FRESH. A negative age, meaning a
					// save time in the future, counts as STALE. A maxAge of 0 or less accepts any
					// age.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = new Playlist(playlistFile, this);
						setStatus(LoadStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends its
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						loadStatus = LoadStatus.STALE; 
					}
				}
			} catch (final FileNotFoundException ex) {
				// file does not exist 
				playlist = null;
				loadStatus = LoadStatus.NOT_FOUND;
			} catch (final IOException ex) {
				ex.printStackTrace();
				playlist = null;
				loadStatus = LoadStatus.ERROR_LOADING;
			}
			// Reached only for STALE, NOT_FOUND or ERROR_LOADING, and each of these returns null.
			setStatus(loadStatus);
		}
		return playlist;
	}
	
	/**
	 * Updates both the field and the stored copy. commit() writes synchronously, so a getStatus
	 * call made afterwards sees the new value.
	 */
	private void setStatus(final LoadStatus status) {
		this.status = status; 
		final SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static LoadStatus getStatus(final ContextWrapper context) {
		LoadStatus status = DEFAULT_STATUS;
		final SharedPreferences prefs = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// A stored name that matches no constant makes valueOf throw IllegalArgumentException.
			status = LoadStatus.valueOf(prefs.getString(PREF_STATUS, DEFAULT_STATUS.name())); 
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * This and the next two queries read the persisted status, so they reflect the last setStatus
	 * of any instance, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		switch (getStatus(context)) {
		case LOADING:
		case EXPANDING:
			return true;
		default: 
			return false; 
		}
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		switch (getStatus(context)) {
		case EXPANDING:
			return true;
		default: 
			return false; 
		}
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		switch (getStatus(context)) {
		case SAVING:
		case EXPANDING:
			return true;
		default: 
			return false; 
		}
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist; 
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled. onCreate runs first, which ensures this.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// stop unfinished work before the service goes away
		if (status != LoadStatus.SAVING && playlistFile != null) {
			if (playlistFile.state == Playlist.PlaylistFile.FileState.READING
					|| playlistFile.state == Playlist.PlaylistFile.FileState.WRITING) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.state == Playlist.PlaylistBuilder.BuildState.PENDING
					|| playlistBuilder.state == Playlist.PlaylistBuilder.BuildState.BUILDING) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true; 
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				// LOADING is stored before the file name is checked, so status queries see a load
				// in progress.
				setStatus(LoadStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME); 
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); 
				// A null or empty name ends with ERROR_LOADING, and the error broadcast carries
				// EXTRA_FILENAME only when the name is non-null.
				if (fileName == null || "".equals(fileName)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylistFile(fileName, maxAgeMillis);
					// These checks come before the result check, so a cancel flag, a ready file or
					// a running builder reports CANCELLED_LOADING even when a playlist was
					// returned.
					if (cancelled || (playlistFile != null && playlistFile.isReady())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else
					if (playlistBuilder != null && playlistBuilder.isRunning()) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else
					if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored here so that a later EXPAND or SAVE works on this playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// The status sent is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when a FAILED file made loadPlaylistFile return early.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				Playlist playlist, origPlaylist = currentPlaylist;
				if (null == origPlaylist) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, null);
				} else {
					playlist = null;
					final String  origPlaylistId = origPlaylist.playlistId; 
					// A missing extra yields resource id 0, which getStringArray rejects, so all
					// four array ids must be supplied.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
							titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Trace: a null fileName passes this check because "".equals(null) is false,
					// and it is then rejected by savePlaylist with ERROR_SAVING.
					boolean saveWhenExpanded = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.playlistId);
					} else
					if (null != origPlaylist) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so that CANCEL or onDestroy can cancel the build.
							// The new playlist keeps the original id and base name, and the
							// metadata is copied below.
							playlistBuilder= new Playlist.PlaylistBuilder(origPlaylist.playlistId, origPlaylist.baseName); 
							if (playlistBuilder != null) {
								final String[] urls = resources.getStringArray(filesId),
										titles = resources.getStringArray(titlesId),
										descs = resources.getStringArray(descsId),
										types = resources.getStringArray(typesId);
								playlistBuilder.title = origPlaylist.title;
								playlistBuilder.description = origPlaylist.description;
								playlistBuilder.group = origPlaylist.group;
								playlistBuilder.extra = origPlaylist.extra;
								// The four arrays are read as parallel lists in the order urls,
								// titles, descriptions, types.
								playlist = playlistBuilder.addEntries(urls, titles, descs, types).build();
							}
						}
					}
					// A builder that still reports running after build() returns is treated as
					// cancelled, and its result is discarded.
					if (playlistBuilder != null && playlistBuilder.isRunning()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					} else {
						if (playlist != null) {
							// EXPANDED is stored and AudioService notified before the broadcast
							// and before any save. A save then moves the status on to SAVING and
							// then to SAVED or ERROR_SAVING.
							setStatus(LoadStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							
							if (playlist != null) {
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced so that a later SAVE writes the expanded playlist.
								currentPlaylist = playlist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							if (saveWhenExpanded) {
								savePlaylist(playlist, fileName);
							}
						} else {
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, origPlaylistId);
						}
					}
				}
			} else if (SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing file name ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	
	/**
	 * Writes the playlist to an app-private file that openFileOutput in MODE_PRIVATE replaces. The
	 * file state moves from WRITING to DONE or FAILED, and SAVED or ERROR_SAVING is broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(LoadStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
					DataOutputStream dos = null;
					try {
						dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
						playlistFile.write(dos);
						playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
					} catch (IOException ex) {
						playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
						// Rethrown so that the outer catch sets ERROR_SAVING and sends the error
						// broadcast.
						throw ex; // re-throw
					} finally {
						if (dos != null) {
							try {
								try {
									// close runs even if flush throws. An exception here also
									// reaches the outer catch, so a failure while closing after a
									// successful write reports ERROR_SAVING even though the file
									// state is DONE.
									dos.flush();
								} finally {
									dos.close();
								}
							} catch (IOException ex) {
								throw ex;
							}
						}
					}
					
					// Reached only when the write, flush and close all succeeded.
					setStatus(LoadStatus.SAVED);
	
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);
				} catch (final IOException ex) {
					ex.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * The current status name tells receivers which kind of error occurred. The file name and
	 * playlist id are added only when non-null, so receivers must handle their absence.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
