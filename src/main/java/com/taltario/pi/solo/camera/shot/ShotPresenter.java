/*
 * Drives a networked camera's shot screen. It passes user actions to the camera's capture,
 * imaging, info and file services, to a social live-broadcast manager and to the gallery, and
 * reports the results back to the view. Nearly every action is an RxJava chain that starts on an
 * I/O or computation scheduler and switches to the Android main thread before it touches the view.
 * Each chain stores its disposable as a weak reference in a shared list, and unsubscribe disposes
 * that list. initCamera, which refresh runs, fills the shared storage, battery and camera-info
 * state that the photo, recording and live checks read later, so those checks need it to have
 * completed first. Manual ISO and shutter speed are remembered so they can be reapplied after each
 * photo, and bitRate is chosen by the lifecycle and live methods and sent to the camera when the
 * stream reports its first frame.
 */
package com.taltario.pi.solo.camera.shot;

import android.accounts.AuthenticatorException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.location.Location;
import android.media.ExifInterface;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.base.Strings;
import com.taltario.device.DeviceManager;
import com.taltario.device.api.VideoService;
import com.taltario.sdk.device.error.DeviceException;
import com.taltario.device.http.CameraDevice;
import com.taltario.media.file.MediaFile;
import com.taltario.camera.BatteryInfo;
import com.taltario.camera.Callback;
import com.taltario.camera.CameraApi;
import com.taltario.camera.DownloadProgress;
import com.taltario.camera.IsoLevel;
import com.taltario.camera.LiveStatus;
import com.taltario.camera.SelfieTimer;
import com.taltario.camera.ShutterSpeed;
import com.taltario.camera.WhiteBalance;
import com.taltario.pi.solo.camera.GlideApp;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.analytics.AnalyticsLogger;
import com.taltario.pi.solo.camera.analytics.CameraUrls;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.common.exception.BatteryLowException;
import com.taltario.pi.solo.camera.common.exception.BatteryOverheatException;
import com.taltario.pi.solo.camera.common.exception.BatteryTemperatureWarningException;
import com.taltario.pi.solo.camera.common.exception.ResolutionUnsupportedException;
import com.taltario.pi.solo.camera.common.exception.StorageDisconnectedException;
import com.taltario.pi.solo.camera.common.exception.StorageFullException;
import com.taltario.pi.solo.camera.common.exception.StorageLockedException;
import com.taltario.pi.solo.camera.common.exception.StorageMissingException;
import com.taltario.pi.solo.camera.common.social.FacebookManager;
import com.taltario.pi.solo.camera.common.social.PanoramaMedia;
import com.taltario.pi.solo.camera.common.social.exception.AuthException;
import com.taltario.pi.solo.camera.common.social.exception.PermissionsDeniedException;
import com.taltario.pi.solo.camera.common.social.model.Author;
import com.taltario.pi.solo.camera.common.social.model.LiveVideo;
import com.taltario.pi.solo.camera.common.social.model.PagedResult;
import com.taltario.pi.solo.camera.common.social.model.PagingInfo;
import com.taltario.pi.solo.camera.common.social.model.SocialItem;
import com.taltario.pi.solo.camera.common.social.model.item.EventItem;
import com.taltario.pi.solo.camera.common.social.model.item.GroupItem;
import com.taltario.pi.solo.camera.common.social.model.item.PageItem;
import com.taltario.pi.solo.camera.data.CallbackHolder;
import com.taltario.pi.solo.camera.data.ClassNameHolderSubclass;
import com.taltario.pi.solo.camera.util.Edit360Presenter;
import com.taltario.pi.solo.camera.util.MediaFiles;

