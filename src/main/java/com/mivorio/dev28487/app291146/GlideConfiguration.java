package com.mivorio.dev28487.app291146;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * Glide Configuration
 */
public class GlideConfiguration implements a
{
	@Override
	public final void a(final GlideBuilder builder) {
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
