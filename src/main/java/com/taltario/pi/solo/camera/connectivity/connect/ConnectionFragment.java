/*
 * Lists nearby Wi-Fi Direct cameras and runs the connection flow through the view model that
 * ConnectionActivity created, since both look it up from the same activity. It observes four view
 * model streams: permission status, device list, connect status and search status. It answers them
 * with dialogs, a loading indicator, a progress bar or by finishing the activity. Tapping a device
 * either reconnects with the PIN stored for the last connected camera or asks the user for an
 * 8-digit numeric PIN. Only one dialog is kept in the dialog field, and each show method dismisses
 * the one on screen before building the next.
 */
package com.taltario.pi.solo.camera.connectivity.connect;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.collect.Lists;
import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.binding.ConnectionFragBinding;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.common.widget.ThemedDialog;
import com.taltario.pi.solo.camera.main.intro.IntroScreenActivity;

import java.util.List;

public class ConnectionFragment extends BaseFragment {

    public static final String TAG = ConnectionFragment.class.getName();
    private ConnectionFragBinding binding;
    private WiFiDirectDeviceAdapter adapter;
    /**
     * The dialog currently shown, replaced by every show method and dismissed in onDestroyView so
     * it does not outlive the view.
     */
    private MaterialDialog dialog;
    private RecyclerView recyclerView;
    private ConnectionViewModel viewModel;

