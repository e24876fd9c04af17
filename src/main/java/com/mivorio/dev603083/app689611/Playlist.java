package com.mivorio.dev603083.app689611;

import java.util.ArrayList;
import java.util.List;

/** A podcast's episodes in order, and the one that the audio service is on. */
public class Playlist {
	/** The class name of the screen that shows an episode of this playlist. */
	public final String className;
	/** The part of that class name that names the podcast. */
	public final String classNamePart;
	/** Kept by AudioService while it holds this playlist. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items;
	private int currentIndex = -1;

	public Playlist(String className, String classNamePart, List<AudioItem> items) {
		this.className = className;
		this.classNamePart = classNamePart;
		this.items = new ArrayList<AudioItem>(items);
	}

	/** The item at index, null out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The index of the item with this file URL, -1 when there is none. */
	public int indexOf(String fileUrl) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).fileUrl != null && items.get(i).fileUrl.equals(fileUrl)) {
				return i;
			}
		}
		return -1;
	}

	/** -1 when there is no current item. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The same podcast with the same episodes. */
	public boolean isSameAs(Playlist other) {
		if (other == null || !classNamePart.equals(other.classNamePart) || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}
}
