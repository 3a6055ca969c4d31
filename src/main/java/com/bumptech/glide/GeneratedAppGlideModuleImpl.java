package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.calleza.redfile.glide.GlideRequests;

import java.util.Collections;
import java.util.Set;

/**
 * The module Glide looks up by this name at start-up (written by hand in place of Glide's annotation
 * processor): its request manager factory builds GlideRequests, so GlideApp's casts hold.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    /**
     * Glide creates this class by reflection through a constructor that takes a Context, so this
     * signature has to stay.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set excludes no library modules.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @NonNull
            @Override
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                    @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                // Every request manager Glide builds is a GlideRequests, so GlideApp's casts to
                // GlideRequests always hold.
                return new GlideRequests(glide, lifecycle, treeNode, context);
            }
        };
    }
}
