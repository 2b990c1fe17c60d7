/*
 * Extends Glide's RequestBuilder so that a whole chain stays typed as GlideRequest. Every load
 * overload calls the superclass and casts the returned builder back. Each option method writes the
 * changed options into this builder and returns it. So load(...).fitCenter().fallback(...) keeps
 * one object through the chain.
 */
package com.taltario.pi.solo.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.net.URL;

/**
 * Request builder whose load() keeps the type, so option calls (fitCenter, circleCrop, fallback,
 * override) can follow it in one chain.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private, so only code in this package creates these builders; transcodeClass fixes
     * what the request produces, such as Drawable or Bitmap.
     */
    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> fitCenter() {
        // getMutableOptions gives options this builder may change, so the center-fit is stored on
        // this builder only and the same object comes back for chaining.
        this.requestOptions = getMutableOptions().fitCenter();
        return this;
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> circleCrop() {
        // Same pattern as fitCenter: the changed options are stored here and this builder is
        // returned.
        this.requestOptions = getMutableOptions().circleCrop();
        return this;
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> fallback(@DrawableRes int resourceId) {
        // The drawable Glide shows when the model given to load is null, as in load((String)
        // null).
        this.requestOptions = getMutableOptions().fallback(resourceId);
        return this;
    }

    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> override(int size) {
        // One number for both width and height, so override(200) asks for a 200x200 pixel result.
        this.requestOptions = getMutableOptions().override(size);
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> load(@Nullable Object model) {
        // The superclass returns this same builder, so the cast to GlideRequest holds for every
        // overload below.
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> load(@Nullable Bitmap bitmap) {
        return (GlideRequest<TranscodeType>) super.load(bitmap);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> load(@Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.load(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> load(@Nullable String string) {
        return (GlideRequest<TranscodeType>) super.load(string);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> load(@Nullable Uri uri) {
        return (GlideRequest<TranscodeType>) super.load(uri);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> load(@Nullable File file) {
        return (GlideRequest<TranscodeType>) super.load(file);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> load(@DrawableRes @Nullable Integer resourceId) {
        return (GlideRequest<TranscodeType>) super.load(resourceId);
    }

    @Override
    @CheckResult
    @Deprecated
    public GlideRequest<TranscodeType> load(@Nullable URL url) {
        // Keeps the superclass's deprecation, so callers of the URL form still get the warning.
        return (GlideRequest<TranscodeType>) super.load(url);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<TranscodeType> load(@Nullable byte[] model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }
}
