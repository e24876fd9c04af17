/*
 * Shows the podcast's episodes in a list and opens the episode screen on the one tapped. onCreate
 * takes the playlist already held in Podcast39789_PlaylistManager, or parses the bundled RSS feed
 * and stores the result there, so later screens read the same Playlist instance. The adapter reads
 * each row and the row count from that playlist. A tap passes only the row's index as TRACK_INDEX,
 * so that index refers to the playlist held in the manager. buildAutoplayIntent is a static helper
 * for starting playback of one track from outside this screen.
 */
package com.mivorio.dev603083.app689611;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The launcher screen: the podcast's episodes, loaded from the feed shipped in res/raw. A tap opens
 * the episode screen on that episode.
 */
public class Podcast39789 extends MivorioActivity {
	private static final String TAG = "Podcast39789";

	/**
	 * Set in onCreate before the adapter is attached; the adapter reads it for every row and for
	 * its count.
	 */
	private Playlist playlist;

	@Override
	protected void setContentView() {
		setContentView(R.layout.podcast_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39789_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast39789_activity_title);

		// Reusing a playlist already in the manager means the feed is parsed only once while it
		// stays there, and list positions match the playlist other screens read.
		playlist = Podcast39789_PlaylistManager.getPlaylist();
		if (playlist == null) {
			playlist = loadFeed(this);
			// Storing it lets the episode screen and AudioService reach this same instance.
			Podcast39789_PlaylistManager.setPlaylist(playlist);
		}

		RecyclerView list = findViewById(R.id.episode_list);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(new EpisodeAdapter());
	}

	/**
	 * A PendingIntent that has AudioService play this track; the service takes the playlist from
	 * Podcast39789_PlaylistManager when it holds none.
	 */
	public static PendingIntent buildAutoplayIntent(Context context, Playlist playlist, int track, String title, int requestCode) {
		Intent intent = new Intent("com.mivorio.dev603083.app689611.audio.action.PLAY", null, context, AudioService.class);
		// Only the track index and a player type travel in the intent; the service looks up the
		// episode by index.
		intent.putExtra("com.mivorio.dev603083.app689611.extra.TRACK_INDEX", track);
		intent.putExtra("com.mivorio.dev603083.app689611.extra.PLAYER_TYPE", 2);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// request code and an equal intent, so callers need distinct request codes, such as those
		// from RequestCodes.nextRequestCode, to keep several apart.
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** Reads the RSS feed in res/raw into a playlist; an unreadable feed gives what was read. */
	static Playlist loadFeed(Context context) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		// album and artist come from the channel-level title and author, which precede the items,
		// and are copied into every item built after them.
		String album = null;
		String artist = null;
		try (InputStream in = context.getResources().openRawResource(R.raw.podcast39789_feed)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			// These per-item fields are cleared at each item start, so an item without a tag gets
			// null or 0 rather than the previous item's value.
			String title = null, date = null, description = null, url = null, type = null;
			int duration = 0;
			boolean inItem = false;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// getName is null for text events; each comparison below puts the literal first,
				// so a null name matches nothing.
				String name = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					if ("item".equals(name)) {
						inItem = true;
						title = date = description = url = type = null;
						duration = 0;
					} else if ("enclosure".equals(name)) {
						url = parser.getAttributeValue(null, "url");
						type = parser.getAttributeValue(null, "type");
					} else if ("title".equals(name) && !inItem) {
						album = parser.nextText();
					} else if ("author".equals(name) && !inItem) {
						artist = parser.nextText();
					} else if ("title".equals(name)) {
						title = parser.nextText();
					} else if ("pubDate".equals(name)) {
						date = parser.nextText();
					} else if ("description".equals(name) && inItem) {
						description = parser.nextText();
					} else if ("duration".equals(name)) {
						// Matched by the local name "duration"; an unreadable value gives 0 rather
						// than an error.
						duration = parseDuration(parser.nextText());
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
					inItem = false;
					// An item is added only at its closing tag, holding whatever fields were seen,
					// some possibly null; an item cut off by a parse error is never added.
					items.add(new AudioItem(title, artist, album, date, description, url, type, duration));
				}
			}
		} catch (IOException | XmlPullParserException e) {
			Log.e(TAG, "Unable to read the feed", e);
		}
		// "Podcast39789" is the part that Playlist.isSameAs compares, and the class name is that
		// of the episode screen.
		return new Playlist(Podcast39789_Episode.class.getName(), "Podcast39789", items);
	}

	/** itunes:duration is "h:mm:ss", "m:ss" or seconds; 0 when unreadable. */
	private static int parseDuration(String text) {
		int seconds = 0;
		try {
			for (String part : text.trim().split(":")) {
				// Each colon-separated part shifts the total by 60: "1:02:03" gives
				// ((0·60+1)·60+2)·60+3 = 3723 and "45" gives 45. An empty string splits into one
				// empty part, which parseInt rejects, so it yields 0.
				seconds = seconds * 60 + Integer.parseInt(part);
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		return seconds;
	}

	/**
	 * Keeps the row's two text views so a rebind does not look them up again.
	 */
	static final class EpisodeHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView date;

		EpisodeHolder(View view) {
			super(view);
			title = view.findViewById(R.id.row_title);
			date = view.findViewById(R.id.row_date);
		}
	}

	/**
	 * An inner class so it can read the activity's playlist and use the activity as a Context for
	 * date formatting.
	 */
	final class EpisodeAdapter extends RecyclerView.Adapter<EpisodeHolder> {
		@Override
		public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new EpisodeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.podcast_episode_row, parent, false));
		}

		@Override
		public void onBindViewHolder(final EpisodeHolder holder, int position) {
			// position is below getItemCount, which is playlist.size(), so the item is not null.
			AudioItem item = playlist.getItem(position);
			holder.title.setText(item.title);
			Date date = DateParser.parse(item.dateText);
			// When DateParser gives null, the raw pubDate text is shown unchanged; otherwise the
			// date is formatted with its year in the device's locale.
			holder.date.setText(date != null ? DateUtils.formatDateTime(Podcast39789.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR) : item.dateText);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Podcast39789.this, Podcast39789_Episode.class);
					// The position is read when the tap happens, not when the row is bound,
					// because a holder is reused for other rows.
					intent.putExtra("TRACK_INDEX", holder.getAdapterPosition());
					startActivity(intent);
				}
			});
		}

		@Override
		public int getItemCount() {
			return playlist.size();
		}
	}
}
