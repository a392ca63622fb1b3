/*
 * An immutable track record whose fields are set once by the constructor. PlaylistFile.load and
 * PlaylistBuilder.addEntries create these records.
 */
package com.cynelor.laguiklimbandoffline;

/**
 * One track of a playlist: its URL, title, description and track type.
 */
public class AudioItem {
	final String url;
	final String title;
	final String description;
	final String type;

	AudioItem(String url, String title, String description, String type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
