/*
 * Shows the signed-in account's name and avatar in a panel where the user can pick a privacy or
 * target label, switch the stream projection, type a description, and start a live session or sign
 * out. The parent fragment must implement ShotSocialMediaAssociationListener. onCreateView binds
 * the views and casts the parent to that listener, and the click handlers forward privacy, start
 * and sign-out requests to it. The parent pushes state back through showUser, clearUser,
 * clearDescription and updatePrivacyText. The loggedIn flag is set by showUser and cleared by
 * clearDescription, and it gates the privacy and start clicks.
 */
package com.taltario.pi.solo.camera.shot.live;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.GlideApp;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.common.social.model.item.EventItem;
import com.taltario.pi.solo.camera.common.social.model.item.GroupItem;
import com.taltario.pi.solo.camera.common.social.model.item.PageItem;
import com.taltario.pi.solo.camera.common.social.model.item.SettingItem;
import com.taltario.pi.solo.camera.common.social.model.Author;
import com.taltario.pi.solo.camera.common.social.model.LiveVideo;
import com.taltario.pi.solo.camera.common.social.model.SocialItem;
import com.taltario.pi.solo.camera.common.social.PanoramaMedia;

import de.hdodenhof.circleimageview.CircleImageView;

public class ShotSocialMediaAssociationFragment extends BaseFragment {

    private static final String TAG = ShotSocialMediaAssociationFragment.class
            .getName();

    @BindView(R.id.mAvatar)
    CircleImageView mAvatar;

    @BindView(R.id.mUserFullName)
    TextView mUserFullName;

    @BindView(R.id.mStartLiveSession)
    ImageButton mStartLiveSession;

    @BindView(R.id.mLogoutFacebook)
    TextView mLogoutFacebook;

    @BindView(R.id.mLiveDescription)
    EditText mLiveDescription;

    @BindView(R.id.mFacebookPrivacy)
    TextView mFacebookPrivacy;

    @BindView(R.id.mFormatChangeBtn)
    ImageButton mFormatChangeBtn;

    @BindView(R.id.mLiveFormatTextView)
    TextView mLiveFormatTextView;

    @BindView(R.id.mLiveFormatLayout)
    RelativeLayout mLiveFormatLayout;

    /**
     * Starts at WIDE_ANGLE and changes only in changeLiveFormat; startLiveSession copies it into
     * the media it sends.
     */
    private PanoramaMedia.Projection liveFormat = PanoramaMedia.Projection.WIDE_ANGLE;

    /**
     * startLiveSession sends LIVE_TARGET_FACEBOOK, the only constant, to onLiveStart.
     */
    public enum LiveTarget {
        LIVE_TARGET_FACEBOOK
    };

    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView.
     */
    private Unbinder unbinder;

    private ShotSocialMediaAssociationListener listener;

    private Author user;

    /**
     * True from showUser until clearDescription; while false, privacy and start clicks are
     * ignored, but sign-out still reaches the listener.
     */
    private boolean loggedIn;

    public ShotSocialMediaAssociationFragment() {
    }

    public static ShotSocialMediaAssociationFragment newInstance() {
        return new ShotSocialMediaAssociationFragment();
    }

    /**
     * A parent that does not implement the listener is rethrown with a message naming it; a null
     * parent passes the cast and leaves listener null.
     */
    private void attachListener(Fragment fragment) {

        try {
            listener = (ShotSocialMediaAssociationListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString()
                    + " must implement ShotSocialMediaAssociationListener!");
        }
    }

    public interface ShotSocialMediaAssociationListener {
        void onPrivacyRequested();

        void onSignOut();

        void onLiveStart(LiveTarget target, PanoramaMedia panoramaMedia);
    }

    /**
     * The four target types (friend, group, page, event) show the key of an item of the matching
     * class, and the three privacy types show a fixed string and ignore item. A null type throws
     * NullPointerException from checkNotNull. A null or mismatched item leaves the label
     * unchanged, and fails only when assertions are enabled.
     */
    public void updatePrivacyText(LiveVideo.LiveType type, SocialItem item) {
        switch (Preconditions.checkNotNull(type)) {
            case LIVE_TYPE_FRIEND:
                if (item instanceof SettingItem) {
                    mFacebookPrivacy.setText(((SettingItem) item).getKey());
                } else {
                    assert false : "should not reach this line";
                }
                break;

            case LIVE_TYPE_GROUP:
                if (item instanceof GroupItem) {
                    mFacebookPrivacy.setText(((GroupItem) item).getKey());
                } else {
                    assert false : "should not reach this line";
                }
                break;

            case LIVE_TYPE_PAGE:
                if (item instanceof PageItem) {
                    mFacebookPrivacy.setText(((PageItem) item).getKey());
                } else {
                    assert false : "should not reach this line";
                }
                break;

            case LIVE_TYPE_EVENT:
                if (item instanceof EventItem) {
                    mFacebookPrivacy.setText(((EventItem) item).getKey());
                } else {
                    assert false : "should not reach this line";
                }
                break;

            case LIVE_TYPE_PRIVACY_PUBLIC:
                mFacebookPrivacy
                        .setText(
                                getResources()
                                        .getString(
                                                R.string.shot_live_setting_facebook_privacy_public));
                break;

            case LIVE_TYPE_PRIVACY_FRIENDS:
                mFacebookPrivacy
                        .setText(
                                getResources()
                                        .getString(
                                                R.string.shot_live_setting_facebook_privacy_friends));
                break;

            case LIVE_TYPE_PRIVACY_ONLY_ME:
                mFacebookPrivacy
                        .setText(
                                getResources()
                                        .getString(
                                                R.string.shot_live_setting_facebook_privacy_private));
                break;

        }

    }

