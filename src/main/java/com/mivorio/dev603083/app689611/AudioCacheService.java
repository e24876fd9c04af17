/*
 * Control runs in one direction: startDownloadAndPlay, or a DOWNLOAD start intent, queues a URL,
 * and startNext hands the head of the queue to FileDownloader. downloadReceiver then turns that
 * service's outcome broadcast into a status, an AudioCache broadcast and, after success, optional
 * playback, and finally starts the next queued URL. Every status change passes through setStatus,
 * which also broadcasts STATUS_CHANGE. Each index file name is only known once loadCacheIndex or
 * loadPlaylistIndex has run, so saveIndexes writes a file only after its load; releaseCache and
 * onDestroy trigger that write.
 */
package com.mivorio.dev603083.app689611;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps downloaded episodes on external storage, with each episode's status and saved position.
 * Downloads wait in a queue and go one at a time through FileDownloader, whose broadcasts this
 * service turns into its own. The statuses (app-wide) and the podcast's saved positions are kept in
 * two index files in the app's files.
 */
public class AudioCacheService extends Service {
	private static final String TAG = "AudioCacheService";

	private final ServiceBinder binder = new ServiceBinder(this);
	/**
	 * One CacheItem per URL touched, created on demand by getItem; a URL's status and saved
	 * position share that item, so both index files are written from this one map.
	 */
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * URLs waiting to download, in arrival order; startNext takes from the front, and
	 * startDownloadAndPlay checks both this list and running before adding, so a URL is never in
	 * both.
	 */
	private final List<String> queue = new ArrayList<String>();
	/** The URL that FileDownloader is fetching, null when none. */
	private String running;
	/** The index files loaded, which are written back; null until loaded. */
	private String cacheIndex;
	private String playlistIndex;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Drops any broadcast whose FROM_URI is missing or differs from running, so only the current
	 * transfer's events change state or advance the queue.
	 */
	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fromUri = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.FROM_URI");
			if (fromUri == null || !fromUri.equals(running)) {
				return;
			}
			// DOWNLOADING is progress, not an end: returning here keeps running set, so the queue
			// stays blocked until an outcome arrives.
			if ("com.mivorio.dev603083.app689611.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				setStatus(fromUri, CacheItem.Status.DOWNLOADING);
				send("DOWNLOADING", fromUri);
				return;
			}
			CacheItem item = getItem(fromUri);
			if ("com.mivorio.dev603083.app689611.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				setStatus(fromUri, CacheItem.Status.DOWNLOADED);
				send("DOWNLOADED", fromUri);
				if (item.autoplay) {
					play(fromUri, item.autoplayIntent);
				}
			} else if ("com.mivorio.dev603083.app689611.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// A transfer that ended just as it was cancelled may have left a whole file.
				getCacheFile(AudioCacheService.this, fromUri).delete();
				// Status and broadcast follow the delete, so a listener seeing CANCELLED finds no
				// file.
				setStatus(fromUri, CacheItem.Status.CANCELLED);
				send("CANCELLED", fromUri);
			} else {
				// The filter admits only four actions, so this branch is ERROR; the downloader's
				// message is copied into the cache's own ERROR broadcast.
				setStatus(fromUri, CacheItem.Status.ERROR);
				Intent error = newIntent("ERROR", fromUri);
				error.putExtra("com.mivorio.dev603083.app689611.extra.ERROR_MESSAGE", intent.getStringExtra("com.mivorio.dev603083.app689611.extra.ERROR_MESSAGE"));
				broadcastManager.sendBroadcast(error);
			}
			// Every ending clears the autoplay intent and running, then starts the next queued
			// URL, which keeps downloads strictly one after another.
			item.autoplayIntent = null;
			running = null;
			startNext();
		}
	};

	/** Where the episode at this URL is kept once downloaded. */
	public static File getCacheFile(Context context, String fileUrl) {
		// The name is guessed from the URL alone, with no content disposition or MIME type, inside
		// the app's external Podcasts directory; AudioService uses the same path to find cached
		// files.
		return new File(context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), URLUtil.guessFileName(fileUrl, null, null));
	}

	/** Saves both indexes, and stops the service when no download is pending. */
	public static void releaseCache(Context context, AudioCacheService service) {
		if (service == null) {
			return;
		}
		service.saveIndexes();
		// Stopping only when nothing runs or waits lets downloads finish after the caller is done
		// with the cache.
		if (service.running == null && service.queue.isEmpty()) {
			context.stopService(new Intent(context, AudioCacheService.class));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app689611.FileDownloader.broadcast.DOWNLOADING");
		filter.addAction("com.mivorio.dev603083.app689611.FileDownloader.broadcast.DOWNLOADED");
		filter.addAction("com.mivorio.dev603083.app689611.FileDownloader.broadcast.CANCELLED");
		filter.addAction("com.mivorio.dev603083.app689611.FileDownloader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The four FileDownloader outcomes are received through the in-process
		// LocalBroadcastManager.
		broadcastManager.registerReceiver(downloadReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent leaves both action and URL null, so neither branch runs.
		String action = intent != null ? intent.getAction() : null;
		String fromUri = intent != null ? intent.getStringExtra("com.mivorio.dev603083.app689611.extra.FROM_URI") : null;
		if ("com.mivorio.dev603083.app689611.AudioCache.action.DOWNLOAD".equals(action)) {
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev603083.app689611.extra.AUTOPLAY_INTENT");
			// Start intents never overwrite a cached file; the optional AUTOPLAY_INTENT is sent
			// when the download ends.
			startDownloadAndPlay(fromUri, false, intent.getBooleanExtra("com.mivorio.dev603083.app689611.extra.AUTOPLAY", false), autoplayIntent);
		} else if ("com.mivorio.dev603083.app689611.AudioCache.action.DELETE".equals(action)) {
			deleteCachedFile(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Unregistering first means no download event changes the items after the indexes are
		// written.
		broadcastManager.unregisterReceiver(downloadReceiver);
		saveIndexes();
		super.onDestroy();
	}

	public boolean startDownload(String fileUrl, boolean autoplay) {
		return startDownloadAndPlay(fileUrl, false, autoplay, null);
	}

	/**
	 * Queues a download; when it ends, autoplay sends autoplayIntent, or without one has
	 * AudioService play the episode. A cached file is not fetched again unless overwrite is set.
	 * False when no download can start.
	 */
	public boolean startDownloadAndPlay(String fileUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Fails for a null or empty URL, or when external storage is unavailable, since the file
		// would be stored there.
		if (fileUrl == null || fileUrl.length() == 0 || !StorageUtils.isExternalAvailable()) {
			return false;
		}
		CacheItem item = getItem(fileUrl);
		// These are stored even for a cached file, and a second call for a URL already queued
		// replaces the first call's autoplay settings.
		item.autoplay = autoplay;
		item.autoplayIntent = autoplayIntent;
		// A cached file is announced with ALREADY_IN_CACHE and, if asked, played at once; its
		// status is left unchanged.
		if (!overwrite && isCached(fileUrl)) {
			send("ALREADY_IN_CACHE", fileUrl);
			if (autoplay) {
				play(fileUrl, autoplayIntent);
			}
			return true;
		}
		// Overwrite is updated even for a URL that is already running, though its FileDownloader
		// intent has already been sent with the old value.
		item.overwrite = overwrite;
		if (!fileUrl.equals(running) && !queue.contains(fileUrl)) {
			queue.add(fileUrl);
			setStatus(fileUrl, CacheItem.Status.QUEUED);
			startNext();
		}
		return true;
	}

	/** Stops the running download of this URL, or takes it out of the queue. */
	public void cancelDownload(String fileUrl) {
		if (fileUrl == null || fileUrl.length() == 0) {
			return;
		}
		// A running transfer is cancelled through FileDownloader; its status changes only when the
		// CANCELLED broadcast comes back through downloadReceiver.
		if (fileUrl.equals(running)) {
			Intent intent = new Intent("com.mivorio.dev603083.app689611.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
			intent.putExtra("com.mivorio.dev603083.app689611.extra.FROM_URI", fileUrl);
			startService(intent);
		} else if (queue.remove(fileUrl)) {
			setStatus(fileUrl, CacheItem.Status.CANCELLED);
			send("CANCELLED", fileUrl);
		}
	}

	public void deleteCachedFile(String fileUrl) {
		// Status resets to NONE and DELETED is sent only when a file existed and its delete
		// succeeded.
		if (isCached(fileUrl) && getCacheFile(this, fileUrl).delete()) {
			setStatus(fileUrl, CacheItem.Status.NONE);
			send("DELETED", fileUrl);
		}
	}

	public boolean isCached(String fileUrl) {
		// isFile rather than exists, so a directory with the guessed name does not count as
		// cached.
		return fileUrl != null && fileUrl.length() > 0 && getCacheFile(this, fileUrl).isFile();
	}

	/** NONE for a URL that the cache knows nothing of. */
	public CacheItem.Status getStatus(String fileUrl) {
		// Unlike getItem, a lookup here adds no entry for an unknown URL.
		CacheItem item = items.get(fileUrl);
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	public void setStatus(String fileUrl, CacheItem.Status status) {
		// Creates the entry if needed; every change, even to the same status, is broadcast with
		// the status name.
		getItem(fileUrl).status = status;
		Intent intent = newIntent("STATUS_CHANGE", fileUrl);
		intent.putExtra("com.mivorio.dev603083.app689611.extra.FILE", fileUrl);
		intent.putExtra("com.mivorio.dev603083.app689611.extra.STATUS", status.name());
		broadcastManager.sendBroadcast(intent);
	}

	/** Saves a playback position, in milliseconds. */
	public void savePosition(String fileUrl, int position) {
		// Held only in memory; it reaches the playlist index on the next saveIndexes.
		getItem(fileUrl).position = position;
	}

	public int getSavedPosition(String fileUrl) {
		CacheItem item = items.get(fileUrl);
		return item != null ? item.position : 0;
	}

	public void setPositionAndStatus(String fileUrl, int position, CacheItem.Status status) {
		savePosition(fileUrl, position);
		setStatus(fileUrl, status);
	}

	/** Reads the statuses, once for this service; a download can't be pending after a restart. */
	public void loadCacheIndex(String fileName) {
		// The first call fixes the file name for later saves; later calls, even with another name,
		// read nothing and only rebroadcast LOADED.
		if (cacheIndex == null) {
			cacheIndex = fileName;
			// Each line is a URL, a tab and a status name; for example a saved DOWNLOADING loads
			// as NONE, because no transfer survives a restart.
			for (String[] fields : readIndex(fileName)) {
				CacheItem.Status status = CacheItem.Status.valueOf(fields[1]);
				if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
					status = CacheItem.Status.NONE;
				}
				getItem(fields[0]).status = status;
			}
		}
		sendLoaded(fileName);
	}

	/** Reads the saved positions, once for this service. */
	public void loadPlaylistIndex(String fileName) {
		if (playlistIndex == null) {
			playlistIndex = fileName;
			// Each line is a URL, a tab and a position in milliseconds.
			for (String[] fields : readIndex(fileName)) {
				getItem(fields[0]).position = Integer.parseInt(fields[1]);
			}
		}
		sendLoaded(fileName);
	}

	/**
	 * A missing file gives an empty list; a read error keeps the lines already read; lines without
	 * exactly two tab-separated fields are skipped.
	 */
	private List<String[]> readIndex(String fileName) {
		List<String[]> lines = new ArrayList<String[]>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(fileName), "UTF-8"))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				String[] fields = line.split("\t");
				if (fields.length == 2) {
					lines.add(fields);
				}
			}
		} catch (FileNotFoundException e) {
			// nothing saved yet
		} catch (IOException e) {
			Log.e(TAG, "Unable to read " + fileName, e);
		}
		return lines;
	}

	private void saveIndexes() {
		// Each file is written only once loaded, so a save before loading leaves the stored file
		// as it was.
		if (cacheIndex != null) {
			writeIndex(cacheIndex, true);
		}
		if (playlistIndex != null) {
			writeIndex(playlistIndex, false);
		}
	}

	/** One line an episode: its status, or its saved position. */
	private void writeIndex(String fileName, boolean statuses) {
		// The file is rewritten whole from the map; NONE statuses and positions of 0 or less are
		// left out, so an item at NONE with position 12000 appears only in the playlist index.
		try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(openFileOutput(fileName, MODE_PRIVATE), "UTF-8"))) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				if (statuses && item.status != CacheItem.Status.NONE) {
					writer.println(entry.getKey() + "\t" + item.status.name());
				} else if (!statuses && item.position > 0) {
					writer.println(entry.getKey() + "\t" + item.position);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to save " + fileName, e);
		}
	}

	/**
	 * An entry, once made, stays for the life of the service.
	 */
	private CacheItem getItem(String fileUrl) {
		CacheItem item = items.get(fileUrl);
		if (item == null) {
			item = new CacheItem();
			items.put(fileUrl, item);
		}
		return item;
	}

	private void startNext() {
		// This guard is what keeps transfers one at a time: nothing starts while one runs.
		if (running != null || queue.isEmpty()) {
			return;
		}
		running = queue.remove(0);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.mivorio.dev603083.app689611.extra.FROM_URI", running);
		// FileDownloader gets the target directory, not the file path.
		intent.putExtra("com.mivorio.dev603083.app689611.extra.TO_PATH", getCacheFile(this, running).getParent());
		intent.putExtra("com.mivorio.dev603083.app689611.extra.OVERWRITE", getItem(running).overwrite);
		intent.putExtra("com.mivorio.dev603083.app689611.extra.TIMESTAMP", System.currentTimeMillis());
		startService(intent);
	}

	/** Sends the autoplay intent, or without one has AudioService play the episode from its saved position. */
	private void play(String fileUrl, PendingIntent autoplayIntent) {
		// A caller's intent takes the place of built-in playback.
		if (autoplayIntent != null) {
			try {
				autoplayIntent.send();
			} catch (PendingIntent.CanceledException e) {
				Log.e(TAG, "Autoplay intent cancelled", e);
			}
			return;
		}
		Playlist playlist = Podcast39789_PlaylistManager.getPlaylist();
		// Playback starts only if the episode is in the current playlist, from its saved position
		// and as player type 2, which AudioService treats as the podcast player.
		int track = playlist != null ? playlist.indexOf(fileUrl) : -1;
		if (track != -1) {
			Intent intent = new Intent("com.mivorio.dev603083.app689611.audio.action.PLAY", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev603083.app689611.extra.TRACK_INDEX", track);
			intent.putExtra("com.mivorio.dev603083.app689611.extra.PLAYER_TYPE", 2);
			intent.putExtra("com.mivorio.dev603083.app689611.extra.SEEK_TO", getSavedPosition(fileUrl));
			startService(intent);
		}
	}

	private Intent newIntent(String broadcast, String fromUri) {
		// Actions are the AudioCache.broadcast prefix plus the name, so DOWNLOADED becomes
		// com.mivorio.dev603083.app689611.AudioCache.broadcast.DOWNLOADED, with the URL in
		// FROM_URI.
		Intent intent = new Intent("com.mivorio.dev603083.app689611.AudioCache.broadcast." + broadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev603083.app689611.extra.FROM_URI", fromUri);
		return intent;
	}

	private void sendLoaded(String fileName) {
		// Carries the file name so a listener can tell which index finished; it is sent on every
		// load call, including those that read nothing.
		Intent intent = new Intent("com.mivorio.dev603083.app689611.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev603083.app689611.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void send(String broadcast, String fromUri) {
		broadcastManager.sendBroadcast(newIntent(broadcast, fromUri));
	}
}
