package com.music.newpunjabisongs;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of the app theme and of its toolbar theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** @return The resource id that a theme attribute names, or 0 if it names none */
	public static int resolveResourceId(Context context, int attr) {
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	/** @return A context with the given theme laid over the app theme */
	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** @return The primary text colour of a themed context */
	public static int getPrimaryTextColor(Context themedContext) {
		return resolveColor(themedContext, android.R.attr.textColorPrimary);
	}

	/** @return The secondary text colour of a themed context, or the fallback if it has none */
	public static int getSecondaryColor(Context themedContext, int fallback) {
		final TypedValue value = new TypedValue();
		return themedContext.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)
				? resolveColor(themedContext, android.R.attr.textColorSecondary) : fallback;
	}

	/** @return The colour that a theme attribute gives, a colour state list's default included */
	public static int resolveColor(Context context, int attr) {
		final TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
	}
}
