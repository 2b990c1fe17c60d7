/*
 * Wires the summary fragment's statistics and six reaction counter text views, plus its dismiss
 * and delete buttons, from the inflated view. It fails at once if any required id is missing or
 * has the wrong type. Button clicks call the fragment's dismiss and deleteLive methods. unbind
 * undoes both halves, nulling the fields and removing the click listeners.
 */
package com.taltario.pi.solo.camera.shot.live;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class ShotFacebookLiveSummaryFragment_ViewBinding  implements Unbinder {
    private ShotFacebookLiveSummaryFragment target;

    /**
     * Kept so unbind can remove the click listeners installed here.
     */
    private View viewDismiss;
    private View viewDeleteLive;

    @UiThread
    public ShotFacebookLiveSummaryFragment_ViewBinding(final ShotFacebookLiveSummaryFragment target, View source) {
        this.target = target;

        target.mLiveStatistics = Utils.findRequiredViewAsType(source, R.id.mLiveStatistics, "field 'mLiveStatistics'", TextView.class);
        target.mEmojiLikeCounter = Utils.findRequiredViewAsType(source, R.id.mEmojiLikeCounter, "field 'mEmojiLikeCounter'", TextView.class);
        target.mEmojiWowCounter = Utils.findRequiredViewAsType(source, R.id.mEmojiWowCounter, "field 'mEmojiWowCounter'", TextView.class);
        target.mEmojiLoveCounter = Utils.findRequiredViewAsType(source, R.id.mEmojiLoveCounter, "field 'mEmojiLoveCounter'", TextView.class);
        target.mEmojiSadCounter = Utils.findRequiredViewAsType(source, R.id.mEmojiSadCounter, "field 'mEmojiSadCounter'", TextView.class);
        target.mEmojiHahaCounter = Utils.findRequiredViewAsType(source, R.id.mEmojiHahaCounter, "field 'mEmojiHahaCounter'", TextView.class);
        target.mEmojiAngryCounter = Utils.findRequiredViewAsType(source, R.id.mEmojiAngryCounter, "field 'mEmojiAngryCounter'", TextView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.mDismiss, "method 'dismiss'");
        viewDismiss = view;
        // DebouncingOnClickListener drops a click that arrives right after a handled one, so a
        // fast double tap calls dismiss once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View source) {
                target.dismiss();
            }
        });
        view = Utils.findRequiredView(source, R.id.mDeleteLive, "method 'deleteLive'");
        viewDeleteLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View source) {
                target.deleteLive();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        ShotFacebookLiveSummaryFragment target = this.target;
        // A second unbind throws because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLiveStatistics = null;
        target.mEmojiLikeCounter = null;
        target.mEmojiWowCounter = null;
        target.mEmojiLoveCounter = null;
        target.mEmojiSadCounter = null;
        target.mEmojiHahaCounter = null;
        target.mEmojiAngryCounter = null;

        // The listeners capture the fragment, so removing them stops the views from referencing
        // it.
        viewDismiss.setOnClickListener(null);
        viewDismiss = null;
        viewDeleteLive.setOnClickListener(null);
        viewDeleteLive = null;
    }
}
