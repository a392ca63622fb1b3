package com.cynelor.laguiklimbandoffline;

import java.nio.charset.StandardCharsets;

/**
 * A track's artist, album and year, as its ID3v1 tag gives them.
 */
public class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads an ID3v1 tag: "TAG", then a 30-byte title, 30-byte artist, 30-byte album and 4-byte
     * year. Returns null unless the bytes are 128 long and start with "TAG".
     */
    static TrackInfo fromId3v1(byte[] tag) {
        if (tag.length != 128 || !"TAG".equals(text(tag, 0, 3))) {
            return null;
        }
        return new TrackInfo(text(tag, 33, 30), text(tag, 63, 30), text(tag, 93, 4));
    }

    /**
     * A field ends at its first zero byte; spaces around it are dropped.
     */
    private static String text(byte[] tag, int offset, int length) {
        int end = offset;
        while (end < offset + length && tag[end] != 0) {
            end++;
        }
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
