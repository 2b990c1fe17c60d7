/*
 * Runs the home screen: a toolbar, three mode buttons, and two child fragments (album and
 * settings) that are swapped by hiding one and showing the other. It is the view side of a
 * presenter contract. The presenter calls in here to raise dialogs (Wi-Fi, location, firmware,
 * export and download progress, SD card, app update), and user choices and child-fragment
 * callbacks are forwarded back to the presenter. Several one-off dialogs share the `dialog` field,
 * while firmware and transfer progress use separate fields. The presenter must be set before
 * onResume, the children exist only after onCreateView, and firmware events arrive only between
 * onStart and onStop.
 */
package com.taltario.pi.solo.camera.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.collect.Lists;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.taltario.camera.Callback;
import com.taltario.camera.CameraApi.CameraButtonMode;
import com.taltario.camera.CameraApi.DeviceFirmware;
import com.taltario.camera.CameraApi.DeviceStatus;
import com.taltario.camera.CameraApi.DeviceStorage;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.browser.browse.BrowseActivity;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.common.CameraConnectivityActivity;
import com.taltario.pi.solo.camera.common.TutorialVideoRecyclerViewDialogFragment;
import com.taltario.pi.solo.camera.common.model.youtube.YoutubeVideo;
import com.taltario.pi.solo.camera.common.widget.ThemedDialog;
import com.taltario.pi.solo.camera.data.ZoomSettings;
import com.taltario.pi.solo.camera.home.HomeContract.AlbumSource;
import com.taltario.pi.solo.camera.home.album.HomeAlbumFragment;
import com.taltario.pi.solo.camera.home.album.paging.PagedResult;
import com.taltario.pi.solo.camera.home.album.paging.PagingRequest;
import com.taltario.pi.solo.camera.home.album.paging.PagingWindow;
import com.taltario.pi.solo.camera.home.settings.HomeSettingFragment;
import com.taltario.pi.solo.camera.main.intro.IntroScreenActivity;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import com.taltario.pi.solo.camera.shot.ShotActivity;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

import com.taltario.pi.solo.camera.home.PanoramaExporter.ExportProjection;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Implements five listener or contract interfaces, so the album child, settings child, export
 * dialog, tutorial dialog and presenter all call back into this one object.
 */
