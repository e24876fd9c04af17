/*
 * Tests downloads served by Host's local HTTP server through FileDownloader, HttpDownloader,
 * AudioCacheService and the episode screen. Each test starts from a two-episode playlist: track 0
 * is /gate/a.mp3, 5 MB held back by Host.gate both before its headers and at its halfway point,
 * and track 1 is b.mp3, 3000 bytes sent at once. FileDownloader's broadcasts pile up in got, and
 * actions() turns them into short names, so a whole sequence can be compared as one string. Waits
 * for background threads go through host.await, which keeps idling the main looper and delivering
 * started-service intents.
 */
package com.mivorio.dev603083.app689611;

import static com.mivorio.dev603083.app689611.Host.P;
import static com.mivorio.dev603083.app689611.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private Host host;
	private AudioCacheService cache;
	private List<Intent> got;
	private Podcast39789_Episode screen;
	/**
	 * A new folder per test instance, named by nanoTime, so files left by other runs cannot affect
	 * dir.list().
	 */
	private final File dir = new File(System.getProperty("java.io.tmpdir"), "dl" + System.nanoTime());

	@Before
	public void setUp() throws Exception {
		host = new Host();
		cache = host.service(AudioCacheService.class);
		got = host.record("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
				"FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED");
		// Stores the playlist in Podcast39789_PlaylistManager, where url(track) and the screens
		// read it.
		Host.playlist("gate/a.mp3", "b.mp3");
		dir.mkdirs();
	}

	private String url(int track) {
		return Podcast39789_PlaylistManager.getPlaylist().getItem(track).fileUrl;
	}

	private String actions() {
		List<String> names = new ArrayList<>();
		for (Intent intent : got) {
			// "FileDownloader.broadcast." is 14 + 11 = 25 characters, so stripping P and those 25
			// leaves names such as "PROGRESS".
			names.add(intent.getAction().substring(P.length() + 25));
		}
		return names.toString();
	}

	private Intent last() {
		return got.get(got.size() - 1);
	}

	/** Starts FileDownloader on these extras and waits for the end of its run. */
	private void fetch(String... extras) throws Exception {
		// Clearing got first means each check sees only this run's broadcasts.
		got.clear();
		Intent intent = new Intent(host.app, FileDownloader.class);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(P + "extra." + extras[i], extras[i + 1]);
		}
		// Extras arrive as name/value pairs, each name prefixed with P + "extra.". text/html is
		// always listed as unacceptable, which makes the /html/ response fail.
		host.app.startService(intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html"))));
		// The list string ends in "DOWNLOADED]" or "ERROR]" only once the run has finished.
		host.await(() -> actions().matches(".*(DOWNLOADED|ERROR)]"));
	}

	/** A null URI sends the cancel without extras. */
	private void cancel(String uri) {
		Intent intent = new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
		// Every cancel that carries a URI is stamped 5, earlier than the 10 on the request in the
		// cancel test.
		host.app.startService(uri == null ? intent : intent.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TIMESTAMP", 5L));
		host.idle();
	}

	private Menu options() {
		// A new menu is created and prepared on every call, so item visibility reflects the
		// screen's state at that moment.
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void awaitStatus(String status) throws Exception {
		// Compared by prefix because the status grows with byte counts, such as "Downloading 2.62
		// MB of 5.24 MB".
		host.await(() -> text(screen, R.id.status_text).startsWith(status));
	}

	@Test
	public void fileDownloaderFetchesIntoTheFolderAndKeepsAnExistingFile() throws Exception {
		fetch("FROM_URI", url(1), "TO_PATH", dir.getPath(), "ACCEPT_HEADER", "audio/*");
		assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED]", actions());
		// The PROGRESS broadcast carries the size the server declared.
		assertEquals(3000, got.get(1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
		assertEquals(new File(dir, "b.mp3").getPath(), last().getStringExtra(P + "extra.TO_PATH"));
		assertEquals(3000, new File(dir, "b.mp3").length());
		// Only one request has reached the server, and it carried the given Accept header.
		assertEquals("[audio/*]", Host.accepts.toString());
		got.clear();
		Intent keep = new Intent(host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url(1)).putExtra(P + "extra.TO_PATH", dir.getPath());
		// b.mp3 already exists and OVERWRITE is false, so the run goes straight to DOWNLOADED with
		// no DOWNLOADING or PROGRESS.
		host.app.startService(keep.putExtra(P + "extra.OVERWRITE", false));
		host.await(() -> got.size() > 0);
		assertEquals("[DOWNLOADED]", actions());
	}

	@Test
	public void fileDownloaderReportsErrorsReadably() throws Exception {
		fetch("FROM_URI", Host.url("/missing/x.mp3"), "TO_PATH", dir.getPath());
		assertTrue(last().getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
		fetch("FROM_URI", Host.url("/html/x.mp3"), "TO_PATH", dir.getPath());
		assertTrue(last().getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		// Nothing listens on port 1, so the connection fails; only a non-empty message is
		// expected.
		fetch("FROM_URI", "http://127.0.0.1:1/x.mp3", "TO_PATH", dir.getPath());
		assertTrue(last().getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
		// A run without TO_PATH is rejected before any request is made.
		fetch("FROM_URI", url(1));
		assertEquals("Invalid download parameters", last().getStringExtra(P + "extra.ERROR_MESSAGE"));
		// None of these failed runs leaves a file in the folder.
		assertEquals(0, dir.list().length);
	}

	@Test
	public void cancelStopsOnlyTheMatchingNewerRequestAndLeavesNoFile() throws Exception {
		host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url(0))
				.putExtra(P + "extra.TO_PATH", dir.getPath()).putExtra(P + "extra.TIMESTAMP", 10L));
		// One permit lets the gated response send its headers and first half; the second half
		// waits for another permit.
		Host.gate.release();
		host.await(() -> actions().contains("PROGRESS"));
		// An empty URI, the other track's URL, and the right URL stamped 5 against a request
		// stamped 10 must all leave the run going.
		cancel("");
		cancel(url(1));
		cancel(url(0));
		assertFalse(actions().contains("CANCELLED"));
		// The matching URI with no timestamp does cancel the run.
		host.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url(0)));
		host.idle();
		assertTrue(actions().endsWith("CANCELLED]"));
		Host.gate.release();
		// After the server is released, the cancelled run leaves no partial file.
		host.await(() -> dir.list().length == 0);
		cancel(url(1));
		// The pause lets any late broadcast arrive before the final check.
		Thread.sleep(200);
		host.idle();
		// Once cancelled, the run reports neither DOWNLOADED nor ERROR.
		assertFalse(actions().matches(".*(DOWNLOADED|ERROR).*"));
	}

	@Test
	public void nullUriCancelsWhateverRuns() throws Exception {
		host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url(0)).putExtra(P + "extra.TO_PATH", dir.getPath()));
		Host.gate.release();
		host.await(() -> actions().contains("PROGRESS"));
		cancel(null);
		// A cancel with no extras stops whatever run is active.
		assertTrue(actions().endsWith("CANCELLED]"));
		Host.gate.release();
		host.await(() -> actions().endsWith("CANCELLED, CANCELLED]"));
	}

	@Test
	public void httpDownloaderReportsEachChunkAndCancelLeavesNothing() throws Exception {
		List<Long> progress = new ArrayList<>();
		HttpDownloader.ProgressListener listener = new HttpDownloader.ProgressListener() {
			public int getChunkSize() {
				return 1 << 20;
			}

			public void setTotalBytes(long totalBytes) {
				progress.add(totalBytes);
			}

			public boolean onProgress(long bytes) {
				progress.add(bytes);
				return progress.size() > 6;
			}
		};
		// Four permits, two for each gated request: one before its headers and one at its halfway
		// point.
		Host.gate.release(4);
		File file = new File(dir, "a.mp3");
		HttpDownloader.download(url(0), file, null, null, listener);
		// The first entry is the total: 5 << 20 = 5,242,880 bytes.
		assertEquals(5L << 20, (long) progress.get(0));
		assertEquals(5L << 20, file.length());
		// One total plus five 1 MiB chunks makes 6 entries; onProgress sees sizes 2 to 6, never
		// above 6, so the download finishes.
		assertEquals(6, progress.size());
		progress.clear();
		// Two placeholder zeros make the total the third entry and the fourth chunk the seventh,
		// so onProgress returns true partway through and the download stops.
		progress.add(0L);
		progress.add(0L);
		HttpDownloader.download(url(0), new File(dir, "c.mp3"), null, null, listener);
		// The stopped download leaves no c.mp3 behind.
		assertEquals("[a.mp3]", java.util.Arrays.toString(dir.list()));
	}

	@Test
	public void downloadFromTheMenuShowsProgressThenOffersDelete() throws Exception {
		host.open(1).findViewById(R.id.play).performClick();
		host.idleFor(3000);
		screen = host.open(0);
		shadowOf(screen).clickMenuItem(R.id.download);
		// The status changes before the server sends headers, since the gate has no permit yet.
		awaitStatus("Downloading");
		Host.gate.release();
		awaitStatus("Downloading 2.");
		// 5,242,880 bytes is shown as 5.24 MB by Formatter.formatFileSize.
		assertTrue(text(screen, R.id.status_text).endsWith(" of 5.24 MB"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.download_progress).getVisibility());
		assertTrue(options().findItem(R.id.cancel_download).isVisible());
		Host.gate.release();
		awaitStatus("Downloaded");
		assertTrue(cache.isCached(url(0)));
		// A freshly downloaded episode starts with a saved position of 0.
		assertEquals(0, cache.getSavedPosition(url(0)));
		assertTrue(options().findItem(R.id.delete).isVisible() && !options().findItem(R.id.download).isVisible());
	}

	@Test
	public void downloadAndPlayPlaysOnceDownloaded() throws Exception {
		AudioService audio = host.service(AudioService.class);
		screen = host.open(1);
		// Item id 11 is the context-menu entry for download and play; b.mp3 arrives at once.
		screen.onContextItemSelected(new ContextMenuBuilder(screen).add(0, 11, 0, "Download and play"));
		host.await(audio::isDownloadActive);
		host.idleFor(100);
		assertTrue(audio.isPlaying() && audio.currentTrack == 1);
	}

	@Test
	public void playInTheDownloadModeChosenInPreferencesDownloadsFirst() throws Exception {
		AudioService audio = host.service(AudioService.class);
		ActivityController<Podcast39789_Episode> controller = host.episode(new Intent(host.app, Podcast39789_Episode.class).putExtra("TRACK_INDEX", 1));
		shadowOf(controller.get()).clickMenuItem(R.id.preferences);
		PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, shadowOf(host.app).getNextStartedActivity()).setup().get();
		((ListPreference) preferences.findPreference("play_mode")).setValue("DOWNLOAD");
		controller.stop().start();
		host.idle();
		controller.get().findViewById(R.id.play).performClick();
		host.idle();
		// With DOWNLOAD chosen, Play does not load the player; a download starts instead.
		assertFalse(audio.isLoaded());
		host.await(audio::isDownloadActive);
	}

	@Test
	public void cancelStopsTheRunningDownloadAndTheQueuedOne() throws Exception {
		screen = host.open(0);
		shadowOf(screen).clickMenuItem(R.id.download);
		awaitStatus("Downloading");
		Podcast39789_Episode first = screen;
		screen = host.open(1);
		shadowOf(screen).clickMenuItem(R.id.download);
		host.idle();
		// Only one download runs at a time, so track 1 waits while track 0 is held at the gate.
		assertEquals("Waiting to download", text(screen, R.id.status_text));
		// Item id 13 cancels the queued download before it starts.
		screen.onContextItemSelected(new ContextMenuBuilder(screen).add(0, 13, 0, "Cancel"));
		host.idle();
		assertEquals("Download cancelled", text(screen, R.id.status_text));
		shadowOf(first).clickMenuItem(R.id.cancel_download);
		host.idle();
		assertEquals("Download cancelled", text(first, R.id.status_text));
		// Two permits let the held response finish, so any file written for track 0 could
		// complete.
		Host.gate.release(2);
		File folder = AudioCacheService.getCacheFile(host.app, url(0)).getParentFile();
		host.await(() -> folder.list().length == 0);
		Thread.sleep(200);
		host.idle();
		// Still empty after the pause, so neither cancelled download leaves a file in the cache
		// folder.
		assertEquals(0, folder.list().length);
	}

	@Test
	public void deleteRemovesTheFileAndShowsTheMessageForAWhile() throws Exception {
		File file = AudioCacheService.getCacheFile(host.app, url(1));
		// An empty file is enough for the screen to treat the episode as downloaded.
		file.createNewFile();
		screen = host.open(1);
		shadowOf(screen).clickMenuItem(R.id.delete);
		host.idle();
		assertFalse(file.exists());
		assertEquals("Deleted", text(screen, R.id.status_text));
		assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
		// The "Deleted" status lasts a few seconds before it returns to "Not downloaded".
		host.idleFor(4500);
		assertEquals("Not downloaded", text(screen, R.id.status_text));
	}

	@Test
	public void loadedIndexRefreshesTheMenu() throws Exception {
		screen = host.open(1);
		Menu menu = new RoboMenu(screen);
		// The menu is created before the file exists, so delete is checked once the index has been
		// loaded.
		screen.onCreateOptionsMenu(menu);
		AudioCacheService.getCacheFile(host.app, url(1)).createNewFile();
		cache.loadCacheIndex("audio_cache.dat");
		host.idle();
		assertTrue(menu.findItem(R.id.delete).isVisible());
	}

	@Test
	public void startIntentsDownloadAndDelete() throws Exception {
		// AudioCacheService also accepts DOWNLOAD and DELETE action intents started directly,
		// without a screen.
		host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url(1)));
		host.await(() -> cache.isCached(url(1)));
		host.app.startService(new Intent(P + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url(1)));
		host.idle();
		assertFalse(cache.isCached(url(1)));
	}

	@Test
	public void indexesSurviveARestartAndReleaseStopsAnIdleCache() {
		cache.loadCacheIndex("audio_cache.dat");
		cache.loadPlaylistIndex("Podcast39789_cache.dat");
		cache.setPositionAndStatus(url(1), 4000, CacheItem.Status.DOWNLOADED);
		cache.setStatus(url(0), CacheItem.Status.DOWNLOADING);
		// The cache has no running work, so releasing it stops the service.
		AudioCacheService.releaseCache(host.app, cache);
		assertEquals(AudioCacheService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		restarted.loadCacheIndex("audio_cache.dat");
		restarted.loadPlaylistIndex("Podcast39789_cache.dat");
		assertEquals(CacheItem.Status.DOWNLOADED, restarted.getStatus(url(1)));
		assertEquals(4000, restarted.getSavedPosition(url(1)));
		// A download still in progress is not restored after a restart: it reads back as NONE,
		// while the finished episode keeps its status and its 4000 ms position.
		assertEquals(CacheItem.Status.NONE, restarted.getStatus(url(0)));
	}
}
