package com.mivorio.dev603083.app689611;

import static com.mivorio.dev603083.app689611.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Host host;

	@Before
	public void setUp() {
		host = new Host();
		Podcast39789_PlaylistManager.setPlaylist(null);
	}

	@Test
	public void listShowsTheFeedAndOpensTheTappedEpisode() {
		Podcast39789 list = Robolectric.buildActivity(Podcast39789.class).setup().get();
		RecyclerView view = list.findViewById(R.id.episode_list);
		view.measure(0, 0);
		view.layout(0, 0, 1000, 2000);
		assertEquals(3, view.getAdapter().getItemCount());
		assertEquals("Episode 2: Testing", Host.text(view.findViewHolderForAdapterPosition(1).itemView, R.id.row_title));
		view.findViewHolderForAdapterPosition(1).itemView.performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast39789_Episode.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("TRACK_INDEX", -1));
	}
}
