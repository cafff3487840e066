// Stand-in for the ad service, which isn't rebuilt here: it shows no ad, so the ad container is hidden.
package com.music.newpunjabisongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
	private AdManager() {
	}

	public static void showBanner(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	/** Called when a screen comes back into view; there is no ad to reload. */
	public static void refresh() {
	}
}
