package com.mivorio.dev603083.app689611;

import android.app.PendingIntent;
import android.content.Context;

/** What AudioCacheService knows of one episode's file: its status and saved position. */
public class CacheItem {
	public enum Status {
		NONE(R.string.status_none),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		STREAMING(R.string.status_streaming),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		READY(R.string.status_ready),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error);

		private final int descriptionId;

		Status(int descriptionId) {
			this.descriptionId = descriptionId;
		}

		public String getDescription(Context context) {
			return context.getString(descriptionId);
		}
	}

	Status status = Status.NONE;
	/** The saved playback position, in milliseconds. */
	int position;
	/** For a pending download: whether it replaces a cached file, and what to play when it ends. */
	boolean overwrite;
	boolean autoplay;
	PendingIntent autoplayIntent;
}
