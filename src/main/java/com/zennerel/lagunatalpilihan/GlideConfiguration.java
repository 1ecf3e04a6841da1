package com.zennerel.lagunatalpilihan;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Application settings for Glide image handling
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        // Decode at four bytes per pixel instead of a smaller format.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
        // No components of its own to register; only the decode format above is changed.
    }

}
