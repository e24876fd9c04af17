/*
 * Robolectric tests for the episode list screen and the episode screen, together with direct
 * checks of DateParser and TimeFormat. The screen tests cover list rows and the tap into an
 * episode, episode details, share and up intents, theme colours, surviving recreation, the ad
 * slot, detaching the list and Glide setup. Each test gets a fresh Host and the same three-file
 * playlist from setUp. list() clears the playlist manager first, so the list activity must produce
 * its three rows without reusing that playlist.
 */
package com.mivorio.dev603083.app689611;

import static com.mivorio.dev603083.app689611.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		Host.playlist("a.mp3", "b.mp3", "c.mp3");
	}

	/**
	 * Measures and lays out the RecyclerView at 1000 by 2000 so that view holders exist and
	 * findViewHolderForAdapterPosition can return a row.
	 */
	private RecyclerView list() {
		Podcast39789_PlaylistManager.setPlaylist(null);
		RecyclerView view = Robolectric.buildActivity(Podcast39789.class).setup().get().findViewById(R.id.episode_list);
		view.measure(0, 0);
		view.layout(0, 0, 1000, 2000);
		return view;
	}

	@Test
	public void listShowsTheFeedAndOpensTheTappedEpisode() {
		RecyclerView view = list();
		assertEquals(3, view.getAdapter().getItemCount());
		View row = view.findViewHolderForAdapterPosition(1).itemView;
		assertEquals("Episode 2: Testing", Host.text(row, R.id.row_title));
		assertEquals("November 1, 2026", Host.text(row, R.id.row_date));
		// Tapping row 1 must start the episode activity with TRACK_INDEX 1, and the screen is then
		// built from that same intent.
		row.performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Podcast39789_Episode.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("TRACK_INDEX", -1));
		Podcast39789_Episode screen = host.episode(next).get();
		assertEquals("27:05", text(screen, R.id.time_total));
		shadowOf(screen).clickMenuItem(R.id.share);
		// The share text starts with the row's title, followed by an opening parenthesis and
		// further episode details.
		assertTrue(shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Episode 2: Testing (Mivorio, "));
	}

	@Test
	public void episodeScreenShowsTheEpisodeItWasOpenedOn() {
		Podcast39789_Episode screen = host.open(2);
		assertEquals("Episode 3", text(screen, R.id.title_text));
		// The track text counts from 1, so index 2 of three reads 3 of 3.
		assertEquals("3 of 3", text(screen, R.id.track_text));
		assertTrue(text(screen, R.id.date_text).length() > 0);
		assertEquals("About 3", text(screen, R.id.description_text));
	}

	@Test
	public void episodeWithoutDescriptionShowsTheNoDescriptionText() {
		// Track 1 has no description of its own here, so the fallback text is shown.
		assertEquals("No description", text(host.open(1), R.id.description_text));
	}

	@Test
	public void dateParserReadsRfc822AndRefusesOtherText() {
		// The second string omits the weekday and uses a +0100 offset one hour ahead, so it names
		// the same instant. Text that is not a date and null both give null.
		assertEquals(1796115600000L, DateParser.parse("Tue, 01 Dec 2026 09:00:00 +0000").getTime());
		assertEquals(DateParser.parse("Tue, 01 Dec 2026 09:00:00 +0000"), DateParser.parse("1 Dec 2026 10:00:00 +0100"));
		assertNull(DateParser.parse("yesterday"));
		assertNull(DateParser.parse(null));
	}

	@Test
	public void timeFormatShowsDurationsPositionsAndSizes() {
		// Durations are in seconds, so 3725 gets an hours field as 1:02:05. Positions are in
		// milliseconds and rounded down, so 59999 reads 0:59.
		assertEquals("1:05", TimeFormat.formatDuration(65));
		assertEquals("1:02:05", TimeFormat.formatDuration(3725));
		assertEquals("0:59", TimeFormat.formatPosition(59999));
		// 5*1024+1000 is 6120 bytes, and dividing by 1024 without the remainder gives 5.
		assertEquals(5, TimeFormat.toKilobytes(5 * 1024 + 1000));
		// The byte formatters count in thousands, so 1500 reads 1.50 kB, and the pattern fills in
		// both values.
		assertEquals("1.50 kB of 3.00 kB", TimeFormat.formatBytesRatio(host.app, 1500, 3000, "%1$s of %2$s"));
		assertEquals("Got 2.00 MB", TimeFormat.formatBytesProgress(host.app, 2000000, "Got %1$s"));
	}

	@Test
	public void shareSendsTheEpisodeOrWithoutPlaylistTheTitle() throws Exception {
		shadowOf(host.open(0)).clickMenuItem(R.id.share);
		Intent send = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
		// With a playlist, share sends plain text made of the title, the episode details and the
		// episode file's URL.
		assertEquals("Episode 1 (Ann, Show, Dec 1, 2026) " + Host.url("/a.mp3"), send.getStringExtra(Intent.EXTRA_TEXT));
		Podcast39789_PlaylistManager.setPlaylist(null);
		// Once both the manager and the audio service have lost their playlist, only the fallback
		// text Podcast is sent.
		host.service(AudioService.class).setPlaylist(null);
		shadowOf(host.open(0)).clickMenuItem(R.id.share);
		assertEquals("Podcast", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void toolbarThemeColoursTheHeaderAndTexts() {
		Podcast39789_Episode screen = host.open(0);
		// The header and the music controls share the same blue background, and the total time is
		// drawn in white over it.
		assertEquals(0xff1565c0, ((ColorDrawable) screen.findViewById(R.id.episode_header).getBackground()).getColor());
		assertEquals(0xff1565c0, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
	}

	@Test
	public void upOpensTheListAndBackCloses() {
		Podcast39789_Episode screen = host.open(0);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast39789.class.getName(), up.getComponent().getClassName());
		// Up starts the list activity with FLAG_ACTIVITY_CLEAR_TOP, while back only finishes the
		// episode screen.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void shownEpisodeSurvivesRecreation() {
		ActivityController<Podcast39789_Episode> controller = host.episode(new Intent(host.app, Podcast39789_Episode.class).putExtra("TRACK_INDEX", 0));
		// A TRACK_CHANGED broadcast moves the screen from track 0 to 2 before recreate, so the
		// restored screen must show Episode 3, not the track from its starting intent.
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(Host.P + "broadcast.TRACK_CHANGED").putExtra(Host.P + "extra.TRACK_INDEX", 2));
		host.idle();
		controller.recreate();
		host.idle();
		assertEquals("Episode 3", text(controller.get(), R.id.title_text));
	}

	@Test
	public void delayedAdLoadReachesTheAdSlot() {
		ViewGroup slot = host.open(0).findViewById(R.id.contentAdLayout);
		// AdLoader.loadAd empties the layout it is given, so this added view must be gone once the
		// delayed load has run within 1000.
		slot.addView(new View(host.app));
		host.idleFor(1000);
		assertEquals(0, slot.getChildCount());
	}

	@Test
	public void listLetsGoOfItsAdapterWhenDetached() {
		RecyclerView view = list();
		((ViewGroup) view.getParent()).removeView(view);
		assertNull(view.getAdapter());
	}

	@Test
	public void glideBuildsWithTheManifestModule() {
		// The decode format is read by reflection and must be PREFER_ARGB_8888 from the app's
		// Glide setup.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(Glide.get(host.app), "getDecodeFormat"));
	}
}
