/*
 * Stand-in for Glide 4's com.bumptech.glide.module.AppGlideModule over the build's Glide 3.8.0
 * (the two Glides share their package names and can't both be in the build). A Glide 4 app module
 * with no overrides keeps Glide's defaults; here it is a Glide 3 GlideModule that changes nothing,
 * found by Glide 3 through the module's manifest meta-data.
 */
package com.bumptech.glide.module;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public abstract class AppGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
