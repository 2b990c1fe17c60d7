/*
 * Declares the two sides of the benchmark screen. The presenter runs the benchmark, stores the
 * verdict and reacts to denials. The view plays the sample, shows loading and permission UI and
 * opens Home; it receives its presenter through ValueCallback.
 */
package com.taltario.pi.solo.camera.main.benchmark;

import android.support.annotation.Nullable;

import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.common.Refreshable;
import com.taltario.pi.solo.camera.common.ValueCallback;

import java.io.File;
import java.util.List;

/**
 * BenchmarkContract is used to determine device video playback capability.
 */
public class BenchmarkContract {

  interface Presenter extends Refreshable {

    void runBenchmark();
    void saveResolution(PreferencesHelper.PlaybackCapability resolution);
    /**
     * Called after a denial; the presenter answers by asking the view for the settings dialog.
     */
    void checkPermissions();
    void dispose();
  }

  interface View2 extends ValueCallback<Presenter> {
    void playVideo(File file);

    void navigateHome();

    void requestPermissions(List<String> permissions);

    void showPermissionSettingsDialog();

    void showLoading(@Nullable String msg);

    void hideLoading();
  }
}
