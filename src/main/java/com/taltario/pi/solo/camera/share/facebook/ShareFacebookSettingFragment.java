/*
 * Screen where the user writes a caption, picks where a photo or video goes on Facebook, and posts
 * it. The presenter calls back into the view methods (showPhoto or showVideo, showShareResult,
 * showFeed, showPosts, showAlbum, showProgress, showSuccess, showError). User actions flow the
 * other way: the privacy picker child reports a target or a visibility, which sets liveType and
 * shareTarget, and the post button turns those, the caption and mediaFile into a ShareRequest.
 * onCreateView must run before any callback that touches the two child fragments, and setPresenter
 * must run before onResume, onPause or a click uses sharePresenter.
 */
package com.taltario.pi.solo.camera.share.facebook;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.GlideApp;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.OrientationDetectionFragment;
import com.taltario.pi.solo.camera.common.social.FacebookManager;
import com.taltario.pi.solo.camera.common.social.model.Author;
import com.taltario.pi.solo.camera.common.social.model.LiveVideo;
import com.taltario.pi.solo.camera.common.social.model.PagedResult;
import com.taltario.pi.solo.camera.common.social.model.PagingInfo;
import com.taltario.pi.solo.camera.common.social.model.SocialItem;
import com.taltario.pi.solo.camera.common.social.model.item.EventItem;
import com.taltario.pi.solo.camera.common.social.model.item.GroupItem;
import com.taltario.pi.solo.camera.common.social.model.item.PageItem;
import com.taltario.pi.solo.camera.common.social.model.item.SettingItem;
import com.taltario.pi.solo.camera.common.social.facebook.PrivacyFragment;
import com.taltario.pi.solo.camera.common.social.facebook.PrivacySettingsFragment;
import com.taltario.pi.solo.camera.common.widget.ThemedDialog;
import com.taltario.pi.solo.camera.util.VideoMetadataHelper;

import java.io.File;

