/*
 * Keeps the last playlist handed over in a static volatile field, so any thread reads the latest
 * one. Loaded and expanded playlists are stored the same way.
 */
package com.cynelor.laguiklimbandoffline;

/**
 * The audio side of the app as the playlist manager reports to it. Playback is not part of this
 * code; the service keeps the last playlist it was handed.
 */
final class AudioService {

	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
