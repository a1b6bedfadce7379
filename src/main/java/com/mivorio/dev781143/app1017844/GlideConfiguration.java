/*
 * Glide module that asks Glide to prefer ARGB_8888 decoding, four bytes per pixel with alpha, and
 * registers no extra components.
 */
package com.mivorio.dev781143.app1017844;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public void applyOptions(final Context context, final GlideBuilder builder) {
		// Configure Glide default image format
		builder.setDecodeFormat(getGlideDefaultImageFormat());
	}

	@Override
	public void registerComponents(final Context context, final Glide glide) {
	}

	/**
	 * Kept separate from applyOptions so the chosen format is set in one place.
	 */
	private DecodeFormat getGlideDefaultImageFormat() {
		return DecodeFormat.PREFER_ARGB_8888;
	}
}
