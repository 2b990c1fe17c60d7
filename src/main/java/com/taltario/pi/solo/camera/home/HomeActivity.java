/*
 * Hosts the home screen: onCreate attaches or reuses the HomeFragment in the content frame and
 * builds a HomePresenter around it. The camera callbacks (onData, onSocketMessage,
 * onCameraConnected, onSocketShutdown) are turned into presenter calls or dialogs. All dialogs
 * share the single dialog field, and each place that shows one first dismisses whatever is still
 * showing. The presenter must exist before handleSwitchModeIntent and the callbacks run, so
 * onCreate builds it before it reads the launch intent.
 */
package com.taltario.pi.solo.camera.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.CameraConnectivityActivity;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.common.widget.ThemedDialog;
import com.taltario.pi.solo.camera.connectivity.PiSoloConnection;
import com.taltario.pi.solo.camera.data.ClassNameHolderSubclass;
import com.taltario.pi.solo.camera.util.FragmentHelper;

import org.greenrobot.eventbus.EventBus;

public class HomeActivity extends CameraConnectivityActivity {
  private static final String TAG = HomeActivity.class.getName();
  /**
   * Created in onCreate; every callback below assumes it is non-null.
   */
  private HomePresenter presenter;
  private HomeFragment fragment;
  /**
   * Holds this activity itself; the dialog builders and the support-page lambda use it.
   */
  private Context context;
  /**
   * The one dialog the activity owns at a time; it is replaced whenever a new dialog is shown and
   * dismissed in onDestroy.
   */
  private MaterialDialog dialog;


  private void handleSwitchModeIntent(Intent intent) {
    // Any HomeMode value in the extra leads to openSettings; an intent without the extra, or with
    // a value of another type, is ignored.
    if (intent.getSerializableExtra("REQUEST_SWITCH_MODE_KEY") != null
      && intent.getSerializableExtra("REQUEST_SWITCH_MODE_KEY") instanceof HomeFragment.HomeMode) {
      presenter.openSettings();
    }
  }

  // Warns about old Android versions until the user chooses not to see it again.
  private void cancelWaitSubscription() {
    if (!PreferencesHelper.getInstance().isSdkVersionWarningDisabled()) {
      int currentapiVersion = Build.VERSION.SDK_INT;
      // LOLLIPOP_MR1 is API 22, so only devices on API 21 or lower see the dialog.
      if (currentapiVersion < Build.VERSION_CODES.LOLLIPOP_MR1) {
        View view = LayoutInflater.from(this).inflate(R.layout.home_check_sdk_version_dialog, null);
        ((CheckBox) (view.findViewById(R.id.neverShowAgainCheckBox)))
          .setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Written on every toggle, so unticking the box before pressing OK turns the warning
            // back on.
            PreferencesHelper.getInstance().setSdkVersionWarningDisabled(isChecked);
        });

        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }
        dialog = new ThemedDialog.Builder(context)
          .customView(view, false)
          .cancelable(false)
          .positiveText(R.string.alert_dialog_ok)
          .show();

      } else {
        // Newer devices set the flag once, so later launches skip the version check entirely.
        PreferencesHelper.getInstance().setSdkVersionWarningDisabled(true);
      }
    }
  }

  @Override
  public void onData(PiSoloConnection.CameraEvent event, Object data) {
    Log.v(TAG, "onSocketMessage receiving: " + event.name());
    // Events without a case here are ignored.
    switch (event) {
      case POWER_LEVEL_CHANGED:
        // The cast below unboxes data as an Integer, so a null or non-Integer payload throws on
        // that line.
        assert data != null;
        int info = (int) data;
        presenter.onPowerLevelChanged(info);
        break;
      case SD_CARD_INSERTED:
        presenter.onSdCardStateChanged(true);
        break;
      case SD_CARD_REMOVED:
        presenter.onSdCardStateChanged(false);
        break;
      case CAMERA_RECORDING:
        presenter.onRecordingStarted();
        break;
      case CAMERA_STOP_RECORDING:
        presenter.onRecordingStopped();
        break;
      case CAMERA_TAKE_PICTURE:
        presenter.onPictureTaken();
        break;
      case CAMERA_STATUS_STANDBY:
        // Posted before the presenter handles standby; what subscribers do with the class is
        // decided outside this activity.
        EventBus.getDefault().post(new ClassNameHolderSubclass(HomeActivity.class));
        presenter.onStandbyStatus();
        break;
    }
  }

  @Override
  public void onSocketMessage(String msg) {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }

    // msg fills the placeholder in alert_device_occupied; the dialog is not cancelable, so only
    // its buttons close it.
    dialog = new ThemedDialog.Builder(context)
      .content(String.format(getResources().getString(R.string.alert_device_occupied), msg))
      .cancelable(false)
      .negativeText(R.string.settings_support)
      .positiveText(R.string.alert_dialog_ok)
      .onNegative((d, which) -> {
        Uri uri = Uri.parse(context.getString(R.string.settings_support_uri));
        // Opens the support page.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
      }).show();
  }

  @Override
  public void onCameraConnected() {
    presenter.checkFirmwareVersion();
  }

  @Override
  public void onSocketShutdown() {
    presenter.resetState();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Both the presenter and the fragment receive every result, the presenter first.
    presenter.handleActivityResult(requestCode, resultCode, data);
    fragment.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }

    dialog = new ThemedDialog.Builder(context).content(R.string.back_pressed_dialog_message).cancelable(false)
      .negativeText(R.string.alert_dialog_no)
      .positiveText(R.string.alert_dialog_yes)
      .onPositive((d, which) -> {
        // The activity goes back only on Yes; No just closes the dialog.
        super.onBackPressed();
      }).show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    setContentView(R.layout.home_act);
    // After recreation the fragment manager already holds the fragment, so it is reused instead of
    // a second one being added.
    fragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
    if (fragment == null) {
      fragment = HomeFragment.newInstance();
      FragmentHelper.addFragmentToActivity(getSupportFragmentManager(), fragment, R.id.contentFrame);
    }
    // Must follow the fragment lookup, because the presenter is bound to that exact fragment
    // instance.
    presenter = new HomePresenter(fragment, context);
    handleSwitchModeIntent(getIntent());
    cancelWaitSubscription();
  }

  @Override
  protected void onDestroy() {
    // Dismissed before the activity goes away so the dialog does not outlive its window.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    disconnectSocket();
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // The new intent is handled directly; getIntent() keeps returning the launch intent because
    // setIntent is not called.
    handleSwitchModeIntent(intent);
  }
}
