package com.mivorio.dev603083.app689611;

/** Holds the podcast's playlist once Podcast39789 has loaded it. */
public final class Podcast39789_PlaylistManager {
	private static Playlist playlist;

	private Podcast39789_PlaylistManager() {
	}

	/** The playlist, null until loaded. */
	public static synchronized Playlist getPlaylist() {
		return playlist;
	}

	public static synchronized void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}
}
