/*
 * A settings screen built from the podcast_preferences XML, with a static reader for the play-mode
 * setting that other code can call without opening the screen.
 */
package com.mivorio.dev603083.app689611;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class PodcastPreferences extends PreferenceActivity {
	/**
	 * Must match the preference key in the XML.
	 */
	static final String PLAY_MODE = "play_mode";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_preferences);
	}

	/** The chosen play mode, STREAM until one is chosen. */
	public static PlayMode getPlayMode(Context context) {
		String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAY_MODE, PlayMode.STREAM.name());
		// The stored string is an enum constant name such as "DOWNLOAD"; valueOf maps it back.
		return PlayMode.valueOf(mode);
	}
}
