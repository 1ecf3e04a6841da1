package com.zennerel.lagunatalpilihan;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Application settings for Glide image handling
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Decode at four bytes per pixel instead of a smaller format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }

}
