package com.calleza.redfile.glide;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.g_2;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.m;
import com.bumptech.glide.load.o.j;
import com.bumptech.glide.load.q.d.l;
import com.bumptech.glide.p.f_2;

/**
 * Overrides each chained option so callers keep the GlideRequestOptions type without casting.
 */
public final class GlideRequestOptions extends f_2 implements Cloneable {
    @NonNull
    @Override
    public GlideRequestOptions D() {
        // Returns this instead of the super result, unlike the other overrides.
        super.D();
        return this;
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions E() {
        // Every cast here assumes the superclass returns this same instance or a copy of it.
        return (GlideRequestOptions) super.E();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions F() {
        return (GlideRequestOptions) super.F();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions G() {
        return (GlideRequestOptions) super.G();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions b(boolean autoClone) {
        return (GlideRequestOptions) super.b(autoClone);
    }

    /**
     * Cloning keeps the subclass type, so a copy can be changed without touching the original.
     */
    @CheckResult
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions b(@DrawableRes int id) {
        return (GlideRequestOptions) super.b(id);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions a(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (GlideRequestOptions) super.a(sizeMultiplier);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions a(@NonNull j strategy) {
        return (GlideRequestOptions) super.a(strategy);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions a(@NonNull g_2 priority) {
        return (GlideRequestOptions) super.a(priority);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions a(@DrawableRes int id) {
        return (GlideRequestOptions) super.a(id);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions a(boolean useAnimationPool) {
        return (GlideRequestOptions) super.a(useAnimationPool);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions a(int width, int height) {
        return (GlideRequestOptions) super.a(width, height);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions a(@NonNull com.bumptech.glide.load.g_2 option) {
        return (GlideRequestOptions) super.a(option);
    }

    @CheckResult
    @NonNull
    @Override
    public <Y> GlideRequestOptions a(@NonNull h<Y> option, @NonNull Y value) {
        return (GlideRequestOptions) super.a(option, value);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions a(@NonNull Class<?> decodeClass) {
        return (GlideRequestOptions) super.a(decodeClass);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions a(@NonNull l strategy) {
        return (GlideRequestOptions) super.a(strategy);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions a(@NonNull m<Bitmap> transformation) {
        return (GlideRequestOptions) super.a(transformation);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions a(@NonNull com.bumptech.glide.p.a<?> options) {
        return (GlideRequestOptions) super.a(options);
    }

    @NonNull
    @Override
    public GlideRequestOptions a() {
        return (GlideRequestOptions) super.a();
    }

}
