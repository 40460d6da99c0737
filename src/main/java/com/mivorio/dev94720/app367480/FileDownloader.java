/*
 * Runs file downloads as an IntentService. Each queued intent carries a source URI and a target
 * path, and is handled on the worker thread one at a time. Its progress and outcome are reported
 * as broadcasts keyed by that URI. onStartCommand runs on the main thread and handles cancel
 * requests before they reach the queue, by marking the shared cancelled flag and the current
 * DownloadTask. The fields fromUri, cancelled and task are shared between those two threads.
 */
package com.mivorio.dev94720.app367480;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.dev94720.app367480.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev94720.app367480.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev94720.app367480.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev94720.app367480.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev94720.app367480.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev94720.app367480.FileDownloader.broadcast.ERROR";
        public static final String EXTRA_AUTOPLAY = "com.mivorio.dev94720.app367480.extra.AUTOPLAY";
        public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev94720.app367480.extra.ERROR_MESSAGE";
        public static final String EXTRA_FROM_URI = "com.mivorio.dev94720.app367480.extra.FROM_URI";
        public static final String EXTRA_TO_PATH = "com.mivorio.dev94720.app367480.extra.TO_PATH";
        public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev94720.app367480.extra.ACCEPT_HEADER";
        public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev94720.app367480.extra.UNACCEPTABLE_MIME_TYPES";
        public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev94720.app367480.extra.PROGRESS_BYTES";
        public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev94720.app367480.extra.TOTAL_BYTES";
        public static final String EXTRA_OVERWRITE = "com.mivorio.dev94720.app367480.extra.OVERWRITE";
	/**
	 * URI of the download being handled. It is written on the worker thread and read by
	 * onStartCommand on the main thread to match cancel requests, hence volatile.
	 */
	private volatile String fromUri;
	/**
	 * Set by a matching cancel request or by onDestroy, and read after downloadFile returns to
	 * choose the CANCELLED broadcast.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");

	}

	/**
	 * Resolves the target file, downloads into it and returns it. Returns null when either
	 * argument is null, or when an IOException occurs, after broadcasting ERROR. With overwrite
	 * false and an existing target, no connection is made and the existing file is returned, which
	 * onHandleIntent then reports as DOWNLOADED.
	 */
	private File downloadFile(String downloadFrom, String downloadTo, String acceptHeader, Collection unacceptableMimeTypes, boolean overwrite) {
		if (downloadFrom != null && downloadTo != null) {
			File downloadToFile = new File(downloadTo);
			// A directory target gets a name guessed from the URL alone, since no
			// Content-Disposition or MIME type is passed; a URL ending in /clip.mp4 becomes
			// dir/clip.mp4.
			if (downloadToFile.isDirectory()) {
				String fileName = URLUtil.guessFileName(downloadFrom, null, null);
				if (fileName != null)
					downloadToFile = new File(downloadToFile, fileName);
				else
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			if (overwrite || !downloadToFile.exists()) {

				// Lock the WiFi connection while the file is downloading.
				WifiManager.WifiLock wl = ((WifiManager) getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

				try {
					if (wl != null) {
						// Unreferenced, so the one release in finally drops the lock.
						wl.setReferenceCounted(false);
						try {
							wl.acquire();
						} catch (UnsupportedOperationException ex) {
							// WiFi won't be locked.
							ex.printStackTrace();
						}
					}

					// Receivers learn the resolved path, including any guessed file name, before
					// the transfer starts.
					String downloadToPath = downloadToFile.getAbsolutePath();
					Intent i = new Intent();
					i.setAction(BROADCAST_DOWNLOADING);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(FileDownloader.EXTRA_FROM_URI, downloadFrom);
					i.putExtra(FileDownloader.EXTRA_TO_PATH, downloadToPath);
					sendBroadcast(i);

					// Stored in the field so onStartCommand and onDestroy can flag it; the local
					// copy keeps this download tied to this instance.
					task = new DownloadTask(this, downloadFrom);
					DownloadTask currentTask = task;
					if (downloadFrom == null) {
						throw new IllegalArgumentException("spec cannot be null");
					}
					HttpURLConnection connection = HttpDownloader.openConnection(downloadFrom, acceptHeader, null, 30000, 60000);
					if (connection != null) {
						// A rejected content type is raised as FileNotFoundException so it takes
						// the same IOException path: ERROR broadcast and a null result.
						if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
							connection.disconnect();
							throw new FileNotFoundException("Unacceptable content-type.");
						}
						HttpDownloader.download(connection, downloadToFile, currentTask);
					}

				} catch (IOException ex) {
					ex.printStackTrace();
					broadcastError(downloadFrom, ex.getMessage());
					return null;
				} finally {
					// isHeld covers the case where acquire threw and the lock was never taken.
					if (wl != null && wl.isHeld())
						wl.release();
				}

			}
			return downloadToFile;
		} else {
			return null;
		}
	}

	private void broadcastCancelled(String downloadFrom) {
		Intent i = new Intent();
		i.setAction(BROADCAST_CANCELLED);
		i.putExtra(FileDownloader.EXTRA_FROM_URI, downloadFrom);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(i);
	}

	private void broadcastError(String downloadFrom, String errorMessage) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FileDownloader.EXTRA_FROM_URI, downloadFrom);
		i.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(i);
	}

	final void broadcastProgress(String downloadFrom, long progressBytes, long totalBytes) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PROGRESS);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FileDownloader.EXTRA_FROM_URI, downloadFrom);
		i.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
		i.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		// onDestroy may run while the worker is mid-download, so both the service flag and the
		// task flag are set.
		cancelled = true;
		if (task != null) {
			task.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request was handled in onStartCommand; it queues here too but is no download.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
                ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Overwrite defaults to true when the extra is absent.
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri != null && toPath != null) {
			File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
			// Cancellation is checked first, so a cancelled download reports CANCELLED even if a
			// file came back.
			if (cancelled) {
				broadcastCancelled(fromUri);
			} else if (downloaded != null) {
                boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                String localPath = downloaded.getAbsolutePath();
                Intent i = new Intent();
                i.setAction(FileDownloader.BROADCAST_DOWNLOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FROM_URI, fromUri);
                i.putExtra(EXTRA_TO_PATH, localPath);
                i.putExtra(EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(i);
            }

		} else {
			// Reached when the source URI or target path extra is missing; fromUri itself may be
			// null in this broadcast.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
		}


	}

	/**
	 * Current download task; its cancelled flag is how a cancel from the main thread reaches the
	 * transfer.
	 */
	DownloadTask task;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				// && binds tighter than ||. A cancel without a URI stops whatever is running, and
				// an empty URI never matches. Any other URI must equal the current fromUri, so
				// cancelling "b" while "a" downloads does nothing.
				if (uri == null || uri.length() > 0 && uri.equals(fromUri)) {
					cancelled = true;
					if (task != null)
						task.cancelled = true;
					broadcastCancelled(fromUri);
					stopSelf();
				}
			}
		}
		// super still enqueues this intent, cancel or not, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
