package com.mivorio.dev28487.app291146;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/** Customized text view to get the scrolling (marquee effect) to work.  
 * Basically it lies to the world saying it has a focus all the time ...
 * even when it doesn't */
public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("MissingSuperCall")
	@Override
	public boolean isFocused() {
		return true;
	}

	@SuppressLint("MissingSuperCall")
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		// Only focus gains reach TextView. Losses are dropped so the marquee keeps scrolling.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@SuppressLint("MissingSuperCall")
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Same for window focus, so a lost window focus does not stop scrolling.
		if (hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}

}
