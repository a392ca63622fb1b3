/*
 * Runs one HTTP fetch on AsyncTask's background thread and decides whether the URL is audio or a
 * page that links to audio. doInBackground stores the page text and a status code in fields.
 * onPostExecute reads them on the main thread and reports them before the result, so a listener
 * can inspect the page when the result is null.
 */
package com.cynelor.laguiklimbandoffline;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the audio behind a track's URL off the main thread. An audio answer is the audio itself;
 * an HTML page is searched for its first link to an audio file. On the main thread the listener
 * then hears onFetchFinished with the page and a code, followed by onResult. Codes: 0 the URL gave
 * audio; -3 the page links to audio; -1 the page links to none, and the result is null; -2 the
 * fetch failed, and the result is null.
 */
final class UrlMetadataTask extends AsyncTask<String, Void, SearchResult> {

    interface ResultListener {
        void onResult(SearchResult searchResult);

        void onFetchFinished(String html, int code);
    }

    /**
     * Captures a quoted href value ending in an audio extension, in any case: for <a
     * href="tagged.mp3"> group 1 is tagged.mp3.
     */
    private static final Pattern AUDIO_LINK = Pattern.compile("href\\s*=\\s*[\"']([^\"']+\\.(?:mp3|ogg|m4a|aac|wav))[\"']", Pattern.CASE_INSENSITIVE);

    private final ResultListener listener;
    private String html;
    private int code;

    UrlMetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected SearchResult doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                String contentType = connection.getContentType();
                if (connection.getResponseCode() >= 400) {
                    code = -2;
                    return null;
                }
                // Any type other than HTML, or no type at all, counts as audio; code keeps its
                // default 0 and html stays null.
                if (contentType == null || !contentType.startsWith("text/html")) {
                    return new SearchResult(urls[0]);
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                // An unbounded limit makes copyTail keep the whole page.
                TrackInfo.copyTail(connection.getInputStream(), page, Integer.MAX_VALUE);
                html = new String(page.toByteArray(), StandardCharsets.UTF_8);
                Matcher link = AUDIO_LINK.matcher(html);
                if (!link.find()) {
                    code = -1;
                    return null;
                }
                code = -3;
                return new SearchResult(new URL(connection.getURL(), link.group(1)).toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            code = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(SearchResult searchResult) {
        listener.onFetchFinished(html, code);
        listener.onResult(searchResult);
    }
}
