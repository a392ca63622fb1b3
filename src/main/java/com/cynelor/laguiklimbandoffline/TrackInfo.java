/*
 * Fetches the last 128 bytes of a remote audio file with an HTTP range request and parses them as
 * an ID3v1 tag. fromUrl passes the response stream to copyTail, which keeps only the final bytes.
 * fromId3v1 then checks the marker and cuts out fixed-width fields through text. UrlMetadataTask
 * also uses copyTail, with no limit, to read whole pages.
 */
package com.cynelor.laguiklimbandoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A track's artist, album and year, as its ID3v1 tag gives them.
 */
public class TrackInfo {

    private static final int TAG_SIZE = 128;

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the ID3v1 tag at the end of the audio at url; null when it has none. An error status
     * throws an IOException.
     */
    static TrackInfo fromUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A server that ignores the range sends the whole file; only its end is kept.
            connection.setRequestProperty("Range", "bytes=-" + TAG_SIZE);
            ByteArrayOutputStream tail = new ByteArrayOutputStream();
            copyTail(connection.getInputStream(), tail, TAG_SIZE);
            // A file shorter than 128 bytes gives a shorter array, which fromId3v1 rejects with
            // null.
            return fromId3v1(tail.toByteArray());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads an ID3v1 tag: "TAG", then a 30-byte title, 30-byte artist, 30-byte album and 4-byte
     * year. Returns null unless the bytes are 128 long and start with "TAG".
     */
    static TrackInfo fromId3v1(byte[] tag) {
        if (tag.length != TAG_SIZE || !"TAG".equals(text(tag, 0, 3))) {
            return null;
        }
        // The offsets follow from the layout: the 3 marker bytes put the artist at 33 (3 + 30),
        // the album at 63 and the year at 93, and bytes from 97 onward are never read.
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
        // ISO-8859-1 maps every byte to one char, so no byte sequence fails to decode. For a field
        // holding Abba followed by spaces and zero bytes, the scan stops at the first zero and
        // trim leaves Abba.
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }

    /**
     * Copies the last maxBytes bytes of the stream, then closes it.
     */
    static void copyTail(InputStream in, ByteArrayOutputStream out, int maxBytes) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                // With maxBytes 128, an 8192-byte read makes the size 8192, so the buffer is
                // rebuilt from its last 128 bytes; the next full read brings it to 8320, and it is
                // cut to 128 again. With Integer.MAX_VALUE the size never passes the limit, so the
                // whole stream is kept.
                if (out.size() > maxBytes) {
                    byte[] bytes = out.toByteArray();
                    out.reset();
                    out.write(Arrays.copyOfRange(bytes, bytes.length - maxBytes, bytes.length));
                }
            }
        } finally {
            in.close();
        }
    }
}
