/*
 * Connects the fragment's annotated fields and click handlers to views in the inflated layout, and
 * undoes this on unbind. The constructor looks up each required view by id, checks its type and
 * assigns it to the target's field. It then gives both buttons debounced listeners that call reset
 * and startAnimate. unbind nulls those fields, detaches the listeners and can run only once per
 * binding.
 */
package com.taltario.pi.solo.camera.shot.live;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class ShotLiveInteractionFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks this binding as cleared.
   */
  private ShotLiveInteractionFragment target;

  /**
   * Kept only so unbind can detach its listener.
   */
  private View resetButton;

  private View startAnimateButton;

  @UiThread
  public ShotLiveInteractionFragment_ViewBinding(final ShotLiveInteractionFragment target,
      View source) {
    this.target = target;

    View view;
    // A missing id or a view of another type makes ButterKnife throw, naming the field in the
    // message.
    target.mViewerCounter = Utils.findRequiredViewAsType(source, R.id.mViewerCounter, "field 'mViewerCounter'", TextView.class);
    target.mEmojiLikeCounter = Utils.findRequiredViewAsType(source, R.id.mEmojiLikeCounter, "field 'mEmojiLikeCounter'", TextView.class);
    target.mEmojiWowCounter = Utils.findRequiredViewAsType(source, R.id.mEmojiWowCounter, "field 'mEmojiWowCounter'", TextView.class);
    target.mEmojiLoveCounter = Utils.findRequiredViewAsType(source, R.id.mEmojiLoveCounter, "field 'mEmojiLoveCounter'", TextView.class);
    target.mEmojiSadCounter = Utils.findRequiredViewAsType(source, R.id.mEmojiSadCounter, "field 'mEmojiSadCounter'", TextView.class);
    target.mEmojiHahaCounter = Utils.findRequiredViewAsType(source, R.id.mEmojiHahaCounter, "field 'mEmojiHahaCounter'", TextView.class);
    target.mEmojiAngryCounter = Utils.findRequiredViewAsType(source, R.id.mEmojiAngryCounter, "field 'mEmojiAngryCounter'", TextView.class);
    target.mEmojiLayout = Utils.findRequiredViewAsType(source, R.id.mEmojiLayout, "field 'mEmojiLayout'", TableLayout.class);
    target.mViewerCounterLayout = Utils.findRequiredViewAsType(source, R.id.mViewerCounterLayout, "field 'mViewerCounterLayout'", LinearLayout.class);
    target.mCommentScrollView = Utils.findRequiredViewAsType(source, R.id.mCommentScrollView, "field 'mCommentScrollView'", ScrollView.class);
    target.mCommentScrollViewContainer = Utils.findRequiredViewAsType(source, R.id.mCommentScrollViewContainer, "field 'mCommentScrollViewContainer'", LinearLayout.class);
    target.mCommentScrollViewContainerBlankSpace = Utils.findRequiredViewAsType(source, R.id.mCommentScrollViewContainerBlankSpace, "field 'mCommentScrollViewContainerBlankSpace'", LinearLayout.class);
    target.mAnimationScrollView = Utils.findRequiredViewAsType(source, R.id.mAnimationScrollView, "field 'mAnimationScrollView'", ScrollView.class);
    target.mReactionAnimationContainer = Utils.findRequiredViewAsType(source, R.id.mReactionAnimationContainer, "field 'mReactionAnimationContainer'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.button3, "method 'reset'");
    resetButton = view;
    // The debouncing listener ignores clicks that arrive before it re-enables itself on the main
    // looper, so a rapid double tap calls reset once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.reset();
      }
    });
    view = Utils.findRequiredView(source, R.id.button2, "method 'startAnimate'");
    startAnimateButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.startAnimate();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ShotLiveInteractionFragment target = this.target;
    // A second unbind throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, any fragment code that reads these fields gets null.
    target.mViewerCounter = null;
    target.mEmojiLikeCounter = null;
    target.mEmojiWowCounter = null;
    target.mEmojiLoveCounter = null;
    target.mEmojiSadCounter = null;
    target.mEmojiHahaCounter = null;
    target.mEmojiAngryCounter = null;
    target.mEmojiLayout = null;
    target.mViewerCounterLayout = null;
    target.mCommentScrollView = null;
    target.mCommentScrollViewContainer = null;
    target.mCommentScrollViewContainerBlankSpace = null;
    target.mAnimationScrollView = null;
    target.mReactionAnimationContainer = null;

    // Detaching the listeners drops their references to the fragment held through the buttons.
    resetButton.setOnClickListener(null);
    resetButton = null;
    startAnimateButton.setOnClickListener(null);
    startAnimateButton = null;
  }
}
