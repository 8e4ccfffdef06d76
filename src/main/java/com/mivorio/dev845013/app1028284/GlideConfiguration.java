package com.mivorio.dev845013.app1028284;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

@SuppressWarnings("unused")
public class GlideConfiguration implements a {

    @Override
    public final void a(final f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }

}
