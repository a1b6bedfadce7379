package com.mivorio.dev781143.app1017844;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public void a(final GlideBuilder builder) {
		// Configure Glide default image format
		builder.g = getGlideDefaultImageFormat();
	}

	/**
	 * Always PREFER_ARGB_8888; change it here to alter what the override above assigns.
	 */
	private DecodeFormat getGlideDefaultImageFormat() {
		return DecodeFormat.PREFER_ARGB_8888;
	}
}
