package com.cynelor.laguiklimbandoffline;

/**
 * Hooks through which the playlist manager tells the audio side of the app about playlists. This
 * app plays nothing itself, so no playback state is kept here.
 */
final class AudioService {

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist playlist) {
	}

	static void onPlaylistExpanded(Playlist playlist) {
	}
}
