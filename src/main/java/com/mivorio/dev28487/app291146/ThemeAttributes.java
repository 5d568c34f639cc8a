/*
 * Resolves a theme attribute to the style it names, wraps a context in that style, and reads the
 * style's primary and secondary text colours. A caller resolves the attribute first, passes the id
 * to obtainStyle, then hands the wrapped context to the colour getters. Each read takes a fresh
 * TypedArray and recycles it before returning.
 */
package com.mivorio.dev28487.app291146;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Reads the toolbar theme (R.attr.toolbar_theme) that the screens colour their controls with. */
public final class ThemeAttributes {
	private ThemeAttributes() {}

	/** The resource that a theme attribute points at (such as a style), or 0 when the theme sets none. */
	public static int resolveAttribute(Context context, int attr) {
		// A one-element attribute array, so index 0 in the read below is that attribute.
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		try {
			return values.getResourceId(0, 0);
		}
		finally { values.recycle(); }
	}

	/** The context themed with a style (such as a toolbar theme overlay), to read its colours from. */
	public static Context obtainStyle(Context context, int styleId) {
		// The wrapper layers the style over the context's own theme, so attributes the style
		// leaves unset still resolve from the base theme.
		return new ContextThemeWrapper(context, styleId);
	}

	/** The style's title text colour (android:textColorPrimary), black when it sets none. */
	public static int getTitleColor(Context style) {
		return getColor(style, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/** The style's secondary text colour (android:textColorSecondary), else fallback. */
	public static int getSecondaryColor(Context style, int fallback) {
		return getColor(style, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * Shared by both colour getters; the finally recycles the TypedArray even when getColor
	 * throws, since a TypedArray has to be handed back after use.
	 */
	private static int getColor(Context style, int attr, int fallback) {
		TypedArray values = style.obtainStyledAttributes(new int[] {attr});
		try {
			return values.getColor(0, fallback);
		}
		finally { values.recycle(); }
	}
}
