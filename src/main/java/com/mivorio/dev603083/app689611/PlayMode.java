package com.mivorio.dev603083.app689611;

/** How Play gets an episode that is not cached: stream it, or download it first and then play it. */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
