/*
 * Adds a fragment into a container view in one fragment transaction; addFragment is the same call
 * under another name.
 */
package com.taltario.pi.solo.camera.util;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Puts an activity's screen fragment into its content frame.
 */
public class FragmentHelper {

    public static void addFragmentToActivity(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment, @IdRes int frameId) {
        // checkNotNull throws NullPointerException on a null manager or fragment before any
        // transaction starts; commit schedules the add rather than running it at once.
        checkNotNull(fragmentManager).beginTransaction().add(frameId, checkNotNull(fragment)).commit();
    }

    public static void addFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment, @IdRes int frameId) {
        addFragmentToActivity(fragmentManager, fragment, frameId);
    }
}
