/*
 * Configures Glide through a module that asks decoders to prefer ARGB_8888 bitmaps and registers
 * no extra components.
 */
package com.mivorio.dev28487.app291146;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide Configuration
 */
public class GlideConfiguration implements GlideModule
{
	/**
	 * Trades memory for full colour depth and alpha in decoded images.
	 */
	@Override
	public final void applyOptions(final Context context, final GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide keeps its default components.
	 */
	@Override
	public void registerComponents(final Context context, final Glide glide) {
	}
}
