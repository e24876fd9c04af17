/*
 * Runs one download at a time from a URI to a file path given in intent extras, and reports each
 * stage as a local broadcast that carries the request's extras. Work intents run in onHandleIntent
 * on the worker thread, while CANCEL intents are matched in onStartCommand on the main thread.
 * Both threads use the volatile request fields and the reporter's flag. HttpDownloader calls
 * ProgressReporter during the transfer, and the value that onProgress returns tells it whether to
 * stop.
 */
package com.mivorio.dev603083.app689611;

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

public class FileDownloader extends IntentService
{
	/**
	 * Identifies the request now being handled, so that onStartCommand can match a cancel against
	 * it.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy, and checked once the download call returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Reporter for the current download. A cancel sets its flag so that HttpDownloader sees the
	 * cancel through onProgress.
	 */
	volatile ProgressReporter listener;
	LocalBroadcastManager broadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any intent is
		// delivered.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Flags a transfer that may still be running so it stops at its next progress callback.
		this.cancelled = true;
		if (this.listener!=null)
			this.listener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent!=null)
		{
			final String action = intent.getAction();
			if (action!=null &&
					action.equals("com.mivorio.dev603083.app689611.FileDownloader.action.CANCEL"))
			{
				String cancelFromUri = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.FROM_URI");
				// A missing timestamp reads as 0 and turns off the age check. For example, against
				// a current 200, a cancel stamped 100 is ignored, while 300 or 0 applies.
				long cancelTimestamp = intent.getLongExtra("com.mivorio.dev603083.app689611.extra.TIMESTAMP", 0);
				// A cancel request older than the current download does not apply to it
				boolean timestampOk = !(cancelTimestamp != 0 && this.timestamp != 0 && cancelTimestamp < this.timestamp);
				// A cancel without FROM_URI stops whatever is running. An empty FROM_URI matches
				// nothing.
				if (cancelFromUri==null ||
						(cancelFromUri.length()>0 && cancelFromUri.equals(this.fromUri) && timestampOk))
				{
					this.cancelled = true;
					if (this.listener!=null)
						this.listener.cancelled = true;
					// Uses the running request's URI, which is null when nothing has started,
					// along with the cancel intent's extras.
					this.sendCancelled(this.fromUri, intent);
					this.stopSelf();
				}
			}
		}
		// The superclass queues every intent, cancels included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel passes through the queue only so that the service stops once the queue is
		// empty; onStartCommand has already handled it.
		if ("com.mivorio.dev603083.app689611.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		this.fromUri = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.FROM_URI");
		this.timestamp = intent.getLongExtra("com.mivorio.dev603083.app689611.extra.TIMESTAMP", 0);
		final String toPath = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.TO_PATH");
		final String accept = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev603083.app689611.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev603083.app689611.extra.OVERWRITE", true);
		if (this.fromUri!=null && toPath!=null)
		{
			final File file = this.startDownload(this.fromUri, toPath, accept, unacceptable, overwrite, intent);
			// Checked before the result so that a cancelled download reports CANCELLED, not
			// DOWNLOADED.
			if (this.cancelled)
			{
				this.sendCancelled(this.fromUri, intent);
				return;
			}
			// A null file means the download failed and startDownload has already sent ERROR.
			if (file!=null)
			{
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev603083.app689611.FileDownloader.broadcast.DOWNLOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent!=null)
					broadcast.putExtras(intent.getExtras());
				broadcast.putExtra("com.mivorio.dev603083.app689611.extra.FROM_URI", this.fromUri);
				// Replaces TO_PATH with the resolved file, which differs from the request when
				// TO_PATH named a directory.
				broadcast.putExtra("com.mivorio.dev603083.app689611.extra.TO_PATH", file.getAbsolutePath());
				this.broadcastManager.sendBroadcast(broadcast);
			}
		}
		else
		{
			this.sendError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	/**
	 * Returns the target file, or null after an IOException has been reported. An
	 * IllegalArgumentException for an unnamed file goes on to the caller.
	 */
	private File startDownload(String fromUri, String toPath, String accept, Collection<String> unacceptable, boolean overwrite, Intent intent)
	{
		File file = null;
		if (fromUri!=null && toPath!=null)
		{
			file = new File(toPath);
			if (file.isDirectory())
			{
				// With null disposition and MIME type, the name comes from the URI, so a URI
				// ending in /report.pdf saved into a directory gives that directory's report.pdf.
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename==null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				file = new File(file, filename);
			}
			// Skips the transfer and the DOWNLOADING broadcast. The caller then reports DOWNLOADED
			// for the existing file.
			if (!overwrite && file.exists())
				return file;

			WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try
			{
				if (wifiLock!=null)
				{
					// Without reference counting, the single release in finally frees the lock
					// however many times it was acquired.
					wifiLock.setReferenceCounted(false);
					try
					{
						// Some devices throw here, and the download then goes ahead without the
						// lock.
						wifiLock.acquire();
					}
					catch(UnsupportedOperationException e)
					{
						e.printStackTrace();
					}
				}

				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev603083.app689611.FileDownloader.broadcast.DOWNLOADING");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent!=null)
					broadcast.putExtras(intent.getExtras());
				broadcast.putExtra("com.mivorio.dev603083.app689611.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.mivorio.dev603083.app689611.extra.TO_PATH", file.getAbsolutePath());
				this.broadcastManager.sendBroadcast(broadcast);

				// The reporter keeps its own copy of the request intent, so its extras go out with
				// each progress broadcast.
				this.listener = new ProgressReporter(fromUri, new Intent(intent));
				HttpDownloader.download(fromUri, file, accept, unacceptable, this.listener);
			}
			catch(final IOException e)
			{
				e.printStackTrace();
				this.sendError(fromUri, e.getMessage(), intent);
				file = null;
			}
			finally
			{
				// Runs on success, on IOException and on any other exception, so the lock is never
				// left held.
				if (wifiLock!=null && wifiLock.isHeld())
					wifiLock.release();
			}
		}
		return file;
	}

	private void sendCancelled(String fromUri, Intent intent)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev603083.app689611.FileDownloader.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent!=null && intent.getExtras()!=null)
			broadcast.putExtras(intent.getExtras());
		broadcast.putExtra("com.mivorio.dev603083.app689611.extra.FROM_URI", fromUri);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	private void sendError(String fromUri, String errorMessage, Intent intent)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev603083.app689611.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent!=null && intent.getExtras()!=null)
			broadcast.putExtras(intent.getExtras());
		broadcast.putExtra("com.mivorio.dev603083.app689611.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev603083.app689611.extra.ERROR_MESSAGE", errorMessage);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	final class ProgressReporter implements HttpDownloader.ProgressListener
	{
		/**
		 * Stays 0 until HttpDownloader calls setTotalBytes.
		 */
		private long totalBytes;
		private String fromUri;
		private Intent intent;
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent intent)
		{
			this.fromUri = fromUri;
			this.intent = intent;
		}

		// Report progress every 5% of the total, but at least every 2 MB
		@Override
		public final int getChunkSize()
		{
			// For example, 100,000,000 bytes gives chunks of 5,000,000. A total of 10,000,000
			// gives 500,000, which is raised to 2,097,152, and a total of 0 also gives 2,097,152.
			return Math.max((int)(this.totalBytes * 0.05), 2097152);
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes)
		{
			// Once cancelled, no further progress is broadcast.
			if (!this.cancelled)
			{
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev603083.app689611.FileDownloader.broadcast.PROGRESS");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (this.intent!=null)
					broadcast.putExtras(this.intent.getExtras());
				broadcast.putExtra("com.mivorio.dev603083.app689611.extra.FROM_URI", this.fromUri);
				broadcast.putExtra("com.mivorio.dev603083.app689611.extra.PROGRESS_BYTES", progressBytes);
				broadcast.putExtra("com.mivorio.dev603083.app689611.extra.TOTAL_BYTES", this.totalBytes);
				FileDownloader.this.broadcastManager.sendBroadcast(broadcast);
			}
			// True tells HttpDownloader to stop the transfer.
			return this.cancelled;
		}
	}
}
