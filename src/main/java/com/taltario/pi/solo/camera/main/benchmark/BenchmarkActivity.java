/*
 * Hosts the benchmark screen. It reads an optional permission list from the launching intent,
 * attaches or reuses the benchmark fragment, and builds a presenter wired to that fragment. On
 * start it asks the presenter to refresh and then request those permissions; a grant leads to the
 * benchmark run. On stop it cancels the presenter's pending work.
 */
package com.taltario.pi.solo.camera.main.benchmark;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseActivity;
import com.taltario.pi.solo.camera.util.FragmentHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * BenchmarkActivity is used to determine device video playback capability.
 */
public class BenchmarkActivity extends BaseActivity {

  private static final String TAG = BenchmarkActivity.class.getName();
  @Nullable private BenchmarkPresenter presenter;
  private Context context;
  private List<String> permissions;
  private BenchmarkFragment fragment;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.context = this;

    enableImmersiveMode();

    setContentView(R.layout.main_benchmark_act);
    final Intent intent = getIntent();
    // The extra is optional; without it permissions stays null, and the presenter's
    // requestPermissions then does nothing.
    if (intent.getSerializableExtra("BENCHMARK_REQUEST_PERMISSIONS") != null) {
      this.permissions = (ArrayList<String>)
          intent.getSerializableExtra("BENCHMARK_REQUEST_PERMISSIONS");
    }

    // A fragment restored by the fragment manager is looked up first, so a second one is not
    // stacked in the frame.
    fragment = (BenchmarkFragment) getSupportFragmentManager().findFragmentById(
        R.id.contentFrame);
    if (fragment == null) {
      fragment = BenchmarkFragment.newInstance();
      FragmentHelper.addFragmentToActivity(getSupportFragmentManager(), fragment, R.id.contentFrame);
    }
    // The presenter constructor registers itself with the fragment through setPresenter.
    this.presenter = new BenchmarkPresenter(fragment, context);
  }

  @Override
  protected void onStart() {
    presenter.refresh();
    // This runs on every start, so the request is issued again each time the screen returns.
    presenter.requestPermissions(this.permissions);
    super.onStart();
  }

  @Override
  protected void onStop() {
    presenter.dispose();
    super.onStop();
  }
}
