/*
 * Shows one episode from the playlist held by Podcast39789_PlaylistManager and lets the user play,
 * pause, stream, download, cancel and delete it. In onStart the activity binds AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop releases all of them, so
 * service-backed state exists only between those two calls. trackIndex picks the displayed item,
 * and showTrack fills the header, description, status and seek bar from it. Button, option-menu
 * and context-menu actions go through startPlayback, pausePlayback or direct cache-service calls,
 * falling back to action intents when the cache service is not bound. Service callbacks and
 * broadcasts then push state back into the same views and menu items.
 */
package com.mivorio.dev603083.app689611;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The small overrides below answer the base class's hooks with fixed values or resources: a detail
 * screen with a toolbar, no custom window color, and analytics labels.
 */
public class Podcast39789_Episode extends MivorioActivity {
	/**
	 * Static, so one helper serves every instance; isParentReachable passes it this activity and
	 * the literal "material".
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isAvailable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Same string array that onCreate scans to find parentIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39789_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/**
	 * Position of "Podcast39789" within R.array.activity_000_classes, found once in onCreate; it
	 * stays -1 when no entry matches. showTrack hands it to ActivityLabels.getLabel.
	 */
	int parentIndex = -1;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static switch read by onPrepareOptionsMenu and onCreateContextMenu; when false the download,
	 * cancel and delete options are hidden and the two download entries are left out of the
	 * context menu.
	 */
	private  static boolean downloadEnabled = true;
	/**
	 * Playlist index of the episode on screen, -1 before one is shown. It is set from the saved
	 * bundle in onCreate and otherwise only by showTrack after getItem returns an item;
	 * onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	private boolean showShareItem = true;

	/**
	 * Default until onStart reads the user's choice from PodcastPreferences; the play button and
	 * the context Play item pass it to startPlayback, while the context Stream item forces STREAM.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	private AudioServiceReceiver audioReceiver;
	/**
	 * audioBound is true only while onServiceConnected has obtained a non-null AudioService;
	 * audioStarting marks a bind that was requested. onStart binds only when both are false, which
	 * keeps a second bind from being issued, and onStop unbinds when either is set.
	 */
	private boolean audioBound;
	private boolean audioStarting;
	private AudioService audioService;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheService cacheService;
	/**
	 * Same pairing for AudioCacheService: cacheStarted is set when onStart starts and binds the
	 * service, cacheBound when the connection arrives.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private AudioCacheServiceReceiver cacheReceiver;
	private Playlist playlist;
	/**
	 * Runs the delayed status restore after a DELETED broadcast; it is created with the activity
	 * on the main thread, so posted work runs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Menu item references captured in onCreateOptionsMenu; they stay null until the menu exists,
	 * and every method that toggles them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * View fields found lazily with findViewById and then reused; onStop clears statusText and
	 * seekBar so the next use looks them up again.
	 */
	private ProgressBar downloadProgress;
	private TextView statusText;
	private SeekBar seekBar;
	private TextView timeTotal;
	private TextView timeCurrent;
	/**
	 * Flips on each BlinkTimer tick so the current-time text alternates between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible;

	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Starting color for icon tints and text; applyThemeColors replaces it with the toolbar
	 * theme's foreground color or with the color passed in.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Last toolbar swatch that was not white, applied to the controls and header backgrounds.
	 */
	private int toolbarColor;