import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class ShotPresenter implements ShotContract.ShotView {
	private static final String TAG = ShotPresenter.class.getName();
	/**
	 * Prefix for the temporary PNG that saveBitmapAsPng writes into the external cache directory;
	 * File.createTempFile adds a generated unique part and the .png suffix after it.
	 */
	private final String filePrefix = "pisolo_live-";
	private final Context context;
	private final ShotContract.LiveShotView view;
	/**
	 * Every tracked subscription registers its Disposable here through a WeakReference. Entries
	 * are removed only by unsubscribe, so the list grows with each action until then. The
	 * copy-on-write list lets callbacks on other threads add entries while unsubscribe iterates.
	 */
	private List<WeakReference<io.reactivex.disposables.Disposable>> disposables = new CopyOnWriteArrayList<>();
	/**
	 * Camera connection behind every device call through its capture, imaging, info and files
	 * services. The constructor builds it, and initCamera replaces it after reading the camera URL
	 * again.
	 */
	private DeviceManager camera;
	/**
	 * Camera information stored by initCamera. startVideoRecording reads its video resolution for
	 * the analytics event and needs it to be non-null by then.
	 */
	private CameraApi cameraApi;
	/**
	 * Preview quality sent to the camera two seconds after the stream reports its first frame.
	 * onStart, onPause, showLiveView and initCamera set the 1M value, onResume sets the 2M value
	 * and showLiveSettings sets the 4M value.
	 */
	private VideoService.VideoQuality bitRate;
	/**
	 * Storage status from initCamera or setMuted. The photo, recording and snapshot paths read its
	 * readiness and total bytes, and they lower the total bytes locally to estimate the space that
	 * new files use.
	 */
	private Callback storage;
	/**
	 * Battery state from initCamera or setZoom. setFilter updates its temperature state, and the
	 * photo, recording and live checks read its level and temperature, so it must be set before
	 * those run.
	 */
	private BatteryInfo battery;
	/**
	 * Bytes held back in the photo space check of capturePhoto and takePhoto, on top of the long
	 * value of ShotContract.SCALE.
	 */
	private long reservedBytes = 1024;
	/**
	 * Weakly held subscription of the running video-recording counter. It is kept outside the
	 * shared list so that cancelVideo can stop only that counter.
	 */
	private WeakReference<io.reactivex.disposables.Disposable> videoDisposable;
	/**
	 * Becomes true on each tick of the recording counter. unsubscribe stops camera recording only
	 * when it is set, and stopVideoRecording, stopVideoShooting and the counter's error and
	 * completion clear it.
	 */
	private boolean recording;
	/**
	 * Guards the connecting dialog: repeated CONNECTING states show it once, and only a PLAYING
	 * state that follows hides it. refresh replaces it with a fresh false flag.
	 */
	private AtomicBoolean connecting;
	/**
	 * Weakly held subscription of the live-broadcast counter. cancelLive disposes it, and a new
	 * counter replaces it.
	 */
	private WeakReference<io.reactivex.disposables.Disposable> liveDisposable;
	/**
	 * Last photo the camera reported in shootPhoto. The failure paths hand it back to the view so
	 * the thumbnail keeps the previous shot; it stays null until a photo succeeds.
	 */
	private MediaFile lastPhoto;
	/**
	 * timerMode is read by every photo path. initCamera replaces it with the camera'ObservableSource value, and
	 * onMediaReady replaces it after the camera accepts a new mode.
	 */
	private SelfieTimer timerMode = SelfieTimer.NONE;
	/**
	 * Shared social account manager. It handles login, paging through pages, events and groups,
	 * and creating, polling, stopping and deleting live videos.
	 */
	private FacebookManager socialManager = FacebookManager.getInstance();
	/**
	 * ISO chosen manually and accepted by the camera; null means none. shootPhoto reapplies it
	 * after each photo and resetCameraSettings compares it with defaultIso. refresh, setSceneMode
	 * and a settings reset clear it.
	 */
	private IsoLevel iso;
	/**
	 * Manual shutter speed, handled like iso but compared with defaultShutterSpeed.
	 */
	private ShutterSpeed shutterSpeed;
	/**
	 * Values that resetCameraSettings treats as unchanged; a stored ISO or shutter speed equal to
	 * these does not trigger a scene mode reset.
	 */
	private IsoLevel defaultIso = IsoLevel.ISO_100;
	private ShutterSpeed defaultShutterSpeed = ShutterSpeed.MILLISECOND_33;
	/**
	 * Edge length in pixels of the square live thumbnail drawn in showLiveSettings; the avatar,
	 * title and date are all centred on half of it.
	 */
	private int previewSize = 960;
	/**
	 * Set false when onPause begins restarting the preview and true when onResume finishes
	 * restarting it.
	 */
	private boolean previewReady;

	/**
	 * Registers itself with the view before anything else and builds a first camera connection
	 * from the stored camera URL. refresh must still run initCamera to load storage, battery and
	 * camera info. A null view or context makes checkNotNull throw NullPointerException at once.
	 */
	@SuppressWarnings("WeakerAccess") public ShotPresenter(@NonNull ShotContract.LiveShotView liveView, Context context) {
		bitRate = VideoService.VideoQuality.PREVIEW_BIT_RATE_1M;
		connecting = new AtomicBoolean(false);
		this.context = checkNotNull(context, "Context cannot be null!");
		view = checkNotNull(liveView, " View cannot be null!");
		view.setPresenter(this);
		camera = DeviceManager.getInstance(new CameraDevice(this.context, CameraUrls.getCameraUrl(this.context)));
	}

	/**
	 * Disposes every tracked subscription that is still alive and stops the recording and live
	 * counters. If a recording was counting, it also asks the camera to stop recording. Call it
	 * when the screen goes away so callbacks stop reaching the view.
	 */
	@Override public void unsubscribe() {
		for (WeakReference reference : new CopyOnWriteArrayList<>(disposables)) { //for each check if weak reference is present and not disposed yet
			io.reactivex.disposables.Disposable b = (io.reactivex.disposables.Disposable) reference.get();
			if (b != null && !b.isDisposed()) {
				b.dispose();
			}
			// Each reference is dropped whether its Disposable was alive, already disposed or
			// collected. The loop iterates a copy, so removals and new entries added by callbacks
			// do not disturb it.
			disposables.remove(reference);
		}
		// The two counters are held in their own fields rather than in the shared list, so they
		// are stopped separately here.
		cancelVideo();
		cancelLive();
		if (recording) { //stop recording ,if any
			// This stop request is not added to the shared list, so it still runs to completion
			// after everything else is disposed; its result is only logged.
			camera.capture().stopRecording().subscribe(new io.reactivex.CompletableObserver() { //stop recording
				@Override public void onSubscribe(@NonNull io.reactivex.disposables.Disposable disposable) {

				}

				@Override public void onComplete() { //stopped
					Log.d(TAG, "force camera stop video recording from app");
				}

				@Override public void onError(@NonNull Throwable e) { //unable to stop
					Log.e(TAG, "onError: ", e);
				}
			});
		}

	}

	/**
	 * Sets the exposure area.
	 *
	 * @param x exposure area
	 */
	@SuppressWarnings("ConstantConditions") @Override public void setExposureAreaMetering(final int x) {
		Log.d(TAG, "setExposureAreaMetering: " + x);
		// First runs resetCameraSettings on the I/O scheduler, then sends the exposure area, and
		// passes on whether the scene mode had to be reset. If either camera call fails, the error
		// reaches the final observer and is only logged.
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(resetCameraSettings()).flatMap((io.reactivex.functions.Function<Boolean, SingleSource<Boolean>>) changed -> Single.create((SingleOnSubscribe<Boolean>) emitter -> { //check for previous settings change
			camera.imaging().setExposureArea(x).subscribe(new io.reactivex.CompletableObserver() {
				@Override public void onSubscribe(@NonNull io.reactivex.disposables.Disposable disposable) {
					disposables.add(new WeakReference(disposable));
				}

				@Override public void onComplete() {
					emitter.onSuccess(changed); //notify changes
				}

				@Override public void onError(@NonNull Throwable e) {
					Log.e(TAG, "onError: ", e); //fail without change
					emitter.onError(e);
				}
			});
		})).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Boolean>() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onSuccess(Boolean changed) {
				// A true flag means manual ISO or shutter speed were cleared, so the view must
				// show default settings. The preview is refreshed in both cases.
				if (changed) {
					view.onSettingsReset();
				}
				view.onPreview();
			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
			}
		});
	}

	/**
	 * Sets the exposure value.
	 *
	 * @param value value (from -5 to 5)
	 */
	@SuppressWarnings("ConstantConditions") @Override public void setTimer(final int value) {
		Log.d(TAG, "setExposureValue: " + value);
		// Values outside -5..5 throw IllegalArgumentException before any camera call; for example
		// 6 fails the second check, while -5 passes both.
		checkArgument(value >= -5);
		checkArgument(value <= 5);
		// Same order as the exposure area path: a possible scene mode reset comes first, and the
		// exposure value is sent only after that reset succeeded. The change flag passes through
		// the flatMap unchanged.
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(resetCameraSettings()).flatMap((io.reactivex.functions.Function<Boolean, SingleSource<Boolean>>) changed -> Single.create(new SingleOnSubscribe<Boolean>() {
			@Override public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
				camera.imaging().setExposureValue(value).subscribe(new io.reactivex.CompletableObserver() {
					@Override public void onSubscribe(@NonNull io.reactivex.disposables.Disposable disposable) {
						disposables.add(new WeakReference(disposable));
					}

					@Override public void onComplete() {
						emitter.onSuccess(changed); //notify changes
					}

					@Override public void onError(@NonNull Throwable e) {
						Log.e(TAG, "onError: ", e); //fail without change
						emitter.onError(e);
					}
				});
			}
		})).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSuccess(changed -> { //analytic logs
			Map<String, String> params = new HashMap<>();
			params.put("VALUE", value + "");
			AnalyticsLogger.logEventWithParams("IQ_EV", params);
		}).subscribe(new SingleObserver<Boolean>() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onSuccess(Boolean changed) {
				if (changed) {
					view.onSettingsReset();
				}
			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
			}
		});
	}

	/**
	 * Sets the ISO value.
	 *
	 * @param iso ISO value
	 */
	@SuppressWarnings("ConstantConditions") @Override public void setIsoLevel(final IsoLevel iso) {
		// checkNotNull inside the log call rejects a null ISO before the chain is built.
		Log.d(TAG, "setISO: " + checkNotNull(iso));
		// The loading dialog covers the whole camera call; doFinally hides it on success, error or
		// disposal.
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(camera.imaging().setIso(iso)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> view.showLoading("")).doFinally(() -> view.hideLoading()).subscribe(new io.reactivex.CompletableObserver() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onComplete() {
				// The field changes only after the camera accepted the value, so shootPhoto and
				// resetCameraSettings never see an ISO the camera refused.
				ShotPresenter.this.iso = iso;
				view.onPreview(); //to reset focus frame
			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
			}
		});
	}

	/**
	 * Sets the WhiteBalance value.
	 *
	 * @param value WhiteBalance value
	 */
	@SuppressWarnings("ConstantConditions") @Override public void setWhiteBalance(final WhiteBalance value) {
		Log.d(TAG, "setWhiteBalance: " + checkNotNull(value));
		// Sends the white balance behind a loading dialog. No local state is kept, so shootPhoto
		// does not reapply it, and a failure is only logged.
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(camera.imaging().setWhiteBalance(value)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> view.showLoading("")).doFinally(() -> view.hideLoading()).subscribe(new io.reactivex.CompletableObserver() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onComplete() {

			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
			}
		});
	}

	/**
	 * Sets the selfie timer for the next shot.
	 *
	 * @param mode SelfieTimer
	 */
	@Override public void setSelfieTimer(final SelfieTimer mode) {
		// The camera gets the new mode first. The local timerMode and the view change only on
		// success, so a failed call leaves the previous countdown behaviour in place.
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(camera.capture().setSelfieTimer(mode)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> view.showLoading("")).doFinally(() -> view.hideLoading()).subscribe(new io.reactivex.CompletableObserver() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onComplete() {
				timerMode = checkNotNull(mode);
				view.setTimer(timerMode);
			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
			}
		});
	}

	/**
	 * Sets the shutter speed.
	 *
	 * @param speed shutter speed value
	 */
	@SuppressWarnings("ConstantConditions") @Override public void setShutterSpeed(final ShutterSpeed speed) {
		Log.d(TAG, "setShutterSpeed: " + checkNotNull(speed));
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(camera.imaging().setShutterSpeed(speed)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> view.showLoading("")).doFinally(() -> view.hideLoading()).subscribe(new io.reactivex.CompletableObserver() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onComplete() {
				// Stored only after the camera accepts it, like the ISO; shootPhoto then reapplies
				// it after each photo, and resetCameraSettings compares it with
				// defaultShutterSpeed.
				shutterSpeed = speed;
				view.onPreview(); //to reset focus frame
			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
			}
		});
	}

	@Override public void setVideoResolution(final CameraApi.DeviceFirmware mode) {
		// Changes the camera resolution first and saves the choice in preferences only on success;
		// setRecording later compares this saved value with the recording resolution.
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(camera.capture().setResolution(checkNotNull(mode))).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> view.showLoading("")).doFinally(() -> view.hideLoading()).subscribe(new io.reactivex.CompletableObserver() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onComplete() {
				PreferencesHelper.getInstance().setVideoResolution(mode);
			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
			}
		});
	}

	/**
	 * Takes an AR photo with the given theme.
	 */
	@Override public void setShotMode(ShotRecord theme) {
		// A null theme throws before any check; the AR photo then goes through the same timer
		// handling as the wide-angle photo.
		takeTimedPhoto(ShotContract.PhotoMode.AR_PHOTO, checkNotNull(theme));
	}

	/**
	 * Takes a photo after the selfie timer countdown, if any.
	 *
	 * @param photoMode photo type
	 * @param theme     AR theme, if any
	 */
	private void takeTimedPhoto(final ShotContract.PhotoMode photoMode, final ShotRecord theme) {
		// The selfie timer picks the flow. NONE captures at once. SECOND_3 and SECOND_10 start the
		// capture with a delayed saving dialog and a visible countdown. Any other mode does
		// nothing.
		switch (checkNotNull(timerMode)) {
			case NONE: { //snap shot immediately
				try {
					// capturePhoto reports a failed storage or battery check to the view and then
					// throws. The catch skips the shutter animation for a shot that never started.
					capturePhoto(0, photoMode, theme);
					io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> view.playShutterAnimation()); //handle snapshot animation
				} catch (Exception e) {
					//checks failed, already reported to the view
				}
				break;
			}
			case SECOND_3:
			case SECOND_10: { //take photo after countdown
				try {
					// One extra second covers the tick after the last number. For a timer whose
					// getSeconds() is 3, the countdown is 4, so the saving dialog appears after 4
					// seconds and the interval emits 0 to 3.
					int countdown = timerMode.getSeconds() + 1;
					capturePhoto(countdown, photoMode, theme);
					// This interval runs on its own clock next to the capture chain. It drives
					// only the countdown text and the final shutter animation, not the moment the
					// camera shoots.
					Observable.interval(1l, TimeUnit.SECONDS).take(countdown).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(() -> view.hideCountdown()).subscribe(new Observer<Long>() {
						@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
							disposables.add(new WeakReference(disposable));
						}

						@Override public void onNext(Long aLong) {
							// Only positive remainders are shown: with 3 seconds, ticks 0, 1 and 2
							// display 3, 2 and 1, and tick 3 gives 0, which is skipped.
							if (timerMode.getSeconds() - aLong > 0) {
								String countdown = (timerMode.getSeconds() - aLong) + "";
								Log.d(TAG, "on countdown: " + countdown);
								view.setDescription(countdown); //show countdown
							}
						}

						@Override public void onError(Throwable e) {
							Log.e(TAG, "onError: ", e);
						}

						@Override public void onComplete() {
							view.playShutterAnimation(); //handle snapshot animation ,if any
						}
					});
				} catch (Exception e) {
					//checks failed, already reported to the view
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Takes a snapshot on the camera and downloads it, if storage and battery allow it.
	 *
	 * @param duration  delay in seconds before the saving dialog is shown
	 * @param photoMode photo type
	 * @param theme     AR theme, if any
	 * @throws Exception if a check fails
	 */
	private void capturePhoto(int duration, final ShotContract.PhotoMode photoMode, final ShotRecord theme) throws Exception {
		// The three checks run in order and the first failure wins: storage disconnected, then too
		// little space, then an empty battery. Each failure posts its message to the main thread
		// and throws so the caller skips the countdown. A null storage or battery throws
		// NullPointerException instead.
		if (!checkNotNull(storage).isReady()) { //check storage connection
			io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> {
				view.showStorageDisconnected();
				view.setLastPhoto(lastPhoto);
			});
			throw new Exception();
		} else if ((checkNotNull(storage).getTotalBytes() - reservedBytes - Float.valueOf(ShotContract.SCALE).longValue()) <= 0) { //check sd card capacity, predict photo file size
			Log.d(TAG, "takePhoto: run out of storage space: available " + storage.getTotalBytes() + " bytes");
			io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> {
				view.showStorageFull();
				view.setLastPhoto(lastPhoto);
			});
			throw new Exception();
		} else if (checkNotNull(battery).getLevel() < 1) { //check device battery capacity
			Log.d(TAG, "takePhoto: run out of power juice: available " + battery.getLevel() + "%");
			io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> {
				view.showBatteryEmpty();
				view.setLastPhoto(lastPhoto);
			});
			throw new Exception();
		}

		// The camera takes the photo, its media file is downloaded into a local temporary JPEG,
		// and the File reaches the view. A failure in either step ends in showPhotoFailed.
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(camera.capture().takePhoto()).flatMap((io.reactivex.functions.Function<MediaFile, SingleSource<File>>) mediaFile -> { //capture photo from camera
			// Created in the default temporary directory before the download starts, so the file
			// exists even if the download later fails.
			final File file = File.createTempFile("PiSOLO_WIDE_ANGLE_TEMP_", ".jpg");
			// Wraps the download so that its completion becomes the Single's result; progress
			// values are only logged.
			return Single.create((SingleOnSubscribe<File>) emitter -> camera.files().downloadFile(mediaFile, file).subscribe(new Observer<DownloadProgress>() { //download photo from camera
				@Override public void onSubscribe(@NonNull io.reactivex.disposables.Disposable disposable) {
					disposables.add(new WeakReference(disposable));
				}

				@Override public void onNext(DownloadProgress progress) {
					Log.v(TAG, "download snapshot file: " + progress.getUsedRatio());
				}

				@Override public void onError(@NonNull Throwable e) {
					Log.e(TAG, "onError: ", e);
					// Skips delivery to an emitter that is already disposed, where RxJava would
					// otherwise pass the error to its global error handler.
					if (!emitter.isDisposed()) {
						emitter.onError(e);
					}
				}

				@Override public void onComplete() {
					emitter.onSuccess(file);
				}
			}));
		}).doOnSuccess(file -> {
			Log.d(TAG, "accept: snapshot photo taken successfully " + file.getName()); //if successfully
			switch (photoMode) { //log to Analytics
				case AR_PHOTO:
					Map<String, String> params = new HashMap<>();
					// AR photos need a non-null theme, which setShotMode already guarantees.
					params.put("THEME", checkNotNull(theme).getName());
					AnalyticsLogger.logEventWithParams("TAKE_AR_PHOTO", params);
					break;
				case WIDE_ANGLE_PHOTO:
					AnalyticsLogger.logEvent("TAKE_WIDE_ANGLE_PHOTO");
					break;
				default:
					break;
			}
		}).doFinally(() -> {
			io.reactivex.Completable.complete().delay(4, TimeUnit.SECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> {
				view.setPreviewBlocked(false);
				view.setEnabled(false);
				view.hideLoading();
			});
		}).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> {
			view.setEnabled(true);
			io.reactivex.Completable.complete().delay(duration, TimeUnit.SECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> {
				view.showLoading(context.getResources().getString(R.string.spinning_dialog_status_saving)); //waiting for the download
				view.setPreviewBlocked(true);
			});
		}).subscribe(new SingleObserver<File>() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onSuccess(File file) {
				view.setFile(file); //show still photo on screen
			}

			// Every failure, whether from the camera or the download, shows the same photo-failed
			// dialog.
			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
				if (e instanceof DeviceException) {
				}
				//display failure dialog if any error
				view.showPhotoFailed();
			}
		});
	}

	/**
	 * Wide-angle photos carry no theme, so capturePhoto logs only the plain analytics event for
	 * them.
	 */
	@Override public void takeWideAnglePhoto() {
		takeTimedPhoto(ShotContract.PhotoMode.WIDE_ANGLE_PHOTO, null);
	}

	/**
	 * Ordinary photo. It runs the same storage and battery checks as capturePhoto, but a failure
	 * only updates the view and returns. The photo itself goes through shootPhoto and is not
	 * downloaded.
	 */
	@Override public void takePhoto() {
		if (!checkNotNull(storage).isReady()) { //check storage connection
			view.showStorageDisconnected();
			view.setLastPhoto(lastPhoto);
		} else if (checkNotNull(storage).getTotalBytes() - reservedBytes - Float.valueOf(ShotContract.SCALE).longValue() <= 0L) { //check sd card capacity, predict photo file size
			Log.d(TAG, "takePhoto: run out of storage space: available " + storage.getTotalBytes() + " bytes");
			io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Action() {
				@Override public void run() throws Exception {
					view.showStorageFull();
					view.setLastPhoto(lastPhoto);
				}
			});
		} else if (checkNotNull(battery).getLevel() < 1) { //check device battery capacity
			Log.d(TAG, "takePhoto: run out of power juice: available " + battery.getLevel() + "%");
			io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> {
				view.showBatteryEmpty();
				view.setLastPhoto(lastPhoto);
			});
		} else {
			switch (checkNotNull(timerMode)) {
				case NONE: //snap shot immediately
					// Immediate shot: the saving dialog, the preview block and the click block all
					// start at once and last for the camera call.
					shootPhoto(true, 0, true);
					view.playShutterAnimation();
					break;
				case SECOND_3:
				case SECOND_10: //take photo after countdown
					// Timed shot: the preview block waits getSeconds() + 1 seconds, and the
					// countdown chain below handles the click block and the saving dialog instead.
					shootPhoto(false, timerMode.getSeconds() + 1, false);
					// The click block is set when the countdown subscribes and released in
					// doFinally together with the countdown and the dialog. The numbers shown
					// follow the same rule as takeTimedPhoto, e.g. 3, 2, 1 for a 3-second timer.
					Observable.interval(1L, TimeUnit.SECONDS).take(timerMode.getSeconds() + 1).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
							.doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> view.setEnabled(true)).doFinally(() -> {
						view.setEnabled(false);
						view.hideCountdown();
						view.hideLoading();
					}).subscribe(new Observer<Long>() {
						@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
							disposables.add(new WeakReference(disposable));
						}

						@Override public void onNext(Long aLong) {
							if (timerMode.getSeconds() - aLong > 0) {
								String countdown = (timerMode.getSeconds() - aLong) + "";
								Log.d(TAG, "on countdown: " + countdown);
								view.setDescription(countdown); //show countdown
							}
						}

						@Override public void onError(Throwable e) {
							Log.e(TAG, "onError: ", e);
						}

						@Override public void onComplete() {
							view.playShutterAnimation();
							view.showLoading(context.getResources().getString(R.string.spinning_dialog_status_saving));
						}
					});
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Takes a photo on the camera and updates the thumbnail.
	 *
	 * @param showSaving  whether the saving dialog is shown meanwhile
	 * @param blockDelay  delay in seconds before the preview is blocked
	 * @param blockClicks whether further clicks are blocked meanwhile
	 */
	private void shootPhoto(boolean showSaving, int blockDelay, boolean blockClicks) {
		// Starts the camera capture on the I/O scheduler. The returned media file is logged and
		// counted in analytics before the result moves to the main thread.
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(camera.capture().takePhoto()).doOnSuccess(mediaFile -> {
			Log.d(TAG, "accept: photo taken successfully " + mediaFile.getName());
			AnalyticsLogger.logEvent("TAKE_PHOTO");
		}).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> {
			io.reactivex.Completable.complete().delay(blockDelay, TimeUnit.SECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> view.setPreviewBlocked(true));
			if (blockClicks) {
				view.setEnabled(true);
			}
			if (showSaving) {
				view.showLoading(context.getResources().getString(R.string.spinning_dialog_status_saving));
			}
		}).doFinally(() -> {
			view.setPreviewBlocked(false);
			if (blockClicks) {
				view.setEnabled(false);
			}
			if (showSaving) {
				view.hideLoading();
			}
			//apply the manual settings again
			if (shutterSpeed != null) {
				// Each setter call starts its own chain with its own loading dialog, so a photo
				// taken with both values stored triggers two more camera calls.
				setShutterSpeed(shutterSpeed);
			}
			if (iso != null) {
				setIsoLevel(iso);
			}
		}).subscribe(new SingleObserver<MediaFile>() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onSuccess(MediaFile photo) {
				Log.d(TAG, "onSuccess: photo is taken " + photo.getName());
				// The thumbnail switches to the new photo only on success; a failure keeps the
				// previous lastPhoto.
				lastPhoto = photo;
				view.setLastPhoto(lastPhoto);
				if (storage != null && storage.isReady()) { //predict capacity after file saving
					// Estimates the free space locally by subtracting the long value of
					// ShotContract.SCALE per photo rather than asking the camera again; the view
					// then redraws with the lowered figure.
					storage.setTotalBytes(storage.getTotalBytes() - Float.valueOf(ShotContract.SCALE).longValue());
					view.setLayout(storage);
				}
				// Posts on the EventBus that this presenter produced new media.
				org.greenrobot.eventbus.EventBus.getDefault().post(new ClassNameHolderSubclass(ShotPresenter.class));
			}

			@Override public void onError(Throwable e) {
				view.showPhotoFailed();
				view.setLastPhoto(lastPhoto);
				Log.e(TAG, "onError: ", e);
			}
		});
	}

	/**
	 * The counter is cancelled before the camera stops so that it cannot fire another tick or its
	 * completion, and its completion would call this method again.
	 */
	@Override public void stopVideoRecording() {
		cancelVideo();
		//block preview
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(camera.capture().stopRecording()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> {
			view.setPreviewBlocked(true);
			view.showLoading(context.getResources().getString(R.string.spinning_dialog_status_saving));
		}).doFinally(() -> {
			// The flag is cleared whatever the result, so unsubscribe will not send a second stop
			// request.
			recording = false;//mark flag
			view.setPreviewBlocked(false);
			view.hideLoading();
		}).subscribe(new io.reactivex.CompletableObserver() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onComplete() {
				view.onRecordingStopped();
				// Only a confirmed stop announces new media; the error path still tells the view
				// that the recording stopped.
				org.greenrobot.eventbus.EventBus.getDefault().post(new ClassNameHolderSubclass(ShotPresenter.class));
			}

			@Override public void onError(Throwable e) {
				view.onRecordingStopped();
				Log.e(TAG, "onError: ", e);
			}
		});

	}

	/**
	 * Formats the camera's SD card behind a loading dialog. The stored storage status is not
	 * refreshed here, so the storage figures change only on the next setMuted or initCamera.
	 */
	@Override public void onFormatSdCard() {
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(camera.info().formatSdCard()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> view.showLoading("")).doFinally(() -> view.hideLoading()).subscribe(new io.reactivex.CompletableObserver() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onComplete() {

			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
			}
		});
	}

	/**
	 * Runs the on-screen side of a snapshot. It switches the view to photo shooting, plays the
	 * countdown or an immediate shutter and shows the saving dialog. It then updates the thumbnail
	 * and the estimated space. This method sends no capture request to the camera.
	 */
	@Override public void runSnapshotCountdown() {
		//block possible over clicks
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> view.onSnapshotStarted());

		//start snapshot
		io.reactivex.Completable.create((io.reactivex.CompletableOnSubscribe) emitter -> io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.CompletableObserver() {
			@Override public void onSubscribe(@NonNull io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onComplete() {
				view.setShotType(ShotContract.ShotMode.PHOTO_SHOOTING, false);
				view.setEnabled(true);
				emitter.onComplete();
			}

			@Override public void onError(@NonNull Throwable t) {
				emitter.onError(t);
			}
		})).andThen(new io.reactivex.Completable() { //handle snapshot timing
			// Timing depends on timerMode: NONE plays the shutter immediately and completes a
			// second later, while a 3 or 10 second timer counts down first.
			@Override protected void subscribeActual(io.reactivex.CompletableObserver observer) {
				switch (checkNotNull(timerMode)) {
					case NONE: { //snap shot immediately
						// playShutterAnimation runs in doOnSubscribe, so the sound and animation
						// start before the one-second delay, not after it.
						io.reactivex.Completable.complete().delay(1000, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> view.playShutterAnimation()).subscribe(new io.reactivex.CompletableObserver() { //handle shutter sound and camera animation
							@Override public void onSubscribe(@NonNull io.reactivex.disposables.Disposable disposable) {
								disposables.add(new WeakReference(disposable));
							}

							@Override public void onComplete() {
								view.showLoading(context.getResources().getString(R.string.spinning_dialog_status_saving));
								observer.onComplete();
							}

							@Override public void onError(@NonNull Throwable t) {
								observer.onError(t);
							}
						});
						break;
					}
					case SECOND_3:
					case SECOND_10: {
						// take(getSeconds()) followed by the map gives the remaining seconds in
						// descending order. For 3 the view shows 3, 2 and 1, and completion
						// follows the last one.
						Observable.interval(1, TimeUnit.SECONDS).take(timerMode.getSeconds()).map(aLong -> timerMode.getSeconds() - aLong).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() { //countdown
							@Override public void onSubscribe(@NonNull io.reactivex.disposables.Disposable disposable) {
								disposables.add(new WeakReference(disposable));
							}

							@Override public void onNext(@NonNull Long aLong) {
								Log.d(TAG, "on countdown: " + aLong);
								view.setDescription(aLong + ""); //update countdown and animation
							}

							@Override public void onError(@NonNull Throwable e1) {
								observer.onError(e1);
							}

							@Override public void onComplete() {
								view.playShutterAnimation(); //start shutter sound and camera animation
								// The shutter plays at once and the saving dialog follows a second
								// later, as in the immediate case.
								io.reactivex.Completable.timer(1000, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.CompletableObserver() { //wait a second ,then return
									@Override public void onSubscribe(@NonNull io.reactivex.disposables.Disposable disposable) {
										disposables.add(new WeakReference(disposable));
									}

									@Override public void onComplete() {
										view.showLoading(context.getResources().getString(R.string.spinning_dialog_status_saving)); //waiting for thumbnail update
										observer.onComplete();
									}

									@Override public void onError(@NonNull Throwable e2) {
										observer.onError(e2);
									}
								});
							}
						});
						break;
					}
					default:
						break;
				}
			}
		}).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(() -> { //on countdown cleanup
			// Cleanup runs on success and on error. The countdown and click block go away at once,
			// and the saving dialog closes one second later.
			view.hideCountdown();
			view.setEnabled(false);
			io.reactivex.Completable.complete().delay(1000, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.CompletableObserver() {
				@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
					disposables.add(new WeakReference(disposable));
				}

				@Override public void onComplete() {
					view.hideLoading();
				}

				@Override public void onError(Throwable e) {
					Log.e(TAG, "onError: ", e);
				}
			});
		}).subscribe(new io.reactivex.CompletableObserver() {
			@Override public void onSubscribe(@NonNull io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onComplete() {//clean up,if success
				view.setLastPhoto(lastPhoto); //update thumbnail
				// Applies the same local space estimate as shootPhoto, and only if storage is
				// known and ready. setLastPhoto shows whatever lastPhoto currently holds.
				if (storage != null && storage.isReady()) { //predict capacity after file saving
					storage.setTotalBytes(storage.getTotalBytes() - Float.valueOf(ShotContract.SCALE).longValue());
					view.setLayout(storage);
				}
			}

			@Override public void onError(@NonNull Throwable e) {
				Log.e(TAG, "onError: ", e);
			}
		});
	}

	/**
	 * Switches the view to video mode and starts a 20-minute local counter. Unlike setRecording,
	 * it sends no start command to the camera first.
	 */
	@Override public void startVideoShooting() {
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.CompletableObserver() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onComplete() {
				view.setShotType(ShotContract.ShotMode.VIDEO_SHOOTING, true);
				startVideoRecording(20L);
			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
			}
		});
	}

	/**
	 * Resets the shot type and the counter on the main thread. A separate 5-tick interval keeps a
	 * saving dialog up for about five seconds, and the events of that interval are ignored.
	 */
	@Override public void stopVideoShooting() {
		io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(() -> recording = false).subscribe(new io.reactivex.CompletableObserver() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onComplete() {
				view.setShotType(ShotContract.ShotMode.VIDEO_SHOOTING, false);
				cancelVideo();
			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
			}
		});
		Observable.interval(1, TimeUnit.SECONDS).take(5l).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> view.showLoading(context.getResources().getString(R.string.spinning_dialog_status_saving))).doFinally(() -> view.hideLoading()).subscribe(new Observer<Long>() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onNext(Long aLong) {

			}

			@Override public void onError(Throwable e) {

			}

			@Override public void onComplete() {

			}
		});
	}

	@Override public void onOpen() {
		// If requireLogin fails, an interactive login runs instead and its result value is
		// dropped; the profile is fetched afterwards. One loading dialog covers all of it.
		checkNotNull(socialManager).requireLogin().onErrorResumeNext(error -> socialManager.logIn(context).ignoreElement())
				.andThen(socialManager.logInForProfile(context)).subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> view.showLoading("")).doFinally(() -> view.hideLoading())
				.subscribe(new SingleObserver<Author>() {
					@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
						disposables.add(new WeakReference(disposable));
					}

					@Override public void onSuccess(Author profile) {
						view.setAudience(profile);
					}

					@Override public void onError(Throwable e) {
						// AuthenticatorException is logged without a dialog; any other failure
						// shows the social error dialog.
						if (!(e instanceof AuthenticatorException)) {
							view.showFacebookError();
						}
						Log.e(TAG, "onError: ", e);
					}
				});
	}

	@Override public void onClose() {
		// Logs out of the social account off the main thread and notifies the view on success;
		// failures are only logged.
		checkNotNull(socialManager).logOut().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.CompletableObserver() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onComplete() {
				Log.d(TAG, "onComplete: logoutFacebook");
				view.onFacebookLoggedOut();
			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
			}
		});
	}

	/**
	 * Resets the target bitrate to the 1M value before starting the camera preview. The view gets
	 * the RTSP address only after the camera confirms the start.
	 */
	@Override public void onStart() { //start streaming
		bitRate = VideoService.VideoQuality.PREVIEW_BIT_RATE_1M;
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(camera.capture().startPreview()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.CompletableObserver() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onComplete() {
				Log.v(TAG, "onSuccess: Start preview streaming.");
				view.setUrl(CameraUrls.getRtspUrl());
			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onFailure: Start preview streaming.", e);
			}
		});
	}

	@Override public void refresh() {
		// A fresh false flag, so the next CONNECTING state shows the connecting dialog again.
		connecting = new AtomicBoolean(false);
		// Manual ISO and shutter speed are forgotten so that shootPhoto does not reapply values
		// from before the refresh.
		iso = null;
		shutterSpeed = null;
		view.onInitializing();
		// Theme loading and camera initialisation start side by side, and each reports to the view
		// on its own.
		loadRecentItems();
		initCamera();
	}

	@Override public void onPause() {
		bitRate = VideoService.VideoQuality.PREVIEW_BIT_RATE_1M;
		// Lowers the preview to 720 quality without marker, restarts it and waits three seconds
		// before hiding the initialising dialog. The bitrate target falls back to 1M for the next
		// first frame.
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(camera.capture().setPreviewQuality(VideoService.VideoQuality.R_720_NO_MARKER))
				.andThen(camera.capture().startPreview().delay(3, TimeUnit.SECONDS)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> {
			previewReady = false; //mark flag
			view.showLoading(context.getResources().getString(R.string.shot_initialize));
		}).doFinally(() -> view.hideLoading()).subscribe(new io.reactivex.CompletableObserver() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onComplete() {

			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
			}
		});
	}

	/**
	 * A true argument fetches a fresh storage status from the camera. A false one records storage
	 * as not ready without asking the camera. Both store the result, redraw the view and post a
	 * sticky CallbackHolder event.
	 */
	@Override public void setMuted(boolean muted) { //update storage information
		if (muted) {
			io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(camera.info().getStorageStatus()).flatMap((io.reactivex.functions.Function<Callback, SingleSource<Callback>>) storageInfo -> {
				return Single.create(new SingleOnSubscribe<Callback>() {
					@Override public void subscribe(SingleEmitter<Callback> emitter) throws Exception {
						// Sorts the status by its flags: isFull() false is reported as missing
						// storage and isWarning() true as locked storage. Only the remaining case
						// is stored.
						if (!storageInfo.isFull()) {
							emitter.onError(new StorageMissingException());
						} else if (storageInfo.isWarning()) {
							emitter.onError(new StorageLockedException());
						} else {
							emitter.onSuccess(storageInfo);
						}
					}
				});
			}).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Callback>() {
				@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
					disposables.add(new WeakReference(disposable));
				}

				@Override public void onSuccess(Callback value) {
					storage = value;
					view.setLayout(value);
					// Sticky posting keeps the latest status for subscribers that register later.
					org.greenrobot.eventbus.EventBus.getDefault().postSticky(new CallbackHolder(ShotPresenter.class, value.isReady(), value));
				}

				@Override public void onError(Throwable e) {
					Log.e(TAG, "onError: ", e);
					if (e instanceof StorageMissingException) {
						view.showStorageMissing();
					} else if (e instanceof StorageLockedException) {
						view.showStorageLocked();
					}
				}
			});
		} else {
			// A locally built status with ready false makes later photo and recording checks fail
			// as disconnected.
			Callback status = new Callback();
			status.setReady(false);
			Single.just(status).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Callback>() {
				@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
					disposables.add(new WeakReference(disposable));
				}

				@Override public void onSuccess(Callback value) {
					org.greenrobot.eventbus.EventBus.getDefault().postSticky(new CallbackHolder(ShotPresenter.class, false));
					storage = value;
					view.setLayout(value);
					view.showStorageDisconnected();
				}

				@Override public void onError(Throwable e) {
					Log.e(TAG, "onError: ", e);
				}
			});
		}
	}

	@Override public void onResume() {
		//start bit rate streaming
		bitRate = VideoService.VideoQuality.PREVIEW_BIT_RATE_2M;
		// Raises the preview to 960 quality with marker and restarts the stream; the dialog hides
		// only after a three-second wait.
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(camera.capture().setPreviewQuality(VideoService.VideoQuality.R_960_WITH_MARKER))
				.andThen(camera.capture().startPreview().delay(3, TimeUnit.SECONDS)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.doOnSubscribe(new Consumer<io.reactivex.disposables.Disposable>() {
					@Override public void accept(io.reactivex.disposables.Disposable disposable) throws Exception {
						view.showLoading(context.getResources().getString(R.string.shot_initialize));
					}
				}).doFinally(() -> view.hideLoading()).subscribe(new io.reactivex.CompletableObserver() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onComplete() {
				// Only after the restart succeeded is the preview flagged ready and the timer
				// indicator synced with timerMode again.
				previewReady = true; //mark flag
				view.setTimer(timerMode);
				view.onPreviewReady();
			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
			}
		});
	}

	/**
	 * Builds a BatteryInfo from the given percentage and replaces the stored battery with it on
	 * the main thread; later photo, recording and live checks read the level of this new object.
	 */
	@Override public void setZoom(int percentage) {
		//update battery capacity
		Single.just(new BatteryInfo(percentage)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new SingleObserver<BatteryInfo>() {
			@Override public void onSubscribe(final io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onSuccess(BatteryInfo e) {
				battery = checkNotNull(e);
				view.setBattery(battery);
			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
			}
		});
	}

	/**
	 * Copies the given temperature state onto the stored battery. Warning and overheat also alert
	 * the view on the main thread, while normal only clears the state. battery must already exist,
	 * or checkNotNull throws.
	 */
	@Override public void setFilter(BatteryInfo.BatteryTemperature mode) { //show alert on status change
		switch (checkNotNull(mode)) {
			case BATTERY_TEMPERATURE_NORMAL: {//reset alert
				checkNotNull(battery).setTemperatureState(BatteryInfo.BatteryTemperature.BATTERY_TEMPERATURE_NORMAL);
				break;
			}
			case BATTERY_TEMPERATURE_WARNING: {
				checkNotNull(battery).setTemperatureState(BatteryInfo.BatteryTemperature.BATTERY_TEMPERATURE_WARNING);
				io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(view::showTemperatureWarning);
				break;
			}
			case BATTERY_TEMPERATURE_OVERHEAT: {
				checkNotNull(battery).setTemperatureState(BatteryInfo.BatteryTemperature.BATTERY_TEMPERATURE_OVERHEAT);
				io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(view::showOverheat);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Sets the camera scene mode.
	 *
	 * @param type scene mode
	 */
	@SuppressWarnings("ConstantConditions") @Override public void setSceneMode(final LiveStatus type) {
		// The scene mode is applied after resetCameraSettings; a failure in either step is only
		// logged.
		Log.d(TAG, "setSceneMode: " + checkNotNull(type));
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(resetCameraSettings()).flatMap((io.reactivex.functions.Function<Boolean, SingleSource<Boolean>>) changed -> Single.create((SingleOnSubscribe<Boolean>) emitter -> {
			camera.imaging().setSceneMode(type).subscribe(new io.reactivex.CompletableObserver() {
				@Override public void onSubscribe(@NonNull io.reactivex.disposables.Disposable disposable) {
					disposables.add(new WeakReference(disposable));
				}

				@Override public void onComplete() {
					emitter.onSuccess(changed);
				}

				@Override public void onError(@NonNull Throwable e) {
					Log.e(TAG, "onError: ", e);
					emitter.onError(e);
				}
			});
		})).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> view.showLoading("")).doFinally(() -> view.hideLoading()).subscribe(new SingleObserver<Boolean>() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			// Any successful scene mode change forgets the manual ISO and shutter speed, so
			// shootPhoto stops reapplying them.
			@Override public void onSuccess(Boolean changed) {//reset settings
				ShotPresenter.this.iso = null;
				ShotPresenter.this.shutterSpeed = null;
			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
			}
		});
	}

	/**
	 * Handles player states. CONNECTING shows the connecting dialog once, and PLAYING hides it
	 * half a second later if it was shown. FIRST_FRAME_RECEIVED pushes the current bitRate to the
	 * camera after two seconds.
	 */
	@Override public void setConnectionState(ShotContract.LiveConnectionState state) {
		switch (checkNotNull(state)) { //loading dialog for entry and exit
			case CONNECTING:
				// The flag turns true here and false on PLAYING, so the dialog is shown at most
				// once per connect cycle.
				if (!connecting.get()) {
					connecting.set(true);
					io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> {
						view.showLoading(context.getResources().getString(R.string.shot_starting_preview_stream));
					});
				}
				break;
			case PLAYING:
				if (connecting.get()) {
					connecting.set(false);
					io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.computation()).delay(500, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Action() {
						@Override public void run() throws Exception {
							view.hideLoading();
						}
					});
				}
				break;
			case FIRST_FRAME_RECEIVED: { //apply the current bit rate
				// bitRate is read when this case runs, so the camera gets the value set by the
				// most recent lifecycle or live method.
				io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).delay(2000, TimeUnit.MILLISECONDS).andThen(camera.capture().setPreviewQuality(checkNotNull(bitRate))).subscribe(new io.reactivex.CompletableObserver() {
					@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
						disposables.add(new WeakReference(disposable));
					}

					@Override public void onComplete() {

					}

					@Override public void onError(Throwable e) {
						Log.e(TAG, "onError: ", e);
					}
				});
				break;
			}
			default:
				break;
		}
	}

	/**
	 * The parameter shadows the field of the same name. Here it only decides whether the
	 * resolution check runs, and camera recording starts in both cases. The checks run in the
	 * order storage, battery, resolution, and the first failure picks the dialog.
	 */
	@Override public void setRecording(boolean recording) {
		// The storage check runs first, on the I/O scheduler.
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen((SingleSource<Boolean>) observer -> { //check storage status
			if (!storage.isReady()) {
				observer.onError(new StorageDisconnectedException());
			} else if (checkNotNull(storage.getTotalBytes() - 76800L - 76800L <= 0L)) {
				observer.onError(new StorageFullException());
			} else {
				observer.onSuccess(true);
			}
		}).flatMap((io.reactivex.functions.Function<Boolean, SingleSource<Boolean>>) ready -> Single.create((SingleOnSubscribe<Boolean>) emitter -> {
			// A normal temperature passes only with a level above 10, so a level of 10 fails as
			// low battery. Warning and overheat fail whatever the level.
			switch (checkNotNull(battery).getTemperatureState()) { //check battery status
				case BATTERY_TEMPERATURE_NORMAL: {
					if (checkNotNull(battery).getLevel() > 10) {
						emitter.onSuccess(true);
					} else {
						emitter.onError(new BatteryLowException());
					}
					break;
				}
				case BATTERY_TEMPERATURE_WARNING:
					emitter.onError(new BatteryTemperatureWarningException());
					break;
				case BATTERY_TEMPERATURE_OVERHEAT:
					emitter.onError(new BatteryOverheatException());
					break;
				default:
					break;
			}
		})).flatMap((io.reactivex.functions.Function<Boolean, SingleSource<Boolean>>) ready -> Single.create((SingleOnSubscribe<Boolean>) emitter -> {
			if (recording) {
				// When recording is requested, a stored 1920 video resolution needs a 1920x1920
				// record resolution, and any other record setting fails as unsupported; a stored
				// 1440 video resolution passes with any record setting.
				boolean videoResolution1920 = CameraApi.DeviceFirmware.RESOLUTION_1920 == PreferencesHelper.getInstance().getVideoResolution();
				boolean recordResolution1920;
				switch (PreferencesHelper.getInstance().getRecordResolution()) {
					case RES_1920_1920:
						recordResolution1920 = true;
						break;
					default:
						recordResolution1920 = false;
						break;
				}
				if (videoResolution1920 && !recordResolution1920) {
					emitter.onError(new ResolutionUnsupportedException());
				} else {
					emitter.onSuccess(true);
				}
			} else {
				emitter.onSuccess(true);
			}
		})).flatMapCompletable(ready -> camera.capture().startRecording()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> view.showLoading("")).doFinally(() -> view.hideLoading()).subscribe(new io.reactivex.CompletableObserver() {
			@Override public void onSubscribe(@NonNull io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onComplete() {
				view.onRecordingStarted();
				// After the camera confirms, the 20-minute counter starts and sets the recording
				// flag on its first tick.
				startVideoRecording(20L);
			}

			// Every failure resets the recording button. The exception type selects the dialog,
			// and other errors, such as a camera failure, are only logged.
			@Override public void onError(@NonNull Throwable e) {
				Log.e(TAG, "onError: ", e);
				view.onRecordingStopped();
				if (e instanceof BatteryLowException) {
					view.showBatteryLow();
				} else if (e instanceof BatteryOverheatException) {
					view.showOverheat();
				} else if (e instanceof BatteryTemperatureWarningException) {
					view.showTemperatureWarning();
				} else if (e instanceof StorageDisconnectedException) {
					view.showStorageDisconnected();
				} else if (e instanceof StorageFullException) {
					view.showStorageFull();
				} else if (e instanceof ResolutionUnsupportedException) {
					view.showResolutionUnsupported();
				}
			}
		});
	}

	/**
	 * Counts the video recording time and stops the recording on low battery, overheating or full storage.
	 *
	 * @param minutes the maximum recording length, in minutes.
	 */
	private void startVideoRecording(long minutes) {
		//reset counter
		long recordingSeconds = TimeUnit.MINUTES.toSeconds(minutes);
		// Single-slot array that lets the lambdas keep the latest elapsed second; the completion
		// analytics reads it as the recorded length.
		long[] startRecordingCounter = {0};
		Observable.just("").subscribeOn(io.reactivex.schedulers.Schedulers.computation());
		// Counts from 1 to minutes*60, one step per second; for 20 minutes that is 1 to 1200. Each
		// tick passes the battery, storage and space-estimate stages in turn, and any failed check
		// ends the counter with an error.
		Observable.interval(1, TimeUnit.SECONDS).take(recordingSeconds).map(it -> it + 1) //start count second
				.flatMap((io.reactivex.functions.Function<Long, ObservableSource<Long>>) seconds -> Observable.create((ObservableOnSubscribe<Long>) emitter -> {
					// The battery is checked again every second. A normal temperature with a level
					// above 10 continues, a level of 10 or lower ends with BatteryLowException,
					// and warning or overheat end at once.
					switch (checkNotNull(battery).getTemperatureState()) { //check battery status
						case BATTERY_TEMPERATURE_NORMAL:
							if (battery.getLevel() <= 10) {
								emitter.onError(new BatteryLowException()); //end and notify
								break;
							}
							emitter.onNext(seconds);
							emitter.onComplete();
							break;
						case BATTERY_TEMPERATURE_WARNING:
							emitter.onError(new BatteryTemperatureWarningException());
							break;
						case BATTERY_TEMPERATURE_OVERHEAT:
							emitter.onError(new BatteryOverheatException());
							break;
						default:
							break;
					}
				})).flatMap((io.reactivex.functions.Function<Long, ObservableSource<Long>>) seconds -> Observable.create((ObservableOnSubscribe<Long>) emitter -> {
			// Storage is checked again every second. Here the limit is total bytes above 76800,
			// which is half the margin setRecording requires before starting.
			if (!storage.isReady()) { //check storage connection
				emitter.onError(new StorageDisconnectedException());
			} else if (storage.getTotalBytes() - 76800L <= 0L) { //check SD card capacity
				emitter.onError(new StorageFullException());
			} else {
				emitter.onNext(seconds);
				emitter.onComplete();
			}
		})).flatMap((io.reactivex.functions.Function<Long, ObservableSource<Long>>) seconds -> Observable.create((ObservableOnSubscribe<Long>) emitter -> {
			// Every tenth second the local total drops by 12288 bytes; after 60 seconds it has
			// dropped six times, 73728 bytes in all.
			if (seconds % 10 == 0) { //virtually reduce storage capacity every 10 seconds
				storage.setTotalBytes(storage.getTotalBytes() - 12288L);
			}
			emitter.onNext(seconds);
			emitter.onComplete();
		})).doOnComplete(() -> {
			// Completion means the full length ran out. The event records the last elapsed second
			// and the resolution from cameraApi, and omits the resolution for other values.
			Map<String, String> params = new HashMap<>();
			params.put("LENGTH", "" + startRecordingCounter[0]);
			switch (checkNotNull(cameraApi).getVideoResolution()) {
				case RESOLUTION_1440:
					params.put("RESOLUTION", "1440x1440");
					break;
				case RESOLUTION_1920:
					params.put("RESOLUTION", "1920x1920");
					break;
				default:
					break;
			}
			AnalyticsLogger.logEventWithParams("TAKE_VIDEO", params);
		}).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() { //handle counter from 1 to recordingSeconds
			@Override public void onSubscribe(@NonNull io.reactivex.disposables.Disposable disposable) {
				// A counter that is already running is disposed before this one is stored, so at
				// most one recording counter updates the view.
				if (videoDisposable != null && videoDisposable.get() != null && !videoDisposable.get().isDisposed()) {
					videoDisposable.get().dispose(); //cancel previous recording disposable ,if any
				}
				videoDisposable = new WeakReference<>(disposable); //cache current recording disposable
			}

			@Override public void onNext(@NonNull Long aLong) { //update info
				// The flag is set on each tick, so it becomes true one second after the counter
				// starts.
				recording = true;
				Log.v(TAG, "video recording: " + aLong);
				startRecordingCounter[0] = aLong; //update data
				view.setElapsed(aLong);
				// The storage view is redrawn on the same ten-second rhythm as the space estimate
				// above.
				if (aLong % 10 == 0) {//refresh storage information on view
					view.setLayout(storage);
				}
			}

			@Override public void onError(@NonNull Throwable e) { //deliver error message
				recording = false; //unmark flag
				Log.e(TAG, "onError: ", e);
				// A disconnected card only resets the view. The other errors also send the stop
				// command through stopVideoRecording before showing their dialog.
				if (e instanceof StorageDisconnectedException) {
					view.onRecordingStopped();
				} else if (e instanceof StorageFullException) {
					stopVideoRecording();
					view.showStorageFull();
				} else if (e instanceof BatteryLowException) {
					stopVideoRecording();
					view.showBatteryLowStopped();
				} else if (e instanceof BatteryOverheatException) {
					stopVideoRecording();
					view.showOverheat();
				} else if (e instanceof BatteryTemperatureWarningException) {
					stopVideoRecording();
					view.showTemperatureWarning();
				}
			}

			// Reaching the maximum length stops the camera recording the same way as a manual
			// stop.
			@Override public void onComplete() {
				recording = false; //unmark flag
				stopVideoRecording(); //stop recording
			}
		});
	}

	/**
	 * Counts the live broadcast time and ends the broadcast on low battery.
	 *
	 * @param minutes the maximum broadcast length, in minutes.
	 * @param event   the live video
	 */
	private void runLiveCountdown(long minutes, LiveVideo event) {
		//reset counter
		long recordingSeconds = TimeUnit.MINUTES.toSeconds(minutes);
		Observable.just("").subscribeOn(io.reactivex.schedulers.Schedulers.io());
		// Counts from 1 to minutes*60; with the 240 minutes that showLiveSettings passes, that is
		// 1 to 14400. Only the battery level is checked, with none of the recording counter's
		// temperature or storage checks, and battery must already be set.
		Observable.interval(1l, TimeUnit.SECONDS).take(recordingSeconds).map(it -> it + 1) //start count second
				.flatMap((io.reactivex.functions.Function<Long, ObservableSource<Long>>) seconds -> Observable.create((ObservableOnSubscribe<Long>) emitter -> {
					if (battery.getLevel() <= 10) {
						emitter.onError(new BatteryLowException()); //end and notify
					} else {
						emitter.onNext(seconds);
						emitter.onComplete();
					}
				})).doOnNext(new Consumer<Long>() {
			@Override public void accept(Long seconds) throws Exception { //update live video
				// Every tenth second the live video details are fetched again and passed to the
				// view. These fetches are not tracked, and their failures are only logged.
				if (seconds % 10 == 0) {
					io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(checkNotNull(socialManager).fetchLiveVideoDetails(event)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(liveVideo -> view.updateSession(liveVideo), e -> Log.e(TAG, "onError: ", e));
				}
			}
		}).doOnComplete(() -> AnalyticsLogger.logEvent("LIVE_FB_360")).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() { //handle counter from 1 to recordingSeconds
			@Override public void onSubscribe(@NonNull io.reactivex.disposables.Disposable disposable) {
				// A new live counter disposes any older one first, so only one broadcast timer
				// runs.
				if (liveDisposable != null && liveDisposable.get() != null && !liveDisposable.get().isDisposed()) {
					liveDisposable.get().dispose(); //cancel previous live disposable ,if any
				}
				liveDisposable = new WeakReference<>(disposable); //cache current live disposable
			}

			@Override public void onNext(@NonNull Long aLong) { //update info
				Log.v(TAG, "live broadcast: " + aLong);
				view.setDuration(aLong);
			}

			// A low battery ends the broadcast through showLiveView and then tells the view why.
			// Other errors are only logged and do not call showLiveView.
			@Override public void onError(@NonNull Throwable e) { //deliver error message
				Log.e(TAG, "onError: ", e);
				if (e instanceof BatteryLowException) {
					showLiveView(event);
					view.showBatteryLowStopped();
				}
			}

			@Override public void onComplete() {
				showLiveView(event);
			}
		});
	}

	/**
	 * Deletes the given live video through the social manager behind a loading dialog; a null
	 * session throws before the request is made.
	 */
	@Override public void hideLiveView(LiveVideo session) {
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(checkNotNull(socialManager).deleteLiveVideo(checkNotNull(session))).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> view.showLoading("")).doFinally(() -> view.hideLoading()).subscribe(new io.reactivex.CompletableObserver() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onComplete() {

			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
			}
		});
	}

	/**
	 * Ends a live broadcast: the bitrate target drops to 1M, the live counter is cancelled and the
	 * stop request is sent. Afterwards the preview returns to 720 without marker and the view
	 * leaves live mode, whatever the result.
	 */
	@Override public void showLiveView(final LiveVideo session) {
		bitRate = VideoService.VideoQuality.PREVIEW_BIT_RATE_1M;
		// cancelLive runs at subscription, so the counter stops before the stop request goes out.
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(checkNotNull(socialManager).stopLiveEvent(checkNotNull(session))).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> cancelLive()).doFinally(() -> {
			// This preview reset runs from doFinally, so it also happens after a failed stop.
			io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(camera.capture().setPreviewQuality(VideoService.VideoQuality.R_720_NO_MARKER)).andThen(camera.capture().startPreview()).subscribe(new io.reactivex.CompletableObserver() {
				@Override public void onSubscribe(@NonNull io.reactivex.disposables.Disposable disposable) {
					disposables.add(new WeakReference(disposable));
				}

				@Override public void onComplete() {
					Log.d(TAG, "preview stream is reset to 720 no marker: ");
				}

				@Override public void onError(@NonNull Throwable e) {
					Log.e(TAG, "onError: ", e);
				}
			});
			view.setShotType(ShotContract.ShotMode.LIVE_BROADCAST, false);
		}).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> view.showLoading("")).doFinally(() -> view.hideLoading()).subscribe(new SingleObserver<LiveVideo>() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onSuccess(LiveVideo session) {
				// The stopped session that the service returns replaces the view's copy.
				view.setSession(session);
			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
			}
		});
	}

	/**
	 * Disposes the live counter only if it is still held and running; the weak reference may
	 * already be cleared. It does not contact the social service.
	 */
	private void cancelLive() {
		if (liveDisposable != null && liveDisposable.get() != null && !liveDisposable.get().isDisposed()) {
			liveDisposable.get().dispose();
		}
	}

	/**
	 * Resets the scene mode to AUTO if the ISO or the shutter speed differs from its default.
	 *
	 * @return true if the settings were reset
	 */
	private Single<Boolean> resetCameraSettings() {
		// The check reads shutterSpeed and iso when a caller subscribes, not when this method is
		// called.
		return Single.create((SingleOnSubscribe<Boolean>) emitter -> {
			// && binds tighter than ||, so a non-null shutter speed other than its default, or a
			// non-null ISO other than its default, triggers the reset. For example, ISO_100 alone
			// with no shutter speed keeps the settings and emits false.
			if (shutterSpeed != null && shutterSpeed != defaultShutterSpeed || iso != null && iso != defaultIso) {
				io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(camera.imaging().setSceneMode(LiveStatus.AUTO)).subscribe(new io.reactivex.CompletableObserver() {
					@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
						disposables.add(new WeakReference(disposable));
					}

					@Override public void onComplete() {
						// After the switch to AUTO, the remembered manual values are cleared so
						// that shootPhoto will not reapply them.
						shutterSpeed = null;
						iso = null;
						emitter.onSuccess(true);
					}

					@Override public void onError(Throwable e) {
						Log.e(TAG, "onError: ", e);
						emitter.onError(e);
					}
				});
			} else {
				emitter.onSuccess(false);
			}
		});
	}

	@Override public void selectTarget(FacebookManager.PagingDirection direction, PagingInfo pages) {
		// A null direction keeps the cursor null and asks for the first page. Otherwise the cursor
		// comes from the matching side of pages, which must then be non-null.
		String cursor = null;
		if (direction != null) {
			switch (direction) {
				case DIRECTION_BEFORE:
					cursor = checkNotNull(pages).getBefore();
					break;
				case DIRECTION_AFTER:
					cursor = checkNotNull(pages).getAfter();
					break;
				default:
					break;
			}
		}
		// A permissions error starts a separate permission request through shareToSocial and still
		// reaches onError, where it is only logged.
		checkNotNull(socialManager).fetchPages(direction, cursor).subscribeOn(io.reactivex.schedulers.Schedulers.io()).doOnError(e -> { //ask for the missing permissions
			if (e instanceof PermissionsDeniedException) {
				shareToSocial((PermissionsDeniedException) e);
			}
		}).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new SingleObserver<PagedResult<PageItem>>() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onSuccess(PagedResult<PageItem> data) {
				view.setPages(data);
			}

			@Override public void onError(Throwable e) {
				// Auth failures show the social error dialog; everything else is logged.
				if (e instanceof PermissionsDeniedException) {
					Log.e(TAG, "onError: ", e);
				} else if (e instanceof AuthException) {
					view.showFacebookError();
				} else {
					Log.e(TAG, "onError: ", e);
				}
			}
		});
	}

	/**
	 * Same paging flow as selectTarget, but for events; the results go to setEvents.
	 */
	@Override public void hideTarget(FacebookManager.PagingDirection direction, PagingInfo groups) {
		String cursor = null;
		if (direction != null) {
			switch (direction) {
				case DIRECTION_BEFORE:
					cursor = checkNotNull(groups).getBefore();
					break;
				case DIRECTION_AFTER:
					cursor = checkNotNull(groups).getAfter();
					break;
				default:
					break;
			}
		}
		checkNotNull(socialManager).fetchEvents(direction, cursor).subscribeOn(io.reactivex.schedulers.Schedulers.io()).doOnError(e -> { //ask for the missing permissions
			if (e instanceof PermissionsDeniedException) {
				shareToSocial((PermissionsDeniedException) e);
			}
		}).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new SingleObserver<PagedResult<EventItem>>() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onSuccess(PagedResult<EventItem> data) {
				view.setEvents(data);
			}

			@Override public void onError(Throwable e) {
				if (e instanceof PermissionsDeniedException) {
					Log.e(TAG, "onError: ", e);
				} else if (e instanceof AuthException) {
					view.showFacebookError();
				} else {
					Log.e(TAG, "onError: ", e);
				}
			}
		});
	}

	/**
	 * Same paging flow as selectTarget, but for groups; the results go to setGroups.
	 */
	@Override public void showTarget(FacebookManager.PagingDirection direction, PagingInfo paging) {
		String cursor = null;
		if (direction != null) {
			switch (direction) {
				case DIRECTION_BEFORE:
					cursor = checkNotNull(paging).getBefore();
					break;
				case DIRECTION_AFTER:
					cursor = checkNotNull(paging).getAfter();
					break;
				default:
					break;
			}
		}
		checkNotNull(socialManager).fetchGroups(direction, cursor).subscribeOn(io.reactivex.schedulers.Schedulers.io()).doOnError(e -> { //ask for the missing permissions
			if (e instanceof PermissionsDeniedException) {
				shareToSocial((PermissionsDeniedException) e);
			}
		}).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new SingleObserver<PagedResult<GroupItem>>() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onSuccess(PagedResult<GroupItem> data) {
				view.setGroups(data);
			}

			@Override public void onError(Throwable e) {
				if (e instanceof PermissionsDeniedException) {
					Log.e(TAG, "onError: ", e);
				} else if (e instanceof AuthException) {
					view.showFacebookError();
				} else {
					Log.e(TAG, "onError: ", e);
				}
			}
		});
	}

	/**
	 * Starts a live broadcast in four steps. It fetches the profile, draws and saves a thumbnail
	 * from it, creates the broadcast for the chosen privacy, suggestion and target, then switches
	 * the preview to the requested quality and waits five seconds. On success the session and
	 * thumbnail go to the view and the 240-minute live counter starts.
	 */
	@Override public void showLiveSettings(LiveVideo.LiveType privacy, final PanoramaMedia suggestion, final VideoService.VideoQuality quality, final SocialItem target) {
		// The 4M target is set before the chain starts, so a first frame that arrives during setup
		// already uses it.
		bitRate = VideoService.VideoQuality.PREVIEW_BIT_RATE_4M;
		// One-slot array that lets the drawing lambda pass the saved thumbnail to onSuccess, since
		// the later steps carry the session instead of the file.
		final File[] file = new File[1];

		//draw the live thumbnail from the profile
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(checkNotNull(socialManager).logInForProfile(context)).flatMap((io.reactivex.functions.Function<Author, SingleSource<File>>) profile -> {
			Single.just("").subscribeOn(io.reactivex.schedulers.Schedulers.computation());
			// Drawing happens on the computation scheduler inside this Single; any failure,
			// including a failed picture load, becomes onError.
			return Single.create((SingleOnSubscribe<File>) feedbacks -> {
				Bitmap path = null;
				com.bumptech.glide.request.FutureTarget<Bitmap> to = null;
				try {
					//load the profile picture
					com.bumptech.glide.request.RequestOptions of = new com.bumptech.glide.request.RequestOptions().centerCrop().transform(new com.bumptech.glide.load.resource.bitmap.CircleCrop());
					// Glide loads the profile picture centre-cropped into a circle. submit returns
					// a future, and get blocks this worker thread until the bitmap is ready.
					to = GlideApp.with(context).asBitmap().load(profile.getProfileUrl().toString())
							.apply(of).submit();
					path = to.get();
					//raw image profile
					final int avatarSize = path.getWidth();
					//the preview final output image
					Bitmap into = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.RGB_565);
					// A previewSize square, 960 by 960 in RGB_565, is filled black and the avatar
					// is centred on it; a 200-pixel avatar is drawn at 480 - 100 = 380 on both
					// axes.
					Canvas cache = new Canvas(into);
					cache.setDrawFilter(new

							PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
					Paint paint = new Paint();
					paint.setColor(Color.BLACK);
					cache.drawRect(0, 0, previewSize, previewSize, paint);
					cache.drawBitmap(path, previewSize / 2 - avatarSize / 2
							, previewSize / 2 - avatarSize / 2, new Paint());
					// avatarY marks the avatar's bottom edge, where the text starts; with a
					// 200-pixel avatar it is 480 + 100 = 580.
					int avatarY = previewSize / 2 + avatarSize / 2;
					// draw title to the Canvas content

					//prepare canvas for the text
					if (!Strings.isNullOrEmpty(checkNotNull(suggestion).getTitle())) {
						// The title is drawn only if it is not null or empty; suggestion itself
						// must be non-null, or checkNotNull throws. The text is white, filled, 14
						// px and anti-aliased.
						TextPaint textPaint = new TextPaint(); //set text color
						textPaint.setColor(Color.WHITE);  // set text style
						textPaint.setStyle(Paint.Style.FILL);
						textPaint.setTextSize(14f); //to fix aliased text
						textPaint.setAntiAlias(true);
						String title = suggestion.getTitle();
						int offsetTitle = 20;
						int mTextWidth = 300;
						int mTextX = previewSize / 2 - mTextWidth / 2;
						// The title block starts 20 px below avatarY and is centred: x = 480 - 150
						// = 330, and with avatarY at 580 its top is at 600.
						int mTextY = avatarY + offsetTitle;
						// save and restore undo the translation, so later drawing uses plain
						// canvas coordinates again.
						cache.save();
						StaticLayout layout = new StaticLayout(title, textPaint
								, mTextWidth, Layout.Alignment.ALIGN_CENTER
								, 1.0f, 0.0f, false);
						cache.translate(mTextX, mTextY);
						layout.draw(cache);
						// avatarY moves below the title so the date cannot overlap it; a 40 px
						// title layout moves it from 580 to 640.
						avatarY += layout.getHeight() + offsetTitle;
						cache.restore();
					}
					// draw date to the Canvas content

					//prepare canvas for the text
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
					TextPaint textPaint = new TextPaint(); //set text color
					textPaint.setColor(Color.WHITE);  // set text style
					textPaint.setStyle(Paint.Style.FILL);
					textPaint.setTextSize(14f); //to fix aliased text
					textPaint.setAntiAlias(true);
					// Today's date in year/month/day form, drawn in a 90 px column 20 px below the
					// title, or below the avatar when there is no title.
					String title = sdf.format(new Date()); //today
					int offsetTitle = 20;
					int mTextWidth = 90;
					int mTextX = previewSize / 2 - mTextWidth / 2;
					int mTextY = avatarY + offsetTitle;
					cache.save();
					StaticLayout layout = new StaticLayout(title, textPaint, mTextWidth
							, Layout.Alignment.ALIGN_CENTER, 1.0f
							, 0.0f, false);
					cache.translate(mTextX, mTextY);
					layout.draw(cache);
					cache.restore();
					// saveBitmapAsPng recycles the composed bitmap after writing it.
					file[0] = saveBitmapAsPng(into);
					feedbacks.onSuccess(file[0]);
				} catch (

						Exception e)

				{
					feedbacks.onError(e);
				} finally

				{
					// The avatar bitmap is recycled and the Glide request is cancelled on success
					// and failure alike.
					if (path != null && !path.isRecycled()) {
						path.recycle();
					}
					if (to != null) {
						to.cancel(true);
					}

				}

			}).subscribeOn(io.reactivex.schedulers.Schedulers.computation());
		}).flatMap((io.reactivex.functions.Function<File, SingleSource<LiveVideo>>) feedback ->

				socialManager.createLiveBroadcast(checkNotNull(privacy), checkNotNull(suggestion), checkNotNull(target))).doOnError(e -> { //ask for the missing permissions
			// Permission errors from creating the broadcast also trigger shareToSocial; the error
			// still ends this chain.
			if (e instanceof PermissionsDeniedException) {
				shareToSocial((PermissionsDeniedException) e);
			}
		}).flatMap((io.reactivex.functions.Function<LiveVideo, SingleSource<LiveVideo>>) session ->

		Single.create((SingleOnSubscribe<LiveVideo>) emitter -> {
			// The preview switches to the requested quality and restarts, and the session is
			// passed on only five seconds after the restart completes. The emitter owns this inner
			// subscription, so disposing the outer chain stops it.
			io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(camera.capture().setPreviewQuality(quality))
					.andThen(camera.capture().startPreview()).delay(5, TimeUnit.SECONDS).subscribe(new io.reactivex.CompletableObserver() {
				@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
					emitter.setDisposable(disposable);
				}

				@Override public void onComplete() {
					emitter.onSuccess(session); //show session
				}

				@Override public void onError(Throwable e) {
					emitter.onError(e);
				}
			});
		})).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

		.doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable ->

		view.showLoading("")).doFinally(() ->

		view.hideLoading()).subscribe(new

		SingleObserver<LiveVideo>() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onSuccess(LiveVideo session) {
				// saveSession gets the thumbnail from file[0], which the drawing step filled
				// before this success.
				view.saveSession(session, file[0]);
				runLiveCountdown(240L, session); //start live broadcast, at most 240 minutes
			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
				// Both branches leave live mode. Only errors other than missing permissions also
				// show the failure dialog, since a permission request is already running for
				// those.
				if (e instanceof PermissionsDeniedException) {
					view.setShotType(ShotContract.ShotMode.LIVE_BROADCAST, false);
				} else {
					view.setShotType(ShotContract.ShotMode.LIVE_BROADCAST, false);
					view.showLiveBroadcastFailed();
				}
			}
		});
	}

	/**
	 * Asks for the denied Facebook permissions, then reloads the profile.
	 */
	private void shareToSocial(PermissionsDeniedException e) {
		// Requests the read and publish permissions named in the exception, then fetches the
		// profile again. The profile is only logged, and auth failures show the social error
		// dialog.
		checkNotNull(socialManager).requestPermissions(context, e.getReadPermissions()
				, e.getPublishPermissions()).andThen(socialManager.logInForProfile(context)
		).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Author>() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onSuccess(Author profile) {
				Log.d(TAG, "accept: " + profile.getName());
			}

			@Override public void onError(Throwable e) {
				if (e instanceof AuthException) {
					view.showFacebookError();
				} else {
					Log.e(TAG, "onError: ", e);
				}
			}
		});
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes activity results to the social manager; any exception it throws shows the social
		// error dialog instead of propagating.
		try {
			socialManager.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			view.showFacebookError();
		}
	}

	/**
	 * Cancels the current video recording counter
	 */
	@SuppressWarnings("ConstantConditions")
	private void cancelVideo() {
		// Stops the recording counter if it is still held and running; it does not contact the
		// camera.
		if (videoDisposable != null && videoDisposable.get() != null && !videoDisposable.get().isDisposed()) {
			videoDisposable.get().dispose();
		}
	}

	/**
	 * Loads the AR themes
	 */
	private void loadRecentItems() {
		// AR themes load on the computation scheduler and are given to the view as the selectable
		// shot modes.
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.computation()).andThen(MediaFiles.loadArThemes(context))
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new SingleObserver<List<ShotRecord>>() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onSuccess(List<ShotRecord> models) {
				view.setShotModes(models);
			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
			}
		});
	}

	/**
	 * Connects to the camera, starts the preview and loads storage, battery and camera information
	 */
	private void initCamera() {
		// Runs the connection steps strictly in sequence: read the camera URL and rebuild the
		// connection, set the 720 preview quality, start the preview, then fetch storage, battery
		// and camera info. Results are collected first and applied only after every step
		// succeeded.
		bitRate = VideoService.VideoQuality.PREVIEW_BIT_RATE_1M;
		// Counter shared by all retry rounds of this call.
		AtomicInteger trial = new AtomicInteger(0);
		// Holds the storage, battery and camera info results until completion. Retries append to
		// it, and the loop in onComplete applies entries in order, so the last value of each type
		// wins.
		List<Object> snapshot = Lists.newArrayList();
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen((io.reactivex.CompletableSource) observer -> {
			URL api = CameraUrls.getCameraUrl(context); //to obtain camera URL
			Log.d(TAG, "cameraURL: " + api);
			// A URL without a host ends the chain with an error, which the retry logic treats like
			// any other failure.
			if (Strings.isNullOrEmpty(api.getHost())) {
				observer.onError(new Exception("Can't get camera URL: " + api)); //fatal error
			} else {
				// The next step uses this replaced connection only because it is wrapped in
				// Completable.defer, which reads camera at subscription time.
				camera = DeviceManager.getInstance(new CameraDevice(context, api)); //reconnect
				observer.onComplete();
			}
		}).andThen(io.reactivex.Completable.defer(() -> camera.capture().setPreviewQuality(VideoService.VideoQuality.R_720_NO_MARKER))).andThen((io.reactivex.CompletableSource) observer -> { //start streaming again
			// The RTSP address reaches the view 1.5 seconds after the preview start. The inner
			// disposable is handed to the outer observer, so disposing initCamera also stops this
			// step.
			camera.capture().startPreview().delay(1500, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.CompletableObserver() {
				@Override public void onSubscribe(@NonNull io.reactivex.disposables.Disposable disposable) {
					observer.onSubscribe(disposable);
				}

				@Override public void onComplete() {
					view.setUrl(CameraUrls.getRtspUrl());
					observer.onComplete();
				}

				@Override public void onError(@NonNull Throwable t) {
					observer.onError(t);
				}
			});
		}).andThen((io.reactivex.CompletableSource) observer -> {
			// Each info step forwards its Disposable, success and error to the outer observer. The
			// steps therefore run one at a time, and a failure restarts the whole sequence through
			// retryWhen.
			io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(camera.info().getStorageStatus()).subscribe(new SingleObserver<Callback>() { //get storage information
				@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
					observer.onSubscribe(disposable);
				}

				@Override public void onSuccess(Callback value) {
					snapshot.add(checkNotNull(value));
					observer.onComplete();
				}

				@Override public void onError(Throwable t) {
					observer.onError(t);
				}
			});
		}).andThen((io.reactivex.CompletableSource) observer -> {
			camera.info().getBatteryStatus().subscribe(new SingleObserver<BatteryInfo>() { //get device battery
				@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
					observer.onSubscribe(disposable);
				}

				@Override public void onSuccess(BatteryInfo value) {
					snapshot.add(checkNotNull(value));
					observer.onComplete();
				}

				@Override public void onError(Throwable t) {
					observer.onError(t);
				}
			});
		}).andThen((io.reactivex.CompletableSource) observer -> {
			camera.info().getDeviceStatus().subscribe(new SingleObserver<CameraApi>() { //get camera information
				@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
					observer.onSubscribe(disposable);
				}

				@Override public void onSuccess(CameraApi value) {
					snapshot.add(checkNotNull(value));
					observer.onComplete();
				}

				@Override public void onError(Throwable t) {
					observer.onError(t);
				}
			});
		}).retryWhen(errors -> { //retry on failure
			// The handler runs once per subscription, so this increment happens once and the delay
			// is always applied; each error then goes through getAndIncrement. Trace: trial
			// becomes 1 here, errors see 1, 2, 3 and 4 and retry after a second each, and the
			// fifth error sees 5 and is passed on, giving five attempts in all.
			int retries = trial.incrementAndGet(); //count retries
			if (retries < 5) {
				Log.d(TAG, String.format("retry initial shot: %d/%d", retries, 5));
				errors = errors.delay(1000, TimeUnit.MILLISECONDS);
			}
			return errors.flatMap(e -> trial.getAndIncrement() < 5 ? io.reactivex.Flowable.just(e) : io.reactivex.Flowable.error(e));
		}).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe(new Consumer<io.reactivex.disposables.Disposable>() { //show loading dialog
			@Override public void accept(io.reactivex.disposables.Disposable disposable) throws Exception {
				view.showLoading(context.getResources().getString(R.string.shot_initialize));
			}
		}).doFinally(() -> view.hideLoading()).subscribe(new io.reactivex.CompletableObserver() { //hide if done
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			// Entries are applied by type. Storage redraws the storage view, battery the battery
			// view, and camera info sets timerMode from the camera's capture delay.
			@Override public void onComplete() {
				for (Object o : snapshot) {
					if (o instanceof Callback) { //storage information
						storage = (Callback) o;
						view.setLayout(storage);
					} else if (o instanceof BatteryInfo) { //current battery capacity
						battery = (BatteryInfo) o;
						view.setBattery(battery);
					} else if (o instanceof CameraApi) { //camera info
						cameraApi = (CameraApi) o;
						timerMode = checkNotNull(cameraApi).getCaptureDelay();
						view.setTimer(timerMode);
					}
				}
			}

			@Override public void onError(@NonNull Throwable t) {//cleanup if unable to init camera
				Log.d(TAG, "onError: can't initial camera device", t);
				// An IOException adds a log line with the stream address, and every failure tells
				// the view that initialisation failed.
				if (t instanceof IOException) {
					Log.e(TAG, "onError: can't connect with device " + CameraUrls.getRtspUrl());
				}
				view.onCameraInitFailed();
			}
		});
	}

	/**
	 * Saves the wide angle photo into the gallery.
	 *
	 * @param bitmap photo to save
	 */
	@Override public void onPhotoCaptured(final Bitmap bitmap) {
		Single.just("").subscribeOn(io.reactivex.schedulers.Schedulers.io());
		// Compresses the bitmap to JPEG at quality 86 in memory and writes it to a temporary file
		// in the external cache directory. It then copies the file into the gallery under a
		// timestamped name and shows it as the thumbnail.
		Single.create((SingleOnSubscribe<File>) feedback -> {
			try {
				try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
					checkNotNull(bitmap).compress(Bitmap.CompressFormat.JPEG, 86, out);
					File file = File.createTempFile("PiSOLO_WIDE_ANGLE", ".jpg", context.getExternalCacheDir());
					try (FileOutputStream fos = new FileOutputStream(file)) {
						fos.write(out.toByteArray());
						fos.flush();
						feedback.onSuccess(file);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "saveWideAnglePhoto: ", e);
				if (!feedback.isDisposed()) {
					feedback.onError(e);
				}
			} finally {
				//release old resources
				if (!bitmap.isRecycled()) {
					// The bitmap is recycled whether writing succeeded or failed, so the caller
					// must not use it afterwards.
					bitmap.recycle();
				}
			}
		}).subscribeOn(io.reactivex.schedulers.Schedulers.io()).map(file -> {
			// The gallery name is PiSOLO_WIDE_ANGLE_ followed by a 14-digit year-to-second
			// timestamp and .jpg.
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			String imageFileName = String.format("%s_%s.jpg", "PiSOLO_WIDE_ANGLE", timeStamp);
			return MediaFiles.getInstance().saveToGallery(context, file, imageFileName);
		}).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> {
			view.showLoading(context.getResources().getString(R.string.spinning_dialog_status_saving));
		}).doFinally(() -> {
			view.hideLoading();
		}).subscribe(new SingleObserver<File>() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onSuccess(File file) {
				view.setThumbnail(file);
			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
				view.showPhotoFailed();
			}
		});
	}


	/**
	 * Merges the overlay into the AR photo and saves it into the gallery.
	 *
	 * @param bitmap1 overlay bitmap, if any
	 * @param bitmap2 photo bitmap
	 */
	@Override public void onImagesComposed(final Bitmap bitmap1, Bitmap bitmap2) {
		// assert checks only when assertions are enabled; otherwise a null photo is not rejected
		// here.
		assert bitmap2 != null;
		io.reactivex.Completable.complete().subscribeOn(io.reactivex.schedulers.Schedulers.computation()).andThen((SingleSource<Bitmap>) observer -> {
			// Without an overlay, the photo is passed on unchanged. With one, a new ARGB_8888
			// bitmap of the photo's size receives the photo and then the overlay, and both inputs
			// are recycled.
			if (bitmap1 == null) {
				observer.onSuccess(bitmap2);
			} else {
				Bitmap canvasBitmap = Bitmap.createBitmap(bitmap2.getWidth(), bitmap2.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(canvasBitmap);
				//draw the photo
				canvas.drawBitmap(bitmap2, new Matrix(), null);
				if (bitmap1 != null) { //draw the overlay
					// The overlay is drawn unscaled at x 0, y 100 of the photo.
					canvas.drawBitmap(bitmap1, 0, 100, null);
				}
				//release old resources
				if (bitmap1 != null && !bitmap1.isRecycled()) {
					bitmap1.recycle();
				}
				if (bitmap2 != null && !bitmap2.isRecycled()) {
					bitmap2.recycle();
				}
				observer.onSuccess(canvasBitmap);
			}
		}).flatMap((io.reactivex.functions.Function<Bitmap, SingleSource<File>>) bitmap -> Single.create((SingleOnSubscribe<File>) feedback -> {
			try {
				try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
					// Writes a JPEG at quality 86 into a temporary PiSOLO_AR file in the external
					// cache directory; the composed bitmap is recycled in finally either way.
					checkNotNull(bitmap).compress(Bitmap.CompressFormat.JPEG, 86, out);
					File file = File.createTempFile("PiSOLO_AR", ".jpg", context.getExternalCacheDir());
					try (FileOutputStream fos = new FileOutputStream(file)) {
						fos.write(out.toByteArray());
						fos.flush();
					}
					feedback.onSuccess(file);
				}
			} catch (Exception e) {
				Log.e(TAG, "subscribe: ", e);
				if (!feedback.isDisposed()) {
					feedback.onError(e);
				}
			} finally {
				//release old resources
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		})).map(file-> {
			// Same naming as the wide-angle photo, with the PiSOLO_AR prefix and a 14-digit
			// timestamp.
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			String imageFileName = String.format("%s_%s.jpg", "PiSOLO_AR", timeStamp);
			return MediaFiles.getInstance().saveToGallery(context, file, imageFileName);
		}).map((io.reactivex.functions.Function<File, File>) file-> { //embed GPS info, if a location can be found
			// GPS tags are written only for photos that had an overlay and only when a last
			// location is known. The gallery copy is edited in place and then returned.
			Location location = Edit360Presenter.getInstance().getLastLocation();
			if (bitmap1 != null && location != null) {
				ExifInterface metadata = new ExifInterface(file.getAbsolutePath());
				//write metadata to the file
				metadata.setAttribute(ExifInterface.TAG_GPS_LATITUDE, Edit360Presenter.toGpsCoordinate(location.getLatitude()));
				metadata.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, Edit360Presenter.latitudeRef(location.getLatitude()));
				metadata.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, Edit360Presenter.toGpsCoordinate(location.getLongitude()));
				metadata.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, Edit360Presenter.longitudeRef(location.getLongitude()));
				metadata.saveAttributes();
			}
			return file;
		}).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> {
			view.showLoading(context.getResources().getString(R.string.spinning_dialog_status_saving));
		}).doFinally(() -> {
			view.hideLoading();
		}).subscribe(new SingleObserver<File>() {
			@Override public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
				disposables.add(new WeakReference(disposable));
			}

			@Override public void onSuccess(File file) {
				view.setPhoto(file);
			}

			@Override public void onError(Throwable e) {
				Log.e(TAG, "onError: ", e);
				view.showPhotoFailed();
			}
		});
	}

	/**
	 * Writes the bitmap as PNG to a temporary file in the external cache directory and returns it.
	 * PNG is lossless, so Android ignores the quality argument 86. The bitmap is recycled in
	 * finally even when writing fails, so callers must not reuse it.
	 */
	private File saveBitmapAsPng(Bitmap bitmap) throws IOException {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			checkNotNull(bitmap).compress(Bitmap.CompressFormat.PNG, 86, out);
			File file = File.createTempFile(filePrefix, ".png", context.getExternalCacheDir());
			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(out.toByteArray());
				fos.flush();
			}
			return file;
		} finally {
			//release old resources
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}

}
