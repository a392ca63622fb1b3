/*
 * Holds one audio URL, the only result that UrlMetadataTask hands its listener through onResult.
 */
package com.cynelor.laguiklimbandoffline;

/**
 * The audio that UrlMetadataTask found for a track: the track's own URL, or the first audio file
 * that the track's page links to.
 */
public class SearchResult {

    final String url;

    SearchResult(String url) {
        this.url = url;
    }
}
