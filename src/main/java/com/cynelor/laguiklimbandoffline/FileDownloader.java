/*
 * Runs queued download requests one at a time on an IntentService worker thread and reports each
 * stage through in-process local broadcasts. onHandleIntent reads the source URI, the target path
 * and the options from the extras. downloadFile holds a WiFi lock while UrlDownloader writes the
 * file, and ProgressListener turns the byte counts into progress broadcasts. onStartCommand acts
 * on cancel intents at once on the main thread by setting volatile flags that the worker thread
 * checks. Every broadcast carries the extras of the request it concerns.
 */
package com.cynelor.laguiklimbandoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Set for each download so that cancel requests on the main thread can flag the active
	 * listener; it is null before the first download starts.
	 */
	ProgressListener progressListener;
	
	LocalBroadcastManager broadcastManager;
	
	/**
	 * Written by the worker thread for the running download and read by onStartCommand on the main
	 * thread to decide whether a cancel request applies to it.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel request or by onDestroy, and checked by onHandleIntent after
	 * downloadFile returns.
	 */
	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// if cancel action then...
		if (intent != null) {
			String action = intent.getAction();
	        if (action != null && action.equals("com.cynelor.laguiklimbandoffline.FileDownloader.action.CANCEL")) {
	        	String fr = intent.getStringExtra("com.cynelor.laguiklimbandoffline.extra.FROM_URI");
	        	long ts = intent.getLongExtra("com.cynelor.laguiklimbandoffline.extra.TIMESTAMP", 0);
		        // a cancel request without a URI cancels the current download; otherwise it must match it and not be older
		        if (fr == null || (fr.length() > 0 && fr.equals(fromUri) && (ts == 0 || timestamp == 0 || ts >= timestamp))) {
		        	// A zero timestamp on either side skips the age check. Example: for a download
		        	// stamped 1000, a cancel for its URI stamped 900 is ignored, while one stamped
		        	// 1200 or 0 applies; an empty URI never matches.
		        	cancelled = true;
		        	if (progressListener != null) {
		        		// Stops further progress broadcasts and makes the listener's next
		        		// onProgress call return true.
		        		progressListener.cancelled = true;
		        	}
		        	// Uses the stored fromUri, so a cancel sent without a URI still names the
		        	// download it stopped.
		        	broadcastCancelled(fromUri, intent);
		        	stopSelf();
		        }
	        }
		}
		
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Flags any download still running on the worker thread when the service is torn down.
		cancelled = true;
		if (progressListener != null) {
    		progressListener.cancelled = true;
    	}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.cynelor.laguiklimbandoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// handled in onStartCommand
			return;
		}
		// Stored in the shared fields so that onStartCommand can match cancel requests against
		// this download.
		fromUri = intent.getStringExtra("com.cynelor.laguiklimbandoffline.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.cynelor.laguiklimbandoffline.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.cynelor.laguiklimbandoffline.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.cynelor.laguiklimbandoffline.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.cynelor.laguiklimbandoffline.extra.UNACCEPTABLE_MIME_TYPES");
		// A request that gives no OVERWRITE extra replaces any existing file.
		boolean overwrite = intent.getBooleanExtra("com.cynelor.laguiklimbandoffline.extra.OVERWRITE", true);
		
		if (fromUri != null && toPath != null) {
			File resultFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Cancellation takes precedence over the result, even when the file was fully written.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
				return;
			}
			// A null result means downloadFile has already broadcast an error.
			if (resultFile != null) {
				broadcastFinished(fromUri, resultFile.getAbsolutePath(), intent);
			}
		} else {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
		
	}

	/**
	 * Callback handed to UrlDownloader for one download; it keeps the total size reported to it
	 * and turns each progress call into a broadcast that carries a copy of the request intent.
	 */
	private final class ProgressListener implements UrlDownloader.Callback {

        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        
        volatile boolean cancelled;
        
        ProgressListener(String fromUri, Intent originalIntent) {
        	this.fromUri = fromUri;
        	this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressIntervalBytes() {
            // The interval is 5% of the total but never below 2 MiB. For a 100 MiB file, 5% is 5
            // MiB, which is used; for 10 MiB, 5% is 0.5 MiB, so 2 MiB is used; an unreported total
            // of 0 also gives 2 MiB.
            return Math.max((int)(totalBytes *  0.05), 2*1024*1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
            	broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void onTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
	
    /**
     * Downloads a file from a specified URI.
     *
     * @param fromUri URI to get file from
     * @param toPath the file path to save to. If path is an existing directory, a filename will be
     * automatically generated from the URI.
     * @param acceptHeader may be null.
     * @param unacceptableMimeTypes may be null.
     * @param overwrite if true, will overwrite existing file, if present. Otherwise, will return the existing file immediately.
     * @return the destination File or null if download failed.
     */
    private File downloadFile(final String fromUri, final String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        if (file.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // This exception is caught neither here nor in onHandleIntent, so no error
                // broadcast is sent for it.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                file = new File(file, filename);
            }
        }
        // If overwrite is false and the file already exists, nothing is downloaded and the
        // existing file is returned, which onHandleIntent then reports as finished.
        if (overwrite || !file.exists()) {
            // acquire WiFi lock
            WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                            WifiManager.WIFI_MODE_FULL,
                            "Andromo-FileDownloader");
            try {
            	if (wifiLock != null) {
            		// Turning off reference counting lets the single release in the finally block
            		// free the lock.
            		wifiLock.setReferenceCounted(false);
                    try {
                    	wifiLock.acquire();
                    } catch (UnsupportedOperationException uoe) {
                    	// A failed acquire is only logged, and the download goes ahead without the
                    	// lock.
                    	uoe.printStackTrace();
                    }
            	}
                final String filePath = file.getAbsolutePath();
                // broadcast downloading message
                broadcastDownloading(fromUri, filePath, originalIntent);
                // set up listener
                progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
                // initiate remote download to local file
                UrlDownloader.download(
                        fromUri,
                        file,
                        acceptHeader,
                        unacceptableMimeTypes,
                        progressListener);
            } catch (IOException e) {
            	// An IOException from UrlDownloader leads to an error broadcast with its message
            	// and a null result; the finally block still releases the lock.
            	e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
                return null;
            } finally {
            	if (wifiLock != null && wifiLock.isHeld()) {
            		wifiLock.release();
            	}
            }
        }
        return file;
    }
    
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        // Each broadcast helper first copies every extra of the request intent and then sets its
        // own extras, which replace any copied values under the same keys, so receivers can match
        // a broadcast to their request.
        Intent intent = new Intent();
        intent.setAction("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	if (originalIntent != null) {
    		intent.putExtras(originalIntent);
    	}
        intent.putExtra("com.cynelor.laguiklimbandoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.cynelor.laguiklimbandoffline.extra.TO_PATH", toPath);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	if (originalIntent != null) {
    		intent.putExtras(originalIntent);
    	}
        intent.putExtra("com.cynelor.laguiklimbandoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.cynelor.laguiklimbandoffline.extra.PROGRESS_BYTES", progressBytes);
        // TOTAL_BYTES stays 0 if the downloader never reported a total.
        intent.putExtra("com.cynelor.laguiklimbandoffline.extra.TOTAL_BYTES", totalBytes);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastFinished(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	if (originalIntent != null) {
    		intent.putExtras(originalIntent);
    	}
        intent.putExtra("com.cynelor.laguiklimbandoffline.extra.FROM_URI", fromUri);
        // TO_PATH here is the absolute path of the result file, which replaces any directory path
        // the request gave.
        intent.putExtra("com.cynelor.laguiklimbandoffline.extra.TO_PATH", toPath);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	if (originalIntent != null) {
    		intent.putExtras(originalIntent);
    	}
        intent.putExtra("com.cynelor.laguiklimbandoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.cynelor.laguiklimbandoffline.extra.ERROR_MESSAGE", message);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.cynelor.laguiklimbandoffline.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	if (originalIntent != null) {
    		intent.putExtras(originalIntent);
    	}
        intent.putExtra("com.cynelor.laguiklimbandoffline.extra.FROM_URI", fromUri);
        
        broadcastManager.sendBroadcast(intent);
    }
    
}
