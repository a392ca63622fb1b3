package com.cynelor.laguiklimbandoffline;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override
    public final void a(f_2 builder) {
        // The only option set on the builder here.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