public class HomeFragment extends BaseFragment
		implements TutorialVideoRecyclerViewDialogFragment.TutorialListener, ImageExportingDialogFragment.ExportListener,
		HomeAlbumFragment.HomeAlbumFragmentListener, HomeContract.View, HomeSettingFragment.HomeSettingListener {
	/**
	 * Fully qualified class name, used as the log tag.
	 */
	public static final String TAG = HomeFragment.class.getName();
	private HomeContract.Presenter presenter;
	private HomeAlbumFragment albumFragment;
	private HomeSettingFragment settingFragment;
	private TutorialVideoRecyclerViewDialogFragment tutorialDialog;
	/**
	 * Null until the first setMode call, so the call from onViewCreated always passes setMode's
	 * inequality check and commits the first transaction.
	 */
	private HomeMode currentMode;
	private Unbinder unbinder;

	@BindView(R.id.mAlbumMode)
	ToggleButton mAlbumMode;

	@BindView(R.id.mSettingMode)
	ToggleButton mSettingMode;

	@BindView(R.id.mShootMode)
	ImageButton mShootMode;

	@BindView(R.id.mToolbar)
	Toolbar mToolbar;

	/**
	 * Shared slot for one-off dialogs. Each builder that fills it first dismisses whatever is
	 * showing, so at most one of these is visible at a time. Inside the button lambdas, the
	 * parameter named dialog shadows this field.
	 */
	private MaterialDialog dialog;
	/**
	 * Created lazily by showItemsWithSelected and reused afterwards. Before that, showPreview does
	 * nothing.
	 */
	private ImageExportingDialogFragment imageExportingDialog;
	/**
	 * Written by operateAlbumItems (as a copy of the set) and by showItemsWithSelected (as the
	 * list passed in). Read by onProjectionSelected and by the Yes button in setAlbumEnabled.
	 */
	private List<PiSoloMediaFile> selectedMedia;
	private ExportProjection exportProjection;
	/**
	 * Source recorded by operateAlbumItems. onProjectionSelected throws if it is still null.
	 */
	private AlbumSource albumType;
	/**
	 * Firmware transfer progress dialog, driven by setProgress and by EventBus events.
	 */
	private MaterialDialog firmwareDialog;
	private MaterialDialog wifiDialog;
	/**
	 * Kept so that hideProgress can tell whether its permission dialog is already on screen.
	 */
	private MaterialDialog locationDialog;
	/**
	 * Shared by the export and download progress dialogs. Each creator dismisses a showing one
	 * before replacing it.
	 */
	private MaterialDialog progressDialog;

	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	/**
	 * Needs tutorialDialog from onCreateView, otherwise checkNotNull throws. The items are
	 * replaced on every call, but the dialog is shown only when no fragment with that tag is
	 * registered yet. Repeated calls therefore refresh the list instead of stacking a second copy.
	 */
	private void showTutorialDialog(List<YoutubeVideo> youtubeVideos) {
		Preconditions.checkNotNull(tutorialDialog)
				.setItems(youtubeVideos);

		if (getFragmentManager().findFragmentByTag("dd") == null) {
			tutorialDialog.show(getFragmentManager(),
					"dd");
		}

		tutorialDialog.setShowsDialog(true);
	}

	@Override
	public void showProgress() {
		// Offers two exits. OK opens the system Wi-Fi settings. The tutorial button opens the
		// intro screen with an empty extras bundle and finishes the host activity, so Back does
		// not return here.
		wifiDialog = new ThemedDialog.Builder(context)
			.content(R.string.connection_wifi_message)
			.cancelable(true)
			.positiveText(R.string.alert_dialog_ok)
			.negativeText(R.string.connection_tutorial)
			.onPositive((dialog, which) ->
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)))
			.onNegative((dialog, which) -> {
				Intent intent = new Intent(context, IntroScreenActivity.class);
				intent.putExtras(new Bundle());
				startActivity(intent);
				getActivity().finish();
			}).show();
	}

	@Override
	public void hideProgress() {
		// Builds a new dialog only when none is showing. It cannot be cancelled, so the only exit
		// is the button that opens this app's details page in system settings.
		if (locationDialog == null || !locationDialog.isShowing()) {
			locationDialog = new ThemedDialog.Builder(context)
				.content(R.string.shot_mode_ar_grant_location_access)
				.cancelable(false)
				.positiveText(R.string.action_settings)
				.onPositive((dialog, which) -> {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					// The scheme "package" plus the package name forms the URI that the
					// app-details settings action expects.
					Uri uri = Uri.fromParts("package", context.getPackageName(), null);
					intent.setData(uri);
					startActivity(intent);
				}).show();
		}
	}

	@Override
	public void showEmptyState() {
		// Replaces any shared dialog with a prompt about disabled location services. Settings
		// opens the system location page and Cancel only closes.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new ThemedDialog.Builder(context)
				.content(R.string.connection_location_service_disabled_message)
				.cancelable(false)
				.positiveText(R.string.action_settings)
				.negativeText(R.string.alert_dialog_cancel)
				.onPositive((dialog, which) -> {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}).show();
	}

	@Override
	public void importSamplePhotos() {
		// Pauses the presenter. No view state is changed here.
		presenter.pause();
	}

	@Override
	public void refreshAlbums() {
		presenter.refreshState();
	}

	@Override
	public void openHelp() {
		// Asks the presenter to format the SD card directly, with no confirmation at this point.
		// hideBatteryWarning is the path that asks first.
		presenter.formatSdCard();
	}

	@Override
	public void openFaq() {
		presenter.onSdCardCheck();
	}

	@Override
	public void onNetworkConfirmed() {
		tutorialDialog.dismiss();
	}

	/**
	 * Acts only while the firmware dialog is showing. Below 100 the value is truncated, so 42.7
	 * shows as 42. At 100 or more the dialog switches to the completed title, clears its text,
	 * pins the bar at 100, and reveals the OK button that showPowerLevel hid.
	 */
	@Override
	public void setProgress(float progress) {
		if (firmwareDialog != null && firmwareDialog.isShowing()) {
			if (progress < 100) {
				firmwareDialog.setProgress((int) progress);
			} else {
				firmwareDialog.setTitle(R.string.about_camera_firmware_upload_completed_title);
				firmwareDialog.setContent("");
				firmwareDialog.setProgress(100);
				firmwareDialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void setPreviewRatio(int exportingWidth, int total, float progress) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		String content = getResources().getString(R.string.home_export_photo_export_progress_message,
				exportingWidth,
				total);
		// progress(false, 100, true) makes the bar determinate with a maximum of 100 and shows the
		// min/max numbers.
		progressDialog = new ThemedDialog.Builder(context)
				.title(R.string.home_export_photo_export_progress_title)
				.content(content)
				.progress(false, 100, true)
				.progressNumberFormat("%1d/%2d")
				.progressPercentFormat(NumberFormat.getPercentInstance())
				.progressIndeterminateStyle(true)
				.cancelable(false)
				.negativeText(R.string.alert_dialog_cancel)
				.onNegative((dialog, which) -> {
					presenter.cancelExport();
					progressDialog.dismiss();
				}).show();
	}

	@Override
	public void setPreviewRect(int exportingWidth, int total, int success, float progress) {
		if (progressDialog != null && progressDialog.isShowing()) {
			if (exportingWidth + success < total) {
				String content = getResources().getString(R.string.home_export_photo_export_progress_message,
						exportingWidth,
						total);
				progressDialog.setContent(content);
				// The fraction is scaled and rounded, so 0.456 becomes 46.
				progressDialog.setProgress(Math.round(progress * 100));
			} else {
				// Finished case: the count shown is exportingWidth + success, for example 4 + 1 =
				// 5 of 5. Cancel is disabled so a completed export cannot be cancelled. The dialog
				// closes 500 ms later, back on the main thread.
				String content = getResources().getString(R.string.home_export_photo_export_progress_message,
						exportingWidth + success,
						total);
				progressDialog.setContent(content);
				progressDialog.setProgress(100);
				progressDialog.getActionButton(DialogAction.NEGATIVE).setEnabled(false);
				io.reactivex.Completable.complete()
						.delay(500, TimeUnit.MILLISECONDS)
						.subscribeOn(io.reactivex.schedulers.Schedulers.computation())
						.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
						.subscribe(() -> progressDialog.dismiss());
			}
		}
	}

	@Override
	public void showPreview(Bitmap bitmap) {
		if (imageExportingDialog != null) {
			imageExportingDialog.showPreview(bitmap);
		}
	}

	@Override
	public void setAutoPowerOff(DeviceStatus deviceStatus) {
		// checkNotNull fails fast on a null status before anything reaches the presenter. The next
		// three methods follow the same pattern.
		presenter.handleCameraResponse(checkNotNull(deviceStatus));
	}

	@Override
	public void setCameraButtonMode(CameraButtonMode mode) {
		presenter.handleCameraStatus(mode);
	}

	@Override
	public void setSleepTimeout(DeviceStorage deviceStorage) {
		presenter.handleCameraMode(checkNotNull(deviceStorage));
	}

	@Override
	public void setResolution(DeviceFirmware deviceFirmware) {
		presenter.handleCameraSetting(checkNotNull(deviceFirmware));
	}

	@Override
	public void showCameraInfo(Callback callback) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new ThemedDialog.Builder(context)
				.content(R.string.sdcard_format_result_success)
				.cancelable(false)
				.positiveText(R.string.alert_dialog_ok)
				.show();
	}

	@Override
	public void openBrowser(PiSoloMediaFile item) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("BROWSER_ACTIVITY_SHOW_OUTSIDE_FILE", item);
		Intent intent = new Intent(context, BrowseActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * The two panes that setMode switches between.
	 */
	public enum HomeMode {
		MODE_ALBUM,
		MODE_SETTING
	}

	@Override
	public void onExport(PiSoloMediaFile media, ExportProjection exportProjection) {
		Log.d(TAG, "onChangeExportingProjection: " + exportProjection);
		checkNotNull(presenter)
				.changeExportProjection(media, exportProjection);
	}

	@Override
	public void onVideoSelected(YoutubeVideo youtubeVideo) {
		switch (youtubeVideo.source) {
			case VIDEO_SOURCE_YOUTUBE:
				if (!Strings.isNullOrEmpty(checkNotNull(youtubeVideo).videoId)) {
					try {
						Intent youTubeIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(String.format("http://www.youtube.com/watch?v=%s",
										youtubeVideo.videoId)));
						startActivity(youTubeIntent);
					} catch (Exception exception) {
						Log.e(TAG, "onOpenYoutubeVideo: ", exception);
					}
				}
				break;
			case VIDEO_SOURCE_YOUKU:
				try {
					Intent youkuIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(youtubeVideo.videoId));
					startActivity(youkuIntent);
				} catch (Exception exception) {
					Log.e(TAG, "onOpenYouKuVideo: ", exception);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void setMode(HomeMode mode) {
		if (checkNotNull(mode) != currentMode) {
			currentMode = mode;
			// Both toggles are cleared first, so exactly one is checked after either branch.
			mSettingMode.setSelected(false);
			mSettingMode.setChecked(false);

			mAlbumMode.setSelected(false);
			mAlbumMode.setChecked(false);

			FragmentTransaction transaction =
					getChildFragmentManager().beginTransaction();
			switch (currentMode) {
				case MODE_ALBUM:
					transaction.hide(Preconditions.checkNotNull(settingFragment));
					transaction.show(albumFragment);
					mAlbumMode.setSelected(true);
					mAlbumMode.setChecked(true);
					break;
				case MODE_SETTING:
					transaction.hide(Preconditions.checkNotNull(albumFragment));
					transaction.show(settingFragment);
					mSettingMode.setSelected(true);
					mSettingMode.setChecked(true);
					break;
				default:
					break;
			}
			// commit only schedules the transaction, so the panes change on a later pass of the
			// main thread.
			transaction.commit();
		}
	}

	@Override
	public void showDownloadDialog(PagingWindow window) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		String content = getResources().getString(R.string.download_file_message, window.getFileIndex() + 1,
				window.getFileCount());
		progressDialog = new ThemedDialog.Builder(context)
				.title(R.string.download_dialog_download)
				.content(content)
				.progress(false, 100, true)
				.progressNumberFormat("%1d/%2d")
				.progressPercentFormat(NumberFormat.getPercentInstance())
				.progressIndeterminateStyle(true)
				.cancelable(false)
				.negativeText(R.string.alert_dialog_cancel)
				.onNegative((dialog, which) -> {
					presenter.cancelDownload();
					progressDialog.dismiss();
				}).show();
	}

	@Override
	public void requestAlbumRefresh(AlbumSource source) {
		switch (source) {
			case ALBUM_REMOTE:
				presenter.loadRemoteAlbum();
				break;
			case ALBUM_LOCAL:
				presenter.loadLocalAlbum();
				break;
			default:
				break;
		}
	}

	@Override
	public void showAlbumItems(AlbumSource source,
	                           PagedResult<PiSoloMediaFile> result) {
		switch (source) {
			case ALBUM_REMOTE:
				checkNotNull(albumFragment).showPage(source, result);
				break;
			case ALBUM_LOCAL:
				checkNotNull(albumFragment).showPage(source, result);
				break;
			default:
				break;
		}
	}

	@Override
	public void loadMoreAlbum(AlbumSource source, PagingRequest request) {
		switch (source) {
			case ALBUM_REMOTE:
				presenter.loadRemotePage(checkNotNull(request));
				break;
			case ALBUM_LOCAL:
				presenter.loadLocalPage(checkNotNull(request));
				break;
			default:
				break;
		}
	}

	@Override
	public void showAlbum(AlbumSource source, List<PiSoloMediaFile> mediaFiles) {
		// Pushes a full item list to the album child. The fragment, source and list must all be
		// non-null.
		checkNotNull(albumFragment)
				.showAlbumItems(checkNotNull(source), checkNotNull(mediaFiles));
	}

	@Override
	public void selectAlbumItems(AlbumSource source, Set<PiSoloMediaFile> mediaFiles) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = new ThemedDialog.Builder(context)
				.content(R.string.delete_confirmation)
				.cancelable(false)
				.negativeText(R.string.alert_dialog_cancel)
				.positiveText(R.string.alert_dialog_yes)
				.onPositive((dialog, which) -> presenter.deleteMedia(source, mediaFiles))
				.show();
	}

	@Override
	public void operateAlbumItems(AlbumSource source, Set<PiSoloMediaFile> mediaFiles, ExportProjection type) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		switch (checkNotNull(source)) {
			case ALBUM_REMOTE:
				presenter.exportMedia(Lists.newArrayList(mediaFiles), false);
				break;
			case ALBUM_LOCAL:
				presenter.exportMedia(Lists.newArrayList(mediaFiles), false);
				break;
			default:
				break;
		}
		// These fields are assigned after exportMedia returns, so any presenter callback made
		// synchronously during exportMedia still sees the previous selection.
		this.albumType = source;
		this.selectedMedia = Lists.newArrayList(mediaFiles);
		this.exportProjection = type;
	}

	@Override
	public void setPresenter(HomeContract.Presenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public void onProjectionSelected(ExportProjection exportProjection) {
		Log.d(TAG, "onExportingPhotoClicked: " + exportProjection);
		this.exportProjection = checkNotNull(exportProjection);
		switch (checkNotNull(albumType)) {
			case ALBUM_REMOTE:
				presenter.exportRemoteMedia(selectedMedia, this.exportProjection);
				break;
			case ALBUM_LOCAL:
				presenter.exportLocalMedia(selectedMedia, this.exportProjection);
				break;
			default:
				break;
		}
	}

	@Override
	public void showFile(File file) {
		Log.d(TAG, "showLittlePlanetBackground: ");
	}

	@Override
	public void showItems(List<PiSoloMediaFile> mediaFiles) {
		List<Uri> uris = Lists.newArrayList();
		for (PiSoloMediaFile item : checkNotNull(mediaFiles)) {
			File file = new File(item.getUri().getPath());
			Uri uri = FileProvider.getUriForFile(getContext(),
					getActivity().getPackageName() + ".provider", file);

			uris.add(uri);
		}

		Intent shareIntent = new Intent();

		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		// The cast holds because Lists.newArrayList returns an ArrayList.
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) uris);
		shareIntent.setType("image/*,video/*");
		startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
	}

	@Override
	public void showItemsWithSelected(List<PiSoloMediaFile> mediaFiles, PiSoloMediaFile selected) {
		selectedMedia = mediaFiles;
		if (imageExportingDialog == null) {
			imageExportingDialog = new ImageExportingDialogFragment();
			imageExportingDialog.setExportListener(this);
		}
		imageExportingDialog.setMediaItem(checkNotNull(selected));
		imageExportingDialog.show(getFragmentManager(), "f");
	}

	@Override
	public void setControlsEnabled(boolean enabled, boolean isRecording) {
		if (enabled) {
			albumFragment.startRemoteAlbum();
		} else {
			if (isRecording) {
				switch (albumFragment.getCurrentAlbum()) {
					case ALBUM_REMOTE:
						presenter.loadRemoteAlbum();
						break;
					default:
						break;
				}
			} else {
				albumFragment.stopRemoteAlbum();
			}
		}
	}

	@Override
	public void showLoading(String message) {
		super.showLoading(message);
	}

	@Override
	public void notifyAlbumSwitched(PagingWindow window) {
		if (progressDialog != null && progressDialog.isShowing()) {
			if (window.getFileIndex() < window.getFileCount()) {
				String content = getResources().getString(R.string.download_file_message,
						window.getFileIndex() + 1, window.getFileCount());
				progressDialog.setContent(content);
				// If both the size and the remaining amount are 0, the division gives NaN, which
				// Math.round turns into 0.
				float progress = (float) (window.getFileSize() - window.getRemainingSize()) / window.getFileSize();
				progressDialog.setProgress(Math.round(progress * 100));
			} else {
				// Finished case: the index now equals the count, so it is shown without +1, as in
				// 3 of 3. Cancel is disabled and the dialog closes after 1000 ms on the main
				// thread.
				String content = getResources().getString(R.string.download_file_message,
						window.getFileIndex(), window.getFileCount());
				progressDialog.setContent(content);
				progressDialog.setProgress(100);
				progressDialog.getActionButton(DialogAction.NEGATIVE).setEnabled(false);
				io.reactivex.Completable.complete()
						.delay(1000, TimeUnit.MILLISECONDS)
						.subscribeOn(io.reactivex.schedulers.Schedulers.computation())
						.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
						.subscribe(() -> progressDialog.dismiss());
			}
		}
	}

	@Override
	public void notifyAlbumSwitched(AlbumSource source) {
		switch (source) {
			case ALBUM_REMOTE:
				if (albumFragment.isAlbumReady(source)
						&& CameraConnectivityActivity.isSocketConnected()) {
					presenter.loadRemoteAlbum();
				}
				break;
			case ALBUM_LOCAL:
				if (albumFragment.isAlbumReady(source)) {
					presenter.loadLocalAlbum();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void hideAlbumItems(AlbumSource source,
	                           PagedResult<PiSoloMediaFile> result) {
		switch (source) {
			case ALBUM_REMOTE:
				checkNotNull(albumFragment)
						.appendPage(source, result);
				break;
			case ALBUM_LOCAL:
				checkNotNull(albumFragment).appendPage(source, result);
				break;
			default:
				break;
		}
	}

	@Override
	public void setAlbumItems(AlbumSource source,
	                          List<PiSoloMediaFile> result) {
		// Passes the album's current items to the presenter unchanged.
		presenter.updateAlbumItems(source, result);
	}

	@Override
	public void setDevicePassword(String nickname) {
		presenter.submitName(checkNotNull(nickname));
	}

	@Override
	public void showStorageList(List<YoutubeVideo> youtubeVideoList) {
		showTutorialDialog(youtubeVideoList);
	}

	@Override
	public void setShootEnabled(boolean gallery) {
		if (firmwareDialog == null || !firmwareDialog.isShowing()) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			if (gallery) {
				// Inflating with a null parent means the layout's root parameters are not applied;
				// the dialog hosts the view itself.
				View view = ((Activity) context).getLayoutInflater()
						.inflate(R.layout.home_firmware_upgarade_skip_layout, null);
				dialog = new ThemedDialog.Builder(context)
						.customView(view, false)
						.cancelable(false)
						.positiveText(R.string.about_camera_firmware_update_process)
						.negativeText(R.string.firmware_upgrade_skip_dialog_skip)
						.onPositive((dialog, which) -> presenter.startFirmwareUpdate())
						.onNegative((dialog, which) -> presenter.skipFirmwareUpdate())
						.show();
			} else {
				dialog = new ThemedDialog.Builder(context)
						.content(R.string.about_camera_firmware_update_found)
						.cancelable(false)
						.positiveText(R.string.about_camera_firmware_update_process)
						.onPositive((dialog, which) -> presenter.startFirmwareUpdate())
						.show();
			}
		}
	}

	@Override
	public void onTutorialConfirmed() {
		tutorialDialog.dismiss();
	}

	@Override
	public void updateLocalItems(List<PiSoloMediaFile> mediaFiles) {
		presenter.updateLocalMedia(mediaFiles);
	}

	@Override
	public void setAlbumEnabled(boolean notEnabled) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (notEnabled) {
			dialog = new ThemedDialog.Builder(context)
					.content(R.string.home_export_photo_no_photo_selected)
					.cancelable(false)
					.positiveText(R.string.alert_dialog_ok)
					.show();
		} else {
			dialog = new ThemedDialog.Builder(context)
					.content(R.string.home_export_photo_warn_video_not_supported)
					.cancelable(false)
					.positiveText(R.string.alert_dialog_yes)
					.negativeText(R.string.alert_dialog_no)
					.onPositive((dialog, which) -> {
						presenter.exportMedia(selectedMedia, true);
					}).show();
		}
	}

	@Override
	public void hideLoading() {
		super.hideLoading();
	}

	@Override
	public void onSettingsClicked() {
		tutorialDialog.dismiss();
		presenter.openSettings();
	}

	@Override
	public void showShootMode() {
		presenter.refreshState();
	}

	@Override
	public void hideShootMode() {
		mShootMode.setSelected(true);
		albumFragment.resetRemoteAlbum();
		switch (albumFragment.getCurrentAlbum()) {
			case ALBUM_REMOTE:
				presenter.loadRemoteAlbum();
				break;
			default:
				break;
		}
	}

	@Override
	public void showAlbumMode() {
		// The null check covers calls made after onDestroyView, because ButterKnife's unbind
		// clears bound views. The album child is used either way.
		if (mShootMode != null) {
			mShootMode.setSelected(false);
		}
		albumFragment.startRemoteAlbum();
	}

	@Override
	public void hideAlbumMode() {
		presenter.loadLocalAlbum();
	}

	@Override
	public void showSettingMode() {
		checkNotNull(albumFragment)
				.resetRemoteAlbum();
	}

	@Override
	public void hideSettingMode() {
		startActivity(new Intent(getActivity(), ShotActivity.class));
	}

	@Override
	public void showRecordingIndicator() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = new ThemedDialog.Builder(context)
				.content(R.string.connection_status_check_stop_recording_message)
				.cancelable(false)
				.negativeText(R.string.alert_dialog_no)
				.positiveText(R.string.alert_dialog_yes)
				.onPositive((dialog, which) -> presenter.stopRecording(() -> {
				}))
				.show();
	}

	@Override
	public void hideRecordingIndicator() {
		// The package name is read before the lambda runs, so the button does not depend on the
		// activity at click time.
		final String appPackageName = getActivity().getPackageName();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new ThemedDialog.Builder(context)
				.content(R.string.about_app_update_found)
				.cancelable(false)
				.positiveText(R.string.about_app_update_process)
				.negativeText(R.string.about_app_update_cancel)
				.onPositive((dialog, which) -> {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Opens the store app first. If no app handles the market scheme, the
						// catch falls back to the web store page for the same package. Cancel
						// notifies the presenter.
						intent.setData(Uri.parse("market://details?id=" + appPackageName));
						startActivity(intent);
					} catch (ActivityNotFoundException anfe) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
						startActivity(intent);
					}
				})
				.onNegative((dialog, which) -> presenter.cancelAppUpdate())
				.show();
	}

	@Override
	public void showStandby() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new ThemedDialog.Builder(context)
				.content(R.string.battery_low)
				.cancelable(false)
				.positiveText(R.string.alert_dialog_ok)
				.show();
	}

	@Override
	public void hideStandby() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new ThemedDialog.Builder(context)
				.content(R.string.alert_no_sd_card_inserted)
				.cancelable(false)
				.positiveText(R.string.alert_dialog_ok)
				.negativeText(R.string.settings_support)
				.onPositive((dialog, which) -> albumFragment.stopRemoteAlbum())
				.onNegative((dialog, which) -> {
					albumFragment.stopRemoteAlbum();
					Uri address = Uri.parse(context.getString(R.string.settings_support_uri));
					Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, address);
					context.startActivity(openLinkIntent);
				}).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@OnClick
	void onAlbumModeSelected() {
		setMode(HomeMode.MODE_ALBUM);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home_frag, container, false);
		// The unbinder is kept so that onDestroyView can release the bound views.
		unbinder = ButterKnife.bind(this, view);
		mToolbar.setTitle("");
		((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
		setHasOptionsMenu(true);
		// Both children go into one transaction, with the settings child hidden, so album mode is
		// what shows first. Children restored from a saved state are removed in it, so none doubles.
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		for (Fragment restored : getChildFragmentManager().getFragments()) {
			transaction.remove(restored);
		}
		albumFragment = HomeAlbumFragment.newInstance();
		transaction.add(R.id.mAlbumFragmentPlaceHolder, albumFragment);
		transaction.addToBackStack("A");
		settingFragment = HomeSettingFragment.newInstance();
		transaction.add(R.id.mSettingFragmentPlaceHolder, settingFragment);
		transaction.addToBackStack("B");
		transaction.hide(settingFragment);
		// Created here but shown later by showTutorialDialog. This fragment is its listener, so
		// its confirm and settings taps arrive here.
		tutorialDialog = TutorialVideoRecyclerViewDialogFragment.newInstance();
		tutorialDialog.setListener(this);
		transaction.commit();
		return view;
	}

	@Override
	public void onDestroyView() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (firmwareDialog != null && firmwareDialog.isShowing()) {
			firmwareDialog.dismiss();
		}
		unbinder.unbind();
		super.onDestroyView();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFirmwareUploadingMessageEvent(ZoomSettings event) {
		if (firmwareDialog != null && firmwareDialog.isShowing()) {
			if (checkNotNull(event).isFlipped()) {
				setKeepScreenOn(false);
				Log.d(TAG, "onFirmwareUploadingMessageEvent: keepDeviceAwake(false)");
				firmwareDialog.dismiss();
				presenter.onFirmwareUploaded();
			} else {
				if (event.getZoom() == 1) {
					setKeepScreenOn(true);
					Log.d(TAG, "onFirmwareUploadingMessageEvent: keepDeviceAwake(true)");
				}
				firmwareDialog.setProgress((int) event.getZoom());
			}
		}
		// Checked whether or not a firmware dialog was open. A mirrored event closes any firmware
		// dialog and shows the failure dialog.
		if (checkNotNull(event).isMirrored()) {
			if (firmwareDialog != null && firmwareDialog.isShowing()) {
				firmwareDialog.dismiss();
			}
			showBatteryWarning();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Calls the presenter's loadContent on every pause.
		presenter.loadContent();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The presenter must already be set, otherwise checkNotNull throws here.
		checkNotNull(presenter)
				.refresh();
	}

	@OnClick
	void onSettingModeSelected() {
		// Goes through the presenter instead of calling setMode directly.
		presenter.openSettings();
	}

	@OnClick
	void onShootModeSelected() {
		presenter.openShootMode();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so the registration is balanced. EventBus throws
		// if the same subscriber is registered twice.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after onCreateView's transaction is queued, so the show and hide act on added
		// children. Because currentMode starts null, this call always commits.
		setMode(HomeMode.MODE_ALBUM);
	}

	@Override
	public void showConnecting() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new ThemedDialog.Builder(context)
				.content(R.string.alert_sd_card_format_fail_message)
				.cancelable(false)
				.positiveText(R.string.alert_dialog_ok)
				.neutralText(R.string.settings_support)
				.onNeutral((dialog, which) -> {
					Uri address = Uri.parse(context.getString(R.string.settings_support_uri));
					Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, address);
					context.startActivity(openLinkIntent);
				})
				.show();
	}

	@Override
	public void hideConnecting() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new ThemedDialog.Builder(context)
				.content(R.string.firmware_upgrade_low_storage_space_message)
				.cancelable(false)
				.positiveText(R.string.alert_dialog_ok)
				.show();
	}

	@Override
	public void showSdCardMissing() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = new ThemedDialog.Builder(context)
				.content(R.string.about_camera_firmware_upload_stop_recording)
				.cancelable(false)
				.positiveText(R.string.about_app_update_process)
				.negativeText(R.string.about_app_update_cancel)
				.onPositive((dialog, which) -> {
					presenter.stopRecording(() -> presenter.startFirmwareUpdate());
				})
				.show();
	}

	@Override
	public void showDefaultLoading() {
		super.showDefaultLoading();
	}

	@Override
	public void hideSdCardMissing() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		if (firmwareDialog != null && firmwareDialog.isShowing()) {
			firmwareDialog.dismiss();
		}

		firmwareDialog = new ThemedDialog.Builder(context)
				.title(R.string.about_camera_firmware_upload_title)
				.content(R.string.about_camera_firmware_update_message)
				.progress(false, 100, true)
				.progressNumberFormat("%1d/%2d")
				.progressPercentFormat(NumberFormat.getPercentInstance())
				.progressIndeterminateStyle(true)
				.cancelable(false)
				.show();
	}

	@Override
	public void showPowerLevel() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		if (firmwareDialog != null && firmwareDialog.isShowing()) {
			firmwareDialog.dismiss();
		}

		firmwareDialog = new ThemedDialog.Builder(context)
				.title(R.string.about_camera_firmware_update_title)
				.content(R.string.about_camera_firmware_update_message)
				.progress(false, 100, true)
				.progressNumberFormat("%1d/%2d")
				.progressPercentFormat(NumberFormat.getPercentInstance())
				.progressIndeterminateStyle(true)
				.cancelable(false)
				.positiveText(R.string.alert_dialog_ok)
				.onPositive((dialog, which) -> dialog.dismiss())
				.showListener(di -> firmwareDialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.INVISIBLE))
				.show();
	}

	@Override
	public void showBatteryWarning() {
		if (firmwareDialog != null && firmwareDialog.isShowing()) {
			firmwareDialog.dismiss();
		}

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = new ThemedDialog.Builder(context)
				.title(R.string.about_camera_firmware_update_upload_fail_title)
				.items(R.array.about_camera_firmware_update_upload_fail_content)
				.cancelable(false)
				.positiveText(R.string.alert_dialog_ok)
				.onPositive((dialog, which) -> presenter.onFirmwareUploadFailed())
				.show();
	}

	@Override
	public void hideBatteryWarning() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = new ThemedDialog.Builder(context)
				.content(R.string.alert_unsupported_sd_card_format_message)
				.cancelable(false)
				.negativeText(R.string.alert_dialog_cancel)
				.positiveText(R.string.alert_dialog_ok)
				.onPositive((dialog, which) -> presenter.formatSdCard())
				.onNegative((dialog, which) -> {
				})
				.show();
	}

	@Override
	public void showOverheat() {
		if (getActivity() instanceof HomeActivity) {
			((HomeActivity) getActivity()).disconnectFromNetwork();
		}
		setMode(HomeMode.MODE_ALBUM);
	}

	@Override
	public void clearDialogs() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new ThemedDialog.Builder(context)
				.content(R.string.common_error_storage_local_not_enough_message)
				.cancelable(false)
				.positiveText(R.string.alert_dialog_ok)
				.show();
	}

	@Override
	public void showLoadingIndicator() {
		// Shows the success toast after a delay, on the main thread
		io.reactivex.Completable.complete()
				.delay(4000, TimeUnit.MILLISECONDS)
				.subscribeOn(io.reactivex.schedulers.Schedulers.computation())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(() -> Toast.makeText(context,
						R.string.home_export_photo_export_success, Toast.LENGTH_LONG)
						.show());
	}

	@Override
	public void hideLoadingIndicator() {
		showTutorialDialog(Lists.newArrayList());
	}
}
