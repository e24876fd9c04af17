package com.mivorio.dev603083.app689611;

import static com.mivorio.dev603083.app689611.Host.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host: prints what the launcher screen shows, taps the
 * first episode and prints what the episode screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		Host host = new Host();
		Podcast39789 list = Robolectric.buildActivity(Podcast39789.class).setup().get();
		RecyclerView view = list.findViewById(R.id.episode_list);
		view.measure(0, 0);
		view.layout(0, 0, 1080, 1920);
		System.out.println("== " + list.getTitle());
		for (int i = 0; i < view.getAdapter().getItemCount(); i++) {
			View row = view.findViewHolderForAdapterPosition(i).itemView;
			System.out.println("  " + text(row, R.id.row_title) + "  (" + text(row, R.id.row_date) + ")");
		}
		view.findViewHolderForAdapterPosition(0).itemView.performClick();
		Activity episode = host.episode(shadowOf(list).getNextStartedActivity()).get();
		System.out.println("== " + episode.getTitle());
		for (int id : new int[] { R.id.title_text, R.id.track_text, R.id.date_text, R.id.description_text, R.id.status_text, R.id.time_total }) {
			System.out.println("  " + text(episode, id));
		}
	}
}
