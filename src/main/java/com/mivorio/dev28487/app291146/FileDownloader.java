/*
 * Downloads one requested URI at a time to a file or directory on the IntentService worker thread,
 * and reports each stage as a local broadcast: DOWNLOADING, then PROGRESS, then DOWNLOADED, ERROR
 * or CANCELLED. Each broadcast carries the request's extras. onHandleIntent reads the request and
 * hands it to downloadFile, which holds a Wi-Fi lock while HttpDownloader fetches the body and
 * calls back into DownloadProgressListener. A cancel arrives through onStartCommand on the main
 * thread, so the cancel flag, current URI, request timestamp and listener are volatile fields
 * shared by both threads. onDestroy sets the same flags.
 */
package com.mivorio.dev28487.app291146;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Set by a cancel or by onDestroy; onHandleIntent checks it after downloadFile returns, and
	 * then sends CANCELLED instead of DOWNLOADED.
	 */
	private volatile boolean cancelled;
	/**
	 * Timestamp of the request being handled; a CANCEL carrying an earlier nonzero timestamp does
	 * not stop it.
	 */
	private volatile long requestTimestamp;
	/**
	 * URI of the request being handled; a CANCEL must name this exact URI, or carry no URI at all,
	 * to take effect.
	 */
	private volatile String currentUri;
	/**
	 * Kept so a cancel on another thread can set the running listener's own flag, which onProgress
	 * returns to HttpDownloader.
	 */
	volatile DownloadProgressListener progressListener;

	/**
	 * Assigned in onCreate, which runs before any intent is delivered, so every broadcast method
	 * can rely on it.
	 */
	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		// Names the worker thread of the IntentService.
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks both the service and the running listener as cancelled, so onProgress returns true
		// on its next call and onHandleIntent reports CANCELLED.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * Copies all extras of the original request so receivers can match the broadcast to it, then
	 * sets the source URI.
	 */
	private void broadcastCancelled(String fromUri, Intent origIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev28487.app291146.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (origIntent != null) {
			intent.putExtras(origIntent);
		}
		intent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same shape as broadcastCancelled plus the message, which is null when the exception carried
	 * none.
	 */
	private void broadcastError(String fromUri, String error, Intent origIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev28487.app291146.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (origIntent != null) {
			intent.putExtras(origIntent);
		}
		intent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev28487.app291146.extra.ERROR_MESSAGE", error);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL is done in onStartCommand; queued here it is no download.
		if ("com.mivorio.dev28487.app291146.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		// Stored in the shared field so onStartCommand can match a CANCEL against the download now
		// running.
		currentUri = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FROM_URI");
		// Defaults to 0 when absent, which turns off the timestamp check in onStartCommand.
		requestTimestamp = intent.getLongExtra("com.mivorio.dev28487.app291146.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent
				.getStringArrayListExtra("com.mivorio.dev28487.app291146.extra.UNACCEPTABLE_MIME_TYPES");
		// Defaults to true, so an existing file is replaced unless the caller asks otherwise.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev28487.app291146.extra.OVERWRITE", true);
		// Source and destination are both required; if either is missing, ERROR is sent and
		// nothing is downloaded.
		if ((currentUri == null) || (toPath == null)) {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		File result = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked before the result, so a cancelled download reports CANCELLED even when a file
		// was returned.
		if (cancelled) {
			broadcastCancelled(currentUri, intent);
			return;
		}
		// null means downloadFile already sent ERROR. A file that already exists with overwrite
		// off also comes back non-null, so DOWNLOADED is sent without any fetch.
		if (result != null) {
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev28487.app291146.FileDownloader.broadcast.DOWNLOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				broadcast.putExtras(intent.getExtras());
			}
			broadcast.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", currentUri);
			broadcast.putExtra("com.mivorio.dev28487.app291146.extra.TO_PATH", result.getAbsolutePath());
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which lets a CANCEL reach a
		// download that is blocking the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if ((action != null) && action.equals("com.mivorio.dev28487.app291146.FileDownloader.action.CANCEL")) {
				String uri = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.mivorio.dev28487.app291146.extra.TIMESTAMP", 0);
				boolean timestampMatched = true;
				// The cancel is refused only when both timestamps are set and the cancel's is
				// older. For example, a cancel stamped 100 against a request stamped 200 is
				// ignored; a zero on either side matches.
				if ((timestamp != 0) && (requestTimestamp != 0) && (timestamp < requestTimestamp)) {
					timestampMatched = false;
				}
				// A null URI cancels whatever is running, and an empty one cancels nothing. Any
				// other URI must equal currentUri with a matching timestamp.
				if ((uri == null) || (uri.length() > 0 && uri.equals(currentUri) && timestampMatched)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					broadcastCancelled(currentUri, intent);
					// The CANCEL intent is still passed to super below and queued, where
					// onHandleIntent returns at once for that action.
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Relays progress as PROGRESS broadcasts and reports cancellation back to HttpDownloader
	 * through the return value of onProgress.
	 */
	private final class DownloadProgressListener implements HttpDownloader.ProgressCallback {
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;
		volatile boolean cancelled;

		DownloadProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long value) {
			// Used both for the buffer size and for the TOTAL_BYTES extra of every progress
			// broadcast.
			totalBytes = value;
		}

		/**
		 * A 100 MB total gives 5 MB. A 10 MB total gives 0.5 MB, so the 2 MiB floor applies; a
		 * 1 GB total would give 50 MB, so the 8 MiB ceiling applies.
		 */
		@Override
		public final int getBufferSize() {
			// 5% of the total size, but at least 2 MiB and at most 8 MiB
			return Math.min(Math.max((int) (totalBytes * 0.05), 2097152), 8388608);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no more broadcasts are sent, and returning true asks the downloader
			// to stop.
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev28487.app291146.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					intent.putExtras(originalIntent.getExtras());
				}
				intent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev28487.app291146.extra.PROGRESS_BYTES", progressBytes);
				intent.putExtra("com.mivorio.dev28487.app291146.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			return cancelled;
		}
	}

	private File downloadFile(String sourceUri, String destinationPathOrDir, String acceptHeader,
			Collection<String> unacceptableMimeTypes, boolean overwrite, Intent origIntent) {
		if ((sourceUri == null) || (destinationPathOrDir == null)) {
			return null;
		}
		// A directory destination gets a file name guessed from the URI; any other path is used as
		// the file itself.
		File output = new File(destinationPathOrDir);
		if (output.isDirectory()) {
			String filename = URLUtil.guessFileName(sourceUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			output = new File(output, filename);
		}
		// With overwrite off, an existing file counts as done, which skips the network and the
		// Wi-Fi lock.
		if ((!overwrite) && output.exists()) {
			return output;
		}
		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees it. A failed
				// acquire is only logged, and the download goes on without the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			String outputPath = output.getAbsolutePath();

			// DOWNLOADING tells receivers the final absolute path before any bytes arrive.
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev28487.app291146.FileDownloader.broadcast.DOWNLOADING");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (origIntent != null) {
				broadcast.putExtras(origIntent.getExtras());
			}
			broadcast.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", sourceUri);
			broadcast.putExtra("com.mivorio.dev28487.app291146.extra.TO_PATH", outputPath);
			broadcastManager.sendBroadcast(broadcast);

			// Published in the field for cancellers and also kept in a local. The copied intent
			// keeps later changes to the original out of progress broadcasts.
			progressListener = new DownloadProgressListener(sourceUri, new Intent(origIntent));
			DownloadProgressListener listener = progressListener;
			// If openConnection returns null, nothing is saved, yet the output file is still
			// returned and DOWNLOADED follows.
			HttpURLConnection connection = HttpDownloader.openConnection(sourceUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// A content type on the unacceptable list ends the download with an IOException,
				// which the catch turns into an ERROR broadcast.
				if (unacceptableMimeTypes != null
						&& HttpDownloader.matchesContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloader.saveToFile(connection, output, listener);
			}
			return output;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(sourceUri, e.getMessage(), origIntent);
			return null;
		} finally {
			// Released only if held, since the acquire above may have failed.
			if (wifiLock != null) {
				if (wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
	}
}
