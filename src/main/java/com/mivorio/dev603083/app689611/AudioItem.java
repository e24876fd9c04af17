package com.mivorio.dev603083.app689611;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/** One episode: what the feed says of it and where its audio is. */
public class AudioItem implements Parcelable {
	public final String title;
	public final String artist;
	public final String album;
	public final String dateText;
	public final String description;
	public final String fileUrl;
	/** The enclosure's MIME type. */
	public final String mimeType;
	/** In seconds, 0 when unknown. */
	public final int duration;

	public AudioItem(String title, String artist, String album, String dateText, String description, String fileUrl, String mimeType, int duration) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.dateText = dateText;
		this.description = description;
		this.fileUrl = fileUrl;
		this.mimeType = mimeType;
		this.duration = duration;
	}

	public boolean isRemote() {
		return URLUtil.isHttpUrl(fileUrl) || URLUtil.isHttpsUrl(fileUrl);
	}

	/** A file on the device. */
	public boolean isLocal() {
		return fileUrl != null && (fileUrl.startsWith("/") || URLUtil.isFileUrl(fileUrl));
	}

	/** A stream with no end, such as a radio playlist, told by its enclosure type. */
	public boolean isLiveStream() {
		return mimeType != null && mimeType.toLowerCase().endsWith("mpegurl");
	}

	/** True when the URL names no file to keep a cached copy under. */
	public boolean isUncacheable() {
		return fileUrl == null || Uri.parse(fileUrl).getLastPathSegment() == null;
	}

	public boolean matches(AudioItem other) {
		return other != null && fileUrl != null && fileUrl.equals(other.fileUrl);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(dateText);
		out.writeString(description);
		out.writeString(fileUrl);
		out.writeString(mimeType);
		out.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readInt());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
