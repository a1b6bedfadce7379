/*
 * Downloads one URI to a file for each queued intent, on the IntentService worker thread, and
 * reports each stage as a local broadcast: downloading, progress, downloaded, cancelled or error.
 * onStartCommand runs on the main thread and can flag a cancel at once, before the request waits
 * in the queue. It does this by setting both the service's cancelled flag and the flag of the
 * running DownloadListener, which is why the shared fields are volatile. onHandleIntent records
 * the URI and timestamp that cancels are matched against. downloadFile then holds a Wi-Fi lock
 * around DownloadHelper.download, which feeds sizes and progress back through DownloadListener.
 * Each broadcast carries the request's extras so receivers can tell requests apart.
 */
package com.mivorio.dev781143.app1017844;

import android.app.IntentService;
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

	private static final String ACTION_PREFIX = "com.mivorio.dev781143.app1017844.FileDownloader.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev781143.app1017844.";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "extra.FROM_URI";
	public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "extra.TO_PATH";
	public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "extra.TIMESTAMP";
	public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "extra.ERROR_MESSAGE";

	public static final String BROADCAST_DOWNLOADING = ACTION_PREFIX + "broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = ACTION_PREFIX + "broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = ACTION_PREFIX + "broadcast.CANCELLED";
	public static final String BROADCAST_PROGRESS = ACTION_PREFIX + "broadcast.PROGRESS";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Set in onCreate, so it exists before any intent is handled or broadcast.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Listener of the latest download, replaced for each one and reached from the main thread by
	 * onStartCommand and onDestroy.
	 */
	volatile DownloadListener task;
	private volatile boolean cancelled;
	/**
	 * URI and timestamp of the latest download started. They stay set after it ends, so a later
	 * matching cancel still sets the flag and broadcasts.
	 */
	private volatile String fromUri;
	private volatile long timestamp;

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

				// If both timestamps are set, the task is the latest only if the incoming timestamp
				// is greater than or equal to the current timestamp. Otherwise the task is the latest.
				boolean isTaskLatest = true;
				// Example: an incoming 100 against a current 200 gives false, so nothing is
				// cancelled. A 0 on either side skips the comparison.
				if (timestamp != 0L && this.timestamp != 0L) {
					isTaskLatest = (timestamp >= this.timestamp);
				}

				// Cancel if fromUri is not set, or it is nonzero-length and it matches the fromUri
				// that this service is currently working on and this task's timestamp is greater than
				// or equal to the current timestamp.
				if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && isTaskLatest) {
					// Since && binds tighter than ||, a null fromUri cancels whatever runs,
					// whatever its timestamp.
					cancelled = true;
					if (task != null) {
						task.cancelled = true;
					}
					// Sends this.fromUri, the running download's URI, which replaces any URI the
					// cancel intent carried in its extras.
					broadcastCancelled(this.fromUri, intent);
				}
			}
		}
		// The cancel intent is queued like any other, and onHandleIntent discards it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Lets an unfinished download stop at its next progress callback when the service is torn
		// down.
		cancelled = true;
		if (task != null) {
			task.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A cancel was settled in onStartCommand; the downloads queued behind it still run.
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		// Clears any cancel flagged before this intent started, so only cancels arriving during
		// this download affect it.
		cancelled = false;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Missing EXTRA_OVERWRITE means an existing file is replaced.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri != null && toPath != null) {
			File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Checked before the file because a cancelled download still returns its file, which is
			// deleted so a new download fetches it anew; onStartCommand has reported the cancel. A
			// null file means an error was already broadcast.
			if (cancelled) {
				if (file != null) file.delete();
			} else if (file != null) {
				broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
			}
		} else {
			// Reached when either the source URI or the target path extra is absent.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes,
	                          final boolean overwrite, final Intent originalIntent) {
		if (fromUri != null && toPath != null) {
			File file = new File(toPath);
			// For a directory target, the name comes from URLUtil.guessFileName on the URI alone,
			// with no content disposition or MIME type.
			if (file.isDirectory()) {
				// Need to compute file name
				final String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				file = new File(file, filename);
			}
			// With overwrite off, an existing file is returned untouched. No downloading broadcast
			// is sent, yet onHandleIntent still reports it as downloaded.
			if (!overwrite && file.exists()) {
				return file;
			}

			// Acquire wifi lock
			final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (wifiLock != null) {
					// Not reference-counted, so the single release in finally frees the lock
					// however many acquires happened.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
						// Get on with things.
					}
				}
				// Resolved absolute path, reported as EXTRA_TO_PATH instead of the requested one.
				// A directory request thus reports the full file path.
				final String toFile = file.getAbsolutePath();
				broadcastDownloading(fromUri, toFile, originalIntent);

				// Each download gets a new listener holding its own copy of the request intent for
				// its progress broadcasts.
				task = new DownloadListener(fromUri, new Intent(originalIntent));
				DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, task);
				return file;
			} catch (IOException e) {
				e.printStackTrace();
				// An IOException becomes an error broadcast and a null return. Other exceptions
				// still pass through the finally below.
				broadcastError(fromUri, e.getMessage(), originalIntent);
			} finally {
				// isHeld keeps release from running when acquire threw and the lock was never
				// taken.
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return null;
	}

	private void broadcastDownloading(final String fromUri, final String toFile, final Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			// Request extras go first, so the URI and resolved path put after them override the
			// request's own values.
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toFile);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(final String fromUri, final String toFile, final Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toFile);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A cancel of whatever runs may come without extras.
		if (originalIntent != null && originalIntent.getExtras() != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Bridges DownloadHelper callbacks to progress broadcasts. Its cancelled flag is set from the
	 * main thread while the worker reads it.
	 */
	private final class DownloadListener implements DownloadHelper.ProgressListener {

		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		volatile boolean cancelled;

		DownloadListener(final String fromUri, final Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public void onTotalBytes(final long totalBytes) {
			// Stored so later progress broadcasts and getProgressInterval can use the total.
			this.totalBytes = totalBytes;
		}

		@Override
		public boolean onProgress(final long bytesDownloaded) {
			if (!cancelled) {
				FileDownloader.this.broadcastProgress(fromUri, bytesDownloaded, totalBytes, originalIntent);
			}
			// Returns the cancel flag to DownloadHelper on every progress call. Once it is set, no
			// further progress broadcast is sent.
			return cancelled;
		}

		@Override
		public int getProgressInterval() {
			// Example: a 100 MiB total gives 5,242,880 bytes, above 2,097,152, so progress comes
			// every 5 MiB. A 10 MiB or unknown zero total uses 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2048 * 1024);  // Report progress every 5% of the total or every 2MB, whichever is larger
		}
	}

	private void broadcastProgress(final String fromUri, final long progress, final long total, final Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
		intent.putExtra(EXTRA_TOTAL_BYTES, total);
		broadcastManager.sendBroadcast(intent);
	}
}
