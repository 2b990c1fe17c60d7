/*
 * Plays the bundled sample video in a muted, control-less child playback fragment and turns the
 * outcome into a stored resolution. The presenter drives it. After a grant, runBenchmark calls
 * playVideo with the cached file. The child's callbacks then start playback and clear canPlay1920
 * on a failure or stop. On completion they pass the 1920 or 1440 capability to saveResolution,
 * which ends in navigateHome. A denial goes through the presenter back to
 * showPermissionSettingsDialog.
 */
package com.taltario.pi.solo.camera.main.benchmark;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.runtime.permissions.PermissionChecker;
import com.google.common.base.Preconditions;
import com.taltario.ive.view.IVESurfaceView;
import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.common.IVEBrowseFragment;
import com.taltario.pi.solo.camera.common.IVEPlaybackFragment;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.common.widget.ThemedDialog;
import com.taltario.pi.solo.camera.home.HomeActivity;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.io.File;
import java.util.List;

/**
 * BenchmarkFragment is used to determine device video playback capability.
 */
public class BenchmarkFragment extends BaseFragment implements
    BenchmarkContract.View2,
    IVEBrowseFragment.SnapshotListener,
    IVEPlaybackFragment.PlaybackCallback {

  public static final String TAG = BenchmarkFragment.class.getName();
  @Nullable private Unbinder unbinder;
  @Nullable private BenchmarkContract.Presenter presenter;
  @Nullable private IVEBrowseFragment browseFragment;
  @Nullable private MaterialDialog permissionDialog;

  /**
   * Starts true and is only ever cleared, by onMediaFailed or onPlaybackStopped.
   * onPlaybackCompleted reads it, so any failure or stop during the run selects the lower
   * resolution.
   */
  private boolean canPlay1920 = true;

  public static BenchmarkFragment newInstance() {
    return new BenchmarkFragment();
  }

  @Override
  public void showPermissionSettingsDialog() {
    // A dialog already showing is dismissed first, so repeated denials do not stack several
    // dialogs.
    if (null != permissionDialog && permissionDialog.isShowing()) {
      permissionDialog.dismiss();
    }

    // The dialog cannot be cancelled by the user. Its single button opens this app's details page
    // in system settings, where access can be granted by hand.
    permissionDialog = new ThemedDialog.Builder(context)
        .content(R.string.permission_manual_grant_file_access)
        .cancelable(false)
        .positiveText(R.string.settings)
        .onPositive((dialog, which) -> {
          final Intent intent = new Intent();
          intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          // A package URI naming this app tells ACTION_APPLICATION_DETAILS_SETTINGS which app's
          // page to open.
          final Uri uri = Uri.fromParts("package",
              context.getPackageName(), null);
          intent.setData(uri);
          startActivity(intent);
        }).show();
  }

  @Override
  public void onSnapshotReady(Bitmap bitmap) {

  }

  @Override
  public void setPresenter(BenchmarkContract.Presenter presenter) {
    this.presenter = presenter;
  }

  @Override
  public void playVideo(File file) {
    // Wraps the cached file as a local video media file with the file attached, so the child plays
    // it from disk.
    final PiSoloMediaFile video = new PiSoloMediaFile(file.getName(), MediaType.VIDEO);
    video.setUri(file.toURI());
    video.setLocal(true);
    video.setLocalFile(file);
    // browseFragment is assigned in onCreateView, so this must run after the view exists.
    browseFragment.setMediaFile(video);
    // Zero volume, muted errors and hidden controls keep the measurement silent and free of
    // on-screen controls.
    browseFragment.setVolume2(0f, 0f);
    browseFragment.setMuteErrors(true);
    browseFragment.setControlsHidden(true);
  }

  @Override
  public void requestPermissions(List<String> permissions) {
    // A null list does nothing. Only a granted result starts the benchmark; both other
    // results end in the settings dialog via checkPermissions.
    if (permissions != null) {
      Log.d(TAG, "requestPermissions: " + permissions);
      // The list is copied into an array of the same size for requestEachCombined.
      final String[] permissionsArray = new String[permissions.size()];
      permissions.toArray(permissionsArray);
      // The cast assumes the fragment's context is its hosting activity.
      new PermissionChecker((Activity) context)
          .requestEachCombined(permissionsArray)
          .subscribe(permission -> {
            if (permission.granted) {
              presenter.runBenchmark();
            } else if (permission.shouldShowRequestPermissionRationale) {
              Log.d(TAG,
                  permission.name + " is denied. More info should be provided.");
              presenter.checkPermissions();
            } else {
              Log.d(TAG, permission.name + " is denied.");
              presenter.checkPermissions();
            }
          });
    }
  }

  @Override
  public void showLoading(@Nullable String msg) {
    super.showLoading(msg);
  }

  @Override
  public void onSeek(int seek) {
    Log.d(TAG, "onProgressUpdate: " + seek);
  }

  @Override
  public void navigateHome() {
    // Home is started with an empty extras bundle. The host activity is then finished, so back
    // does not return to the benchmark.
    startActivity(new Intent(context, HomeActivity.class).putExtras(new Bundle()));
    getActivity().finish();
  }

  @Override
  public void onMediaFailed(PiSoloMediaFile mediaFile) {
    Log.d(TAG, "onNonIveFileFound: ");
    canPlay1920 = false;
  }

  @Override
  public void hideLoading() {
    super.hideLoading();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(
        R.layout.main_benchmark_frag, container, false);
    unbinder = ButterKnife.bind(this, view);
    // The child fragment manager is used, so the playback fragment belongs to this fragment and is
    // restored along with it.
    FragmentManager fragmentManager = getChildFragmentManager();
    // A restored playback child fragment is reused; otherwise a new one is added.
    final Fragment existing = fragmentManager.findFragmentById(R.id.mIVEPlaybackFragmentPlaceHolder);
    if (existing instanceof IVEBrowseFragment) {
      browseFragment = (IVEBrowseFragment) existing;
    } else {
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      // Each new child gets a fresh surface view built from this fragment's context.
      browseFragment = IVEBrowseFragment.newInstance2(new IVESurfaceView(context));
      transaction.add(R.id.mIVEPlaybackFragmentPlaceHolder, browseFragment);
      transaction.addToBackStack("A");
      transaction.commit();
    }

    return view;
  }

  @Override
  public void onDestroyView() {
    if (null != permissionDialog && permissionDialog.isShowing()) {
      permissionDialog.dismiss();
    }
    // unbinder is set in onCreateView, which runs before this.
    unbinder.unbind();
    super.onDestroyView();
  }

  @Override
  public void onPause() {
    // Pending presenter work is cancelled on every pause. This also clears the presenter's one-run
    // flag, so a later grant can start the copy-and-play again.
    presenter.dispose();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The presenter must already be set; the activity creates it in onCreate, before the fragment
    // resumes.
    Preconditions.checkNotNull(presenter).refresh();
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onStartPlayback() {
    // The child calls this through PlaybackCallback; it starts the media set earlier by playVideo.
    Preconditions.checkNotNull(browseFragment)
        .playVideo();
  }

  @Override
  public void showDefaultLoading() {
    super.showDefaultLoading();
  }

  @Override
  public void onPlaybackStopped() {
    Log.d(TAG, "onOutOfPlaybackCapability: ");
    canPlay1920 = false;
  }

  @Override
  public void onPlaybackStarted() {
    Log.d(TAG, "onVideoStartPlay: ");
  }

  @Override
  public void onPlaybackPaused() {
    Log.d(TAG, "onVideoPaused: ");
  }

  @Override
  public void onPlaybackCompleted() {
    Log.d(TAG, "onVideoPlayComplete: can play 1920x1920 = " +
        canPlay1920);

    // Example: a run with no failure and no stop saves RES_1920_1920. A single onPlaybackStopped
    // earlier in the run makes this save RES_1440_1440 instead.
    if (canPlay1920) {
      presenter.saveResolution(PreferencesHelper.PlaybackCapability.RES_1920_1920);
    } else {
      presenter.saveResolution(PreferencesHelper.PlaybackCapability.RES_1440_1440);
    }
  }
}
