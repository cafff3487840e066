package com.music.newpunjabisongs;

/**
 * How the player reaches a remote track. STREAM is the player type 0 that the screens send.
 */
public enum PlayerType {
	/**
	 * Must stay the first constant, since screens send 0 for it.
	 */
	STREAM
}
