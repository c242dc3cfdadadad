/*
 * Its a method sets the given GlideBuilder's g field to DecodeFormat.PREFER_ARGB_8888.
 */
package com.dorrazo.gus.azmi.offline;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
