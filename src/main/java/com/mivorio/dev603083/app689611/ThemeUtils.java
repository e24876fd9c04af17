package com.mivorio.dev603083.app689611;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id that a theme attribute points at, 0 if none. */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
			return value.data;
		}
		return 0;
	}

	/** The primary colour that the style sets, white if it sets none. */
	public static int getThemeColor(Context context, int themeId) {
		TypedArray a = context.obtainStyledAttributes(themeId, new int[] { R.attr.colorPrimary });
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return color;
	}

	/** A text colour that reads well on the given colour. */
	public static int getForegroundColor(int color) {
		return ColorUtils.calculateLuminance(color) > 0.5 ? 0xde000000 : Color.WHITE;
	}
}
