/*
 * Request manager that hands out GlideRequest builders instead of plain RequestBuilders and keeps
 * its options as GlideRequestOptions; GlideApp.with returns instances of this type.
 */
package com.calleza.redfile.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequests extends RequestManager {

    public GlideRequests(
            @NonNull Glide glide,
            @NonNull Lifecycle lifecycle,
            @NonNull RequestManagerTreeNode treeNode,
            @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        // asBitmap and asGif cast whatever the base class returns, so they depend on it building
        // the request through the as override below.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions toApply) {
        // options that are not GlideRequestOptions are copied into a new GlideRequestOptions
        if (toApply instanceof GlideRequestOptions) {
            super.setRequestOptions(toApply);
        } else {
            super.setRequestOptions(new GlideRequestOptions().apply(toApply));
        }
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    @CheckResult
    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(
            @NonNull Class<ResourceType> resourceClass) {
        // Builds each typed request for this manager, passing the manager itself and resourceClass
        // as the transcode type; for example Bitmap.class gives a GlideRequest<Bitmap>.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }


}
