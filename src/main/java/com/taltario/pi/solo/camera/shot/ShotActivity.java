/*
 * Hosts the shot screen: it creates or reuses a ShotFragment in the content frame, builds a
 * ShotPresenter around it and passes camera events from the connection base class to that
 * presenter. The microphone permission is requested at creation. A denial disconnects the socket
 * and shows a dialog that cannot be cancelled and leads to the app's system settings page.
 * permissionHelper is created during onCreate and is also used by onSocketShutdown, which closes
 * the screen only when the permission is held.
 */
package com.taltario.pi.solo.camera.shot;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.runtime.permissions.PermissionChecker;
import com.taltario.camera.BatteryInfo;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.CameraConnectivityActivity;
import com.taltario.pi.solo.camera.common.widget.ThemedDialog;
import com.taltario.pi.solo.camera.connectivity.PiSoloConnection;
import com.taltario.pi.solo.camera.data.ClassNameHolderSubclass;
import com.taltario.pi.solo.camera.util.FragmentHelper;

import io.reactivex.Observer;

import org.greenrobot.eventbus.EventBus;

public class ShotActivity extends CameraConnectivityActivity {

    private ShotFragment shotFragment;
    /**
     * Typed as the view side of the contract but holds a ShotPresenter. Every camera event goes
     * through it.
     */
    private ShotContract.ShotView presenter;
    private MaterialDialog permissionDialog;
    private PermissionChecker permissionHelper = null;

    @Override
    public void onSocketMessage(String line) {
    }

    @Override
    public void onCameraConnected() {

    }

    /**
     * Depends on permissionHelper being created in onCreate. When the permission is missing, the
     * activity is not finished here.
     */
    @Override
    public void onSocketShutdown() {
        Log.d(className, "onDisconnected: ");
        if (permissionHelper.isGranted(Manifest.permission.RECORD_AUDIO)) {
            finish();
        }
    }

    /**
     * Each listed event maps to one presenter or fragment call, and events not listed are ignored.
     * The payload is unboxed to int only for POWER_LEVEL_CHANGED, so that event must carry an
     * Integer.
     */
    @Override
    public void onData(PiSoloConnection.CameraEvent cameraEvent, Object payload) {
        switch (cameraEvent) {
            case POWER_LEVEL_CHANGED:
                presenter.setZoom((int) payload);
                break;
            case BATTERY_TEMPERATURE_NORMAL:
                presenter.setFilter(BatteryInfo.BatteryTemperature.BATTERY_TEMPERATURE_NORMAL);
                break;
            case BATTERY_TEMPERATURE_WARNING:
                presenter.setFilter(BatteryInfo.BatteryTemperature.BATTERY_TEMPERATURE_WARNING);
                break;
            case BATTERY_TEMPERATURE_OVERHEAT:
                presenter.setFilter(BatteryInfo.BatteryTemperature.BATTERY_TEMPERATURE_OVERHEAT);
                break;
            case SD_CARD_INSERTED:
                presenter.setMuted(true);
                break;
            case SD_CARD_REMOVED:
                presenter.setMuted(false);
                break;
            case CAMERA_STATUS_STANDBY:
                // Posts this activity's class on the default EventBus. Nothing in this class
                // reacts to it.
                EventBus.getDefault().post(new ClassNameHolderSubclass(ShotActivity.class));
                break;
            case CAMERA_TAKE_PICTURE:
                presenter.runSnapshotCountdown();
                break;
            case CAMERA_RECORDING:
                presenter.startVideoShooting();
                break;
            case CAMERA_STOP_RECORDING:
                presenter.stopVideoShooting();
                break;
            case SHOTING_BUTTON_PRESSED:
                // Observes an already completed Completable on the main thread, so the fragment
                // callback runs on the Android UI thread whatever thread delivered the event.
                io.reactivex.Completable.complete()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(() -> shotFragment.onShootingButtonPressed());
                break;
            case RTSP_STREAM_STOP:
                presenter.setConnectionState(ShotContract.LiveConnectionState.CONNECTING);
                break;
            case RTSP_STREAM_PLAY:
                presenter.setConnectionState(ShotContract.LiveConnectionState.PLAYING);
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The presenter gets the result after the base class has handled it.
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableImmersiveMode();

        setContentView(R.layout.shot_act);
        // After recreation the fragment manager already holds the fragment, so a new one is added
        // only the first time.
        shotFragment = (ShotFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        if (shotFragment == null) {
            // Create the fragment
            shotFragment = ShotFragment.newInstance();
            FragmentHelper.addFragmentToActivity(getSupportFragmentManager(), shotFragment, R.id.contentFrame);
        }

        // Runs before the presenter is built, so permissionHelper exists once onCreate returns.
        requestAudioPermission();
        presenter = new ShotPresenter(shotFragment, this);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that is still showing so it is not left attached to the window of a
        // destroyed activity.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        super.onDestroy();
    }

    private void requestAudioPermission() {
        permissionHelper = new PermissionChecker(this);
        // Asks only when the permission is not granted yet. A grant is only logged.
        if (!permissionHelper.isGranted(Manifest.permission.RECORD_AUDIO)) {
            permissionHelper.request(Manifest.permission.RECORD_AUDIO)
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        }

                        @Override
                        public void onNext(Boolean granted) {
                            if (granted) {
                                Log.d(className, "onNext: microphone granted");
                            } else {
                                // Disconnects the camera socket before showing the dialog.
                                disconnectSocket();
                                showPermissionSettingsDialog();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(className, "onError: ", e);
                        }

                        @Override
                        public void onComplete() {
                            Log.d(className, "onComplete: ");
                        }
                    });
        }
    }

    private void showPermissionSettingsDialog() {
        // Dismisses any dialog still showing so only one permission dialog exists at a time.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        // The dialog cannot be cancelled, so the Settings button is the only way to close it. That
        // button finishes this activity and opens the system details page for this app's package.
        permissionDialog = new ThemedDialog.Builder(this)
                .content(R.string.permission_manual_grant_audio_record)
                .cancelable(false)
                .positiveText(R.string.settings)
                .onPositive((dialog, which) -> {
                    finish();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                    startActivity(intent);
                }).show();
    }

}