    /**
     * A null user throws before any view changes, but a null profile URL throws after the name is
     * already set. The avatar is loaded with avatarOptions, and the sign-out link becomes visible.
     */
    public void showUser(Author user) {
        this.user = Preconditions.checkNotNull(user);
        mUserFullName.setText(user.getName());
        GlideApp.with(context)
                .load(Uri.parse(Preconditions.checkNotNull(user.getProfileUrl())
                        .toString()))
                .fallback(R.drawable.com_facebook_profile_picture_blank_square)
                .apply(avatarOptions).into(mAvatar);

        mLogoutFacebook.setVisibility(View.VISIBLE);
        loggedIn = true;
    }

    public PanoramaMedia.Projection getLiveFormat() {
        return liveFormat;
    }

    /**
     * Bound to both the button and its surrounding layout. For example, WIDE_ANGLE becomes
     * EQUIRECTANGULAR with icn_director_default and the equirectangular label. Any other
     * projection value leaves the state and views unchanged.
     */
    @OnClick({R.id.mFormatChangeBtn, R.id.mLiveFormatLayout})
    void changeLiveFormat() {
        switch (liveFormat) {
            case EQUIRECTANGULAR:
                liveFormat = PanoramaMedia.Projection.WIDE_ANGLE;
                mFormatChangeBtn
                        .setImageResource(R.mipmap.icn_director_rectilinear);
                mLiveFormatTextView
                        .setText(getString(R.string.shot_live_setting_format_wide_angle));
                break;
            case WIDE_ANGLE:
                liveFormat = PanoramaMedia.Projection.EQUIRECTANGULAR;
                mFormatChangeBtn
                        .setImageResource(R.mipmap.icn_director_default);
                mLiveFormatTextView
                        .setText(getString(R.string.shot_live_setting_format_equirectangular));
                break;
            default:
                break;
        }
    }

    /**
     * Also clears loggedIn, so privacy and start clicks stay blocked until the next showUser.
     */
    public void clearDescription() {
        loggedIn = false;
        mLiveDescription.getText().clear();
    }

    /**
     * Resets only the name and avatar; loggedIn and the sign-out link's visibility keep their
     * values.
     */
    public void clearUser() {
        mUserFullName.setText("");
        GlideApp.with(context)
                .load(R.drawable.com_facebook_profile_picture_blank_square)
                .apply(avatarOptions).into(mAvatar);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.shot_social_media_association_frag, container, false);

        // Views must be bound before the listener is attached, since any bound click handler uses
        // listener.
        unbinder = ButterKnife.bind(this, rootView);
        getChildFragmentManager().beginTransaction().commit();

        // Runs again each time the view is created, so the listener is looked up again on each
        // view creation.
        attachListener(getParentFragment());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clears the bound view fields and their click listeners; after this, methods that touch
        // views must not be called until the view is created again.
        unbinder.unbind();
        super.onDestroyView();
    }

    @OnClick(R.id.mFacebookPrivacySelector)
    void setPrivacy() {
        // Ignored until showUser has marked the user as logged in.
        if (loggedIn) {
            listener.onPrivacyRequested();
        }
    }

    @OnClick(R.id.mStartLiveSession)
    void startLiveSession() {
        if (loggedIn) {
            // A new media object is built on each press, and its title is the current description,
            // which may be empty.
            PanoramaMedia photo = new PanoramaMedia();
            photo.setProjection(liveFormat);
            photo.setTitle(mLiveDescription.getText().toString());
            listener.onLiveStart(LiveTarget.LIVE_TARGET_FACEBOOK, photo);
        }
    }

    @OnClick(R.id.mLogoutFacebook)
    void signOutFacebook() {
        // Clears the description and loggedIn before notifying, so no start or privacy click is
        // honoured while sign-out is in progress.
        clearDescription();
        listener.onSignOut();
    }

    /**
     * Shared by every avatar load: centre crop at a fixed 200 by 200 pixel size.
     */
    private final RequestOptions avatarOptions = new RequestOptions().centerCrop()
            .override(200, 200);

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shows the blank profile picture until showUser loads the real one.
        GlideApp.with(context)
                .load(R.drawable.com_facebook_profile_picture_blank_square)
                .apply(avatarOptions).into(mAvatar);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the sign-out link on every resume, keeping its layout space; only a later showUser
        // makes it visible again.
        mLogoutFacebook.setVisibility(View.INVISIBLE);
    }
}