    /**
     * Used for a device whose address differs from the stored one. The input accepts numbers only
     * and needs exactly 8 characters. The dialog is built non-cancelable, so the user must pick a
     * button. OK hands the typed text to connectToCamera. The tutorial button finishes this
     * activity and opens the intro screen.
     */
    private void showPasswordDialog(WifiP2pDevice device) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new ThemedDialog.Builder(context)
                .setTitle(R.string.alert_wifi_connect_password_hint_title)
                .setMessage(String.format(getResources().
                        getString(R.string.alert_wifi_connect_password_hint_message), device.deviceName))
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                .input("", "", (dialog, input) -> Log.d(TAG, "showPasswordDialog: user input"))
                .setInputLength(8, 8)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_ok)
                .setNegativeButton(R.string.alert_dialog_cancel)
                .setNeutralButton(R.string.password_dialog_tutorial)
                .onPositive((dialog, which) ->
                        viewModel.connectToCamera(device, dialog.getInputEditText().getText().toString()))
                .onNeutral((dialog, which) -> {
                    getActivity().finish();
                    Intent intent = new Intent();
                    intent.setClass(context, IntroScreenActivity.class);
                    startActivity(intent);
                })
                .show();
    }

    /**
     * Reached when discovery fails for any reason other than disabled location. Retry runs
     * searchCamera again. The other button marks direct connect as blacklisted in preferences,
     * finishes this activity and opens the system Wi-Fi settings.
     */
    private void showNoDeviceFoundDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new ThemedDialog.Builder(context)
                .setMessage(R.string.connection_no_device_found_message)
                .setCancelable(true)
                .setPositiveButton(R.string.connection_no_device_found_retry)
                .setNegativeButton(R.string.connection_no_device_found_not_found)
                .onPositive((dialog, which) -> viewModel.searchCamera())
                .onNegative((dialog, which) -> {
                    PreferencesHelper.getInstance().setDirectConnectBlacklisted(true);
                    getActivity().finish();
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                })
                .show();
    }

    /**
     * Opened by the help button, with the same layout and FAQ button as
     * showConnectionFailedDialog. Here OK has no action attached, and the stored camera address
     * and PIN are left untouched.
     */
    private void showConnectFailDialog() {
        View dialogView  = LayoutInflater.from(getContext())
                .inflate(R.layout.connection_fail_dialog, null);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new ThemedDialog.Builder(context)
                .setTitle(R.string.connection_wifi_direct_connection_fail_dialog_title)
                .setCustomView(dialogView, false)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_ok)
                .setNegativeButton(R.string.connect_retry_fail_hint_dialog_faq)
                .onNegative((dialog, which) -> {
                    // The FAQ link comes from a string resource and opens in whatever app handles
                    // ACTION_VIEW for it.
                    Uri uri = Uri.parse(getResources().getString(R.string.connect_retry_fail_hint_dialog_faq_uri));
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                })
                .show();
    }

    /**
     * Shown when the view model reports DENY_LOCATION. Settings opens this app's details page
     * through a package URI built from the package name, and does not finish the activity. Cancel
     * finishes it.
     */
    private void showLocationPermissionDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new ThemedDialog.Builder(context)
                .setMessage(R.string.shot_mode_ar_grant_location_access)
                .setCancelable(false)
                .setPositiveButton(R.string.action_settings)
                .setNegativeButton(R.string.alert_dialog_cancel)
                .onPositive((dialog, which) -> {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                })
                .onNegative((dialog, which) -> getActivity().finish())
                .show();
    }

    /**
     * Shown when discovery failed with LocationDisabledException. Both buttons finish the
     * activity, and Settings also opens the system location settings.
     */
    private void showLocationServiceDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new ThemedDialog.Builder(context)
                .setMessage(R.string.connection_location_service_disabled_message)
                .setCancelable(false)
                .setPositiveButton(R.string.action_settings)
                .setNegativeButton(R.string.alert_dialog_cancel)
                .onPositive((dialog, which) -> {
                    getActivity().finish();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                })
                .onNegative((dialog, which) -> getActivity().finish()).show();
    }

    /**
     * Called by the connect-status observer for NOT_CONNECTED, ERROR or any status that is not
     * CONNECTING or CONNECTED. OK finishes the activity, and the FAQ button opens the help link.
     */
    public void showConnectionFailedDialog() {
        View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.connection_fail_dialog, null);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new ThemedDialog.Builder(context)
                .setTitle(R.string.connection_wifi_direct_connection_fail_dialog_title)
                .setCustomView(dialogView, false)

                .setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_ok)
                .setNegativeButton(R.string.connect_retry_fail_hint_dialog_faq)
                .onPositive((dialog, which) -> getActivity().finish())
                .onNegative((dialog, which) -> {
                    Uri uri = Uri.parse(getResources().getString(R.string.connect_retry_fail_hint_dialog_faq_uri));
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }).show();

        // forget the last camera so the next attempt asks for the pin again
        PreferencesHelper.getInstance().setWifiDirectDeviceAddress("");
        PreferencesHelper.getInstance().setWifiDirectDevicePinCode("");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity rather than the fragment, so this is the instance
        // ConnectionActivity already initialized and not a fresh one.
        viewModel = ViewModelProviders.of(getActivity()).get(ConnectionViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.connection_frag, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // Closes any open dialog before the view goes away; otherwise it would stay attached to a
        // destroyed view.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.backButton.setOnClickListener(v -> getActivity().finish());
        binding.helpButton.setOnClickListener(v -> showConnectFailDialog());

        // Starts empty, and the devices observer below replaces its data with each discovery
        // result.
        adapter = new WiFiDirectDeviceAdapter(Lists.newArrayList());
        // The listener's first parameter shadows the adapter field, so the field is reached
        // through ConnectionFragment.this.
        adapter.setOnItemClickListener((adapter, view1, position) -> {
            // Any exception from the lookup, the cast or the connect call is only logged, so a
            // failed tap leaves the screen as it was.
            try {
                WifiP2pDevice device = (WifiP2pDevice) ConnectionFragment.this.adapter.getData().get(position);
                if (device != null) {
                    // reuse the stored pin for the last connected camera
                    if (device.deviceAddress.equals(PreferencesHelper.getInstance().getWifiDirectDeviceAddress())) {
                        viewModel.connectToCamera(device, PreferencesHelper.getInstance().getWifiDirectDevicePinCode());
                    } else {
                        // Any device other than the last connected camera needs a PIN typed in.
                        showPasswordDialog(device);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onViewCreated: ", e);
            }
        });

        recyclerView = binding.availableDeviceRecyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // ALL_GRANTED only logs, because init has already started the search in that case. A null
        // value is ignored.
        viewModel.getPermissionStatus().observe(this, (permission) -> {
            if (permission != null) {
                switch (permission) {
                    case PERMISSION_STATUS_ALL_GRANTED:
                        Log.d(TAG, "onViewCreated: PERMISSION_STATUS_ALL_GRANTED");
                        break;
                    case PERMISSION_STATUS_DENY_LOCATION:
                        Log.d(TAG, "onViewCreated: PERMISSION_STATUS_DENY_LOCATION");
                        showLocationPermissionDialog();
                        break;
                    case PERMISSION_LOCATION_SERVICE_DISABLED:
                        Log.d(TAG, "onViewCreated: PERMISSION_LOCATION_SERVICE_DISABLED");
                        showLocationServiceDialog();
                        break;
                    default:
                        break;
                }
            }
        });

        //update ui
        viewModel.getDevices().observe(this, (List<WifiP2pDevice> data) ->
                Preconditions.checkNotNull(adapter).setNewData(data));

        // CONNECTING shows the loading indicator. CONNECTED hides it and finishes the activity,
        // which ends the flow. NOT_CONNECTED, ERROR and any other value hide it and show the
        // failure dialog, which also clears the stored camera.
        viewModel.getConnectStatus().observe(this, (ConnectionViewModel.ConnectStatus status) -> {
            switch (status) {
                case CAMERA_CONNECT_STATUS_CONNECTING:
                    showDefaultLoading();
                    break;
                case CAMERA_CONNECT_STATUS_CONNECTED:
                    hideLoading();
                    getActivity().finish();
                    break;
                case CAMERA_CONNECT_STATUS_NOT_CONNECTED:
                case CAMERA_CONNECT_STATUS_ERROR:
                default:
                    hideLoading();
                    showConnectionFailedDialog();
                    break;
            }
        });

        // SEARCHING shows an indeterminate progress bar. COMPLETED makes the bar INVISIBLE, so it
        // keeps its layout space. NO_DEVICE_DISCOVERED only opens the retry dialog. The view
        // model's doFinally then posts COMPLETED after its error handler, and that hides the bar.
        viewModel.getSearchStatus().observe(this, (status) -> {
            switch (status) {
                case CAMERA_SEARCH_STATUS_SEARCHING:
                    binding.searchCameraProgress.setVisibility(View.VISIBLE);
                    binding.searchCameraProgress.setIndeterminate(true);
                    break;
                case CAMERA_SEARCH_STATUS_SEARCH_COMPLETED:
                    binding.searchCameraProgress.setVisibility(View.INVISIBLE);
                    binding.searchCameraProgress.setIndeterminate(false);
                    break;
                case CAMERA_SEARCH_STATUS_SEARCH_NO_DEVICE_DISCOVERED:
                    Log.d(TAG, "onViewCreated: CAMERA_SEARCH_STATUS_SEARCH_NO_DEVICE_DISCOVERED");
                    showNoDeviceFoundDialog();
                    break;
                default:
                    break;
            }
        });
    }
}
