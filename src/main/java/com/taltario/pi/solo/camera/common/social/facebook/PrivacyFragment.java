/*
 * Hosts the privacy picker, made of four child lists for visibility options, groups, pages and
 * events. onCreateView builds each list with this fragment as its listener. Child callbacks come
 * back here and go on to a Listener taken from the parent fragment in onViewCreated. Load-more
 * requests are tagged with the Tab they came from. The parent pushes loaded results and outside
 * selections back in through the loaded methods and onSocialItem. Those methods use the child
 * fields, so they work only after onCreateView, and forwarding needs the listener from
 * onViewCreated.
 */
package com.taltario.pi.solo.camera.common.social.facebook;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.common.social.model.PagedResult;
import com.taltario.pi.solo.camera.common.social.model.PagingInfo;
import com.taltario.pi.solo.camera.common.social.model.SocialItem;
import com.taltario.pi.solo.camera.common.social.model.item.EventItem;
import com.taltario.pi.solo.camera.common.social.model.item.GroupItem;
import com.taltario.pi.solo.camera.common.social.model.item.PageItem;

public class PrivacyFragment extends BaseFragment implements PrivacyEventsFragment.EventListener
        , PrivacyGroupsFragment.GroupListener
        , PrivacyPagesFragment.PageListener
        , PrivacySettingsFragment.SettingsListener {

    private static final String TAG = PrivacyFragment.class.getName();

    @BindView(R.id.mSaveBtn)
    ImageButton mSaveBtn;

    @BindView(R.id.mBackBtn)
    ImageButton mCancelBtn;

    @BindView(R.id.mPrivacyToolbarLayout)
    RelativeLayout mPrivacyToolbarLayout;

    @BindView(R.id.mParentLayout)
    LinearLayout mParentLayout;

    @BindView(R.id.mTitleTextView)
    TextView mTitleTextView;

    private Unbinder unbinder;
    private PrivacySettingsFragment settingsFragment;
    private PrivacyGroupsFragment groupsFragment;
    private PrivacyPagesFragment pagesFragment;
    private PrivacyEventsFragment eventsFragment;
    private Listener listener;

    /**
     * Names the child list that a loadMore request comes from.
     */
    public enum Tab {
        PRIVACY,
        GROUPS,
        PAGES,
        EVENTS
    }

    /**
     * Receives the picker's choices and paging requests. The parent fragment must implement it.
     */
    public interface Listener {

        void close();

        void onItemChosen(SocialItem item);

        void loadMore(Tab tab, PagingInfo paging);

        void onVisibilitySelected(PrivacySettingsFragment.Visibility visibility);
    }

    public static PrivacyFragment newInstance() {
        return new PrivacyFragment();
    }

    /**
     * Casts the given fragment to Listener and keeps it. A fragment of another type raises
     * ClassCastException with a message. A null fragment casts without error and leaves listener
     * null, so later forwarding calls throw.
     */
    private void attachListener(Fragment fragment) {
        try {
            listener = (Listener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + " must implement FacebookPrivacySettingListener!");
        }
    }

    /**
     * Forwards an event, group or page choice to the listener after clearing the check mark in the
     * visibility list, so the two are not shown as picked together. Any other item type is
     * dropped.
     */
    private void dispatchTarget(SocialItem data) {
        if (data instanceof EventItem) {
            settingsFragment.clearSelection();
            Preconditions.checkNotNull(listener).onItemChosen(data);
        } else if (data instanceof GroupItem) {
            settingsFragment.clearSelection();
            Preconditions.checkNotNull(listener).onItemChosen(data);
        } else if (data instanceof PageItem) {
            settingsFragment.clearSelection();
            Preconditions.checkNotNull(listener).onItemChosen(data);
        }
    }

    /**
     * Shows an item as checked in the list that matches its type, without calling the listener.
     * Other types do nothing.
     */
    public void onSocialItem(SocialItem data) {
        if (data instanceof GroupItem) {
            groupsFragment.selectItem((GroupItem) data);
        } else if (data instanceof PageItem) {
            pagesFragment.selectItem((PageItem) data);
        } else if (data instanceof EventItem) {
            eventsFragment.selectItem((EventItem) data);
        }

    }

    @Override
    public void onEventSelected(EventItem data) {
        dispatchTarget(data);
    }

    /**
     * Hands a result of GroupItem entries to the groups list, which replaces its contents with it.
     */
    public void onDataLoaded(PagedResult<GroupItem> paged) {
        groupsFragment.onDataLoaded(paged);

    }

    @Override
    public void onGroupSelected(GroupItem data) {
        dispatchTarget(data);
    }

    /**
     * Takes a result of PageItem entries and hands it to the pages list.
     */
    public void onGroupsLoaded(PagedResult<PageItem> paged) {
        pagesFragment.onDataLoaded(paged);

    }

    @Override
    public void onPageSelected(PageItem data) {
        dispatchTarget(data);
    }

    /**
     * Takes a result of EventItem entries and hands it to the events list.
     */
    public void onPagesLoaded(PagedResult<EventItem> paged) {
        eventsFragment.onDataLoaded(paged);

    }

    /**
     * Tags the child's paging cursor with EVENTS so the listener can tell which list wants more.
     */
    @Override
    public void loadMoreEvents(PagingInfo paging) {
        listener.loadMore(Tab.EVENTS, paging);
    }

    @Override
    public void loadMoreGroups(PagingInfo paging) {
        listener.loadMore(Tab.GROUPS, paging);
    }

    @Override
    public void loadMorePages(PagingInfo paging) {
        listener.loadMore(Tab.PAGES, paging);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the layout and binds its views. The returned Unbinder is kept for
        // onDestroyView.
        View v = inflater.inflate(R.layout.shot_facebook_live_privacy_frag, container, false);
        unbinder = ButterKnife.bind(this, v);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Children restored from a saved state have no listener; they make way for the new ones.
        for (Fragment restored : fm.getFragments()) {
            ft.remove(restored);
        }
        // Each child gets its listener before it is added, because every child's onStart throws
        // when none was set.
        settingsFragment = PrivacySettingsFragment.newInstance();
        settingsFragment.setListener(this);
        ft.add(R.id.privacySettingContainer, settingsFragment);
        groupsFragment = PrivacyGroupsFragment.newInstance();
        groupsFragment.setListener(this);
        ft.add(R.id.privacyGroupsContainer, groupsFragment);
        pagesFragment = PrivacyPagesFragment.newInstance();
        pagesFragment.setListener(this);
        ft.add(R.id.privacyPagesContainer, pagesFragment);
        eventsFragment = PrivacyEventsFragment.newInstance();
        eventsFragment.setListener(this);
        ft.add(R.id.privacyEventsContainer, eventsFragment);
        // The removals and all four adds go in one transaction recorded on the child back stack,
        // so popping it reverses them together.
        ft.addToBackStack("");
        ft.commit();

        return v;
    }

    @Override
    public void onDestroyView() {
        // Releases the view bindings. A second unbind throws, so this must run once per bind.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onVisibilitySelected(PrivacySettingsFragment.Visibility visibility) {
        Preconditions.checkNotNull(listener).onVisibilitySelected(visibility);
    }

    /**
     * Both toolbar buttons close the picker the same way. Choices were already forwarded as they
     * were made, so save has nothing further to send.
     */
    @OnClick
    public void onToolbarBtnClicked(View view) {
        switch (view.getId()) {
            case R.id.mBackBtn:
                listener.close();
                break;
            case R.id.mSaveBtn:
                listener.close();
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // Attached here, after onCreateView built the children. A parent that is not a Listener
        // fails at once with ClassCastException.
        attachListener(getParentFragment());
        super.onViewCreated(view, savedInstanceState);
    }
}
