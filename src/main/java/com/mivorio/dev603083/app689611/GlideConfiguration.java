package com.mivorio.dev603083.app689611;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
	@Override
	public final void applyOptions(final GlideBuilder builder)
	{
		// Decode with alpha and full 8-bit channels instead of Glide's lower-memory default.
		builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
