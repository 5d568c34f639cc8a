/*
 * A LinearLayout that paints a drawable over the strips of itself covered by system-window insets,
 * drawn after its children. The drawable comes from the insetForeground attribute of the
 * ScrimInsetsFrameLayout styleable, which this class shares. fitSystemWindows keeps a copy of the
 * insets, enables drawing only when a drawable exists and posts a redraw; draw then paints the
 * top, bottom, left and right strips. Before any insets arrive nothing is painted.
 */
package com.mivorio.dev28487.app291146;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	private Drawable scrimDrawable;
	private Rect scrimBounds = new Rect();
	private Rect insets;
	private InsetsCallback insetsCallback;
	
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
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

		// Own drawing is off until fitSystemWindows supplies insets.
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
			// Example: a 720x1280 view with insets top 48, bottom 96, left and right 0 yields
			// strips (0,0,720,48) and (0,1184,720,1280); side strips span only between them, so no
			// corner is painted twice.
			int sc = canvas.save();
			// Shifting by the scroll offset pins the strips to the visible edges; restoreToCount
			// removes the shift.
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
		// The insets are copied so the caller reusing its Rect cannot change them. Returning true
		// without calling super marks them consumed and adds no padding.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Registered as the drawable's callback only while attached, so the drawable can
			// invalidate the view and drops its view reference on detach.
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
