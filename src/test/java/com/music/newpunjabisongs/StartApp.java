/*
 * Launches one of the app's launcher activities under Robolectric with native graphics, prints its
 * action-bar title and the visible text of each list row, and saves a PNG of the whole window. The
 * class names come from host.launcherActivities() and the running activity from host.launch, after
 * which the view tree is read directly.
 */
package com.music.newpunjabisongs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app: the launcher activity named by -Dactivity (default: the first), then prints its
 * title and rows and writes a picture of its window to target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		final AppHost host = new AppHost();
		final List<String> screens = host.launcherActivities();
		final String wanted = System.getProperty("activity", "");
		String name = screens.get(0);
		// The match is on the part after the last dot: with -Dactivity=MainActivity, a name ending
		// in ".MainActivity" is chosen. When several names match, the last one wins, and when none
		// matches, the first name stays.
		for (String screen : screens) {
			if (screen.endsWith("." + wanted)) {
				name = screen;
			}
		}
		final Activity activity = host.launch(Class.forName(name).asSubclass(Activity.class));
		System.out.println("Screen: " + name);
		System.out.println("Title: " + activity.getActionBar().getTitle());
		final ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
		for (int i = 0; i < rows.getChildCount(); i++) {
			final List<String> texts = new ArrayList<>();
			collectTexts(rows.getChildAt(i), texts);
			System.out.println("Row " + (i + 1) + ": " + String.join(" | ", texts));
		}
		final View window = activity.getWindow().getDecorView();
		// The decor view must already be laid out, because a zero width or height makes
		// createBitmap throw.
		final Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The target folder must already exist relative to the working directory, or
		// FileOutputStream throws.
		final File file = new File("target/screen-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file.getAbsolutePath());
	}

	/**
	 * Collects the text of each visible TextView, depth-first in child order. A view that is not
	 * VISIBLE hides its whole subtree, and views that are neither TextView nor ViewGroup add
	 * nothing.
	 */
	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
