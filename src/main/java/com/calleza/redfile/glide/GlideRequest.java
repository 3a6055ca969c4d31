package com.calleza.redfile.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.g_2;
import com.bumptech.glide.i;
import com.bumptech.glide.j;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.m;
import com.bumptech.glide.load.q.d.l;
import com.bumptech.glide.p.e_2;

/**
 * Typed request builder; each override narrows the return type so calls can be chained without
 * casts.
 */
public class GlideRequest<TranscodeType> extends i<TranscodeType> implements Cloneable {
    /**
     * Package-private, so instances come from GlideRequests.
     */
    GlideRequest(
            @NonNull com.bumptech.glide.c_2 glide,
            @NonNull j requestManager,
            @NonNull Class<TranscodeType> transcodeClass,
            @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> cloneRequest() {
        // Gives the clone a readable name; the result must be used because the request is copied.
        return (GlideRequest<TranscodeType>) super.c();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<TranscodeType> E() {
        // Each cast relies on the superclass returning this request or a copy of it.
        return (GlideRequest<TranscodeType>) super.E();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<TranscodeType> F() {
        return (GlideRequest<TranscodeType>) super.F();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<TranscodeType> G() {
        return (GlideRequest<TranscodeType>) super.G();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<TranscodeType> b(boolean autoClone) {
        return (GlideRequest<TranscodeType>) super.b(autoClone);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<TranscodeType> b(@DrawableRes int id) {
        return (GlideRequest<TranscodeType>) super.b(id);
    }

    @CheckResult
    @Override
    public GlideRequest<TranscodeType> clone() {
        return (GlideRequest<TranscodeType>) super.clone();
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> dontTransition() {
        // A readable name for the superclass call without arguments.
        return (GlideRequest<TranscodeType>) super.b();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<TranscodeType> a(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.a(sizeMultiplier);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<TranscodeType> a(@NonNull com.bumptech.glide.load.o.j strategy) {
        return (GlideRequest<TranscodeType>) super.a(strategy);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<TranscodeType> a(@NonNull g_2 priority) {
        return (GlideRequest<TranscodeType>) super.a(priority);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<TranscodeType> a(@DrawableRes int id) {
        return (GlideRequest<TranscodeType>) super.a(id);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<TranscodeType> a(boolean useAnimationPool) {
        return (GlideRequest<TranscodeType>) super.a(useAnimationPool);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<TranscodeType> a(int width, int height) {
        return (GlideRequest<TranscodeType>) super.a(width, height);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<TranscodeType> a(@NonNull com.bumptech.glide.load.g_2 option) {
        return (GlideRequest<TranscodeType>) super.a(option);
    }

    @CheckResult
    @NonNull
    @Override
    public <Y> GlideRequest<TranscodeType> a(@NonNull h<Y> option, @NonNull Y value) {
        return (GlideRequest<TranscodeType>) super.a(option, value);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<TranscodeType> a(@NonNull Class<?> decodeClass) {
        return (GlideRequest<TranscodeType>) super.a(decodeClass);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<TranscodeType> a(@NonNull l strategy) {
        return (GlideRequest<TranscodeType>) super.a(strategy);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<TranscodeType> a(@NonNull m<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.a(transformation);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<TranscodeType> a(@NonNull com.bumptech.glide.p.a<?> options) {
        return (GlideRequest<TranscodeType>) super.a(options);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<TranscodeType> a(@Nullable e_2<TranscodeType> requestListener) {
        super.a(requestListener);
        return this;
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<TranscodeType> a(@Nullable Object model) {
        super.a(model);
        return this;
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> loadString(@Nullable String string) {
        super.a(string);
        return this;
    }



    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> loadResourceId(
            @DrawableRes @Nullable @RawRes Integer resourceId) {
        return (GlideRequest<TranscodeType>) super.a(resourceId);
    }


}
