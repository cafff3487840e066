package com.music.newpunjabisongs;

/**
 * Status of a playlist manager's work. The constants are stored by name, so their names stay fixed.
 */
public enum PlaylistStatus {
	/**
	 * Adding constants keeps stored names valid; renaming one makes its stored name unreadable.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
