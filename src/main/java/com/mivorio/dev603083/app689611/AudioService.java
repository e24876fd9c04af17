/*
 * onStartCommand maps PLAY, PAUSE and STOP intents to play, pause and stop, while bound screens
 * read state and call seekTo through the binder. play chooses AudioCacheService's cached file when
 * one exists, otherwise the item's URL, then builds a fresh MediaPlayer and prepares it
 * asynchronously. onPrepared applies any pending seek and either starts or pauses according to
 * playRequested. Every state change goes through setState, which copies it into the playlist and
 * broadcasts STATE_CHANGED; positions go out as POSITION_CHANGED, and failures end in fail's ERROR
 * broadcast.
 */
package com.mivorio.dev603083.app689611;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's episodes with MediaPlayer: the cached file when there is one, else the URL.
 * At the end of a track it goes on to the next one, and stops after the last. Its state reaches
 * the screens as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String TAG = "AudioService";

	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	/** An item with no file, for when there is no current item. */
	private static final AudioItem NO_ITEM = new AudioItem(null, null, null, null, null, null, null, 0);

	/**
	 * -1 until the first track is played.
	 */
	public int currentTrack = -1;
	/** Which player started the playback; the podcast screens are type 2. */
	public int playerType;
	public PlaybackState state = PlaybackState.Stopped;

	private final ServiceBinder binder = new ServiceBinder(this);
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * True only from onPrepared until the next release; isLoaded, and through it every position
	 * call, depends on it.
	 */
	private boolean prepared;
	private boolean playRequested;
	/**
	 * A seek requested before preparation, applied in onPrepared; 0 means none.
	 */
	private int seekOnPrepared;
	/** The loaded data source: the remote URL, or the path of the cached file. */
	private String source;
	/**
	 * Whether source is the cached file path rather than the URL.
	 */
	private boolean sourceCached;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if ("com.mivorio.dev603083.app689611.audio.action.PLAY".equals(action)) {
			// A PLAY intent without these extras keeps the current player type and track and
			// starts from 0.
			playerType = intent.getIntExtra("com.mivorio.dev603083.app689611.extra.PLAYER_TYPE", playerType);
			if (playlist == null) {
				// Taken from the manager only when none is set; setPlaylist can replace it.
				playlist = Podcast39789_PlaylistManager.getPlaylist();
			}
			play(intent.getIntExtra("com.mivorio.dev603083.app689611.extra.TRACK_INDEX", currentTrack),
					intent.getIntExtra("com.mivorio.dev603083.app689611.extra.SEEK_TO", 0));
		} else if ("com.mivorio.dev603083.app689611.audio.action.PAUSE".equals(action)) {
			pause();
		} else if ("com.mivorio.dev603083.app689611.audio.action.STOP".equals(action)) {
			stop();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public int getPlayerType() {
		return playerType;
	}

	/** Whether the track starts playing once it is prepared. */
	public void setPlayRequested(boolean playRequested) {
		this.playRequested = playRequested;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isLoaded() {
		return player != null && prepared;
	}

	/** In milliseconds, 0 while nothing is loaded. */
	public int getDuration() {
		return isLoaded() ? player.getDuration() : 0;
	}

	/** In milliseconds, 0 while nothing is loaded. */
	public int getPosition() {
		return isLoaded() ? player.getCurrentPosition() : 0;
	}

	/** The current track's item; an item with no file when there is none. */
	public AudioItem getCurrentItem() {
		AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		return item != null ? item : NO_ITEM;
	}

	/** The loaded source is the remote URL. */
	public boolean isStreamActive() {
		return source != null && !sourceCached && getCurrentItem().isRemote();
	}

	/** The loaded source is the downloaded file. */
	public boolean isDownloadActive() {
		return source != null && sourceCached;
	}

	public void seekTo(int position) {
		if (isLoaded()) {
			player.seekTo(position);
			sendPosition(position);
		} else {
			// Kept for onPrepared; no position is broadcast until then.
			seekOnPrepared = position;
		}
	}

	private void play(int track, int seekTo) {
		// No playlist or an invalid index does nothing, with no error broadcast.
		if (playlist == null || !playlist.isValidIndex(track)) {
			return;
		}
		AudioItem item = playlist.getItem(track);
		// Only remote items are checked against the cache, so a file downloaded while its stream
		// plays is picked up on the next play of that track, since the source then differs.
		File cached = item.isRemote() ? AudioCacheService.getCacheFile(this, item.fileUrl) : null;
		boolean useCache = cached != null && cached.exists();
		String newSource = useCache ? cached.getPath() : item.fileUrl;
		playRequested = true;
		// Same track, same source and already prepared: seek and resume in place instead of
		// reloading.
		if (track == currentTrack && newSource.equals(source) && isLoaded()) {
			player.seekTo(seekTo);
			start();
			return;
		}

		// Otherwise the old player is released first, and the requested seek waits for onPrepared.
		release();
		currentTrack = track;
		playlist.setCurrentIndex(track);
		source = newSource;
		sourceCached = useCache;
		seekOnPrepared = seekTo;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			player.setDataSource(source);
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "Unable to play " + source, e);
			fail();
		}
	}

	private void start() {
		player.start();
		// Cleared so a later prepare without a new play request settles in Paused.
		playRequested = false;
		setState(PlaybackState.Playing);
	}

	private void pause() {
		if (isPlaying()) {
			player.pause();
			setState(PlaybackState.Paused);
			// Listeners learn where playback paused.
			sendPosition(player.getCurrentPosition());
		}
	}

	private void stop() {
		if (player != null) {
			// Read before release, which clears prepared and would make getPosition return 0.
			sendPosition(getPosition());
		}
		release();
		setState(PlaybackState.Stopped);
		// Ends the started service; a bound client keeps it alive until it unbinds.
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		source = null;
	}

	private void fail() {
		release();
		setState(PlaybackState.Stopped);
		Intent intent = new Intent("com.mivorio.dev603083.app689611.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		// A seek of 0 is skipped since playback already starts there.
		if (seekOnPrepared > 0) {
			player.seekTo(seekOnPrepared);
		}
		if (playRequested) {
			start();
		} else {
			setState(PlaybackState.Paused);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// With three tracks, ending index 1 plays index 2 from 0 and then broadcasts
		// TRACK_CHANGED; ending index 2 finds no index 3 and stops.
		if (playlist != null && playlist.isValidIndex(currentTrack + 1)) {
			int next = currentTrack + 1;
			Intent intent = new Intent("com.mivorio.dev603083.app689611.broadcast.TRACK_CHANGED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev603083.app689611.extra.TRACK_INDEX", next);
			play(next, 0);
			broadcastManager.sendBroadcast(intent);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		Log.e(TAG, "Playback error " + what + "/" + extra + " for " + source);
		fail();
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored into the playlist so code holding only the playlist sees the state.
			playlist.playbackState = newState;
		}
		Intent intent = new Intent("com.mivorio.dev603083.app689611.broadcast.STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev603083.app689611.extra.STATE", newState.name());
		intent.putExtra("com.mivorio.dev603083.app689611.extra.PLAYER_TYPE", playerType);
		// Sent as a Parcelable AudioItem; with no current track it is the empty NO_ITEM.
		intent.putExtra("com.mivorio.dev603083.app689611.extra.CURRENT_ITEM", getCurrentItem());
		broadcastManager.sendBroadcast(intent);
	}

	private void sendPosition(int position) {
		Intent intent = new Intent("com.mivorio.dev603083.app689611.broadcast.POSITION_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current item's URL, which is null when there is no track.
		intent.putExtra("com.mivorio.dev603083.app689611.extra.FILE", getCurrentItem().fileUrl);
		intent.putExtra("com.mivorio.dev603083.app689611.extra.SEEK_POSITION", position);
		broadcastManager.sendBroadcast(intent);
	}
}
