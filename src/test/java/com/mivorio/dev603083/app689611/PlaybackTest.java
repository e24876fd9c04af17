/*
 * Robolectric tests that drive the episode screen's playback controls against the audio service
 * and the audio cache service, then check both the service state and what the screen shows. Before
 * each test, setUp takes both services from a fresh Host and sets a three-file playlist. The
 * helpers open a screen on a track and press play, or read the seek bar, view visibility and
 * context-menu item ids from the screen stored in the screen field. Helpers that read the screen
 * need that field set first, either by play or by a direct host.open call.
 */
package com.mivorio.dev603083.app689611;

import static com.mivorio.dev603083.app689611.Host.P;
import static com.mivorio.dev603083.app689611.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Host host;
	private AudioService audio;
	private AudioCacheService cache;
	/**
	 * Screen under test. The helpers visible, progress and offers read from it, so they throw a
	 * NullPointerException until a test sets it.
	 */
	private Podcast39789_Episode screen;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		audio = host.service(AudioService.class);
		cache = host.service(AudioCacheService.class);
		// Each test starts from the same three-file playlist. Tests that need other files call
		// Host.playlist again, and the end-of-track test relies on this to give a second screen a
		// different playlist.
		Host.playlist("a.mp3", "b.mp3", "c.mp3");
	}

	/**
	 * Opens a screen on the given track index, clicks its play button and idles for 100 before the
	 * caller asserts.
	 */
	private void play(int track) {
		screen = host.open(track);
		screen.findViewById(R.id.play).performClick();
		host.idleFor(100);
	}

	/**
	 * Reads from the playlist manager's current playlist, so after a later Host.playlist call it
	 * returns the new list's entry, not the one set in setUp.
	 */
	private String url(int track) {
		return Podcast39789_PlaylistManager.getPlaylist().getItem(track).fileUrl;
	}

	private boolean visible(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private int progress() {
		return ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
	}

	/**
	 * Builds the play button's context menu on a fresh ContextMenuBuilder and returns the item ids
	 * in menu order, so tests compare toString against an ordered list such as [11, 12, 14].
	 */
	private List<Integer> offers() {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, screen.findViewById(R.id.play), null);
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			ids.add(menu.getItem(i).getItemId());
		}
		return ids;
	}

	@Test
	public void playStreamsAnUncachedEpisodeAndTheScreenFollows() {
		screen = host.open(0);
		screen.findViewById(R.id.play).performClick();
		// The status is read after idle but before idleFor(100), which is the point where the test
		// first expects the stream to be playing.
		host.idle();
		assertEquals("Buffering…", text(screen, R.id.status_text));
		host.idleFor(100);
		assertTrue(audio.isPlaying() && audio.isStreamActive());
		assertTrue(visible(R.id.pause) && !visible(R.id.play));
		assertEquals("Playing", text(screen, R.id.status_text));
	}

	@Test
	public void playPlaysCachedAndLocalFilesDirectly() throws Exception {
		// An empty file at the cache path for track 1 is enough here: played through context item
		// 15, the episode is expected to run with a download active rather than a stream.
		File cached = AudioCacheService.getCacheFile(host.app, url(1));
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		screen = host.open(1);
		screen.onContextItemSelected(new ContextMenuBuilder(screen).add(0, 15, 0, "Play"));
		host.idleFor(100);
		assertTrue(audio.isPlaying() && audio.isDownloadActive());
		// A playlist whose only entry is the cache file's own path plays with neither a stream nor
		// a download active.
		Host.playlist(cached.getPath());
		play(0);
		assertTrue(audio.isPlaying() && !audio.isStreamActive() && !audio.isDownloadActive());
	}

	@Test
	public void contextMenuOffersWhatTheFileAllowsAndStreams() throws Exception {
		screen = host.open(0);
		// With no cache file and status NONE the menu offers 11, 12 and 14, while a DOWNLOADING
		// status leaves only 13.
		assertEquals("[11, 12, 14]", offers().toString());
		cache.setStatus(url(0), CacheItem.Status.DOWNLOADING);
		assertEquals("[13]", offers().toString());
		// The status is reset before streaming so the next menu reflects the stream, not the
		// download.
		cache.setStatus(url(0), CacheItem.Status.NONE);
		screen.onContextItemSelected(new ContextMenuBuilder(screen).add(0, 14, 0, "Stream"));
		host.idleFor(100);
		assertTrue(audio.isStreamActive());
		// An active stream adds 16, 17 and 18. Once the cache file also exists, 11, 12 and 14 drop
		// out and 19 appears.
		assertEquals("[11, 12, 14, 16, 17, 18]", offers().toString());
		File cached = AudioCacheService.getCacheFile(host.app, url(0));
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		assertEquals("[16, 17, 18, 19]", offers().toString());
	}

	@Test
	public void tappingTheButtonsPausesAndTheTimeBlinks() {
		play(0);
		// The click goes to the buttons container, not to the play or pause view.
		screen.findViewById(R.id.buttons).performClick();
		host.idle();
		assertTrue(audio.isPaused() && visible(R.id.play));
		assertEquals("Paused", text(screen, R.id.status_text));
		// The current time blinks: it is hidden right after the pause and visible again after
		// idling 500.
		assertTrue(!visible(R.id.time_current));
		host.idleFor(500);
		assertTrue(visible(R.id.time_current));
	}

	@Test
	public void stopStopsTheServiceAndResetsTheBar() {
		play(0);
		// After 3000 of playback, stop must save a position of at least 3000, reset the bar to 0
		// and empty the status text.
		host.idleFor(3000);
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.idle();
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		assertTrue(cache.getSavedPosition(url(0)) >= 3000);
		assertEquals(0, progress());
		assertEquals("", text(screen, R.id.status_text));
	}

	@Test
	public void seekingMovesTheServiceAndSavesAndRewindGoesBack() {
		play(0);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// Calls the bar's listener directly with fromUser true, as a drag would, so 5000 must
		// reach the service position, the saved cache position and the current-time text 0:05.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
		host.idle();
		assertEquals(5000, audio.getPosition());
		assertEquals(5000, cache.getSavedPosition(url(0)));
		assertEquals("0:05", text(screen, R.id.time_current));
		shadowOf(screen).clickMenuItem(R.id.rewind);
		host.idle();
		// After rewind, the service position, the saved position and the bar progress must add up
		// to 0.
		assertEquals(0, audio.getPosition() + cache.getSavedPosition(url(0)) + progress());
	}

	@Test
	public void shownEpisodeGetsItsSavedPosition() {
		// The position is saved before the screen opens, so the screen must pick it up on opening:
		// 7000 shows as progress 7000 and time 0:07.
		cache.savePosition(url(1), 7000);
		screen = host.open(1);
		assertEquals(7000, progress());
		assertEquals("0:07", text(screen, R.id.time_current));
	}

	@Test
	public void gotoCurrentTrackShowsThePlayingEpisode() {
		// With nothing played, the item only toasts. After play(0), a screen on track 1 shows the
		// item and jumps to track 0, titled Episode 1.
		screen = host.open(1);
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No episode is playing", ShadowToast.getTextOfLatestToast());
		play(0);
		screen = host.open(1);
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("Episode 1", text(screen, R.id.title_text));
	}

	@Test
	public void endOfTrackGoesOnToTheNextAndOnlyItsPlaylistsScreenFollows() throws Exception {
		play(1);
		// The manager's playlist is replaced while track 1 plays, and other is opened on the new
		// list.
		Host.playlist("x.mp3", "y.mp3", "z.mp3");
		Podcast39789_Episode other = host.open(0);
		// After 61000 the service is on track 2, and only screen, whose playlist is the one
		// playing, follows to Episode 3. Another 61000 passes the last track and playback stops.
		host.idleFor(61000);
		assertEquals(2, audio.currentTrack);
		assertEquals("Episode 3", text(screen, R.id.title_text));
		assertEquals("Episode 1", text(other, R.id.title_text));
		host.idleFor(61000);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
	}

	@Test
	public void playbackErrorShowsTheErrorStatus() {
		// The media player throws this IOException when given track 0's URL as its data source,
		// and the screen must report it as Error.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url(0)), new IOException("unplayable"));
		play(0);
		assertEquals("Error", text(screen, R.id.status_text));
	}

	@Test
	public void reopenedScreenAdoptsThePlayingPlaylist() {
		// Starts track 1 through the service intent alone, with no screen. The manager's playlist
		// is then cleared, so the new screen can only take its playlist from the running service.
		host.app.startService(new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 2));
		host.idleFor(100);
		Podcast39789_PlaylistManager.setPlaylist(null);
		screen = host.episode(new Intent(host.app, Podcast39789_Episode.class)).get();
		assertEquals("Episode 2", text(screen, R.id.title_text));
	}

	@Test
	public void stateChangeOfAnotherPlayerResetsTheControls() {
		play(0);
		// A Playing broadcast carrying player type 1 and the current item must leave this screen
		// showing play instead of pause.
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(P + "broadcast.STATE_CHANGED")
				.putExtra(P + "extra.STATE", "Playing").putExtra(P + "extra.PLAYER_TYPE", 1).putExtra(P + "extra.CURRENT_ITEM", audio.getCurrentItem()));
		host.idle();
		assertTrue(visible(R.id.play) && !visible(R.id.pause));
	}
}
