package com.mivorio.dev58853.app253616;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(final GlideBuilder builder) {
        // Prefers 32-bit ARGB decoding, spending memory for full colour and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
