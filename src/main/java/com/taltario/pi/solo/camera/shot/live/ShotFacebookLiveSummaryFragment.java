/*
 * Shows the end-of-broadcast statistics for one live session. showSummary writes the comment and
 * view totals and a count for each reaction type into bound text views, and keeps the session. The
 * delete and dismiss buttons hand that stored session to the parent fragment through
 * SummaryListener, which onCreateView attaches. showSummary must follow onCreateView, because the
 * text views are bound there.
 */
package com.taltario.pi.solo.camera.shot.live;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import static com.google.common.base.Preconditions.checkNotNull;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.common.social.model.LiveVideo;
import com.taltario.pi.solo.camera.common.social.model.ReactionSummary;

public class ShotFacebookLiveSummaryFragment extends BaseFragment {
    private static final String TAG = ShotFacebookLiveSummaryFragment.class.getName();
    @BindView(R.id.mLiveStatistics)       TextView mLiveStatistics;
    @BindView(R.id.mEmojiLikeCounter)      TextView mEmojiLikeCounter;
    @BindView(R.id.mEmojiWowCounter)       TextView mEmojiWowCounter;
    @BindView(R.id.mEmojiLoveCounter)      TextView mEmojiLoveCounter;
    @BindView(R.id.mEmojiSadCounter)       TextView mEmojiSadCounter;
    @BindView(R.id.mEmojiHahaCounter)      TextView mEmojiHahaCounter;
    @BindView(R.id.mEmojiAngryCounter)     TextView mEmojiAngryCounter;
    public interface SummaryListener {
        void onLiveDelete(LiveVideo session);
        void onLiveDismiss(LiveVideo session);
    }
    private Unbinder unbinder;
    private SummaryListener listener;
    /**
     * Null until showSummary runs. The buttons pass it as it is, and the parent's onLiveDelete
     * rejects null.
     */
    private LiveVideo liveSession;
    public static ShotFacebookLiveSummaryFragment newInstance() {
        return new ShotFacebookLiveSummaryFragment();
    }

    // Counts of 100000 and above are shown in thousands.
    private String formatCount(int count) {
        // For example, 99999 prints as 99999, while 123456 becomes 123.456 and prints as 123.456K.
        // The default locale decides the decimal separator, and negative counts print unchanged.
        return (count < 100000)
                ? (count) + ""
                : String.format("%.3fK", count / 1000f);
    }

    /**
     * Requires the parent to implement SummaryListener; a failed cast is rethrown with the
     * fragment's description.
     */
    private void attachListener(Fragment fragment) {
        try {
            listener = (SummaryListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString()
                    + " must implement ShotLiveSummaryListener!");
        }
    }

    public void showSummary(LiveVideo liveSession) {
        this.liveSession = checkNotNull(liveSession);
        // A session without a comments object throws here, before any text is changed.
        int commentCount = checkNotNull(this.liveSession.getComments()).getTotalCount();

        int viewCount = this.liveSession.getViewCount();

        // The string resource receives the comment count first and the view count second.
        mLiveStatistics.setText(String.format(getResources().getString(R.string.shot_live_setting_facebook_live_ended_statistic),
                commentCount, viewCount));
        // Only reaction types present in the map update their counters. Absent types keep whatever
        // text they showed before, including text from an earlier session.
        for (ReactionSummary reaction: this.liveSession.getReactions().values()) {
            switch (reaction.getType()) {
                case REACTION_LIKE:
                    mEmojiLikeCounter.setText(formatCount(reaction.getCount()));
                    break;
                case REACTION_LOVE:
                    mEmojiLoveCounter.setText(formatCount(reaction.getCount()));
                    break;
                case REACTION_WOW:
                    mEmojiWowCounter.setText(formatCount(reaction.getCount()));
                    break;
                case REACTION_HAHA:
                    mEmojiHahaCounter.setText(formatCount(reaction.getCount()));
                    break;
                case REACTION_SAD:
                    mEmojiSadCounter.setText(formatCount(reaction.getCount()));
                    break;
                case REACTION_ANGRY:
                    mEmojiAngryCounter.setText(formatCount(reaction.getCount()));
                    break;
            }
        }
    }

    @OnClick(R.id.mDeleteLive) void deleteLive() {
        listener.onLiveDelete(liveSession);
    }

    @OnClick(R.id.mDismiss) void dismiss() {
        listener.onLiveDismiss(liveSession);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shot_live_summary_frag, container, false);
        unbinder = ButterKnife.bind(this, view);
        attachListener(getParentFragment());
        return view;
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
