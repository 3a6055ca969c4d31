package com.calleza.redfile.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.j;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.h;
import com.bumptech.glide.manager.m;
import com.bumptech.glide.p.f_2;

/**
 * Request manager that hands out GlideRequest builders instead of the library type.
 */
public class GlideRequests extends j {

    public GlideRequests(
            @NonNull com.bumptech.glide.c_2 glide,
            @NonNull h requestTracker,
            @NonNull m treeNode,
            @NonNull Context context) {
        super(glide, requestTracker, treeNode, context);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Bitmap> c() {
        return (GlideRequest<Bitmap>) super.c();
    }

    @Override
    protected void a(@NonNull f_2 toApply) {
        // options that are not GlideRequestOptions are copied into a new GlideRequestOptions
        if (toApply instanceof GlideRequestOptions) {
            super.a(toApply);
        } else {
            super.a(new GlideRequestOptions().a(toApply));
        }
    }

    @CheckResult
    @NonNull
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.d();
    }

    @CheckResult
    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> a(
            @NonNull Class<ResourceType> resourceClass) {
        // Builds GlideRequest directly so every builder from this manager has the subclass type.
        return new GlideRequest<>(a, this, resourceClass, b);
    }


}
