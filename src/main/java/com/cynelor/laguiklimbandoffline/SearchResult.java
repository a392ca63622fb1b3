package com.cynelor.laguiklimbandoffline;

/**
 * What UrlMetadataTask found at a track's URL: the last bytes of its audio, up to 128, or null
 * when the URL gave a page instead of audio.
 */
public class SearchResult {

    final byte[] tag;

    SearchResult(byte[] tag) {
        this.tag = tag;
    }
}
