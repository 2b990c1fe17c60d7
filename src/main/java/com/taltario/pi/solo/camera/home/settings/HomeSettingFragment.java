/*
 * Builds and drives the camera settings screen. It is a single-column RecyclerView of
 * SettingSection rows, and their SettingItem values are filled from sticky and plain EventBus
 * events while the fragment is started. Tapping a row opens a choice dialog, a child detail page,
 * the Facebook login or logout flow, a disconnect, or a help page. Confirmed choices are not
 * applied here; they are handed to the parent fragment through HomeSettingListener. onStart
 * rebuilds every item and then applies the host's current socket state, so the item fields stay
 * null until the first onStart. Only one dialog is kept at a time, and pending Rx subscriptions
 * are disposed in onDestroyView.
 */
package com.taltario.pi.solo.camera.home.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.taltario.camera.BatteryInfo;
import com.taltario.camera.CameraApi;
import com.taltario.camera.CameraApi.CameraButtonMode;
import com.taltario.camera.CameraApi.DeviceFirmware;
import com.taltario.camera.CameraApi.DeviceStatus;
import com.taltario.camera.CameraApi.DeviceStorage;
import com.taltario.camera.Callback;
import com.taltario.camera.FirmwareChangelog;
import com.taltario.pi.solo.camera.GlideApp;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.common.CameraConnectivityActivity;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.common.social.FacebookManager;
import com.taltario.pi.solo.camera.common.social.exception.AuthException;
import com.taltario.pi.solo.camera.common.social.model.Author;
import com.taltario.pi.solo.camera.common.widget.ThemedDialog;
import com.taltario.pi.solo.camera.data.CallbackHolder;
import com.taltario.pi.solo.camera.data.FlagHolder;
import com.taltario.pi.solo.camera.data.PointHolder;
import com.taltario.pi.solo.camera.data.RangeHolder;
import com.taltario.pi.solo.camera.data.RectHolder;
import com.taltario.pi.solo.camera.home.HomeActivity;
import com.taltario.pi.solo.camera.util.BatteryIconMapper;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeSettingFragment extends BaseFragment implements SettingSelectionAdapter.SettingChangeListener,
        SettingStorageDetailFragment.StorageDetailListener {
    private static final String TAG9 = HomeSettingFragment.class.getName();

    /**
     * Child detail pages are created hidden in onCreateView. Click handlers, connection changes
     * and onHiddenChanged then show or hide them in place.
     */
    private SettingStorageDetailFragment storageFragment;
    private SettingAppDetailFragment aboutAppFragment;
    private SettingDeviceDetailFragment aboutDeviceFragment;
    private Unbinder unbinder;
    /**
     * Holds the parent fragment after the cast in attachListener. It receives every confirmed
     * setting change and the help and FAQ requests.
     */
    private HomeSettingListener listener;
    /**
     * These row items are replaced by the build methods on every onStart. Event handlers and the
     * click handler always write into whichever instances are current.
     */
    private SettingItem<BatteryInfo, Integer> batteryItem;
    private SettingItem<Callback, Object> storageItem;
    private SettingItem<CameraApi, Object> cameraButtonItem;
    private SettingItem connectionItem;
    /**
     * Stays null when isPasswordEnabled() is true, because the row is then never built. Every use
     * is guarded by that same check.
     */
    private SettingItem passwordItem;
    private SettingItem<CameraApi, Object> sleepItem;
    private SettingItem<CameraApi, Object> autoPowerOffItem;
    private SettingItem<CameraApi, Object> resolutionItem;
    private SettingItem<Author, Bitmap> facebookItem;
    private SettingItem<CameraApi, Object> aboutDeviceItem;
    private SettingItem aboutAppItem;
    private SettingItem supportItem;
    private SettingItem tipsItem;
    private SettingItem flurryItem;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ActionMenuView actionMenuView;
    /**
     * Last value from the sticky PointHolder event, null until such an event arrives. The
     * about-device title reads it, and it is passed to the device detail page.
     */
    private FirmwareChangelog firmwareInfo;

    private SettingSelectionAdapter adapter;

    @BindView(R.id.mSettingRecyclerView)
    RecyclerView mSettingRecyclerView;

    /**
     * The single dialog slot. Each show method and each alert first dismisses whatever is showing
     * here before assigning a new dialog; connection changes and onDestroyView also dismiss it.
     */
    private MaterialDialog dialog;
    /**
     * Holds the disconnect chain started from the connection row. It is cleared in onDestroyView.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Weak handles to the Facebook profile, login and logout subscriptions, collected in their
     * onSubscribe callbacks and disposed in onDestroyView. A weak reference does not keep a
     * finished subscription reachable.
     */
    private List<WeakReference<Disposable>> disposableRefs = Lists.newArrayList();
    /**
     * Set in onPause and cleared once refreshSocialStatus is started from onResume or
     * onHiddenChanged.
     */
    boolean needsRefresh;
    /**
     * Counts taps on the power status row; reaching exactly 7 appends the hidden section.
     */
    int unlockCount;

    public static HomeSettingFragment newInstance() {
        return new HomeSettingFragment();
    }

    /**
     * Re-reads the Facebook profile. requireLogin must complete before logInForProfile runs; both
     * run on the io scheduler and results arrive on the main thread. Success stores the Author in
     * facebookItem, any error clears it, and doFinally redraws the list in both cases.
     */
    private void refreshSocialStatus(long delay) {
        FacebookManager.getInstance().requireLogin()
                .andThen(FacebookManager.getInstance().logInForProfile(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> adapter.notifyDataSetChanged())
                .subscribe(new SingleObserver<Author>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so onDestroyView can dispose a profile load that is still pending.
                        disposableRefs.add(new WeakReference<Disposable>(d));
                    }

                    @Override
                    public void onSuccess(Author author) {
                        // The new Author changes the row's title and profile picture on the redraw
                        // from doFinally.
                        facebookItem.setValue(author);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG9, "onError: ", e);
                        // A cleared value turns the row back into a login prompt, and the next tap
                        // starts loginFacebook.
                        facebookItem.setValue(null);
                    }
                });
    }

    /**
     * Casts the given fragment to HomeSettingListener and rethrows a ClassCastException with a
     * clearer message when it does not implement it. A null fragment casts without error and
     * leaves listener null, so the checkNotNull calls before openFaq would then throw.
     */
    private void attachListener(Fragment fragment) {
        try {
            listener = (HomeSettingListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + " must implement HomeSettingFragmentListener!");
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.home_setting_frag, container, false);
        // Binds mSettingRecyclerView; the returned Unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);

        // The toolbar and its title view belong to the host activity. Each time this view is
        // created, that toolbar is installed as the support action bar with the up arrow turned
        // off.
        toolbar = getActivity().findViewById(R.id.mHomeToolbar);
        toolbarTitle = getActivity().findViewById(R.id.mHomeToolbarTitle);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // This activity view is made invisible in onCreateOptionsMenu while this screen owns the
        // menu.
        actionMenuView = getActivity().findViewById(R.id.mAlbumMenuImportImage);

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        // This must run before any dialog confirmation or tap handler calls listener.
        attachListener(getParentFragment()); // get the parent

        // All three detail pages are added in one transaction, each to its own placeholder. Each
        // is pushed on the child back stack under its own name and hidden at once, so later taps
        // only toggle visibility with show and hide instead of recreating pages.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        storageFragment = SettingStorageDetailFragment.newInstance();
        ft.add(R.id.mStorageFragmentPlaceHolder, storageFragment);
        ft.addToBackStack("A");
        ft.hide(storageFragment);

        aboutAppFragment = SettingAppDetailFragment.newInstance();
        ft.add(R.id.mAboutAppFragmentPlaceHolder, aboutAppFragment);
        ft.addToBackStack("B");
        ft.hide(aboutAppFragment);

        aboutDeviceFragment = SettingDeviceDetailFragment.newInstance();
        ft.add(R.id.mAboutDeviceFragmentPlaceHolder, aboutDeviceFragment);
        ft.addToBackStack("C");
        ft.hide(aboutDeviceFragment);

        ft.commit();

        return view;
    }

    /**
     * Creates the adapter empty and attaches it. Rows are filled in onStart, which runs after this
     * method.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new SettingSelectionAdapter(Lists.newArrayList());
        adapter.addListener(this);
        // Header rows are ignored. For item rows, the action runs only when item.hasValue() is
        // true, and items that override hasValue to return true always react. The item id is
        // logged for every tapped item row either way.
        adapter.setOnItemClickListener((adapter1, view1, position) -> {
            if (!((SettingSection) HomeSettingFragment.this.adapter.getData().get(position)).isHeader) {
                SettingItem item = ((SettingItem) ((SettingSection) HomeSettingFragment.this.adapter.getData().get(position)).t);
                if (item.hasValue()) {
                    switch (item.getType()) {
                        case SETTING_TYPE_DEVICE_POWER_STATUS:
                            // tapping the power status seven times reveals the hidden settings
                            unlockCount ++;
                            // Only the seventh tap matches; later taps keep counting without
                            // adding the section again.
                            if (unlockCount == 7) {
                                adapter.addData(buildHiddenSettings());
                                adapter.notifyDataSetChanged();
                                Toast.makeText(context,
                                        "Hidden features are unlocked.",
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case SETTING_TYPE_DEVICE_STORAGE:
                            // Shows the storage page, then hands it the item's Callback to
                            // display.
                            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                            ft.show(storageFragment);
                            ft.commit();
                            storageFragment.updateStorageInfo(((Callback) item.getValue()));
                            break;
                        case SETTING_TYPE_DEVICE_CAMERA_BUTTON_STATUS:
                            // The dialog can preselect only these two modes, and the row is only
                            // listed in them; any other mode makes the tap do nothing.
                            switch (PreferencesHelper.getInstance().getCameraButtonMode()) {
                                case CAMERA_BUTTON_SETTING_PHOTO_ONLY:
                                case CAMERA_BUTTON_SETTING_PHOTO_VIDEO:
                                    showCameraButtonDialog();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case SETTING_TYPE_DEVICE_CONNECTION:
                            // Disconnects only when hosted by HomeActivity. The socket step
                            // completes first, then andThen runs the network step. Because
                            // subscribeOn posts the subscription to the main looper, both steps
                            // run after this handler returns, so the startActivity below is issued
                            // before them.
                            if (getActivity() instanceof HomeActivity) {
                                disposables.add(Completable.create(emitter -> {
                                            ((HomeActivity) getActivity()).disconnectSocket();
                                            emitter.onComplete();
                                        })
                                        .andThen(new Completable() {
                                            @Override
                                            protected void subscribeActual(CompletableObserver observer) {
                                                ((HomeActivity) getActivity()).disconnectFromNetwork();
                                                observer.onComplete();
                                            }
                                        })
                                        .subscribeOn(AndroidSchedulers.mainThread())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(() -> Log.d(TAG9, "device disconnected: ")));
                            }
                            // Reopens HomeActivity whether or not the disconnect chain was
                            // started.
                            startActivity(new Intent(getActivity(), HomeActivity.class));
                            break;
                        case SETTING_TYPE_DEVICE_CHANGE_PASSWORD:
                            showChangePasswordDialog();
                            break;
                        case SETTING_TYPE_DEVICE_SLEEP_MODE:
                            showSleepDialog();
                            break;
                        case SETTING_TYPE_DEVICE_AUTO_POWER_OFF:
                            showAutoPowerOffDialog();
                            break;
                        case SETTING_TYPE_DEVICE_RECORDING_RESOLUTION:
                            showResolutionDialog();
                            break;
                        case SETTING_TYPE_SOCIAL_FACEBOOK:
                            // A stored Author means the user is logged in, so the tap offers
                            // logout; with no Author the tap starts login.
                            if (item.getValue() != null) {
                                showFacebookLogoutDialog();
                            } else {
                                loginFacebook();
                            }
                            break;
                        case SETTING_TYPE_ABOUT_DEVICE:
                            // Shows the device page, then passes it the item's CameraApi and the
                            // last firmware changelog, which may still be null.
                            FragmentTransaction ft2 = getChildFragmentManager().beginTransaction();
                            ft2.show(aboutDeviceFragment);
                            ft2.commit();
                            aboutDeviceFragment.setSerialNumber(((SettingItem<CameraApi, ?>) item).getValue());
                            aboutDeviceFragment.setVersion(firmwareInfo);
                            break;
                        case SETTING_TYPE_ABOUT_APP:
                            FragmentTransaction ft3 = getChildFragmentManager().beginTransaction();
                            ft3.show(aboutAppFragment);
                            ft3.commit();
                            break;
                        case SETTING_TYPE_ABOUT_SUPPORT:
                            // Opens the FAQ address from resources with an ACTION_VIEW intent.
                            final Uri uri = Uri.parse(getResources().getString(R.string.connect_retry_fail_hint_dialog_faq_uri));
                            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            break;
                        case SETTING_TYPE_ABOUT_TIPS:
                            // checkNotNull makes a missing parent listener fail at once with a
                            // NullPointerException.
                            Preconditions.checkNotNull(listener).openFaq();
                            break;
                    }
                }
                Log.d(TAG9, "Setting item clicked: " + item.getId());
            }
        });
        // A GridLayoutManager with span count 1 lays the rows out as a single column.
        mSettingRecyclerView.setLayoutManager(new GridLayoutManager(context, 1));
        mSettingRecyclerView.setAdapter(adapter);
    }

    /**
     * Switches the camera-dependent rows between their connected and disconnected states by
     * toggling the value-set flag. On disconnect it also clears the battery and storage values.
     * The social and about rows are always marked set. Afterwards it redraws, hides the storage
     * and device pages and dismisses any dialog. Any exception, such as an item not yet built, is
     * logged and ends the update at that point.
     */
    private void updateDeviceConnectionStatus(boolean connected) {
        Log.d(TAG9, "updateDeviceConnectionStatus: connected = " + connected);

        try {
            if (connected) {
                connectionItem.setValueSet(true);
                // Same guard as in buildDeviceSettings, because passwordItem exists only when
                // isPasswordEnabled() is false.
                if (!isPasswordEnabled()) {
                    passwordItem.setValueSet(true);
                }
                sleepItem.setValueSet(true);
                autoPowerOffItem.setValueSet(true);
                resolutionItem.setValueSet(true);
                aboutDeviceItem.setValueSet(true);
                cameraButtonItem.setValueSet(true);
            } else {
                batteryItem.setValue(null);
                storageItem.setValue(null);
                connectionItem.setValueSet(false);
                if (!isPasswordEnabled()) {
                    passwordItem.setValueSet(false);
                }
                sleepItem.setValueSet(false);
                autoPowerOffItem.setValueSet(false);
                resolutionItem.setValueSet(false);
                aboutDeviceItem.setValueSet(false);
                cameraButtonItem.setValueSet(false);
            }

            facebookItem.setValueSet(true);
            aboutAppItem.setValueSet(true);
            supportItem.setValueSet(true);

            adapter.notifyDataSetChanged();

            // Both of these pages show camera data, so they are closed on every connection change.
            if (storageFragment.isVisible()) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.hide(storageFragment);
                ft.commit();
            }

            if (aboutDeviceFragment.isVisible()) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.hide(aboutDeviceFragment);
                ft.commit();
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG9, "onCameraConnectionChangedMessageEvent: ", e);
        }
    }

    /**
     * Returns the direct-connect blacklist preference. A true value leaves out the change-password
     * row.
     */
    private boolean isPasswordEnabled() {
        return PreferencesHelper.getInstance().isDirectConnectBlacklisted();
    }

    /**
     * Refreshes the Facebook state when the fragment becomes visible, or when it is hidden while a
     * refresh from onPause is still pending. Hiding it also hides all three detail pages, so the
     * next time it is shown the list is displayed without a page over it.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // For example, after onPause sets needsRefresh, a hide still refreshes once and clears the
        // flag; a second hide without another pause refreshes nothing.
        if (!hidden || needsRefresh) {
            refreshSocialStatus(1L);
            needsRefresh = false;
        }

        if (hidden) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.hide(storageFragment);
            ft.hide(aboutAppFragment);
            ft.hide(aboutDeviceFragment);
            ft.commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the social state as stale so the next resume or visibility change reloads it.
        needsRefresh = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // isVisible() is false while the fragment is hidden; the refresh then waits for
        // onHiddenChanged(false).
        if (needsRefresh && isVisible()) {
            refreshSocialStatus(5L);
            needsRefresh = false;
        }
    }

    @Override
    public void onDestroyView() {
        // Teardown steps: detach from the adapter, dismiss the dialog, dispose the subscriptions,
        // and unbind the views before the superclass call.
        adapter.removeListener(this);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Iterates over a copy, so removing entries from disposableRefs inside the loop cannot
        // cause a ConcurrentModificationException. Entries whose Disposable was already collected
        // or disposed are simply dropped.
        for (WeakReference<Disposable> ref : new CopyOnWriteArrayList<>(disposableRefs)) {
            Disposable disposable = ref.get();
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            disposableRefs.remove(ref);
        }

        // clear() disposes the disconnect chain and leaves the container usable for a later view.
        disposables.clear();
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by other screens before inflating this screen's menu. The toolbar's
        // own title is blanked in favour of the custom title view.
        menu.clear();
        inflater.inflate(R.menu.home_settnig_menu, menu);

        toolbar.setTitle("");
        toolbarTitle.setText(R.string.settings);
        actionMenuView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the help item is handled. Every selection still reaches the superclass, whose
        // result is returned.
        switch (item.getItemId()) {
            case R.id.menu_help:
                Preconditions.checkNotNull(listener).openFaq();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers for events, then rebuilds all rows from scratch. New item instances replace the
     * old ones, so a hidden section unlocked earlier is gone. When the host is a
     * CameraConnectivityActivity, its current socket state is applied at once instead of waiting
     * for the next connection event.
     */
    @Override
    public void onStart() {
        super.onStart();
        // During register, each sticky subscription below receives the most recent sticky event of
        // its type.
        EventBus.getDefault().register(this);
        // setNewData with an empty list drops the previous rows before the three sections are
        // appended in order.
        adapter.setNewData(Lists.newArrayList());
        adapter.addData(buildDeviceSettings());
        adapter.addData(buildShareSettings());
        adapter.addData(buildAboutSettings());

        if (context instanceof CameraConnectivityActivity) {
            CameraConnectivityActivity typedActivity = (CameraConnectivityActivity) context;
            boolean result = typedActivity.isSocketConnected();
            updateDeviceConnectionStatus(result);
        }
    }

    @Override
    public void onStop() {
        // Matches the register in onStart. Events posted while stopped are missed, but sticky ones
        // are delivered again on the next start.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Stores the firmware changelog for the about-device row. It does not redraw, so the title
     * changes on the next redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDeviceFirmwareMessageEvent(PointHolder holder) {
        try {
            firmwareInfo = holder.getValue();
        } catch (Exception e) {
            Log.e(TAG9, "onDeviceFirmwareMessageEvent: ", e);
        }
    }

    /**
     * Gives the same non-null CameraApi to all five camera-dependent items, then redraws. A null
     * holder value fails checkNotNull and is only logged, leaving the items unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDeviceStatusChangedMessageEvent(RangeHolder holder) {
        try {
            final CameraApi status = Preconditions.checkNotNull(holder.getValue());

            cameraButtonItem.setValue(status);
            sleepItem.setValue(status);
            autoPowerOffItem.setValue(status);
            resolutionItem.setValue(status);
            aboutDeviceItem.setValue(status);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG9, "onDeviceStatusChangedMessageEvent: ", e);
        }
    }

    /**
     * An enabled holder stores its non-null Callback and refreshes the storage page if it is open.
     * A disabled holder clears the value and closes that page. The list is redrawn in both cases.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onSDCardStatusMessageEvent(CallbackHolder holder) {
        try {
            if (Preconditions.checkNotNull(holder).isEnabled()) {
                storageItem.setValue(Preconditions.checkNotNull(holder.getCallback()));
                if (storageFragment.isVisible()) {
                    storageFragment.updateStorageInfo(storageItem.getValue());
                }
            } else {
                storageItem.setValue(null);
                if (storageFragment.isVisible()) {
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.hide(storageFragment);
                    ft.commit();
                }
            }

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG9, "onSDCardStatusMessageEvent: ", e);
        }
    }

    /**
     * Not sticky, so only events posted after registration update the row. A null BatteryInfo is
     * rejected by checkNotNull and logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBatteryStateChangedMessageEvent(RectHolder holder) {
        try {
            final BatteryInfo batteryInfo = Preconditions.checkNotNull(holder.getValue());
            if (batteryItem.getValue() != null) {
                batteryItem.setValue(batteryInfo);
                adapter.notifyDataSetChanged();
            } else {
                batteryItem.setValue(batteryInfo);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e(TAG9, "onBatteryStateChangedMessageEvent: ", e);
        }
    }

    /**
     * Sends connection changes through the same update that onStart uses.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraConnectionChangedMessageEvent(FlagHolder holder) {
        updateDeviceConnectionStatus(holder.isEnabled());
    }

    /**
     * Builds the camera section: a header, then power, storage, the optional camera-button row,
     * disconnect, the optional password row, sleep, auto power off and resolution. Each item is
     * also stored in its field so events and clicks can update it later.
     */
    private List<SettingSection> buildDeviceSettings() {
        final List<SettingSection> list = Lists.newArrayList();

        // SettingSection(true, title) makes a header row, which the click handler skips.
        list.add(new SettingSection(true, getResources().getString(R.string.settings_group_camera)));

        batteryItem = new SettingItem<BatteryInfo, Integer>(
                SettingItem.SettingType.SETTING_TYPE_DEVICE_POWER_STATUS,
                SettingItem.WidgetType.WIDGET_TYPE_IMAGE,
                getResources().getString(R.string.pref_header_camera_power_status), "", null) {

            @Override
            public void setValue(BatteryInfo val) {
                super.setValue(val);
                if (val != null) {
                    Log.d(TAG9, "setData: " + val.getLevel());
                }
            }

            // Returns -1 when no battery info is set; otherwise returns the icon that
            // BatteryIconMapper picks for the current BatteryInfo. getExtra exposes it to the
            // image widget.
            private Integer getBatteryIcon() {
                Integer res = -1;
                if (getValue() != null) {
                    Log.d(TAG9, "getExtraData: battery level = " + getValue().getLevel());
                    res = BatteryIconMapper.getIcon(getValue());
                }
                return res;
            }

            @Override
            public Object getExtra() {
                return getBatteryIcon();
            }
        };
        list.add(new SettingSection(batteryItem));

        storageItem = new SettingItem<Callback, Object>(
                SettingItem.SettingType.SETTING_TYPE_DEVICE_STORAGE,
                SettingItem.WidgetType.WIDGET_TYPE_NONE,
                getResources().getString(R.string.pref_header_memory_card_storage), "", null) {

            @Override
            public String getTitle() {
                // Shows 100 minus the reported percent, so a getPercent() of 30 gives "70%". The
                // title is empty when there is no value.
                return hasValue() ? String.format("%d%%", 100 - getValue().getPercent()) : "";
            }
        };
        list.add(new SettingSection(storageItem));

        cameraButtonItem = new SettingItem<CameraApi, Object>(
                SettingItem.SettingType.SETTING_TYPE_DEVICE_CAMERA_BUTTON_STATUS,
                SettingItem.WidgetType.WIDGET_TYPE_NONE,
                getResources().getString(R.string.setting_camera_button_mode), "", null) {

            // The text comes from the stored preference mode, not from the item's value; the value
            // only decides, through hasValue(), whether any text is shown. NONE uses the photo and
            // video label.
            @Override
            public String getTitle() {
                String res = "";
                final CameraButtonMode mode = PreferencesHelper.getInstance().getCameraButtonMode();
                if (hasValue() && mode != null) {
                    switch (mode) {
                        case CAMERA_BUTTON_SETTING_PHOTO_ONLY:
                            res = context.getResources().getString(R.string.setting_camera_button_mode_photo);
                            break;
                        case CAMERA_BUTTON_SETTING_PHOTO_VIDEO:
                        case CAMERA_BUTTON_SETTING_NONE:
                            res = context.getResources().getString(R.string.setting_camera_button_mode_photo_video);
                            break;
                    }
                }
                return res;
            }
        };

        // The row is listed only in PHOTO_ONLY or PHOTO_VIDEO mode. In any other mode the item is
        // still built, so connection updates can reach it.
        final CameraButtonMode mode = PreferencesHelper.getInstance().getCameraButtonMode();
        switch (mode) {
            case CAMERA_BUTTON_SETTING_PHOTO_ONLY:
            case CAMERA_BUTTON_SETTING_PHOTO_VIDEO:
                list.add(new SettingSection(cameraButtonItem));
                break;
        }

        connectionItem = new SettingItem(
                SettingItem.SettingType.SETTING_TYPE_DEVICE_CONNECTION,
                SettingItem.WidgetType.WIDGET_TYPE_NONE,
                getResources().getString(R.string.pref_header_camera_disconnect), "", null) { };
        list.add(new SettingSection(connectionItem));

        // When isPasswordEnabled() is true, this block is skipped and passwordItem stays null.
        if (!isPasswordEnabled()) {
            passwordItem = new SettingItem(
                    SettingItem.SettingType.SETTING_TYPE_DEVICE_CHANGE_PASSWORD,
                    SettingItem.WidgetType.WIDGET_TYPE_NONE,
                    getResources().getString(R.string.pref_header_change_wifi_password), "", null) { };
            list.add(new SettingSection(passwordItem));
        }

        sleepItem = new SettingItem<CameraApi, Object>(
                SettingItem.SettingType.SETTING_TYPE_DEVICE_SLEEP_MODE,
                SettingItem.WidgetType.WIDGET_TYPE_NONE,
                getResources().getString(R.string.pref_header_camera_auto_sleep), "", null) {

            // Reads the sleep mode from preferences. OFF shows the none label, and MINUTE_2 or
            // MINUTE_5 fills the value template with getMinutes(). There is no text without a
            // value or a stored mode.
            @Override
            public String getTitle() {
                String res = "";
                final DeviceStorage mode = PreferencesHelper.getInstance().getSleepMode();
                if (hasValue() && mode != null) {
                    switch (mode) {
                        case OFF:
                            res = context.getResources().getString(R.string.auto_sleep_none);
                            break;
                        case MINUTE_2:
                        case MINUTE_5:
                            res = String.format(context.getResources().getString(R.string.auto_sleep_value),
                                    PreferencesHelper.getInstance().getSleepMode().getMinutes());
                            break;
                    }
                }

                return res;
            }
        };
        list.add(new SettingSection(sleepItem));

        autoPowerOffItem = new SettingItem<CameraApi, Object>(
                SettingItem.SettingType.SETTING_TYPE_DEVICE_AUTO_POWER_OFF,
                SettingItem.WidgetType.WIDGET_TYPE_NONE,
                getResources().getString(R.string.pref_header_camera_auto_power_off), "", null) {

            // OFF shows the none label and MINUTE_30 fills the value template with its minutes.
            // Any other stored value, or no item value, gives an empty title.
            @Override
            public String getTitle() {
                String res = "";
                final DeviceStatus mode = PreferencesHelper.getInstance().getAutoPowerOff();
                if (hasValue() && mode != null) {
                    switch (mode) {
                        case OFF:
                            res = context.getResources().getString(R.string.power_off_none);
                            break;
                        case MINUTE_30:
                            res = String.format(context.getResources().getString(R.string.power_off_value),
                                    PreferencesHelper.getInstance().getAutoPowerOff().getMinutes());
                            break;
                    }
                }

                return res;
            }
        };
        list.add(new SettingSection(autoPowerOffItem));

        resolutionItem = new SettingItem<CameraApi, Object>(
                SettingItem.SettingType.SETTING_TYPE_DEVICE_RECORDING_RESOLUTION,
                SettingItem.WidgetType.WIDGET_TYPE_NONE,
                getResources().getString(R.string.settings_video_resolution), "", null) {

            // Maps the stored resolution to a fixed label. An unlisted value or a missing item
            // value gives an empty title.
            @Override
            public String getTitle() {
                String res = "";
                final DeviceFirmware mode = PreferencesHelper.getInstance().getVideoRecordingResolution();
                if (hasValue() && mode != null) {
                    switch (mode) {
                        case RESOLUTION_1920:
                            res = "1920x1920";
                            break;
                        case RESOLUTION_1440:
                            res = "1440x1440";
                            break;
                        case RESOLUTION_1080:
                            res = "1080x1080";
                            break;
                    }
                }

                return res;
            }
        };
        list.add(new SettingSection(resolutionItem));

        return list;
    }

    /**
     * Builds the share section with the Facebook row. That row is marked set from the start, so it
     * is usable without a camera.
     */
    private List<SettingSection> buildShareSettings() {
        final List<SettingSection> list = Lists.newArrayList();

        list.add(new SettingSection(true, getResources().getString(R.string.settings_group_share)));

        facebookItem = new SettingItem<Author, Bitmap>(
                SettingItem.SettingType.SETTING_TYPE_SOCIAL_FACEBOOK,
                SettingItem.WidgetType.WIDGET_TYPE_CIRCLE_IMAGE,
                getResources().getString(R.string.settings_facebook), "", null) {

            // Shows the logged-in user's name, or the login prompt when no Author is set.
            @Override
            public String getTitle() {
                return getValue() != null ? getValue().getName() :
                        getResources().getString(R.string.shot_live_setting_facebook_login);
            }

            // Always true, so the row reacts to taps both when logged in and when logged out.
            @Override
            public boolean hasValue() {
                return true;
            }

            // Cache for the profile picture and the URL it was loaded from.
            private Bitmap icon;
            private Object iconUrl;

            // Returns the cached bitmap for the current profile URL. When the URL differs from the
            // cached one, it starts a Glide load and returns null until that load finishes.
            // Returns null when there is no Author or no URL.
            private Bitmap loadIcon() {
                if (getValue() != null && getValue().getProfileUrl() != null) {
                    final Object url = getValue().getProfileUrl();
                    if (!url.equals(iconUrl)) {
                        iconUrl = url;
                        icon = null;
                        GlideApp.with(context)
                                .asBitmap()
                                .load(getValue().getProfileUrl())
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        // Stores the bitmap only if the URL is still current, so a
                                        // slow load for an older profile cannot overwrite a newer
                                        // one. The redraw then calls getExtra again and finds the
                                        // cached bitmap.
                                        if (url.equals(iconUrl)) {
                                            icon = resource;
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                    }
                    return icon;
                }

                return null;
            }

            @Override
            public Object getExtra() {
                return loadIcon();
            }
        };
        facebookItem.setValueSet(true);
        list.add(new SettingSection(facebookItem));

        return list;
    }

    /**
     * Builds the about section: device, app, support and tips rows. All except the device row
     * override hasValue to return true, so they react to taps regardless of connection.
     */
    private List<SettingSection> buildAboutSettings() {
        final List<SettingSection> list = Lists.newArrayList();

        list.add(new SettingSection(true, getResources().getString(R.string.settings_group_about)));

        aboutDeviceItem = new SettingItem<CameraApi, Object>(
                SettingItem.SettingType.SETTING_TYPE_ABOUT_DEVICE,
                SettingItem.WidgetType.WIDGET_TYPE_NONE,
                getResources().getString(R.string.pref_header_about_camera_pi), "", null) {

            @Override
            public String getTitle() {
                // Prefixes the firmware version with "ver. ". The title is empty until a firmware
                // event has arrived.
                return HomeSettingFragment.this.firmwareInfo != null ? "ver. " + HomeSettingFragment.this.firmwareInfo.getVersion() : "";
            }
        };
        list.add(new SettingSection(aboutDeviceItem));

        aboutAppItem = new SettingItem(
                SettingItem.SettingType.SETTING_TYPE_ABOUT_APP,
                SettingItem.WidgetType.WIDGET_TYPE_NONE,
                getResources().getString(R.string.pref_header_about_app), "",
                null) {

            @Override
            public String getTitle() {
                // Looks up the installed versionName on each call. A failed lookup is logged and
                // gives an empty title.
                String ver = "";
                try {
                    PackageInfo packageInfo = context.getApplicationContext().getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0);
                    ver = "ver. " + packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG9, "getSubtitle: ", e);
                }
                return ver;
            }

            @Override
            public boolean hasValue() {
                return true;
            }
        };
        list.add(new SettingSection(aboutAppItem));

        supportItem = new SettingItem(
                SettingItem.SettingType.SETTING_TYPE_ABOUT_SUPPORT,
                SettingItem.WidgetType.WIDGET_TYPE_NONE,
                getResources().getString(R.string.settings_support), "", null) {

            @Override
            public boolean hasValue() {
                return true;
            }
        };
        list.add(new SettingSection(supportItem));

        tipsItem = new SettingItem(
                SettingItem.SettingType.SETTING_TYPE_ABOUT_TIPS,
                SettingItem.WidgetType.WIDGET_TYPE_NONE,
                getResources().getString(R.string.settings_group_about_guide), "", null) {

            @Override
            public boolean hasValue() {
                return true;
            }
        };
        list.add(new SettingSection(tipsItem));

        return list;
    }

    /**
     * Builds the one-row hidden section that is appended after seven taps on the power row. Its
     * switch is handled in onSettingChanged.
     */
    private List<SettingSection> buildHiddenSettings() {
        final List<SettingSection> list = Lists.newArrayList();

        flurryItem = new SettingItem(
                SettingItem.SettingType.SETTING_TYPE_FLURRY_LOGGING,
                SettingItem.WidgetType.WIDGET_TYPE_SWITCH,
                "Turn off Log", "", null) {

            @Override
            public boolean hasValue() {
                return true;
            }
        };
        list.add(new SettingSection(flurryItem));

        return list;
    }

    /**
     * Opens a single-choice dialog preselected with the stored resolution. The positive button
     * starts disabled and is enabled only while the chosen index differs from the initial one, so
     * confirming always sends a change to the listener. The indices must follow the order of the
     * entries array resource.
     */
    private void showResolutionDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        int selectionDef = -1;
        // RESOLUTION_1920 maps to index 0 and RESOLUTION_1440 to index 1. Any other value leaves
        // -1, so nothing is preselected. A missing stored value fails checkNotNull before the
        // dialog is built.
        switch (Preconditions.checkNotNull(PreferencesHelper.getInstance().getVideoRecordingResolution())) {
            case RESOLUTION_1920:
                selectionDef = 0;
                break;
            case RESOLUTION_1440:
                selectionDef = 1;
                break;
        }

        // A one-element array lets the selection lambda update a value that the positive lambda
        // reads later.
        final int[] selection = {selectionDef};
        final int txSelectionDef = selectionDef;
        dialog = new ThemedDialog.Builder(context)
                .title(R.string.settings_video_resolution)
                .itemsRes(R.array.pref_settings_video_resolution_entries)
                .cancelable(false)
                .negativeText(R.string.alert_dialog_cancel)
                .positiveText(R.string.alert_dialog_ok)
                .onPositive((dialog, which) -> {
                    switch (selection[0]) {
                        case 0: // 1920x1920
                            listener.setResolution(DeviceFirmware.RESOLUTION_1920);
                            break;
                        case 1: // 1440x1440
                            listener.setResolution(DeviceFirmware.RESOLUTION_1440);
                            break;
                    }
                })
                .prepare()
                .onShow(dialogInterface -> dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false))
                .singleChoice(selectionDef, (dialog, itemView, which, text) -> {
                    selection[0] = which;

                    // For example, a stored RESOLUTION_1440 gives txSelectionDef 1. Tapping index
                    // 0 enables OK and confirming sends RESOLUTION_1920; tapping index 1 again
                    // disables OK.
                    if (which != txSelectionDef) {
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                    } else {
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                    }

                    // Returning true accepts the tapped choice as the selection.
                    return true;
                })
                .show();

    }

    /**
     * Same pattern with two inline items: PHOTO_ONLY at index 0 and PHOTO_VIDEO at index 1. A mode
     * outside these two starts with no selection, and confirming sends the choice through
     * setCameraButtonMode.
     */
    private void showCameraButtonDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        int selectionDef = -1;
        switch (PreferencesHelper.getInstance().getCameraButtonMode()) {
            case CAMERA_BUTTON_SETTING_PHOTO_ONLY:
                selectionDef = 0;
                break;
            case CAMERA_BUTTON_SETTING_PHOTO_VIDEO:
                selectionDef = 1;
                break;
        }

        final int[] selection = {selectionDef};
        final int txSelectionDef = selectionDef;
        dialog = new ThemedDialog.Builder(context)
                .title(R.string.setting_camera_button_mode)
                .items(new CharSequence[]{
                        context.getString(R.string.setting_camera_button_mode_photo),
                        context.getString(R.string.setting_camera_button_mode_photo_video)})
                .cancelable(false)
                .negativeText(R.string.alert_dialog_cancel)
                .positiveText(R.string.alert_dialog_ok)
                .onPositive((dialog, which) -> {
                    switch (selection[0]) {
                        case 0:
                            listener.setCameraButtonMode(CameraButtonMode.CAMERA_BUTTON_SETTING_PHOTO_ONLY);
                            break;
                        case 1:
                            listener.setCameraButtonMode(CameraButtonMode.CAMERA_BUTTON_SETTING_PHOTO_VIDEO);
                            break;
                    }
                })
                .prepare()
                .onShow(dialogInterface -> dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false))
                .singleChoice(selectionDef, (dialog, itemView, which, text) -> {
                    selection[0] = which;

                    if (which != txSelectionDef) {
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                    } else {
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                    }

                    return true;
                })
                .show();
    }

    /**
     * Maps MINUTE_2, MINUTE_5 and OFF to indices 0, 1 and 2 of the auto sleep entries array. The
     * chosen DeviceStorage value is sent through setSleepTimeout.
     */
    private void showSleepDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        int selectionDef = -1;
        switch (Preconditions.checkNotNull(PreferencesHelper.getInstance().getSleepMode())) {
            case MINUTE_2:
                selectionDef = 0;
                break;
            case MINUTE_5:
                selectionDef = 1;
                break;
            case OFF:
                selectionDef = 2;
                break;
        }

        final int[] selection = {selectionDef};
        final int txSelectionDef = selectionDef;
        dialog = new ThemedDialog.Builder(context)
                .title(R.string.pref_header_camera_auto_sleep)
                .itemsRes(R.array.pref_settings_auto_sleep_entries)
                .cancelable(false)
                .negativeText(R.string.alert_dialog_cancel)
                .positiveText(R.string.alert_dialog_ok)
                .onPositive((dialog, which) -> {
                    switch (selection[0]) {
                        case 0:
                            listener.setSleepTimeout(DeviceStorage.MINUTE_2);
                            break;
                        case 1:
                            listener.setSleepTimeout(DeviceStorage.MINUTE_5);
                            break;
                        case 2:
                            listener.setSleepTimeout(DeviceStorage.OFF);
                            break;
                    }
                })
                .prepare()
                .onShow(dialogInterface -> dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false))
                .singleChoice(selectionDef, (dialog, itemView, which, text) -> {
                    selection[0] = which;

                    // For example, a stored OFF gives index 2. Choosing 0 enables OK, and
                    // confirming sends MINUTE_2.
                    if (which != txSelectionDef) {
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                    } else {
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                    }

                    return true;
                })
                .show();
    }

    /**
     * Offers two choices, MINUTE_30 at index 0 and OFF at index 1, and sends the confirmed one
     * through setAutoPowerOff. A missing stored value fails checkNotNull before the dialog opens.
     */
    private void showAutoPowerOffDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        int selectionDef = -1;
        switch (Preconditions.checkNotNull(PreferencesHelper.getInstance().getAutoPowerOff())) {
            case MINUTE_30:
                selectionDef = 0;
                break;
            case OFF:
                selectionDef = 1;
                break;
        }

        final int[] selection = {selectionDef};
        final int txSelectionDef = selectionDef;
        dialog = new ThemedDialog.Builder(context)
                .title(R.string.pref_header_camera_auto_power_off)
                .itemsRes(R.array.pref_settings_auto_power_off_entries)
                .cancelable(false)
                .negativeText(R.string.alert_dialog_cancel)
                .positiveText(R.string.alert_dialog_ok)
                .onPositive((dialog, which) -> {
                    switch (selection[0]) {
                        case 0:
                            listener.setAutoPowerOff(DeviceStatus.MINUTE_30);
                            break;
                        case 1:
                            listener.setAutoPowerOff(DeviceStatus.OFF);
                            break;
                    }
                })
                .prepare()
                .onShow(dialogInterface -> dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false))
                .singleChoice(selectionDef, (dialog, itemView, which, text) -> {
                    selection[0] = which;

                    if (which != txSelectionDef) {
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                    } else {
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                    }

                    return true;
                })
                .show();
    }

    /**
     * Shows a dialog with two password fields. Its confirm button is enabled only when the entry
     * is acceptable, and confirming hands the first field's text to setDevicePassword. The
     * watchers and the reveal checkbox are wired in onShow, where the custom view's widgets are
     * looked up from the shown dialog.
     */
    private void showChangePasswordDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new ThemedDialog.Builder(context)
                .title(R.string.insert_new_password)
                .customView(R.layout.home_setting_change_device_password_dialog_layout, true)
                .cancelable(false)
                .negativeText(R.string.alert_dialog_cancel)
                .positiveText(R.string.alert_dialog_yes)
                .onPositive((dialog1, which) -> {
                    // Reads only the first field; the repeat field only controls the button.
                    EditText et = dialog1.getCustomView().findViewById(R.id.mNewPassword);
                    listener.setDevicePassword(et.getText().toString());
                })
                .onShow(dialog1 -> {
                    // The positive button starts disabled and the mismatch warning starts hidden.
                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);

                    final TextView warning = dialog.getCustomView().findViewById(R.id.mWarnPasswordMismatch);
                    warning.setVisibility(View.INVISIBLE);

                    final EditText password = dialog.getCustomView().findViewById(R.id.mNewPassword);
                    final EditText repeatPassword = dialog.getCustomView().findViewById(R.id.mNewPasswordReentry);

                    password.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Accepts 8 to 64 characters with no whitespace. "abc" or "pass word"
                            // disables the repeat field, and "abcdefgh" enables it. OK is enabled
                            // only when the repeat field is enabled and already holds the same
                            // text, so editing the first field after a match disables OK again.
                            if (s.toString().matches("[\\S]{8,64}")) {
                                repeatPassword.setEnabled(true);
                            } else {
                                repeatPassword.setEnabled(false);
                            }
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(repeatPassword.isEnabled()
                                    && repeatPassword.getText().toString().equals(s.toString()));
                        }
                    });

                    repeatPassword.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Enables OK and hides the warning when the repeat text is non-empty
                            // and equal to the first field. Otherwise it disables OK and shows the
                            // warning.
                            if (s.length() > 0 && password.getText().toString().equals(s.toString())) {
                                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                                warning.setVisibility(View.INVISIBLE);
                            } else {
                                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                                warning.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    final CheckBox showPassword = dialog.getCustomView().findViewById(R.id.mRevealPassword);
                    // When checked, both fields show plain text; when unchecked, both are masked
                    // again.
                    showPassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked) {
                            password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            repeatPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        } else {
                            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            repeatPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                    });
                })
                .show();
    }

    /**
     * Asks for confirmation, then logs out on the io scheduler with the loading indicator shown on
     * subscribe and hidden in doFinally. Completion clears the Author and redraws, so the row
     * becomes a login prompt again. An error is only logged and leaves the row unchanged.
     */
    private void showFacebookLogoutDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new ThemedDialog.Builder(context)
                .message(R.string.settings_facebook_logout_confirm)
                .cancelable(false)
                .negativeText(R.string.alert_dialog_cancel)
                .positiveText(R.string.alert_dialog_yes)
                .onPositive((dialog1, which) -> FacebookManager.getInstance().logOut()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(new Consumer<Disposable>() {
                            @Override
                            public void accept(Disposable disposable) throws Exception {
                                showDefaultLoading();
                            }
                        })
                        .doFinally(() -> hideLoading())
                        .subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                disposableRefs.add(new WeakReference<Disposable>(d));
                            }

                            @Override
                            public void onComplete() {
                                facebookItem.setValue(null);
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(TAG9, "onError: ", e);
                            }
                        }))
                .show();
    }

    /**
     * Logs in on the io scheduler behind the loading indicator. Success stores the Author and
     * redraws. An AuthException replaces any open dialog with the internet-disconnected alert;
     * other errors are only logged.
     */
    private void loginFacebook() {
        FacebookManager.getInstance().logIn(context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) disposable -> showDefaultLoading())
                .doFinally(() -> hideLoading())
                .subscribe(new SingleObserver<Author>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposableRefs.add(new WeakReference<Disposable>(d));
                    }

                    @Override
                    public void onSuccess(Author author) {
                        facebookItem.setValue(author);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG9, "onError: ", e);
                        if (e instanceof AuthException) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            dialog = new ThemedDialog.Builder(context)
                                    .message(R.string.alert_internet_disconnected)
                                    .cancelable(false)
                                    .positiveText(R.string.alert_dialog_ok)
                                    .show();
                        }
                    }
                });
    }

    /**
     * Handles switch rows reported by the adapter; only the hidden logging row is acted on. The
     * preference stores the inverse of the switch, so switching it on disables logging. The app
     * then shows the reopen notice, and OK ends the process with System.exit(0).
     */
    @Override
    public void onSettingChanged(SettingItem.SettingType id, boolean val) {
        switch (id) {
            case SETTING_TYPE_FLURRY_LOGGING:
                PreferencesHelper.getInstance().setFlurryAnalyticLogEnabled(!val);
                Log.d(TAG9, "Setting flurry log: turn off = " + val);
                Toast.makeText(context, "Setting flurry log off =" + val, Toast.LENGTH_SHORT).show();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                dialog = new ThemedDialog.Builder(context)
                        .message(R.string.settings_reopen_app)
                        .cancelable(false)
                        .positiveText(R.string.alert_dialog_ok)
                        .onPositive((dialog1, which) -> System.exit(0))
                        .show();
                break;
        }
    }

    /**
     * Callback from the storage detail page, forwarded to the listener's openHelp.
     */
    @Override
    public void formatStorage() {
        listener.openHelp();
    }

    /**
     * Implemented by the parent fragment, as checked in attachListener. The setters receive only
     * values the user confirmed in a dialog. openFaq comes from the help menu item and the tips
     * row, and openHelp comes from the storage page.
     */
    public interface HomeSettingListener {
        void openHelp();

        void openFaq();

        void setAutoPowerOff(DeviceStatus deviceStatus);

        void setCameraButtonMode(CameraButtonMode mode);

        void setSleepTimeout(DeviceStorage deviceStorage);

        void setResolution(DeviceFirmware deviceFirmware);

        void setDevicePassword(String password);
    }
}
