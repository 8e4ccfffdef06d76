/*
 * A Glide module that makes Glide prefer full 32-bit ARGB_8888 bitmaps when decoding images.
 */
package com.mivorio.dev845013.app1028284;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

@SuppressWarnings("unused")
public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
