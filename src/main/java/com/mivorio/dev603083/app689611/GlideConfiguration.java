/*
 * Makes Glide decode images as ARGB_8888 where it can, giving full colour and alpha at more memory
 * per pixel, and registers no extra components.
 */
package com.mivorio.dev603083.app689611;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
	@Override
	public final void applyOptions(final Context context, final GlideBuilder builder)
	{
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(final Context context, final Glide glide)
	{
	}
}
