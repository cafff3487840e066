package com.music.newpunjabisongs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the playlist screens: it sets their content, title and Up navigation, and tells them
 * when the toolbar colours and the ads are ready.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a parent screen of an activity exists in the app, so that Up can open it.
	 */
	public static class ParentChecker {

		/**
		 * True only when getParentClassNamesArray names a class that loads, the same test Up uses
		 * in onOptionsItemSelected.
		 */
		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			return activity.getParentClass() != null;
		}
	}

	/** Sets the screen's layout; called at the start of onCreate, before the screen looks up its views. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	/** @return The class names of the screens that may be this one's parent */
	public abstract String[] getParentClassNamesArray();

	/**
	 * Called once the screen is created with the toolbar swatch's background and text colours, or
	 * -1 for each when there is no swatch.
	 */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		// Up is set only when the toolbar is enabled and an action bar exists.
		if (isToolbarEnabled() && getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The base never computes a swatch, so it always passes -1 for both.
		onToolbarSwatchReady(-1, -1);
		// Posted to the decor view so ad loading runs later on the UI thread, after onPostCreate
		// returns.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/** Called once ads may load, after the screen is shown. */
	public void onDelayedAdLoad() {
	}

	/**
	 * Ends the creation of the options menu that the screen has inflated.
	 * @param addDefaultItems Whether the base adds items of its own; it has none
	 * @return True, so that the menu is shown
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Class<?> parent = getParentClass();
		if (item.getItemId() == android.R.id.home && parent != null) {
			// CLEAR_TOP reuses a parent already on the back stack and drops the screens above it.
			// finish() also ends this screen when the parent was not there.
			startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** @return The first class of getParentClassNamesArray() that exists in the app, or null */
	private Class<?> getParentClass() {
		// The first name that loads wins, so order matters; an empty array gives null.
		for (String className : getParentClassNamesArray()) {
			try {
				return Class.forName(className);
			}
			catch (ClassNotFoundException e) {
				// Not in this app; try the next one.
			}
		}
		return null;
	}
}
