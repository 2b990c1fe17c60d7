/*
 * Configures the app's Glide instance so that PiSoloMediaFile models can be loaded as images
 * through VideoThumbnailLoader. The module is found through its @GlideModule annotation, so
 * scanning the manifest for modules is switched off.
 */
package com.taltario.pi.solo.camera;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.taltario.pi.solo.camera.common.VideoThumbnailLoader;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.io.InputStream;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // append adds this loader after any already registered for PiSoloMediaFile, and Glide
        // opens an InputStream for that model through VideoThumbnailLoader.
        registry.append(PiSoloMediaFile.class, InputStream.class, new VideoThumbnailLoader.Factory(context));
    }


    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

}
