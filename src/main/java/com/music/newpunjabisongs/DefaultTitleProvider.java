package com.music.newpunjabisongs;

import android.content.Context;

/**
 * The title that a screen shares when it has no track to name: the app's name.
 */
public final class DefaultTitleProvider {

	private DefaultTitleProvider() {
	}

	/** @return The string id of the default title */
	public static int getDefaultTitleId(Context context) {
		// The same id whatever the context.
		return R.string.app_name;
	}

	public static String getTitle(Context context, int titleId) {
		// titleId must be a string resource id; getString throws Resources.NotFoundException
		// otherwise.
		return context.getString(titleId);
	}
}
