/*
 * Shows a list of tutorial videos under a full-screen hint overlay, and reports each user choice
 * to the parent fragment through TutorialVideoRecyclerListener. onCreateView binds the views and
 * wires the overlay's touch and button handlers. onViewCreated then resolves the listener from the
 * parent fragment, builds the adapter with an empty-state view, and hides watchLatterButton once
 * PreferencesHelper records the tutorial as confirmed. The parent supplies data through setVideos,
 * which relies on the adapter created in onViewCreated. The hint dialog is held in a field so that
 * reopening it, or tearing down the view, can dismiss it first.
 */
package com.taltario.pi.solo.camera.browser.browse.tutorial;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.collect.Lists;
import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.common.model.youtube.YoutubeVideo;
import com.taltario.pi.solo.camera.common.widget.ThemedDialog;
import com.taltario.pi.solo.camera.util.SpacingItemDecoration;

import java.util.List;

public class TutorialVideoRecyclerViewFragment
        extends BaseFragment {

  @SuppressWarnings("unused")
  protected static final String TAG = TutorialVideoRecyclerViewFragment.class.getSimpleName();
  /**
   * Resolved in onViewCreated from the parent fragment. Every callback goes through checkNotNull,
   * so a fragment with no parent fails with a NullPointerException at the first user action, not
   * when it attaches.
   */
  private TutorialVideoRecyclerListener listener;
  private VideoItemAdapter adapter;
  private MaterialDialog tutorialDialog;
  private Unbinder unbinder;
  @BindView(R.id.mRecyclerView)
  RecyclerView mRecyclerView;

  @BindView(R.id.mTutorialContainer)
  ConstraintLayout mTutorialContainer;

  @BindView(R.id.topSpace)
  LinearLayout topSpace;


  public interface TutorialVideoRecyclerListener {

    void onTutorialVideoSelected(YoutubeVideo video);

    void onRetryRequested();

    void onTutorialDismissed();

    void onSettingsRequested();
  }

  private void showTutorialDialog() {
    if (tutorialDialog != null && tutorialDialog.isShowing()) {
      tutorialDialog.dismiss();
    }
    // Not cancelable, so back and outside taps do nothing. OK stores the confirmation and reports
    // dismissal, and Settings asks the parent to open settings.
    tutorialDialog =
            new ThemedDialog.Builder(context)
                    .customView(R.layout.browse_video_tutorial_hint_dialog_layout, false)
                    .cancelable(false)
                    .positiveText(R.string.alert_dialog_ok)
                    .negativeText(R.string.settings)
                    .onPositive((dialog, which) -> {
                      PreferencesHelper.getInstance().setBrowseVideoTutorialConfirmed(true);
                      Preconditions.checkNotNull(listener).onTutorialDismissed();
                    })
                    .onNegative((dialog, which) -> {
                      Preconditions.checkNotNull(listener).onSettingsRequested();
                    })
                    .show();
    PreferencesHelper.getInstance().setBrowseVideoTutorialConfirmed(true);
  }

  /**
   * A null parent casts without error and leaves listener null. Any other parent that lacks the
   * interface throws, with its toString in the message.
   */
  private void attachListener(Fragment parent) {
    try {
      listener = (TutorialVideoRecyclerListener) parent;
    } catch (ClassCastException e) {
      throw new ClassCastException(parent.toString() + " must implement TutorialVideoRecyclerListener!");
    }
  }

  private View createEmptyView() {
    // Inflated with no parent view. Its button calls onRetryRequested so the parent can retry.
    View v = LayoutInflater.from(context).inflate(R.layout.browse_video_tutorial_empty_layout, null);
    Preconditions.checkNotNull(v.<View>findViewById(R.id.mNoNetworkConfirmed)).setOnClickListener(view -> Preconditions.checkNotNull(listener).onRetryRequested());
    return v;
  }

  /**
   * Must run after onViewCreated, which creates adapter. A null or an empty list both become a
   * fresh empty list, so setVideos(null) and setVideos(emptyList) leave the adapter with no rows
   * and the empty view from onViewCreated in effect.
   */
  public void setVideos(List<YoutubeVideo> videos) {
    if (videos == null || videos.isEmpty()) {
      adapter.setNewData(Lists.newArrayList());
    } else {
      adapter.setNewData(videos);
    }
  }

  /*
   * ==================
   * Methods override
   * ==================
   */

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.browse_video_tutorial_frag, container, false);
    unbinder = ButterKnife.bind(this, view);

    // Returning true consumes every touch on the overlay. Dismissal fires only on ACTION_UP, so
    // one tap reports once, not on both down and up.
    mTutorialContainer.setOnTouchListener((v, event) -> {
      if (event.getAction() == MotionEvent.ACTION_UP) {
        Preconditions.checkNotNull(listener).onTutorialDismissed();
      }
      return true;
    });

    // Consume touches on the footer so they don't dismiss the tutorial
    mTutorialContainer.findViewById(R.id.footerLayout).setOnTouchListener((v, event) -> {
      return true;
    });

    // This reacts once per click. showTutorialDialog's dismiss-first step keeps a single dialog.
    mTutorialContainer.findViewById(R.id.watchLatterButton).setOnClickListener(v -> {
      mTutorialContainer.setVisibility(View.GONE);
      showTutorialDialog();
    });
    return view;

  }


  @Override
  public void onDestroyView() {
    // Dismissed before unbinding so an open dialog does not outlive the fragment's view.
    if (tutorialDialog != null && tutorialDialog.isShowing()) {
      tutorialDialog.dismiss();
    }
    unbinder.unbind();
    super.onDestroyView();
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    attachListener(getParentFragment());

    adapter = new VideoItemAdapter(Lists.newArrayList());
    adapter.setEmptyView(createEmptyView());

    adapter.disableLoadMoreIfNotFullPage(mRecyclerView);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
    mRecyclerView.setAdapter(adapter);
    mRecyclerView.addItemDecoration(new SpacingItemDecoration(mRecyclerView.getContext(), R.drawable.browse_video_tutorial_video_recycler_devider));
    // position indexes the adapter data directly. The cast holds because the adapter is only ever
    // given an empty list or the YoutubeVideo list from setVideos.
    adapter.setOnItemClickListener((adapter, view1, position) -> {
      YoutubeVideo video = (YoutubeVideo) adapter.getData().get(position);
      Preconditions.checkNotNull(listener).onTutorialVideoSelected(video);
    });

    // Once confirmed, whether by OK or by showTutorialDialog, new views hide watchLatterButton, so
    // tapping the overlay is the remaining way to dismiss it.
    if (PreferencesHelper.getInstance().isBrowseVideoTutorialConfirmed()) {
      mTutorialContainer.findViewById(R.id.watchLatterButton).setVisibility(View.GONE);
    }
  }
}
