/*
 * Streams an HTTP response into a temporary file beside the target and moves it into place only
 * when the whole body arrived and the callback did not stop it. The status and MIME type are
 * checked before any body is read, and the length is reported once. Progress calls are spaced by
 * the callback's interval, which is asked for again after every report.
 */
package com.cynelor.laguiklimbandoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file, reporting progress to a Callback that can stop the download.
 */
final class UrlDownloader {

	interface Callback {
		/**
		 * Bytes to read between two onProgress calls.
		 */
		int getProgressIntervalBytes();

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long progressBytes);

		/**
		 * The response's length, or -1 when it is unknown.
		 */
		void onTotalBytes(long totalBytes);
	}

	private UrlDownloader() {
	}

	/**
	 * The body is written to a ".part" file beside the target and renamed to the target once it is
	 * complete, so a stopped or failed download leaves no file behind. onProgress is called after
	 * each interval and once at the end. An error status, or a MIME type that is in
	 * unacceptableMimeTypes, fails with an IOException.
	 */
	static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		final File part = new File(file.getPath() + ".part");
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			final int status = connection.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
			}
			final String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Parameters after the MIME type are dropped, so text/html; charset=UTF-8 is
				// compared as text/html.
				final String mimeType = contentType.split(";")[0].trim();
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable MIME type " + mimeType);
				}
			}
			callback.onTotalBytes(connection.getContentLength());
			boolean stopped = false;
			final InputStream in = connection.getInputStream();
			try {
				final OutputStream out = new FileOutputStream(part);
				try {
					final byte[] buffer = new byte[8192];
					// With an interval of 1000 and a first read of 8192 bytes, onProgress(8192)
					// runs at once and the next report falls due at 9192.
					long progress = 0, nextReport = callback.getProgressIntervalBytes();
					for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
						progress += n;
						if (progress >= nextReport) {
							stopped = callback.onProgress(progress);
							nextReport = progress + callback.getProgressIntervalBytes();
						}
					}
					// A stop during the loop skips this final call; otherwise onProgress sees the
					// total, even when the body was shorter than one interval.
					stopped = stopped || callback.onProgress(progress);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (!stopped && !part.renameTo(file)) {
				throw new IOException("Unable to write " + file);
			}
		} finally {
			// After a successful rename the part file no longer exists, so this delete only
			// removes what a stop or a failure left. A stop returns normally and leaves the target
			// untouched.
			part.delete();
			connection.disconnect();
		}
	}
}
