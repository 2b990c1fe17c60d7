/*
 * Drives the live-stream overlays: viewer and per-reaction counters, a scrolling list of comment
 * rows, and floating reaction icons. The entry point is updateStats. It disposes any running
 * streams and empties the reaction queue, then writes the counters and queues one PendingReaction
 * per reacting user. Finally it starts drainReactions and streamComments. Both streams emit on an
 * RxJava io thread with random pauses and build views on the main thread. Each registers its
 * Disposable in subscriptions, so reset, updateStats, onDestroyView and onDestroy can stop it.
 * pendingReactions is shared by the main and io threads and is always touched under its own lock.
 */
package com.taltario.pi.solo.camera.shot.live;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.request.RequestOptions;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.google.common.collect.Lists;
import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.GlideApp;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.OrientationDetectionFragment;
import com.taltario.pi.solo.camera.common.social.model.Author;
import com.taltario.pi.solo.camera.common.social.model.CommentPage;
import com.taltario.pi.solo.camera.common.social.model.Comment;
import com.taltario.pi.solo.camera.common.social.model.LiveVideo;
import com.taltario.pi.solo.camera.common.social.model.ReactionSummary;
import com.taltario.pi.solo.camera.common.social.model.ReactionUser;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShotLiveInteractionFragment extends OrientationDetectionFragment {
    private final static String TAG = ShotLiveInteractionFragment.class.getName();
    @BindView(R.id.mViewerCounter)
    TextView mViewerCounter;
    @BindView(R.id.mEmojiLikeCounter)
    TextView mEmojiLikeCounter;
    @BindView(R.id.mEmojiWowCounter)
    TextView mEmojiWowCounter;
    @BindView(R.id.mEmojiLoveCounter)
    TextView mEmojiLoveCounter;
    @BindView(R.id.mEmojiSadCounter)
    TextView mEmojiSadCounter;
    @BindView(R.id.mEmojiHahaCounter)
    TextView mEmojiHahaCounter;
    @BindView(R.id.mEmojiAngryCounter)
    TextView mEmojiAngryCounter;
    @BindView(R.id.mEmojiLayout)
    TableLayout mEmojiLayout;
    @BindView(R.id.mViewerCounterLayout)
    LinearLayout mViewerCounterLayout;
    @BindView(R.id.mCommentScrollView)
    ScrollView mCommentScrollView;
    @BindView(R.id.mCommentScrollViewContainer)
    LinearLayout mCommentScrollViewContainer;
    @BindView(R.id.mCommentScrollViewContainerBlankSpace)
    LinearLayout mCommentScrollViewContainerBlankSpace;
    @BindView(R.id.mAnimationScrollView)
    ScrollView mAnimationScrollView;
    @BindView(R.id.mReactionAnimationContainer)
    RelativeLayout mReactionAnimationContainer;
    private Unbinder unbinder;
    private DisplayMetrics displayMetrics;
    /**
     * Weak handles to the Disposables of both streams, added in each Observer's onSubscribe and
     * removed by the clearing loops; a handle whose Disposable is gone returns null and is only
     * dropped from the list.
     */
    private List<WeakReference<Disposable>> subscriptions = Lists.newArrayList();
    /**
     * Reactions waiting to be animated, filled on the main thread by updateStats and polled by the
     * io-thread emitter in drainReactions; every read and write synchronizes on this list itself.
     */
    private LinkedList<PendingReaction> pendingReactions = Lists.newLinkedList();


    /**
     * Orientation changes are ignored; the overlays keep the fixed 90-degree rotations set in
     * onViewCreated.
     */
    @Override
    protected void onOrientationChanged(int angle, Orientation halfFullOrientation, Orientation fullOrientation) {

    }

    public static ShotLiveInteractionFragment newInstance() {
        return new ShotLiveInteractionFragment();
    }

    /**
     * Counts below 1000 are shown as-is, larger ones are truncated to whole thousands with a K
     * suffix: 999 gives "999", 1500 gives "1K", 25999 gives "25K".
     */
    private String formatCount(int count) {
        String result;
        if (count < 1000)
            result = "" + count;
        else
            result = String.format("%dK", count / 1000);
        return result;
    }

    /**
     * Writes to bound views, so it must run on the main thread between onViewCreated and
     * onDestroyView. Counters for reaction types missing from the map keep their previous text.
     * The viewer counter is filled from the video's like count.
     */
    public void updateStats(LiveVideo liveVideo) {
        // clear all subscription
        for (WeakReference<Disposable> item : new CopyOnWriteArrayList<>(subscriptions)) {
            // The loop walks a copy so each entry can be removed from subscriptions without a
            // ConcurrentModificationException.
            Disposable disposable = item.get();
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            subscriptions.remove(item);
        }
        // Drops reactions left over from an earlier update, so the new drain starts with this
        // video's users only.
        synchronized (pendingReactions) {
            pendingReactions.clear();
        }

        // start live video animation
        mViewerCounter.setText(formatCount(liveVideo.getLikeCount()));
        for (ReactionSummary summary : liveVideo.getReactions().values()) {
            // update reaction counter
            switch (summary.getType()) {
                case REACTION_LIKE:
                    mEmojiLikeCounter.setText(formatCount(summary.getCount()));
                    break;
                case REACTION_LOVE:
                    mEmojiLoveCounter.setText(formatCount(summary.getCount()));
                    break;
                case REACTION_WOW:
                    mEmojiWowCounter.setText(formatCount(summary.getCount()));
                    break;
                case REACTION_HAHA:
                    mEmojiHahaCounter.setText(formatCount(summary.getCount()));
                    break;
                case REACTION_SAD:
                    mEmojiSadCounter.setText(formatCount(summary.getCount()));
                    break;
                case REACTION_ANGRY:
                    mEmojiAngryCounter.setText(formatCount(summary.getCount()));
                    break;
            }

            // add to list waiting to be animated
            synchronized (pendingReactions) {
                // One queue entry per user, so a summary with three users yields three animations.
                // Queue order follows the map's value order, then each summary's user order.
                for (ReactionUser user : summary.getUsers()) {
                    pendingReactions.add(new PendingReaction(summary.getType(), user));
                }
            }
        }
        // start animating reactions
        drainReactions();

        // start showing comments
        streamComments(Preconditions.checkNotNull(liveVideo.getComments()));
    }


    /**
     * The Unbinder is kept so onDestroyView can release the bound views.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.shot_live_interaction_frag, container, false);
        unbinder = ButterKnife.bind(this, result);
        return result;
    }

    /**
     * Disposes any stream still listed at this point, using the same loop as onDestroyView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // clear all subscription
        for (WeakReference<Disposable> item : new CopyOnWriteArrayList<>(subscriptions)) {
            Disposable disposable = item.get();
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            subscriptions.remove(item);
        }
    }

    /**
     * Streams are disposed before unbinding, so their main-thread handlers, which write to bound
     * fields, stop receiving items before unbind nulls those fields.
     */
    @Override
    public void onDestroyView() {
        // clear all subscription
        for (WeakReference<Disposable> item : new CopyOnWriteArrayList<>(subscriptions)) {
            Disposable disposable = item.get();
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            subscriptions.remove(item);
        }
        //destroy view
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The scroll views are rotated 90 degrees, so their height runs along the screen's width.
        // On a 1080 px wide screen the height becomes 880 px.
        displayMetrics = this.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams layoutParams = mCommentScrollView.getLayoutParams();
        layoutParams.height = displayMetrics.widthPixels - 200;
        mCommentScrollView.setLayoutParams(layoutParams);
        mCommentScrollView.setVerticalScrollBarEnabled(false);
        mCommentScrollView.setHorizontalScrollBarEnabled(false);
        // Rotation turns the view about its centre and does not change its measured size, which is
        // why height is derived from the screen width above.
        mCommentScrollView.setRotation(90);

        layoutParams = mAnimationScrollView.getLayoutParams();
        layoutParams.height = displayMetrics.widthPixels - 200;
        mAnimationScrollView.setLayoutParams(layoutParams);
        mAnimationScrollView.setVerticalScrollBarEnabled(false);
        mAnimationScrollView.setHorizontalScrollBarEnabled(false);
        mAnimationScrollView.setRotation(90);

        // The emoji table and viewer counter get the same rotation, so all overlays share one
        // orientation.
        mEmojiLayout.setRotation(90);
        mViewerCounterLayout.setRotation(90);
    }


    /**
     * Emits the page's comments one at a time on an io thread and appends each as an inflated row
     * on the main thread. Each row has an avatar, a name and a message.
     */
    private void streamComments(final CommentPage commentPage) {
        // start showing comment
        Observable.create(new ObservableOnSubscribe<Comment>() {
            @Override
            public void subscribe(ObservableEmitter<Comment> observableEmitter) throws Exception {
                // Disposing the subscription interrupts the io worker, so a pending sleep throws
                // InterruptedException and the loop ends. The onComplete that follows is dropped
                // by the disposed emitter.
                try {
                    // A null page or item list throws here inside subscribe, which
                    // Observable.create routes to onError, where it is only logged.
                    for (Comment comment : Preconditions.checkNotNull(commentPage).getItems()) {
                        observableEmitter.onNext(comment);
                        // Math.random()*2000 truncates to 0..1999 ms and is raised to at least
                        // 1000. A draw of 0.3 gives 600, so it sleeps 1000 ms; a draw of 0.8
                        // sleeps 1600 ms.
                        long sleepDur = Double.valueOf(Math.random() * 2000).longValue();
                        Thread.sleep(sleepDur < 1000 ? 1000 : sleepDur);
                    }
                } catch (InterruptedException e) {
                    // stop emitting once interrupted
                }
                observableEmitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Comment>() {
                    @Override
                    public void onNext(Comment comment) {
                        // Inflated with a null parent, so the row's root layout parameters from
                        // XML are not applied and the container's defaults are used when it is
                        // added.
                        View facebookItemWidget = getActivity().getLayoutInflater().inflate(R.layout.shot_live_facebook_comment_widget, null);

                        CircleImageView userIcon = (CircleImageView) facebookItemWidget.findViewById(R.id.mFacebookCommentUserAvatar);

                        // The avatar is decoded at 14x14 px and centre-cropped; the fallback
                        // drawable is shown if Glide is handed a null model.
                        RequestOptions options = new RequestOptions()
                                .fallback(R.drawable.com_facebook_profile_picture_blank_square)
                                .centerCrop()
                                .override(14, 14);

                        // load user profile and setup to widget view
                        if (Preconditions.checkNotNull(comment).getAuthor().getProfileUrl() != null) {
                            GlideApp.with(context)
                                    .load(comment.getAuthor().getProfileUrl().toString())
                                    .apply(options)
                                    .into(userIcon);
                        } else {
                            GlideApp.with(context)
                                    .load(R.drawable.com_facebook_profile_picture_blank_square)
                                    .apply(options)
                                    .into(userIcon);
                        }

                        TextView userName = (TextView) facebookItemWidget.findViewById(R.id.mFacebookCommentUserFullName);
                        // A comment without an author throws a NullPointerException here or at the
                        // avatar check above.
                        userName.setText(Preconditions.checkNotNull(comment).getAuthor().getName());

                        TextView postContent = (TextView) facebookItemWidget.findViewById(R.id.mFacebookCommentUserComment);
                        postContent.setText(comment.getMessage());

                        // add to comment view container
                        mCommentScrollViewContainer.addView(facebookItemWidget);

                        // scroll to end
                        mCommentScrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs one second after the row is added, giving the new row time
                                // to be laid out so the scroll reaches its bottom.
                                mCommentScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        }, 1000);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // onSubscribe runs on the subscribing main thread before any item arrives,
                        // so the handle is registered before the first row is built.
                        subscriptions.add(new WeakReference<>(d));
                    }
                });
    }

    /**
     * Inflates a floating item with the user's key and a type icon and adds it to the animation
     * container. It then animates the item upward while scaling and fading it, and removes it when
     * the animation ends.
     */
    private void animateReaction(PendingReaction reaction) {
        View facebookReactionWidgetItem = getActivity().getLayoutInflater().inflate(R.layout.shot_live_facebook_reaction_widget, null);
        TextView reactionUserName = (TextView) facebookReactionWidgetItem.findViewById(R.id.mFacebookReactionAnimateItemName);
        reactionUserName.setText(Preconditions.checkNotNull(reaction).getUser().getKey());

        ImageView reactionIcon = (ImageView) facebookReactionWidgetItem.findViewById(R.id.mFacebookReactionAnimateItemIcon);
        // Reaction types not listed here keep the layout's default icon.
        switch (reaction.getReactionType()) {
            case REACTION_LIKE:
                reactionIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.icn_like));
                break;
            case REACTION_LOVE:
                reactionIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.icn_love));
                break;
            case REACTION_WOW:
                reactionIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.icn_wow));
                break;
            case REACTION_HAHA:
                reactionIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.icn_haha));
                break;
            case REACTION_SAD:
                reactionIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.icn_sad));
                break;
            case REACTION_ANGRY:
                reactionIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.icn_angry));
                break;
        }
        mReactionAnimationContainer.addView(facebookReactionWidgetItem);

        // Each value is uniform in [0, 200) px. Both are raised to at least 60 and used as the
        // start and end of the horizontal move. Draws of 0.2 and 0.7 give 40→60 and 140, so the
        // item slides from x=60 to x=140.
        float randomX = Double.valueOf(Math.random() * 100).floatValue() * 2;
        float randomY = Double.valueOf(Math.random() * 100).floatValue() * 2;

        final AnimatorSet scaleDrawAnimatorSet = new AnimatorSet();
        // The Y move runs from -84 to -584 px. Scale holds at 1, then stays at 1.5 from 6/10 to
        // 9/10 of its run and returns to 1. Alpha stays at 1 for six of its seven keyframe
        // segments and fades over the last one.
        scaleDrawAnimatorSet.playTogether(
                Glider.glide(Skill.Linear, 2000,
                        ObjectAnimator.ofFloat(facebookReactionWidgetItem, "translationY", -84f, -(500f + 84f))),
                Glider.glide(Skill.Linear, 1000,
                        ObjectAnimator.ofFloat(facebookReactionWidgetItem, "translationX", randomX > 60 ? randomX : 60, randomY > 60 ? randomY : 60)),
                Glider.glide(Skill.SineEaseInOut, 3000,
                        ObjectAnimator.ofFloat(facebookReactionWidgetItem, "scaleY", 1, 1, 1, 1, 1, 1, 1.5f, 1.5f, 1.5f, 1.5f, 1)),
                Glider.glide(Skill.SineEaseInOut, 3000,
                        ObjectAnimator.ofFloat(facebookReactionWidgetItem, "scaleX", 1, 1, 1, 1, 1, 1, 1.5f, 1.5f, 1.5f, 1.5f, 1)),
                Glider.glide(Skill.Linear, 4000,
                        ObjectAnimator.ofFloat(facebookReactionWidgetItem, "alpha", 1f, 1f, 1f, 1f, 1f, 1f, 1f, 0f))
        );
        // AnimatorSet.setDuration applies 4000 ms to every child animator, replacing the 1000 to
        // 3000 ms passed to Glider. The alpha fade therefore takes about 4000/7 ≈ 571 ms at the
        // end.
        scaleDrawAnimatorSet.setDuration(4000);
        // Android also calls onAnimationEnd after a cancel, so the item is removed from the
        // container either way.
        scaleDrawAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // remove animation view
                mReactionAnimationContainer.removeView(facebookReactionWidgetItem);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        scaleDrawAnimatorSet.start();
    }

    /**
     * Emits queued reactions one by one on an io thread, pausing 700 to 1999 ms between them; each
     * is animated on the main thread. The stream ends once it finds the queue empty. Reactions
     * queued after that wait for the next call.
     */
    private void drainReactions() {
        Observable.create(new ObservableOnSubscribe<PendingReaction>() {
            @Override
            public void subscribe(ObservableEmitter<PendingReaction> observableEmitter) throws Exception {
                try {
                    while (true) {
                        PendingReaction next;
                        synchronized (pendingReactions) {
                            // The disposal and emptiness checks share the lock with updateStats
                            // and reset. A clear from those methods is therefore seen before the
                            // next poll.
                            if (observableEmitter.isDisposed() || pendingReactions.isEmpty()) {
                                break;
                            }
                            // Non-null, because emptiness was checked in the same synchronized
                            // block and every other access holds the same lock.
                            next = pendingReactions.poll();
                        }
                        // Emitted outside the lock, so the main thread is not blocked by a lock
                        // held during the hand-off and sleep.
                        observableEmitter.onNext(next);
                        long sleepDur = Double.valueOf(Math.random() * 2000).longValue();
                        // Draws below 0.35 become 700 ms; a draw of 0.9 sleeps 1800 ms.
                        Thread.sleep(sleepDur < 700 ? 700 : sleepDur);
                    }
                } catch (InterruptedException e) {
                    // stop emitting once interrupted
                }
                observableEmitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<PendingReaction>() {
                    @Override
                    public void onNext(PendingReaction reaction) {
                        Log.d(TAG, "onNext: " + reaction.getUser().getKey());
                        animateReaction(reaction);
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "onComplete: no more reactions to animate");
                        // The emitter completes only after seeing an empty queue, so this clear
                        // affects only entries added in between.
                        synchronized (pendingReactions) {
                            pendingReactions.clear();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        subscriptions.add(new WeakReference<>(d));
                    }
                });
    }

    /**
     * Bound to button3. Stops both streams, empties the queue and zeroes all counters. Comment
     * rows are removed, and the blank spacer is put back as the only child. Reaction items already
     * animating stay until their animations end.
     */
    @OnClick(R.id.button3)
    public void reset() {
        for (WeakReference<Disposable> item : new CopyOnWriteArrayList<>(subscriptions)) {
            Disposable disposable = item.get();
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            subscriptions.remove(item);
        }
        synchronized (pendingReactions) {
            pendingReactions.clear();
        }

        if (isAdded() && mCommentScrollViewContainer.getChildCount() > 0) {
            mCommentScrollViewContainer.removeAllViews();
            // removeAllViews also detached the spacer, so it is added back to keep it as the first
            // child.
            mCommentScrollViewContainer.addView(mCommentScrollViewContainerBlankSpace);
            mCommentScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Scrolls after 500 ms so the emptied container has been laid out.
                    mCommentScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 500);
        }
        mViewerCounter.setText("0");
        mEmojiLikeCounter.setText("0");
        mEmojiWowCounter.setText("0");
        mEmojiLoveCounter.setText("0");
        mEmojiSadCounter.setText("0");
        mEmojiHahaCounter.setText("0");
        mEmojiAngryCounter.setText("0");
    }

    /**
     * Bound to button2. Builds a sample video with 10 reacting users across the six reaction types
     * and 10 comments, then passes it to updateStats. Any exception, including a malformed URL, is
     * only logged.
     */
    @OnClick(R.id.button2)
    void startAnimate() {
        try {
            // create a new live data for test
            URL test = new URL("https://cdn.example/profile/avatar.jpg");
            ReactionSummary liveVideoReactionLikeSummary = new ReactionSummary(ReactionSummary.ReactionType.REACTION_LIKE);
            liveVideoReactionLikeSummary.addUser(new ReactionUser("123", "Tom", test));
            liveVideoReactionLikeSummary.addUser(new ReactionUser("123", "Sam", test));
            liveVideoReactionLikeSummary.addUser(new ReactionUser("123", "Mia K", test));

            ReactionSummary liveVideoReactionLoveSummary = new ReactionSummary(ReactionSummary.ReactionType.REACTION_LOVE);
            liveVideoReactionLoveSummary.addUser(new ReactionUser("123", "Paul", test));

            ReactionSummary liveVideoReactionWowSummary = new ReactionSummary(ReactionSummary.ReactionType.REACTION_WOW);
            liveVideoReactionWowSummary.addUser(new ReactionUser("123", "Max Lu", test));
            liveVideoReactionWowSummary.addUser(new ReactionUser("123", "Kiwi", test));

            ReactionSummary liveVideoReactionHahaSummary = new ReactionSummary(ReactionSummary.ReactionType.REACTION_HAHA);
            liveVideoReactionHahaSummary.addUser(new ReactionUser("123", "Nora Bell", test));

            ReactionSummary liveVideoReactionSadSummary = new ReactionSummary(ReactionSummary.ReactionType.REACTION_SAD);
            liveVideoReactionSadSummary.addUser(new ReactionUser("123", "Owen Park", test));

            ReactionSummary liveVideoReactionAngrySummary = new ReactionSummary(ReactionSummary.ReactionType.REACTION_ANGRY);
            liveVideoReactionAngrySummary.addUser(new ReactionUser("123", "Leo", test));
            liveVideoReactionAngrySummary.addUser(new ReactionUser("123", "Ivy Chen", test));


            String commentMsg = "This is so cool. ";
            String userName = " User ";
            List<Comment> commentList = Lists.newArrayList();
            // Each pass doubles the name and message and appends the index. Message lengths grow
            // 17, 35, 71 and so on, so the tenth comment carries 9215 characters and its author
            // name 3583.
            for (int i = 0; i < 10; i++) {
                // Comment and author ids are the loop index as text, and each comment is stamped
                // with the current time.
                commentList.add(new Comment("" + i, new Author("" + i, userName), commentMsg, new Date()));

                userName = userName + userName + i;
                commentMsg = commentMsg + commentMsg + i;
            }

            LiveVideo mockLiveVideo = new LiveVideo();
            mockLiveVideo.setComments(new CommentPage(commentList));
            mockLiveVideo.addReaction(liveVideoReactionLikeSummary);
            mockLiveVideo.addReaction(liveVideoReactionLoveSummary);
            mockLiveVideo.addReaction(liveVideoReactionWowSummary);
            mockLiveVideo.addReaction(liveVideoReactionHahaSummary);
            mockLiveVideo.addReaction(liveVideoReactionSadSummary);
            mockLiveVideo.addReaction(liveVideoReactionAngrySummary);
            updateStats(mockLiveVideo);
        } catch (Exception e) {
            Log.e(TAG, "startAnimate: ", e);
        }
    }

    /**
     * One queued reaction: its type and the user who reacted, both set only by the constructor.
     * Non-static, so each instance holds a reference to its fragment.
     */
    class PendingReaction {
        private ReactionSummary.ReactionType reactionType;
        private ReactionUser user;

        public PendingReaction(ReactionSummary.ReactionType reactionSummary, ReactionUser user) {
            this.reactionType = reactionSummary;
            this.user = user;
        }

        public ReactionSummary.ReactionType getReactionType() {
            return reactionType;
        }

        public ReactionUser getUser() {
            return user;
        }
    }
}
