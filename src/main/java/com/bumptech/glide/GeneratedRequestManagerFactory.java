/*
 * Builds each request manager Glide asks for as a GlideRequests, so the cast in GlideApp.with
 * holds.
 */
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.taltario.pi.solo.camera.GlideRequests;

/**
 * Makes every request manager a GlideRequests, so GlideApp.with can hand one back.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
    @Override
    @NonNull
    public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
            @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        // Passes all four arguments through unchanged, so the manager is tied to the same
        // lifecycle and tree node Glide chose.
        return new GlideRequests(glide, lifecycle, treeNode, context);
    }
}
