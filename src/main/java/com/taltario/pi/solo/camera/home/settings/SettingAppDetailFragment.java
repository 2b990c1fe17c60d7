/*
 * Shows a full-screen page with the app's version and a license entry on top of the settings list.
 * onCreateView binds the layout, takes over the host activity's toolbar and builds one
 * MarkdownView that every later license dialog reuses, and onViewCreated fills in the version.
 * Tapping the license entry reads a markdown asset on an I/O thread, caches it and shows it in a
 * modal dialog on the main thread, with a loading indicator around the work. The dialog and the
 * subscriptions are kept in fields so onDestroyView can dismiss and dispose them before it unbinds
 * the views.
 */
package com.taltario.pi.solo.camera.home.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.common.widget.ThemedDialog;

import us.feras.mdv.MarkdownView;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SettingAppDetailFragment extends BaseFragment {
    private static final String TAG = SettingStorageDetailFragment.class.getName();

    @BindView(R.id.mVersionNumber)
    TextView mVersionNumber;
    @BindView(R.id.mRootContainer)
    LinearLayout mRootContainer;

    private Unbinder unbinder;
    private Toolbar toolbar;
    private ActionMenuView actionMenuView;

    private TextView toolbarTitle;

    /**
     * The license dialog shown last; each tap replaces it, and it is dismissed when the view is
     * destroyed.
     */
    private MaterialDialog dialog;

    /**
     * Weak references keep this list from holding a finished subscription alive; onDestroyView
     * disposes whatever is still reachable and then empties the list.
     */
    private List<WeakReference<Disposable>> disposables = Lists.newArrayList();

    /**
     * Created anew in each onCreateView and reused as the custom view of every license dialog.
     */
    private MarkdownView licenseView;

    /**
     * Set only after a complete read succeeds, so later taps reuse it instead of reading the asset
     * again.
     */
    private LicenseContent license;

    public static SettingAppDetailFragment newInstance() {
        return new SettingAppDetailFragment();
    }

    /**
     * Hides the fragment instead of removing it, so it stays attached and can be shown again; the
     * commit runs asynchronously.
     */
    private void closeDetail() {
        toolbar.setNavigationIcon(null);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.hide(this);
        transaction.commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Empties the shared toolbar's menu and hides the activity's action menu; the cancel icon
        // set here replaces the back icon set in onCreateView.
        menu.clear();
        toolbar.setTitle("");
        toolbarTitle.setText(R.string.settings);
        actionMenuView.setVisibility(View.INVISIBLE);
        toolbar.setNavigationIcon(R.mipmap.icn_cancel);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_setting_detail_app_frag, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        // These views belong to the host activity, which must be an AppCompatActivity that
        // contains these ids; making the toolbar the support action bar sends its home button to
        // onOptionsItemSelected.
        toolbar = getActivity().findViewById(R.id.mHomeToolbar);
        toolbar.setNavigationIcon(R.mipmap.icn_back_white);
        toolbarTitle = getActivity().findViewById(R.id.mHomeToolbarTitle);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionMenuView = getActivity().findViewById(R.id.mAlbumMenuImportImage);
        setHasOptionsMenu(true);

        // Built in code, not inflated, and sized to fill its parent, with pinch zoom on and the
        // on-screen zoom buttons hidden.
        licenseView = new MarkdownView(context);
        licenseView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        licenseView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        licenseView.getSettings().setBuiltInZoomControls(true);
        licenseView.getSettings().setDisplayZoomControls(false);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Dismissed first so the dialog's window does not outlive the fragment's view.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Loops over a copy because removing from disposables while iterating it directly would
        // throw ConcurrentModificationException; each reference is removed whether or not its
        // disposable was already collected.
        for (WeakReference<Disposable> reference : new CopyOnWriteArrayList<>(disposables)) {
            Disposable disposable = reference.get();
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            disposables.remove(reference);
        }

        // Sets the bound fields to null; a second call throws IllegalStateException.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                closeDetail();
            }
            break;
        }
        // Also runs after closeDetail, so the result always comes from the superclass and this
        // handler never returns true itself.
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.mLicense)
    void onShowLicense() {
        // The asset read runs on the I/O scheduler and the result arrives on the main thread; the
        // loading indicator appears on subscribe and doFinally hides it after success, error or
        // disposal.
        Single
                .create((SingleOnSubscribe<Object>) emitter -> {
                    // Read the license text from the assets once and reuse it afterwards
                    if (license == null) {
                        try (BufferedInputStream inputStream = new BufferedInputStream(
                                context.getApplicationContext().getAssets().open("license/legal.md"))) {

                            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                                // Copies one byte per read call; the buffered stream keeps each
                                // call cheap, and toString later decodes the bytes with the
                                // platform default charset.
                                int data = inputStream.read();
                                while (data != -1) {
                                    outputStream.write((byte) data);
                                    data = inputStream.read();
                                }

                                // The cache is set only once the whole file has been copied, so a
                                // failed read leaves license null and the next tap tries again.
                                license = new LicenseContent();
                                license.setContent(outputStream.toString());
                                emitter.onSuccess(license);
                            }
                        }
                        catch (IOException exception) {
                            // Ends in onError below, which only logs, so no dialog opens.
                            emitter.onError(exception);
                        }
                    }
                    else {
                        emitter.onSuccess(license);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        showDefaultLoading();
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        hideLoading();
                    }
                })
                .subscribe(new SingleObserver() {
                    public void showLicenseDialog(LicenseContent licenseContent) {
                        // getBaseUrl returns null here, because only the content is ever set on
                        // LicenseContent.
                        licenseView.loadMarkdown(licenseContent.getContent(), licenseContent.getBaseUrl());
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        // Not cancelable, so the dialog closes only through its OK button.
                        dialog = new ThemedDialog.Builder(context)
                                .customView(licenseView, false)
                                .cancelable(false)
                                .positiveText(R.string.alert_dialog_ok)
                                .show();
                    }

                    @Override
                    public void onSuccess(Object licenseContent) {
                        showLicenseDialog((LicenseContent) licenseContent);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registers the subscription so onDestroyView can dispose it if the read
                        // is still running.
                        disposables.add(new WeakReference<>(d));
                    }
                });

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Swallow touches so they don't reach the views underneath this overlay
        mRootContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        try {
            // Reads this app's own package info with no extra flags; if the lookup fails, the
            // label keeps its layout text and the error is only logged.
            PackageInfo packageInfo = context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            mVersionNumber.setText("ver. " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getSubtitle: ", e);
        }

    }

    /**
     * Holds the license markdown and a second string that is passed to loadMarkdown; because it is
     * a non-static inner class, each instance keeps a reference to its fragment.
     */
    class LicenseContent {
        private String content;
        private String baseUrl;
        public String getBaseUrl() {
            return baseUrl;
        }
        public void setContent(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }
}
