package com.cynelor.laguiklimbandoffline;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Fetches the end of a track's audio, where an ID3v1 tag is kept, off the main thread. On the
 * main thread the listener then hears onFetchFinished with the page text and a code, followed by
 * onResult. Codes: 0 audio was read; -1 the URL gave an HTML page; -2 the fetch failed and the
 * result is null; -3 the server answered with an error page. A page gives a result without tag
 * bytes.
 */
final class UrlMetadataTask extends AsyncTask<String, Void, SearchResult> {

    interface ResultListener {
        void onResult(SearchResult searchResult);

        void onFetchFinished(String html, int code);
    }

    private static final int TAG_SIZE = 128;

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
                // A server that ignores the range sends the whole file; only its end is kept.
                connection.setRequestProperty("Range", "bytes=-" + TAG_SIZE);
                int status = connection.getResponseCode();
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                String contentType = connection.getContentType();
                if (in != null && contentType != null && contentType.startsWith("text/html")) {
                    ByteArrayOutputStream page = new ByteArrayOutputStream();
                    copyTail(in, page, Integer.MAX_VALUE);
                    html = new String(page.toByteArray(), StandardCharsets.UTF_8);
                    code = status >= 400 ? -3 : -1;
                    return new SearchResult(null);
                }
                if (status >= 400) {
                    code = -2;
                    return null;
                }
                ByteArrayOutputStream tail = new ByteArrayOutputStream();
                copyTail(in, tail, TAG_SIZE);
                return new SearchResult(tail.toByteArray());
            } finally {
                connection.disconnect();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            code = -2;
            return null;
        }
    }

    /**
     * Copies the last maxBytes bytes of the stream, then closes it.
     */
    private static void copyTail(InputStream in, ByteArrayOutputStream out, int maxBytes) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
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

    @Override
    protected void onPostExecute(SearchResult searchResult) {
        listener.onFetchFinished(html, code);
        listener.onResult(searchResult);
    }
}