public class ShareFacebookSettingFragment extends OrientationDetectionFragment
        implements FacebookContract.FacebookView,
                   PrivacyFragment.Listener,
                   ShareUploadProgressFragment.UploadCancelListener {
    public static final String TAG = ShareFacebookSettingFragment.class.getName();

    @BindView(R.id.mAvatarImageView)
    ImageView mAvatarImageView;

    @BindView(R.id.mTouchLayout)
    RelativeLayout mTouchLayout;
    @BindView(R.id.mPostBtn)
    Button mPostBtn;
    @BindView(R.id.mPrivacyTextView)
    TextView mPrivacyTextView;
    @BindView(R.id.mContentEditText)
    EditText mContentEditText;

    @BindView(R.id.mPhotoView)
    ImageView mPhotoView;

    @BindView(R.id.mPrivacyContainer)
    RelativeLayout mPrivacyContainer;

    //video
    @BindView(R.id.mVideoInfoLayout)
    LinearLayout mVideoInfoLayout;
    @BindView(R.id.mVideoDuration)
    TextView mVideoDuration;

    /**
     * Set by showShareResult; it is the author a post is made as when liveType is one of the
     * privacy types.
     */
    private Author userProfile;
    /**
     * Item chosen in the picker; it is used for posting only while liveType is a friend, group,
     * page or event type.
     */
    private SocialItem shareTarget;

    private FacebookContract.FacebookPresenter sharePresenter;
    /**
     * Child overlay created hidden in onCreateView and shown only while showProgress reports
     * progress below 1.
     */
    private ShareUploadProgressFragment uploadProgressFragment;
    /**
     * Photo or video to upload, set by showPhoto or showVideo and added to each request the post
     * button builds.
     */
    private File mediaFile;

    private PrivacyFragment privacyFragment;

    /**
     * Current destination kind. It starts as only-me privacy and is replaced by onItemChosen or
     * onVisibilitySelected; it picks both the label text and whether the request uses shareTarget
     * or userProfile.
     */
    private LiveVideo.LiveType liveType = LiveVideo.LiveType.LIVE_TYPE_PRIVACY_ONLY_ME;
    private Unbinder unbinder;

    /**
     * Avatar requests are cropped to 200 by 200 pixels.
     */
    private RequestOptions imageOptions =
            new RequestOptions().centerCrop().override(200, 200);

    /**
     * At most one alert is kept; each new one dismisses a still-showing previous one before
     * replacing it.
     */
    private MaterialDialog alertDialog;

    /**
     * Hides the keyboard for the focused view; with no focused view a new View is used, so there
     * is still a receiver for getWindowToken.
     */
    public static void hideSoftInput(Activity activity) {
        InputMethodManager manager = InputMethodManager.class.cast(activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows or hides the upload overlay in its own committed transaction.
     */
    private void setUploadProgressVisible(boolean show) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (show) {
            transaction.show(uploadProgressFragment);
        } else {
            transaction.hide(uploadProgressFragment);
        }
        transaction.commit();
    }


    public static ShareFacebookSettingFragment newInstance() {
        return new ShareFacebookSettingFragment();
    }


    /**
     * Called by the picker when it is done: it hides the picker and collapses its container,
     * undoing what the touch-layout click opened.
     */
    @Override
    public void close() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.hide(privacyFragment);
        transaction.setCustomAnimations(R.anim.slide_up_animation, R.anim.slide_down_animation);
        transaction.commit();
        mPrivacyContainer.setVisibility(View.GONE);
    }

    @Override
    public void showProgress(float progress, long totalSize) {

        // Three cases: if the overlay is hidden and progress is below 1, it is shown and updated;
        // if it is visible and progress is below 1, it is only updated; at 1 or more it is hidden.
        // For example, 0.3, then 0.6, then 1.0 shows, updates, then hides.
        if(uploadProgressFragment.isHidden() && progress < 1.0f){
            setUploadProgressVisible(true);
            uploadProgressFragment.updateProgress(progress, totalSize);
        }
        else if(progress < 1.0f) {
            uploadProgressFragment.updateProgress(progress, totalSize);
        } else {
            setUploadProgressVisible(false);
        }
    }

    @Override
    protected void onOrientationChanged(int pitch,
                                        Orientation previous,
                                        Orientation current) {
    }

    /**
     * Maps the chosen item's class to a live type; an item of any other class still becomes
     * shareTarget but keeps the previous liveType.
     */
    @Override
    public void onItemChosen(SocialItem item) {
        shareTarget = Preconditions.checkNotNull(item);
        if (item instanceof SettingItem)
        {
            liveType = LiveVideo.LiveType.LIVE_TYPE_FRIEND;
        }
        else if (item instanceof GroupItem)
        {
            liveType = LiveVideo.LiveType.LIVE_TYPE_GROUP;
        }
        else if (item instanceof EventItem)
        {
            liveType = LiveVideo.LiveType.LIVE_TYPE_EVENT;
        }
        else if (item instanceof PageItem)
        {
            liveType = LiveVideo.LiveType.LIVE_TYPE_PAGE;
        }
        setPrivacyLabel(liveType, shareTarget);
    }

    @Override
    public void showFeed(PagedResult<GroupItem> result) {
        privacyFragment.onDataLoaded(result);
    }

    /**
     * Target types show the item's key, and only when the item's class matches the type; the three
     * privacy types show a fixed string resource and ignore socialItem.
     */
    public void setPrivacyLabel(LiveVideo.LiveType liveType, SocialItem socialItem) {
        switch(Preconditions.checkNotNull(liveType)){
            case LIVE_TYPE_FRIEND:
                if (socialItem instanceof SettingItem) {
                    mPrivacyTextView.setText(socialItem.getKey());
                } else {
                    assert false : "should not reach this line";
                }
                break;
            case LIVE_TYPE_GROUP:
                if (socialItem instanceof GroupItem) {
                    mPrivacyTextView.setText(socialItem.getKey());
                } else {
                    assert false : "should not reach this line";
                }
                break;
            case LIVE_TYPE_PAGE:
                if (socialItem instanceof PageItem) {
                    mPrivacyTextView.setText(socialItem.getKey());
                } else {
                    assert false : "should not reach this line";
                }
                break;

            case LIVE_TYPE_EVENT:
                if (socialItem instanceof EventItem) {
                    mPrivacyTextView.setText(socialItem.getKey());
                } else {
                    assert false : "should not reach this line";
                }
                break;
            case LIVE_TYPE_PRIVACY_FRIENDS:
                mPrivacyTextView.setText(getResources().getString(R.string.shot_live_setting_facebook_privacy_friends));
                break;
            case LIVE_TYPE_PRIVACY_PUBLIC:
                mPrivacyTextView.setText(getResources().getString(R.string.shot_live_setting_facebook_privacy_public));
                break;
            case LIVE_TYPE_PRIVACY_ONLY_ME:
                mPrivacyTextView.setText(getResources().getString(R.string.shot_live_setting_facebook_privacy_private));
                break;
        }
    }

    @Override
    public void showShareResult(Author userProfile) {
        this.userProfile = userProfile;
        GlideApp.with(context).load(Uri.parse(Preconditions.checkNotNull(userProfile.getProfileUrl()).toString()))
                .apply(imageOptions)
                .into(mAvatarImageView);
    }

    /**
     * Fetches the next page (DIRECTION_AFTER) for the picker tab that reached its end, passing
     * that tab's paging info; each tab maps to a different presenter load call.
     */
    @Override
    public void loadMore(PrivacyFragment.Tab tab, PagingInfo info) {
        switch (tab) {
            case GROUPS:
                sharePresenter.loadFeed(FacebookManager.PagingDirection.DIRECTION_AFTER, info);
                break;
            case PAGES:
                sharePresenter.loadPosts(FacebookManager.PagingDirection.DIRECTION_AFTER, info);
                break;
            case EVENTS:
                sharePresenter.loadAlbum(FacebookManager.PagingDirection.DIRECTION_AFTER, info);
        }
    }

    /**
     * A privacy choice replaces any target type, so the post goes out as the user with that
     * visibility; shareTarget is kept but is not used for posting.
     */
    @Override
    public void onVisibilitySelected(PrivacySettingsFragment.Visibility visibility) {
        switch(Preconditions.checkNotNull(visibility)) {
            case FRIENDS:
                liveType = LiveVideo.LiveType.LIVE_TYPE_PRIVACY_FRIENDS;
                break;
            case PUBLIC:
                liveType = LiveVideo.LiveType.LIVE_TYPE_PRIVACY_PUBLIC;
                break;
            case ONLY_ME:
                liveType = LiveVideo.LiveType.LIVE_TYPE_PRIVACY_ONLY_ME;
                break;
        }
        setPrivacyLabel(liveType, shareTarget);
    }

    @Override
    public void setPresenter(FacebookContract.FacebookPresenter facebookPresenter) {
        sharePresenter = Preconditions.checkNotNull(facebookPresenter);
    }

    /**
     * Photos hide the duration row that showVideo makes visible.
     */
    @Override
    public void showPhoto(File media) {
        mediaFile = Preconditions.checkNotNull(media);
        mVideoInfoLayout.setVisibility(View.GONE);
        // Load the photo into the image view
        Glide.with(this).load(mediaFile).into(mPhotoView);
    }

    @Override
    public void showLoading(@Nullable String msg) {
        // A message animates the title; null falls back to the default loading indicator.
        if(msg != null){
            super.setTitleAnimated(msg, true);
        } else {
            super.showDefaultLoading();
        }
    }

    @Override
    public void showLoginRequired() {
        // Non-cancelable alert with only an OK button; unlike showError, it leaves the activity
        // open.
        if(alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();

        alertDialog = new ThemedDialog.Builder(context)
                .content(R.string.alert_internet_disconnected)
                .cancelable(false)
                .positiveText(R.string.alert_dialog_ok)
                .show();
    }

    @Override
    public void showAlbum(PagedResult<EventItem> result) {
        privacyFragment.onPagesLoaded(result);
    }

    @Override
    public void showVideo(File media) {
        mediaFile = media;
        String minuteUnit;
        String secondUnit;

        // The duration is treated as milliseconds and shown as zero-padded mm:ss. For example,
        // 754000 gives 12 minutes and 34 seconds, "12:34", and 65000 gives "01:05". Minutes are
        // not capped, so 6000000 shows "100:00".
        int duration = VideoMetadataHelper.getInstance().getVideoDuration(Uri.fromFile(media));
        int minutes = (duration / (60 * 1000));
        int seconds = ((duration - 60 * 1000 * minutes)) / 1000;

        if (minutes >= 10) {
            minuteUnit = String.valueOf(minutes);
        } else {
            minuteUnit = "0" + String.valueOf(minutes);
        }
        if (seconds >= 10) {
            secondUnit = String.valueOf(seconds);
        } else {
            secondUnit = "0" + String.valueOf(seconds);
        }

        mVideoInfoLayout.setVisibility(View.VISIBLE);
        mVideoDuration.setText(minuteUnit + ":" + secondUnit);

        GlideApp.with(context).load(mediaFile).into(mPhotoView);
    }

    @Override
    public void showSuccess() {
        // A finished share closes the whole activity.
        getActivity().finish();
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
    }

    @Override
    public void showPosts(PagedResult<PageItem> result) {
        privacyFragment.onGroupsLoaded(result);
    }

    @Override
    public void showError() {
        if(alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();

        // Pressing OK closes the activity, so a failed share ends the screen.
        alertDialog = new ThemedDialog.Builder(context)
                .content(R.string.share_warn_fail_to_share_image)
                .cancelable(false)
                .positiveText(R.string.alert_dialog_ok)
                .onPositive((dialog, action) -> getActivity().finish())
                .show();
    }

    @Override
    public void onUploadCancelled() {
        // Order: hide the overlay, stop the upload in the presenter, then close the activity.
        setUploadProgressVisible(false);
        sharePresenter.cancelUpload();
        getActivity().finish();
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.share_post_frag, container, false);
        unbinder = ButterKnife.bind(this, root);

        // Both children, the privacy picker and the upload overlay, are added and hidden in one
        // transaction, so they exist but stay invisible until the touch-layout click or
        // showProgress shows them.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        privacyFragment = PrivacyFragment.newInstance();
        transaction.add(R.id.mShotFacebookLivePrivacyFragmentPlaceHolder, privacyFragment);
        transaction.addToBackStack("A");
        transaction.hide(privacyFragment);

        uploadProgressFragment = ShareUploadProgressFragment.newInstance();
        transaction.add(R.id.mShareUploadProgressFragmentPlaceHolder, uploadProgressFragment);
        transaction.addToBackStack("B");
        transaction.hide(uploadProgressFragment);

        transaction.commit();

        return root;
    }

    @Override
    public void onDestroyView() {

        // Dismisses a shown alert before the views go away, then clears the view bindings.
        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Leaving the screen cancels uploads; onResume asks the presenter to refresh.
        sharePresenter.cancelUploads();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        sharePresenter.refresh();
    }
    @OnClick({R.id.mPostBtn, R.id.mTouchLayout})
    public void onViewClicked(View view) {
        ShareRequest request = null;
        // The post button builds and sends a ShareRequest; the touch layout opens the privacy
        // picker.
        switch (view.getId()) {
            case R.id.mPostBtn:
                // Target types post to shareTarget; the privacy types post as userProfile, which
                // is still null if showShareResult has not run.
                switch (liveType)
                {
                    case LIVE_TYPE_FRIEND:
                    case LIVE_TYPE_GROUP:
                    case LIVE_TYPE_PAGE:
                    case LIVE_TYPE_EVENT:
                        request = new ShareRequest(liveType, shareTarget,
                                                   mContentEditText.getText().toString());
                        break;
                    default:
                        request = new ShareRequest(liveType, userProfile,
                                                   mContentEditText.getText().toString());
                        break;
                }
                // The keyboard is hidden before sharing, and the media file is appended to the
                // request's file list.
                hideSoftInput(getActivity());
                Preconditions.checkNotNull(request).getFiles().add(mediaFile);
                sharePresenter.shareToFacebook(request);
                break;
            case R.id.mTouchLayout:
                {
                    mPrivacyContainer.setVisibility(View.VISIBLE);
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_up_animation, R.anim.slide_down_animation);

                    transaction.show(privacyFragment);
                    transaction.commit();
                    // The picker lists the user's groups, pages and events from their first page.
                    sharePresenter.loadFeed(null, null);
                    sharePresenter.loadPosts(null, null);
                    sharePresenter.loadAlbum(null, null);

                    // When the current choice is a target, the picker is told which item is
                    // selected. shareTarget is non-null here because onItemChosen sets it whenever
                    // liveType becomes one of these types.
                    switch (liveType)
                    {
                        case LIVE_TYPE_FRIEND:
                        case LIVE_TYPE_GROUP:
                        case LIVE_TYPE_PAGE:
                        case LIVE_TYPE_EVENT:
                            privacyFragment.onSocialItem(Preconditions.checkNotNull(shareTarget));
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shows a blank profile picture until showShareResult loads the real avatar.
        GlideApp.with(context).load(R.drawable.com_facebook_profile_picture_blank_square)
                .apply(imageOptions)
                .into(mAvatarImageView);
    }
}
