/*
 * Holds a playlist's names and tracks. PlaylistFile writes the names with writeText, so a null is
 * saved as empty text and loads back as "". Its load reads in exactly the order write uses.
 * PlaylistBuilder gathers entries from string arrays into a plain Playlist. Each subclass keeps a
 * volatile state that another thread can watch or use to cancel the work.
 */
package com.cynelor.laguiklimbandoffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. PlaylistFile reads and writes one in app-private storage, and
 * PlaylistBuilder makes one from the entries of string arrays.
 */
public class Playlist {

	String playlistId;
	String baseName;
	String title;
	String description;
	String group;
	String extra;
	/**
	 * Final, so copyFrom never replaces the list; tracks are only added to it.
	 */
	final List<AudioItem> items = new ArrayList<>();

	Playlist() {
	}

	/**
	 * Copies the file's names and all of its tracks into this new playlist.
	 */
	Playlist(PlaylistFile file, Context context) {
		copyFrom(file);
		items.addAll(file.items);
	}

	/**
	 * Copies the other playlist's names, not its tracks.
	 */
	final void copyFrom(Playlist other) {
		playlistId = other.playlistId;
		baseName = other.baseName;
		title = other.title;
		description = other.description;
		group = other.group;
		extra = other.extra;
	}

	private static void writeText(DataOutputStream dos, String text) throws IOException {
		dos.writeUTF(text == null ? "" : text);
	}

	/**
	 * A playlist as saved in a file: the save time, the playlist's names and then its tracks.
	 */
	static final class PlaylistFile extends Playlist {

		enum FileState { READY, READING, WRITING, DONE, CANCELLED, FAILED }

		/**
		 * Set to CANCELLED from another thread to stop a load between two tracks.
		 */
		volatile FileState state = FileState.READY;
		/**
		 * Updated by write each time the file is saved, and restored by load.
		 */
		long savedAtMillis;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			copyFrom(playlist);
			items.addAll(playlist.items);
		}

		/**
		 * True while nothing has been read: the load has not started or was cancelled.
		 */
		boolean isReady() {
			return state == FileState.READY || state == FileState.CANCELLED;
		}

		/**
		 * Any IOException, FileNotFoundException included, leaves the state FAILED and is thrown on.
		 */
		void load(Context context, String fileName) throws IOException {
			// Tracks are appended to items, which is not cleared first, so each load adds to what
			// is already there.
			state = FileState.READING;
			DataInputStream dis = null;
			try {
				dis = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
				savedAtMillis = dis.readLong();
				playlistId = dis.readUTF();
				baseName = dis.readUTF();
				title = dis.readUTF();
				description = dis.readUTF();
				group = dis.readUTF();
				extra = dis.readUTF();
				// State is checked before each track, so a cancel stops reading but keeps the
				// tracks read so far.
				for (int n = dis.readInt(); n > 0 && state == FileState.READING; n--) {
					items.add(new AudioItem(dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF()));
				}
			} catch (IOException ex) {
				state = FileState.FAILED;
				throw ex;
			} finally {
				if (dis != null) {
					dis.close();
				}
			}
			// Only an uncancelled read becomes DONE; a cancelled one stays CANCELLED.
			if (state == FileState.READING) {
				state = FileState.DONE;
			}
		}

		void write(DataOutputStream dos) throws IOException {
			// A side effect: the object's own timestamp is updated to the moment of this write.
			savedAtMillis = System.currentTimeMillis();
			dos.writeLong(savedAtMillis);
			writeText(dos, playlistId);
			writeText(dos, baseName);
			writeText(dos, title);
			writeText(dos, description);
			writeText(dos, group);
			writeText(dos, extra);
			// The count comes before the tracks, matching what load reads first.
			dos.writeInt(items.size());
			for (AudioItem item : items) {
				writeText(dos, item.url);
				writeText(dos, item.title);
				writeText(dos, item.description);
				writeText(dos, item.type);
			}
		}
	}

	/**
	 * Collects a playlist's names and entries, then builds it.
	 */
	static final class PlaylistBuilder extends Playlist {

		enum BuildState { PENDING, BUILDING, BUILT }

		volatile BuildState state = BuildState.PENDING;
		private volatile boolean cancelled;

		PlaylistBuilder(String playlistId, String baseName) {
			this.playlistId = playlistId;
			this.baseName = baseName;
		}

		/**
		 * Adds one entry per URL; a title, description or type missing from its array is empty.
		 */
		PlaylistBuilder addEntries(String[] urls, String[] titles, String[] descriptions, String[] types) {
			// The URL array sets the number of entries. For example, with three URLs and two
			// titles, the third entry's title is empty, and any extra titles are ignored.
			for (int i = 0; i < urls.length; i++) {
				items.add(new AudioItem(urls[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
			}
			return this;
		}

		private static String entry(String[] values, int index) {
			return index < values.length ? values[index] : "";
		}

		/**
		 * A cancel stops the build between two entries: it returns null and the state stays
		 * BUILDING.
		 */
		Playlist build() {
			state = BuildState.BUILDING;
			// A new Playlist receives the same AudioItem objects, so the built playlist does not
			// depend on the builder's list afterwards.
			final Playlist playlist = new Playlist();
			playlist.copyFrom(this);
			for (AudioItem item : items) {
				// Checked before each item. With no items the loop never runs, so even a cancelled
				// builder returns an empty playlist and reaches BUILT.
				if (cancelled) {
					return null;
				}
				playlist.items.add(item);
			}
			state = BuildState.BUILT;
			return playlist;
		}

		void cancel() {
			cancelled = true;
		}

		/**
		 * Also true before build is called, while the state is still PENDING.
		 */
		boolean isRunning() {
			return state == BuildState.PENDING || state == BuildState.BUILDING;
		}
	}
}
