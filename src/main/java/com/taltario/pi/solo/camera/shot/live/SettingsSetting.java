/*
 * Hosts the live broadcast settings panel, which stacks three child fragments: the social media
 * association form, the live summary and the privacy picker. It shows one child at a time by
 * hiding the others. Callbacks from those children arrive through the three listener interfaces it
 * implements and update shared state: liveType, the chosen SocialItem target and the chosen
 * audience. When a broadcast starts, onLiveStart turns that state into a
 * SettingsListener.onTargetChosen call to the parent fragment, which also receives paging
 * requests, sign-out and dismissal. The parent feeds loaded pages and ended sessions back through
 * the public methods, which work only after onCreateView has created the children.
 */
package com.taltario.pi.solo.camera.shot.live;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import static com.google.common.base.Preconditions.checkNotNull;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.common.social.PanoramaMedia;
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

public class SettingsSetting extends BaseFragment implements PrivacyFragment.Listener , ShotFacebookLiveSummaryFragment.SummaryListener, ShotSocialMediaAssociationFragment.ShotSocialMediaAssociationListener {
    private static final String TAG = SettingsSetting.class.getName();
    /**
     * Must be implemented by the parent fragment; attachListener enforces this when the view is
     * created.
     */
    public interface SettingsListener {
        void onClose();
        void onTargetChosen(LiveVideo.LiveType type, PanoramaMedia media, SocialItem source);
        void onPrivacyChosen(PrivacyFragment.Tab tab, PagingInfo target);
        void onLiveDismiss(LiveVideo session);
    }
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.mRootContainer)
    RelativeLayout mRootContainer;
    private ShotSocialMediaAssociationFragment socialMediaFragment;
    private ShotFacebookLiveSummaryFragment facebookSummaryFragment;
    private PrivacyFragment privacyFragment;
    private SettingsListener listener;
    /**
     * Defaults to the only-me privacy type. The friend, group, event and page types need
     * selectedTarget to be set, while the privacy types need audience.
     */
    private LiveVideo.LiveType liveType = LiveVideo.LiveType.LIVE_TYPE_PRIVACY_ONLY_ME;
    /**
     * Set only by onItemChosen. checkNotNull throws later if a target-based liveType is used
     * before any item was chosen.
     */
    private SocialItem selectedTarget;
    private Author audience;
    private Unbinder unbinder;

    /**
     * Casts the parent to SettingsListener and rethrows a failed cast with a message naming the
     * fragment. A null parent casts without error and leaves listener null.
     */
    private void attachListener(Fragment fragment) {
        try {
            listener = (SettingsListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString()
                    + " must implement ShotLiveSettingsFragmentListener!");
        }
    }

    public static SettingsSetting newInstance() {
        return new SettingsSetting();
    }

    /**
     * Hides rather than removes this fragment through the manager that holds it, so the chosen
     * target, audience and liveType survive and a later show restores the same panel. The slide
     * animations are set before the hide so they apply to it.
     */
    private void hideSelf() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_up_animation,R.anim.slide_down_animation);
        transaction.hide(this);
        transaction.commit();
    }

    /**
     * Hides the summary with no animation, unlike the other panel switches.
     */
    private void hideSummary() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.hide(facebookSummaryFragment);
        transaction.commit();
    }

    /**
     * Closing a child panel returns to the social media form.
     */
    @Override
    public void close() {
        showSocialMedia();
    }

    /**
     * Maps the item's class to a live type; for example, a GroupItem gives LIVE_TYPE_GROUP and a
     * SettingItem gives LIVE_TYPE_FRIEND. An item of any other class is still stored but leaves
     * liveType unchanged. A null item throws before any state changes.
     */
    @Override
    public void onItemChosen(SocialItem target) {
        selectedTarget = checkNotNull(target);
        if (target instanceof SettingItem) {
            liveType = LiveVideo.LiveType.LIVE_TYPE_FRIEND;
        } else if (target instanceof GroupItem) {
            liveType = LiveVideo.LiveType.LIVE_TYPE_GROUP;
        } else if (target instanceof EventItem) {
            liveType = LiveVideo.LiveType.LIVE_TYPE_EVENT;
        } else if (target instanceof PageItem) {
            liveType = LiveVideo.LiveType.LIVE_TYPE_PAGE;
        }
        socialMediaFragment.updatePrivacyText(liveType, selectedTarget);
    }

    /**
     * Forwards a page of groups to the privacy picker's onDataLoaded.
     */
    public void addPrivacyObserver(PagedResult<GroupItem> result) {
        privacyFragment.onDataLoaded(result);
    }

    /**
     * setCustomAnimations is called after the two hides, so only the showing of the summary is
     * animated. The session must be non-null, and the summary's text views must already be bound.
     */
    public void showSummary(LiveVideo liveSession) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.hide(socialMediaFragment);
        transaction.hide(privacyFragment);
        transaction.setCustomAnimations(R.anim.slide_up_animation,R.anim.slide_down_animation);
        transaction.show(facebookSummaryFragment);
        transaction.commit();
        facebookSummaryFragment.showSummary(checkNotNull(liveSession));
    }

    /**
     * Switches back to the social media form and shows the audience's user. A null audience is
     * stored before checkNotNull throws.
     */
    public void onAudienceSelected(Author audience) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.hide(facebookSummaryFragment);
        transaction.hide(privacyFragment);
        transaction.show(socialMediaFragment);
        transaction.commit();
        this.audience = audience;
        socialMediaFragment.showUser(checkNotNull(audience));
        // A null liveType falls back to friends visibility, because the switch below would throw
        // on null.
        if (liveType == null) {
            liveType = LiveVideo.LiveType.LIVE_TYPE_PRIVACY_FRIENDS;
        }
        // Target-based types label the privacy text with the chosen item, and visibility types
        // label it with the audience. For example, after a PageItem is chosen, the text is built
        // from that page rather than from the user.
        switch (liveType) {
            case LIVE_TYPE_FRIEND:
            case LIVE_TYPE_GROUP:
            case LIVE_TYPE_PAGE:
            case LIVE_TYPE_EVENT:
                socialMediaFragment.updatePrivacyText(liveType, checkNotNull(selectedTarget));
                break;
            case LIVE_TYPE_PRIVACY_PUBLIC:
            case LIVE_TYPE_PRIVACY_FRIENDS:
            case LIVE_TYPE_PRIVACY_ONLY_ME:
                socialMediaFragment.updatePrivacyText(liveType, checkNotNull(this.audience));
                break;
        }
    }

    /**
     * Passes paging requests from the privacy picker straight to the parent.
     */
    @Override
    public void loadMore(PrivacyFragment.Tab type, PagingInfo target) {
        listener.onPrivacyChosen(type, target);
    }

    /**
     * Maps the picked visibility onto the matching privacy live type, replacing any target-based
     * type, so a later onLiveStart sends the audience instead of selectedTarget. audience is
     * passed unchecked here and may still be null.
     */
    @Override
    public void onVisibilitySelected(PrivacySettingsFragment.Visibility visibility) {
        switch (checkNotNull(visibility)) {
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
        socialMediaFragment.updatePrivacyText(liveType,audience );
    }

    /**
     * Only a Facebook target starts anything; every other LiveTarget is ignored. Target-based
     * types send the chosen item and visibility types send the audience, and whichever one is
     * needed throws if null.
     */
    @Override
    public void onLiveStart(ShotSocialMediaAssociationFragment.LiveTarget liveTarget,
                            PanoramaMedia panorramaMedia) {
        switch (checkNotNull(liveTarget)) {
            case LIVE_TARGET_FACEBOOK:
                switch (checkNotNull(liveType)) {
                    case LIVE_TYPE_FRIEND:
                    case LIVE_TYPE_GROUP:
                    case LIVE_TYPE_PAGE:
                    case LIVE_TYPE_EVENT:
                        listener.onTargetChosen(liveType, panorramaMedia, checkNotNull(selectedTarget));
                        break;
                    case LIVE_TYPE_PRIVACY_PUBLIC:
                    case LIVE_TYPE_PRIVACY_FRIENDS:
                    case LIVE_TYPE_PRIVACY_ONLY_ME:
                        listener.onTargetChosen(liveType, panorramaMedia, checkNotNull(audience));
                        break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Forwards a page of PageItems to the privacy picker's onGroupsLoaded.
     */
    public void removePrivacyObserver(PagedResult<PageItem> result) {
        privacyFragment.onGroupsLoaded(result);
    }

    /**
     * Notifies the parent first, then hides this panel and the summary. A null session throws
     * before anything is hidden.
     */
    @Override
    public void onLiveDelete(LiveVideo session) {
        listener.onLiveDismiss(checkNotNull(session));
        hideSelf();
        hideSummary();
    }

    /**
     * Forwards a page of EventItems to the privacy picker's onPagesLoaded.
     */
    public void addSocialObserver(PagedResult<EventItem> result) {
        privacyFragment.onPagesLoaded(result);
    }

    /**
     * Only hides the panels and, unlike onLiveDelete, does not notify the parent.
     */
    @Override
    public void onLiveDismiss(LiveVideo session) {
        hideSelf();
        hideSummary();
    }

    /**
     * Reads the projection chosen in the social media form.
     */
    public PanoramaMedia.Projection getTargetType() {
        return socialMediaFragment.getLiveFormat();
    }

    public void refreshSocial() {
        socialMediaFragment.clearDescription();
    }

    public void reloadSocial() {
        socialMediaFragment.clearUser();
    }

    /**
     * A sign-out in a child panel closes the whole settings flow through the parent.
     */
    @Override
    public void onSignOut() {
        listener.onClose();
    }

    /**
     * Shows the privacy picker and, for target-based live types only, preselects the chosen item.
     * A null liveType throws on the switch.
     */
    @Override
    public void onPrivacyRequested() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.hide(socialMediaFragment);
        transaction.hide(facebookSummaryFragment);
        transaction.setCustomAnimations(R.anim.slide_up_animation,R.anim.slide_down_animation);
        transaction.show(privacyFragment);
        transaction.commit();
        switch (liveType) {
            case LIVE_TYPE_FRIEND:
            case LIVE_TYPE_GROUP:
            case LIVE_TYPE_PAGE:
            case LIVE_TYPE_EVENT:
                privacyFragment.onSocialItem(checkNotNull(selectedTarget));
                break;
        }
    }

    public void showSocialMedia() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.hide(privacyFragment);
        transaction.hide(facebookSummaryFragment);
        transaction.setCustomAnimations(R.anim.slide_up_animation,R.anim.slide_down_animation);
        transaction.show(socialMediaFragment);
        transaction.commit();
    }

    /**
     * Installs the toolbar as the activity's action bar with an up arrow, and enables options-menu
     * callbacks so the navigation icon reaches onOptionsItemSelected. The host activity must be an
     * AppCompatActivity or the cast throws.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shot_live_settings_frag, container, false);
        unbinder = ButterKnife.bind(this, view);
        toolbar.setNavigationIcon(R.mipmap.icn_cancel);
        toolbar.setTitle(R.string.shot_live_setting_title);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);

        // Adds all three children in one transaction, each with its own back stack entry. It hides
        // the summary and the privacy picker so only the social media form is visible at first.
        // The child fields become non-null from here on.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        socialMediaFragment = ShotSocialMediaAssociationFragment.newInstance();
        transaction.add(R.id.mShotLiveSettingFragmentPlaceHolder, socialMediaFragment);
        transaction.addToBackStack("A");
        facebookSummaryFragment = ShotFacebookLiveSummaryFragment.newInstance();
        transaction.add(R.id.mShotFacebookLiveSummaryFragmentPlaceHolder,facebookSummaryFragment);
        transaction.addToBackStack("B");
        transaction.hide(facebookSummaryFragment);
        privacyFragment = PrivacyFragment.newInstance();
        transaction.add(R.id.mShotFacebookLivePrivacyFragmentPlaceHolder, privacyFragment);
        transaction.addToBackStack("C");
        transaction.hide(privacyFragment);
        transaction.commit();
        // Runs after the children exist; the parent fragment must implement SettingsListener.
        attachListener(getParentFragment());
        return view;
    }

    @Override
    public void onDestroyView() {
        // Releases the ButterKnife bindings before teardown, so toolbar and mRootContainer are
        // null afterwards.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow arrives as android.R.id.home and hides the panel without telling
        // the parent.
        switch (item.getItemId()) {
            case android.R.id.home:
                hideSelf();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Consume all touches so they don't reach the views underneath.
        mRootContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }
}
