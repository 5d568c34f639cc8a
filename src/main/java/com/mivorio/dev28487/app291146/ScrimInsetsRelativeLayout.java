/*
 * A RelativeLayout that paints a drawable over the parts of itself under system-window insets, on
 * top of its children. It reads the drawable from the insetForeground attribute of the
 * ScrimInsetsFrameLayout styleable and starts with its own drawing turned off. Each
 * fitSystemWindows call stores a copy of the insets, enables drawing only if the drawable exists
 * and posts a redraw, and draw then fills the four inset strips. Without insets nothing is
 * painted.
 */
package com.mivorio.dev28487.app291146;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
	private Drawable scrimDrawable;
	private Rect scrimBounds = new Rect();
	private Rect insets;
	private InsetsCallback insetsCallback;
	
	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray array = context.obtainStyledAttributes(
				attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0
				);

		if (array == null) {
			return;
		}

		scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		array.recycle();

		// Drawing remains off until insets arrive in fitSystemWindows.
		setWillNotDraw(true);
	}

	@SuppressWarnings("unused")
	public static interface InsetsCallback {
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			// Example: a 1440x2560 view with insets top 84, bottom 168, left and right 0 gets
			// strips (0,0,1440,84) and (0,2392,1440,2560); the left and right strips sit between
			// them, so corners are covered once.
			int sc = canvas.save();
			// The translation by the scroll offset keeps the strips at the visible edges;
			// restoreToCount drops it afterwards.
			canvas.translate(getScrollX(), getScrollY());

		    // Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// A copy is kept so later edits to the passed Rect leave the strips alone. Returning true
		// without calling super treats the insets as consumed and sets no padding.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// The callback is set only while attached, letting the drawable request redraws and
			// releasing the view on detach.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}
}