	/**
	 * Single instances reused by updatePlayButtons, which swaps them on buttonsView so a tap on
	 * the button area plays or pauses to match the current state.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained once here; onStart and onStop use it to register and unregister the three
		// receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast39789_activity_title);

		// The controls live in a ViewStub; with the inflated id set to NO_ID, the inflated root
		// keeps the id from episode_controls instead of taking the stub's id. If inflation yields
		// no view, the stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Looked up after the stub is inflated so buttons coming from episode_controls can be
		// found; the null checks let a layout without them still load.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the play, pause and button-area views makes a long press open the menu
			// built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Finds this screen's slot in the class-name list by prefixing each entry with the package
		// name. Example: with entries {"A", "Podcast39789"} and package
		// com.mivorio.dev603083.app689611, the second entry forms the same full name, so
		// parentIndex becomes 1. If the package name differs from that literal, nothing matches
		// and parentIndex stays -1.
		if (parentIndex == -1) {
			final int[] resList = new int[] { R.array.activity_000_classes };
			for (int arrayId : resList) {
				final String[] classNames = getResources().getStringArray(arrayId);
				final String classNamePrefix = getPackageName() + ".";
				for (int i=0, len=classNames.length; i<len; i++) {
					final String className = classNames[i];
					if (("com.mivorio.dev603083.app689611." + "Podcast39789").equals(classNamePrefix + className)) {
						parentIndex = i;
						break;
					}
				}
				// Stops scanning further arrays once a match is found; the list holds a single
				// array.
				if (parentIndex >= 0) {
					break;
				}
			}
		}

		// A restored index is shown here only when the playlist is already set; otherwise onStart
		// shows it after fetching the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// Intent path used only when no index was restored; it refetches the playlist before
		// showing TRACK_INDEX, which defaults to -1, and showTrack ignores any index for which
		// getItem returns null.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39789_PlaylistManager.getPlaylist();
				showTrack(index);
			}
		}

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// White is passed as the value that tells applyThemeColors to derive the accent from the
		// toolbar theme.
		applyThemeColors(Color.WHITE);
	}

	/**
	 * Color.WHITE is treated as a request to derive the accent from the toolbar theme: the theme's
	 * color is read and its foreground color taken. If the toolbar_theme attribute resolves to 0,
	 * accentColor keeps its previous value. Any other color is used as is. SRC_IN tinting keeps
	 * each icon's shape and replaces its pixels with the accent color.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == Color.WHITE) {
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				int swatch = ThemeUtils.getThemeColor(this, toolbarThemeId);
				accentColor = ThemeUtils.getForegroundColor(swatch);
			}
		} else {
			accentColor = textColor;
		}
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeView = findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(accentColor);
		}
		TextView statusTextView = findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(accentColor);
		}
		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
		TextView trackText = findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(accentColor);
		}
		TextView dateText = findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// A white swatch leaves the backgrounds untouched, but the text color is still applied
		// below.
		if (swatch != Color.WHITE) {
			toolbarColor = swatch;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Fetched here when onCreate did not set one; once set it is kept across stop and start.
		if (playlist == null) {
			playlist = Podcast39789_PlaylistManager.getPlaylist();
		}

		if (playlist != null) {
			// A track already chosen, restored or shown earlier wins over the intent's
			// TRACK_INDEX.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		// Read on every start so a change made on the preferences screen applies when returning
		// here.
		playMode = PodcastPreferences.getPlayMode(this);

		// The bind intent carries action START and player type 2, the same type startPlayback and
		// the connection store in audioService.playerType and compare against getPlayerType.
		// onServiceConnected completes the bind and sets audioBound.
		if (!audioBound && !audioStarting) {
			audioStarting = true;
			Intent intent = new Intent("com.mivorio.dev603083.app689611.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev603083.app689611.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started before binding, so as a started service it keeps running
		// after onStop unbinds. BIND_IMPORTANT raises the bound service's priority. When already
		// bound, only the two index files are reloaded.
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev603083.app689611.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (cacheService != null) {
				cacheService.loadCacheIndex("audio_cache.dat");
				cacheService.loadPlaylistIndex("Podcast39789_cache.dat");
			}
		}

		// Each receiver is registered once and its field doubles as the registered flag; onStop
		// unregisters it and sets the field back to null.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app689611.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev603083.app689611.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev603083.app689611.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev603083.app689611.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev603083.app689611.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app689611.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev603083.app689611.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev603083.app689611.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev603083.app689611.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloadReceiver, filter);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app689611.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev603083.app689611.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev603083.app689611.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev603083.app689611.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev603083.app689611.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev603083.app689611.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev603083.app689611.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev603083.app689611.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Syncs the seek bar with the service; before the audio connection arrives it only looks
		// up the view, and onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls, such as the TRACK_INDEX read in onStart, see this
		// intent. The playlist is replaced only when the manager returns one, and -1 leaves the
		// shown track as it is.
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast39789_PlaylistManager.getPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Runs while cacheService is still set, before the unbind below clears it.
		AudioCacheService.releaseCache(this, cacheService);

		// Reset the flags so the next onStart() binds again. A bind still pending, or one whose
		// binder gave no service, is released too.
		if (audioBound || audioStarting) {
			unbindService(audioConnection);
			audioBound = false;
			audioStarting = false;
			audioService = null;
		}

		if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping these views forces the next use to look them up; progressUpdater also stops
		// rescheduling once seekBar is null.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
  }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
	}

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Read back in onCreate as "Track"; -1 is stored when no episode was shown.
        out.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle in) {
        super.onRestoreInstanceState(in);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    	// References kept so onPrepareOptionsMenu, updateGotoMenuItem and updateDownloadMenuItems
    	// can change visibility without searching the menu again.
    	gotoTrackItem = menu.findItem(R.id.goto_current_track);
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);

		// With showShareItem set, share is forced into the toolbar with the share icon; otherwise
		// the item is removed from the menu.
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current shows only when the service plays this playlist and the playlist's current
		// track is a different one. Example: current index 3 while trackIndex is 1 shows it;
		// current index 1 or -1 hides it.
		if (gotoTrackItem != null) {
			boolean trackVisible = false;
			if (playlist != null && audioService != null) {
				boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				trackVisible = activePlaylist && currentTrack != -1 && currentTrack != trackIndex;
			}
			gotoTrackItem.setVisible(trackVisible);
		}

		// canDelete depends only on the cache; download and cancel are considered only for remote
		// items not yet cached. Here cancel appears for QUEUED as well as DOWNLOADING, through
		// isDownloadPending.
		if (downloadEnabled && cacheService != null && playlist != null) {
			boolean canDownload = false;
			boolean isDownloading = false;
			String fileUrl = getCurrentFileUrl();
			boolean canDelete = cacheService.isCached(fileUrl);
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !cacheService.isCached(fileUrl)) {
				canDownload = canDownload(fileUrl);
				isDownloading = isDownloadPending(fileUrl);
			}
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloading);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(canDelete);
			}
		} else {
			// Without a cache service, a playlist or downloadEnabled, all three items are hidden.
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			// The cache actions call the bound service directly; when it is not bound the same
			// request goes to AudioCacheService as a started-service intent with the URL in
			// FROM_URI.
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;

			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFileUrl());
				} else {
					// Intent to send delete request to cache service
					Intent intent = new Intent("com.mivorio.dev603083.app689611.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev603083.app689611.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;

			case R.id.download:
				if (cacheService != null) {
					// Passes false here, while startPlayback passes true to the same method when
					// the play mode asks for a download.
					cacheService.startDownload(getCurrentFileUrl(), false);
				} else {
					// Intent to send download request to cache service
					Intent intent = new Intent("com.mivorio.dev603083.app689611.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev603083.app689611.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev603083.app689611.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			// Jumps the display to the playlist's current index, with a toast when there is none
			// or no playlist.
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;

			case R.id.rewind:
				// Acts only while the service plays this playlist. The zero position is saved for
				// the playlist's current item, which can differ from the shown one; the seek bar
				// is reset only when the shown track is the playing one.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.savePosition(currentItem.fileUrl, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case R.id.share:
				// Builds "title (artist, album, date) url", leaving out empty parts. Example:
				// title T, no artist, album B and a parseable date give "T (B, short date) url";
				// with none of them it is "T url". Without a playlist the activity title is
				// shared; with a playlist but no item the text is empty.
				String shareText = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem episodeItem = playlist.getItem(trackIndex);
					if (episodeItem != null) {
						String trackTitle = episodeItem.title;
						String trackArtist = episodeItem.artist;
						String trackAlbum = episodeItem.album;
						String trackDate = episodeItem.dateText;
						boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
						boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
						boolean hasDate = trackDate != null && trackDate.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							trackTitle += " (";
							if (hasArtist) {
								trackTitle += trackArtist;
								if (hasAlbum) {
									trackTitle += ", " + trackAlbum;
								}
								if (hasDate) {
									Date date = DateParser.parse(trackDate);
									if (date != null) {
										trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								trackTitle += trackAlbum;
								if (hasDate) {
									Date date = DateParser.parse(trackDate);
									if (date != null) {
										trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(trackDate);
								if (date != null) {
									trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							trackTitle += ")";
						}
						trackTitle += " ";
						trackTitle += episodeItem.fileUrl;
						shareText = trackTitle;
					}
					title = shareText;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The assembled text is wrapped by the listening_to string and sent as plain text
				// through ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;

			case R.id.stop:
				// STOP is sent as a started-service intent and only while the service plays this
				// playlist.
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev603083.app689611.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
    }

	/**
	 * Adds an item only when its id is absent, so repeated calls for the same id leave a single
	 * entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int strResId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, strResId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// The ids 11 to 19 used below are matched in onContextItemSelected. Everything past the
		// header needs both the cache service and a playlist.
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Remote episodes not in the cache offer download, stream and transport items; cached,
			// non-remote or missing items fall through to the play branches below.
			if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFileUrl())) {
				if (downloadEnabled && canDownload(getCurrentFileUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isDownloadPending(getCurrentFileUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Stream is offered unless the cache status shows the file already streaming,
				// downloading, downloaded, playing or paused.
				boolean canStream = false;
				if (cacheService != null) {
					CacheItem.Status status = cacheService.getStatus(getCurrentFileUrl());
					canStream = status != CacheItem.Status.STREAMING &&
							status != CacheItem.Status.DOWNLOADING &&
							status != CacheItem.Status.DOWNLOADED &&
							status != CacheItem.Status.PLAYING &&
							status != CacheItem.Status.PAUSED;
				}
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// isPlayingThisTrack being true implies audioService is set, so the isPlaying and
				// isPaused calls after it cannot hit a null service.
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
				if (!isPlayingThisTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (!isPlayingThisTrack() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}

			// Rewind is offered once the seek bar shows a position past zero.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (cacheService.isCached(getCurrentFileUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Cases mirror the ids added in onCreateContextMenu; each handled id breaks out to
			// return true, and unknown ids go to the base class.
			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUrl());
				}
				break;

			case 19:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFileUrl());
				} else {
					// Intent to send delete request to cache service
					Intent intent = new Intent("com.mivorio.dev603083.app689611.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev603083.app689611.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				break;

			case 12:
				if (cacheService != null) {
					cacheService.startDownload(getCurrentFileUrl(), false);
				} else {
					// Intent to send download request to cache service
					Intent downloadIntent = new Intent("com.mivorio.dev603083.app689611.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev603083.app689611.extra.FROM_URI", getCurrentFileUrl());
					downloadIntent.putExtra("com.mivorio.dev603083.app689611.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;

			case 11:
				// Download-and-play builds a PendingIntent with Podcast39789.buildAutoplayIntent
				// and a request code from RequestCodes, and passes it with autoplay true; without
				// a bound service it travels in the AUTOPLAY_INTENT extra instead.
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						int downloadRequestId = RequestCodes.nextRequestCode();
						PendingIntent autoplayIntent = Podcast39789.buildAutoplayIntent(this, playlist, trackIndex, currentItem.title, downloadRequestId);
						if (cacheService != null) {
							cacheService.startDownloadAndPlay(getCurrentFileUrl(), false, true, autoplayIntent);
						} else {
							// Intent to send download request to cache service
							Intent downloadIntent = new Intent("com.mivorio.dev603083.app689611.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev603083.app689611.extra.FROM_URI", getCurrentFileUrl());
							downloadIntent.putExtra("com.mivorio.dev603083.app689611.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev603083.app689611.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 17:
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev603083.app689611.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;

			// Pause is sent only when the service is on this track.
			case 16:
				if (isPlayingThisTrack()) {
					pausePlayback();
				}
				break;

			case 18:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.savePosition(currentItem.fileUrl, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;

			// Play follows the preferred mode; Stream (14) forces STREAM, so a remote uncached
			// episode streams even when the preference would download it.
			case 15:
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				break;

			case 14:
				startPlayback(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Tap handler for the play button and, while idle, the button area; it reads playMode at click
	 * time, so the value loaded in the last onStart applies.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Tap handler for the pause button and, while playing, the button area.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Looks the seek bar up only when the field is empty; callers then read the field directly
	 * after a non-null check.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * True when the service's playlist is this screen's playlist by isSameAs, whatever track it is
	 * on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's own current index with the shown track, without asking the service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Uses the service's currentTrack field, so it is true only when the service is on this
	 * playlist and on this very track.
	 */
	private boolean isPlayingThisTrack() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentTrack == trackIndex;
	}

	/**
	 * A download is allowed for any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING,
	 * so STREAMING, PAUSED and NONE still allow one. Returns false without a cache service.
	 */
	private boolean canDownload(String fileUrl) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.Status status = cacheService.getStatus(fileUrl);
		return status != CacheItem.Status.QUEUED &&
				status != CacheItem.Status.DOWNLOADING &&
				status != CacheItem.Status.DOWNLOADED &&
				status != CacheItem.Status.PLAYING;
	}

	/**
	 * Only DOWNLOADING counts here; updateDownloadMenuItems uses it for the cancel item, while
	 * onPrepareOptionsMenu and the context menu use isDownloadPending, which also counts QUEUED.
	 */
	private boolean isDownloading(String fileUrl) {
		if (cacheService == null) {
			return false;
		}
		return cacheService.getStatus(fileUrl) == CacheItem.Status.DOWNLOADING;
	}

	private boolean isDownloadPending(String fileUrl) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.Status status = cacheService.getStatus(fileUrl);
		return status == CacheItem.Status.QUEUED ||
				status == CacheItem.Status.DOWNLOADING;
	}

	/**
	 * Inlines the isPlayingThisTrack test. The cache status is set to PAUSED before the PAUSE
	 * intent is sent to the service.
	 */
	private void pausePlayback() {
		boolean playing = audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentTrack == trackIndex;
		if (playing) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFileUrl(), CacheItem.Status.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev603083.app689611.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Position the seek bar shows, which startPlayback sends as SEEK_TO. showTrack sets the bar's
	 * maximum to item.duration * 1000, so a duration of 90 gives a range of 0 to 90000. Returns 0
	 * when there is no seek bar.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	/**
	 * Chooses how to play the shown episode, checking in order: local or live stream, uncacheable
	 * or non-remote, no cache service, already cached, STREAM mode, and finally download; the
	 * first matching case returns. Example: a remote, uncached episode in a non-stream mode whose
	 * status is QUEUED fails canDownload and nothing happens.
	 */
	private void startPlayback(PlayMode playMode) {
		// Make sure we have a valid playlist, and a valid track index for this playlist
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The playlist and player type are handed to the service before the PLAY intent that
		// carries TRACK_INDEX is sent.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayRequested(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		// Local files and live streams play directly; the seek position goes with the intent and
		// is also saved to the cache when the cache service is bound.
		if (item.isLocal() || item.isLiveStream()) {
			Intent intent = new Intent("com.mivorio.dev603083.app689611.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev603083.app689611.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev603083.app689611.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekProgress();
			intent.putExtra("com.mivorio.dev603083.app689611.extra.SEEK_TO", seekTo);
			if (cacheService != null) {
				cacheService.savePosition(item.fileUrl, seekTo);
			}
			setCacheStatusText(CacheItem.Status.PLAYING);
			startAudioIntent(intent);
			return;
		}

		// Items that reach this point uncacheable or not remote are not played.
		if (item.isUncacheable() || !item.isRemote()) {
			return;
		}

		if (cacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		// A cached file plays from the cache. The label says STREAMING if the service is already
		// streaming this same file, otherwise PLAYING.
		if (cacheService.isCached(item.fileUrl)) {
			Intent intent = new Intent("com.mivorio.dev603083.app689611.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev603083.app689611.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev603083.app689611.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekProgress();
			intent.putExtra("com.mivorio.dev603083.app689611.extra.SEEK_TO", seekTo);
			cacheService.savePosition(item.fileUrl, seekTo);
			if (audioService != null
					&& isCurrentFile(audioService.getCurrentItem().fileUrl)
					&& audioService.isStreamActive()) {
				setCacheStatusText(CacheItem.Status.STREAMING);
			} else {
				setCacheStatusText(CacheItem.Status.PLAYING);
			}
			startAudioIntent(intent);
			return;
		}

		// Streaming plays without waiting for a download; the label is PLAYING when the service
		// already downloads this file and STREAMING otherwise.
		if (playMode == PlayMode.STREAM) {
			Intent intent = new Intent("com.mivorio.dev603083.app689611.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev603083.app689611.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev603083.app689611.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekProgress();
			intent.putExtra("com.mivorio.dev603083.app689611.extra.SEEK_TO", seekTo);
			cacheService.savePosition(item.fileUrl, seekTo);
			if (audioService != null
					&& isCurrentFile(audioService.getCurrentItem().fileUrl)
					&& audioService.isDownloadActive()) {
				setCacheStatusText(CacheItem.Status.PLAYING);
			} else {
				setCacheStatusText(CacheItem.Status.STREAMING);
			}
			startAudioIntent(intent);
			return;
		}

		// Download mode saves the position first, then starts a download with true as second
		// argument; it needs a non-empty URL and external storage, and a failed start or missing
		// storage shows a toast.
		if (canDownload(item.fileUrl)) {
			String fileUrl = item.fileUrl;
			if (fileUrl != null && fileUrl.length() > 0) {
				if (StorageUtils.isExternalAvailable()) {
					cacheService.savePosition(item.fileUrl, getSeekProgress());
					if (!cacheService.startDownload(fileUrl, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
			return;
		}
	}

	/**
	 * Returns the shown item's URL, or an empty string when there is no playlist or item; the
	 * broadcast handlers compare incoming URLs with it.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.fileUrl;
			}
		}
		return "";
	}

	/**
	 * Null or empty URLs never count as current, so a missing extra cannot match an empty current
	 * URL.
	 */
	private boolean isCurrentFile(String fileUrl) {
		return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
	}

	/**
	 * STOPPED and READY clear the text; every other status shows its description.
	 */
	private void setCacheStatusText(CacheItem.Status status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getDescription(this));
			}
		}
	}

	/**
	 * Reports NONE when the cache service is not bound.
	 */
	private CacheItem.Status getCacheStatus(String fileUrl) {
		if (cacheService != null) {
			return cacheService.getStatus(fileUrl);
		} else {
			return CacheItem.Status.NONE;
		}
	}

	/**
	 * Shows free text such as buffering or byte progress, bypassing the status descriptions.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the item at index and makes it the current track. An index for which getItem returns
	 * null leaves trackIndex and all views unchanged.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
			} else {
				return;
			}
			String title = item.title;
			String content = item.description;
			String date = "";
			// A parseable date is shown relative to now, abbreviated, with minute resolution; an
			// unparseable one is shown as its raw text, and a missing one hides the date line.
			if (item.dateText != null
					&& item.dateText.length() > 0) {
				Date dateObj = DateParser.parse(item.dateText);
				Date now = new Date();
				if (dateObj != null) {
					date = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else {
					date = item.dateText;
				}
			}
			String artist = "";

			TextView view = findViewById(R.id.title_text);
			if (view != null) {
				view.setText(title);
			}

			TextView trackText = findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null) {
				// Counts from one: trackIndex 0 in a 12-item playlist fills x_of_y with 1 and 12.
				String trackInfo = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
				if (trackText != null) {
					trackText.setText(trackInfo);
					trackText.setVisibility(View.VISIBLE);
				}
			} else {
				if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}
			}

			view = findViewById(R.id.date_text);
			if (date != null && date.length() > 0) {
				if (view != null) {
					view.setText(date);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}

			view = findViewById(R.id.description_text);
			if (view != null) {
				if (content != null) {
					view.setText(content);
				} else {
					view.setText(getString(R.string.no_description));
				}
			}

			view = findViewById(R.id.artist_heading);
			View line = findViewById(R.id.artist_line);
			TextView textView = findViewById(R.id.artist_text);
			// artist is set to empty above, so this branch hides the artist heading, line and
			// text.
			if (artist != null && artist.length() > 0) {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(artist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			// Status text comes from the cache; the download bar stays only while this file is
			// DOWNLOADING; a saved position is restored before the duration sets the total time
			// and seek range.
			updateCacheStatus(item.fileUrl);
			if (getCacheStatus(item.fileUrl) != CacheItem.Status.DOWNLOADING) {
				hideDownloadProgress();
			}
			restoreSavedProgress(item.fileUrl);

			if (item.duration > 0) {
				setTotalTime(TimeFormat.formatDuration(item.duration));
				if (getSeekBar() != null) {
					seekBar.setMax(item.duration * 1000);
				}
			}

			// Menu items and play controls are refreshed last, once trackIndex points at the new
			// item.
			updateGotoMenuItem();
			updateDownloadMenuItems();
			refreshPlaybackState();
			String activityTitle = getActivityTitleForAnalytics();
			activityTitle = "Podcast (" + ActivityLabels.getLabel(this, parentIndex)+ ")";
		}
	}

	/**
	 * Requires a bound service, a shown track, an active playlist and a current track other than
	 * the shown one; the menu is invalidated only when visibility actually changes, so repeated
	 * calls do not rebuild it.
	 */
	private void updateGotoMenuItem() {
		if (gotoTrackItem != null) {
			boolean currentVisible = gotoTrackItem.isVisible();
			boolean visible = audioService != null &&
					trackIndex != -1 &&
					isPlaylistActive() &&
					!isCurrentTrack();
			if (currentVisible != visible) {
				gotoTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Same visibility rules as onPrepareOptionsMenu minus the downloadEnabled check, with cancel
	 * based on isDownloading; changed counts the items whose visibility flipped, and one
	 * invalidation follows when any did.
	 */
	private void updateDownloadMenuItems() {
		int changed = 0;

		if (cacheService != null && playlist != null) {
			boolean canDownload = false;
			boolean isDownloading = false;
			String fileUrl = getCurrentFileUrl();
			boolean canDelete = cacheService.isCached(fileUrl);
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null
					&& item.isRemote()
					&& !cacheService.isCached(fileUrl)) {
				canDownload = canDownload(fileUrl);
				isDownloading = isDownloading(fileUrl);
			}
			if (downloadItem != null) {
				boolean currentVisible = downloadItem.isVisible();
				boolean visible = canDownload;
				if (currentVisible != visible) {
					downloadItem.setVisible(visible);
					changed++;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean visible = isDownloading;
				if (currentVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					changed++;
				}
			}
			if (deleteItem != null) {
				boolean currentVisible = deleteItem.isVisible();
				boolean visible = canDelete;
				if (currentVisible != visible) {
					deleteItem.setVisible(visible);
					changed++;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed++;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed++;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed++;
			}
		}

		if (changed != 0) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Prefers the cache's status and falls back to altStatus only for NONE. Example: playing a
	 * file the cache knows nothing about yields PLAYING; if the cache reports DOWNLOADING, that
	 * wins.
	 */
	private CacheItem.Status getStatusOr(String fileUrl, CacheItem.Status altStatus) {
		CacheItem.Status status;
		if (cacheService != null) {
			status = cacheService.getStatus(fileUrl);
		} else {
			status = CacheItem.Status.NONE;
		}
		if (status != CacheItem.Status.NONE) {
			return status;
		} else {
			return altStatus;
		}
	}

	/**
	 * Applies the service's current state directly, in the same way STATE_CHANGED broadcasts are
	 * handled; nothing happens without a bound service.
	 */
	private void refreshPlaybackState() {
		if (audioService != null) {
			updatePlayButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();
				setCacheStatusText(getStatusOr(getCurrentFileUrl(), CacheItem.Status.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlink();
				setCacheStatusText(CacheItem.Status.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				setCacheStatusText(getStatusOr(getCurrentFileUrl(), CacheItem.Status.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()
							&& (cacheService == null || !cacheService.isCached(item.fileUrl))) {
						// Buffering is shown only for remote items that are not in the cache.
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private void updateCacheStatus(String fileUrl) {
		if (cacheService != null) {
			setCacheStatusText(cacheService.getStatus(fileUrl));
		}
	}

	/**
	 * Only a positive saved position moves the bar, so 0 leaves the current display.
	 */
	private void restoreSavedProgress(String fileUrl) {
		if (cacheService != null) {
			int savedPosition = cacheService.getSavedPosition(fileUrl);
			if (savedPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(savedPosition);
				setCurrentTime(TimeFormat.formatPosition(savedPosition));
			}
		}
	}

	/**
	 * Writes "0:00" to the current time even when no seek bar is found.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Updates the bar only when the service is on this track, and reschedules itself every 1000 ms
	 * while the service is playing. After a pause it runs once more and stops; a null seekBar or
	 * service ends the chain.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean activePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
					boolean currentTrack = activePlaylist && audioService.currentTrack == trackIndex;
					if (currentTrack) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormat.formatPosition(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Always looks up the seek bar again. With a loaded track that is this screen's, range and
	 * position come from the service and polling starts when playing; otherwise the cache's saved
	 * position for the shown item is used. Example: saved position 45000 shows that progress with
	 * its formatted time.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean activePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
			boolean currentTrack = activePlaylist && audioService.currentTrack == trackIndex;
			if (audioService.isLoaded() && currentTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.formatPosition(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormat.formatPosition(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				if (cacheService != null && currentItem != null) {
					int savedPosition = cacheService.getSavedPosition(currentItem.fileUrl);
					if (savedPosition > 0) {
						seekBar.setProgress(savedPosition);
						setCurrentTime(TimeFormat.formatPosition(savedPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without a cache service or item only the bar resets; the time text is left
					// as it is.
					seekBar.setProgress(0);
				}
			}

			// The listener is installed on each call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
					// Only user drags act. The service seeks only when it is on this track; the
					// position is saved for the shown file either way, so a later startPlayback
					// sends it through getSeekProgress.
					if (!fromUser || audioService == null) {
						return;
					}

					boolean playing = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex);
					if (playing) {
						audioService.seekTo(position);
					}

					setCurrentTime(TimeFormat.formatPosition(position));
					if (cacheService != null) {
						cacheService.savePosition(getCurrentFileUrl(), position);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Pause is shown only when the service plays this very track.
			boolean playing = audioService.isPlaying() && currentTrack;
			updatePlayButtons(playing);
		}
	}

	/**
	 * playing shows pause, hides play and points a tap on the button area at pause; otherwise the
	 * reverse.
	 */
	private void updatePlayButtons(boolean playing) {
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTime(String time) {
		if (timeTotal == null) {
			timeTotal = findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrent == null) {
			timeCurrent = findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	/**
	 * The service is started with the PLAY intent, and when not yet bound the same intent is used
	 * to bind, with audioStarting marking that bind. When already bound the seek bar is synced
	 * now.
	 */
	private void startAudioIntent(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioStarting = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance comes from the binder's serviceRef; if it yields null the
			// connection is ignored, audioBound stays false and audioStarting stays set.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			if (audioService == null) return;
			audioBound = true;

			// Runs before the playlist reconciliation below, which may replace playlist.
			updateSeekBar();

			// Reconciles playlists: an empty service playlist takes this one; an equal one by
			// isSameAs replaces the local object with the service's; a different one is replaced
			// only when its state is not Preparing, Playing or Paused, so running playback of
			// another playlist is left alone.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
				} else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
						&& servicePlaylist.playbackState != AudioService.PlaybackState.Playing
						&& servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// Starts blinking when the service is paused on the shown track and its item
				// matches the playlist's current item.
				if (audioService != null) {
					if (playlist.getCurrentIndex() == trackIndex
							&& audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.matches(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
			} else {
				// With no local playlist, the service's playlist is adopted when it is non-empty,
				// its player type is 2, and it names this class by className or classNamePart; its
				// current track is then shown.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					String className = Podcast39789_Episode.this.getClass().getName();
					if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNamePart)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Called when the connection to the service is lost; clearing audioService makes the
			// null checks elsewhere skip service calls.
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// cacheBound is set even when serviceRef yields null, unlike the audio connection.
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;

			if (cacheService != null) {
				// The shared audio_cache.dat and this podcast's index are loaded on every
				// connection; the cache receiver recomputes the download items when a LOADED
				// broadcast names either file.
				cacheService.loadCacheIndex("audio_cache.dat");
				cacheService.loadPlaylistIndex("Podcast39789_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.fileUrl);
						if (audioService != null) {
							boolean activePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
							boolean currentTrack = activePlaylist && audioService.currentTrack == trackIndex;
							// When the service is on this track the seek bar follows the service,
							// so the saved position is restored only otherwise.
							if (!currentTrack) {
								restoreSavedProgress(item.fileUrl);
							}
						} else {
							restoreSavedProgress(item.fileUrl);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheService = null;
		}
	};

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Forces the time back to visible so stopping mid-blink does not leave it hidden; it does
	 * nothing while timeCurrent has not been looked up.
	 */
	private void stopBlink() {
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * BlinkTimer drives this Runnable; each run shows or hides the current time and flips
	 * blinkVisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				if (blinkVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Receives the AudioService broadcasts registered in onStart; each action is handled in its
	 * own block that returns.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app689611.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev603083.app689611.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev603083.app689611.extra.CURRENT_ITEM");
				// The update applies only for player type 2, when the playlist's current index is
				// the shown track and the broadcast item matches it; otherwise the seek bar is
				// reset, play is shown and blinking stops. Example: the service moving to another
				// episode resets this screen to idle.
				if (playerType == 2
				 && playlist != null
				 && currentItem != null
				 && playlist.getCurrentIndex() == trackIndex
				 && currentItem.matches(playlist.getCurrentItem())) {
					// PlaybackState.valueOf throws IllegalArgumentException for a name it does not
					// know and NullPointerException when the STATE extra is missing.
					boolean isPlaying = AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing;
					updatePlayButtons(isPlaying);
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						setCacheStatusText(getStatusOr(getCurrentFileUrl(), CacheItem.Status.PLAYING));
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
						startBlink();
						setCacheStatusText(CacheItem.Status.PAUSED);
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						setCacheStatusText(getStatusOr(getCurrentFileUrl(), CacheItem.Status.STOPPED));
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()
									&& (cacheService == null || !cacheService.isCached(item.fileUrl))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// Entering Playing can change which track is current, so the go-to item is
					// rechecked.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					resetSeekBar();
					updatePlayButtons(false);
					stopBlink();
				}
				return;
			}

			// A position for the shown file moves the bar and is also saved to the cache, where
			// restoreSavedProgress and updateSeekBar read it later.
			if ("com.mivorio.dev603083.app689611.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.FILE");
				if (isCurrentFile(fileUrl)) {
					int position = intent.getIntExtra("com.mivorio.dev603083.app689611.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatPosition(position));
					}
					if (cacheService != null) {
						cacheService.savePosition(fileUrl, position);
					}
				}
				return;
			}

			// Now-playing text changes are not shown on this screen
			if ("com.mivorio.dev603083.app689611.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}

			if ("com.mivorio.dev603083.app689611.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev603083.app689611.extra.TRACK_INDEX", -1);
				// The index is only followed when the service is playing this screen's playlist.
				if (index != trackIndex && isPlaylistActive()) {
					showTrack(index);
				}
				return;
			}

			// Errors are shown only while the audio service is bound.
			if ("com.mivorio.dev603083.app689611.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setCacheStatusText(CacheItem.Status.ERROR);
				}
				return;
			}
		}
	}

	/**
	 * Receives AudioCacheService broadcasts; every action except LOADED is ignored unless FROM_URI
	 * or FILE names the shown episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app689611.AudioCache.broadcast.LOADED".equals(action)) {
				// When either index file named in onStart and cacheConnection reports LOADED, the
				// download items are recomputed.
				String fileName = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.FILENAME");
				if (fileName != null && (
						fileName.equals("audio_cache.dat")
								|| fileName.equals("Podcast39789_cache.dat"))) {
					updateDownloadMenuItems();
				}
				return;
			}

			if ("com.mivorio.dev603083.app689611.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						updateDownloadMenuItems();
					}
				}
				return;
			}

			if ("com.mivorio.dev603083.app689611.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev603083.app689611.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden,
				// the menu refreshed and the status set to DOWNLOADED.
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						hideDownloadProgress();
						updateDownloadMenuItems();
						setCacheStatusText(CacheItem.Status.DOWNLOADED);

						// After a download completes, record DOWNLOADED together with the
						// service's current position when the service is on this file. -1 means
						// it is not, so only the status is set.
						if (cacheService != null && playlist != null) {
							int savedPosition = -1;
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().fileUrl)) {
								savedPosition = audioService.getPosition();
							}

							// Store the playback position along with the status when one is known
							if (savedPosition != -1) {
								cacheService.setPositionAndStatus(fromUri, savedPosition, CacheItem.Status.DOWNLOADED);
							} else {
								cacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
							}
						}
					}
				}
				return;
			}

			if ("com.mivorio.dev603083.app689611.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// The deleted message stays 4.5 seconds; after that the text returns to
						// PLAYING or PAUSED from the service, or else to the cache's status, and
						// the menu items are refreshed.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public final void run() {

									if (audioService != null) {
										if (audioService.isPlaying()) {
											setCacheStatusText(CacheItem.Status.PLAYING);
										} else if (audioService.isPaused()) {
											setCacheStatusText(CacheItem.Status.PAUSED);
										} else if (cacheService != null) {
											setCacheStatusText(cacheService.getStatus(getCurrentFileUrl()));
										}
									} else if (cacheService != null) {
										setCacheStatusText(cacheService.getStatus(getCurrentFileUrl()));
									}
									updateDownloadMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast39789_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
				return;
			}

			if ("com.mivorio.dev603083.app689611.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						setCacheStatusText(CacheItem.Status.CANCELLED);
						updateDownloadMenuItems();
					}
				}
				return;
			}

			if ("com.mivorio.dev603083.app689611.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// A non-empty ERROR_MESSAGE is shown through error_message; otherwise the
						// generic ERROR description appears.
						String msg = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, msg));
						} else {
							setCacheStatusText(CacheItem.Status.ERROR);
						}
						updateDownloadMenuItems();
					}
				}
				return;
			}

			if ("com.mivorio.dev603083.app689611.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.FILE");
				if (fileUrl != null && fileUrl.length() > 0) {
					if (fileUrl.equals(getCurrentFileUrl())) {
						String statusString = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.STATUS");
						if (statusString != null) {
							// CacheItem.Status.valueOf throws IllegalArgumentException if STATUS
							// holds a name it does not know.
							CacheItem.Status status = CacheItem.Status.valueOf(statusString);
							setCacheStatusText(status);
							updateDownloadMenuItems();
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Receives FileDownloader broadcasts and reacts only to progress, cancellation and errors for
	 * the shown URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app689611.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						long progress = intent.getLongExtra("com.mivorio.dev603083.app689611.extra.PROGRESS_BYTES", 0);
						long max = intent.getLongExtra("com.mivorio.dev603083.app689611.extra.TOTAL_BYTES", 0);
						// With a known total the status shows bytes of total and the progress bar
						// is updated; with a total of 0 only the byte count appears.
						if (max > 0) {
							String msg = TimeFormat.formatBytesRatio(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(msg);

							// Byte counts are turned into kilobytes to get int values for the
							// ProgressBar.
							int iProgress = TimeFormat.toKilobytes(progress);
							int iMax = TimeFormat.toKilobytes(max);

							if (downloadProgress == null) {
								downloadProgress = findViewById(R.id.download_progress);
							}

							if (downloadProgress != null) {
								downloadProgress.setMax(iMax);
								downloadProgress.setProgress(iProgress);
								// Example: 500 of 2000 kilobytes shows the bar a quarter full; at
								// 2000 of 2000 the bar is hidden.
								if (iProgress < iMax) {
									downloadProgress.setVisibility(View.VISIBLE);
								} else {
									downloadProgress.setVisibility(View.GONE);
								}
							}
						} else {
							String msg = TimeFormat.formatBytesProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(msg);
						}
						updateDownloadMenuItems();
					}
				}
				return;
			}

			// Cancelling or failing hides the progress bar along with updating the status and menu
			// items.
			if ("com.mivorio.dev603083.app689611.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						setCacheStatusText(CacheItem.Status.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
				return;
			}

			if ("com.mivorio.dev603083.app689611.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						String msg = intent.getStringExtra("com.mivorio.dev603083.app689611.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, msg));
						} else {
							setCacheStatusText(CacheItem.Status.ERROR);
						}
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
				return;
			}
		}
	}
}
