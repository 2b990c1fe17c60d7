/*
 * Runs a camera firmware upgrade as an IntentService. The static start methods store the context,
 * device manager and optional firmware directory in static fields, then send an "upgrade" intent.
 * The worker thread reads those fields in startUpgrade. That method loads the changelog, reads the
 * camera's current version, may drop one image, extracts and uploads the firmware, and turns
 * upload signals into ZoomSettings events on the default EventBus.
 */
package com.taltario.pi.solo.camera.firmware;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.taltario.device.DeviceManager;
import com.taltario.camera.FirmwareChangelog;
import com.taltario.pi.solo.camera.data.ZoomSettings;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Runs a camera firmware upgrade on the service's worker thread and posts
 * progress events on the event bus.
 */
public class FirmwareUpgradeService extends IntentService {
    /**
     * Assigned on every run; the steps below upload the images this
     * changelog lists.
     */
    private FirmwareChangelog firmwareInfo;
    public final static String logTag = FirmwareUpgradeService.class.getName();

    /**
     * Static so the caller of start can set it and the worker thread can read it. A later start
     * replaces it.
     */
    public static DeviceManager updateSource;
    public static Context appContext;
    private static boolean upgradeStarted = false;
    private static String firmwareDir;
    /**
     * Weak references let the list hold disposables without keeping them alive.
     */
    private List<WeakReference<Disposable>> subscriptions = Lists.newArrayList();

    public FirmwareUpgradeService() {
        super("FirmwareUpgradeService");
    }

    /**
     * Runs on the IntentService worker thread. A failure thrown while setting up is logged
     * and posts a failed progress event.
     */
    private void startUpgrade() {
        try {
            upgradeStarted = true;

            // firmwareDir carries over between runs. The three-argument start sets it and the
            // two-argument start clears it.
            if (firmwareDir != null) {
                firmwareInfo = FirmwareChangelogReader.getInstance().loadFirmware(Preconditions.checkNotNull(appContext), firmwareDir);
            } else {
                firmwareInfo = FirmwareChangelogReader.getInstance().loadAttachedFirmware(Preconditions.checkNotNull(appContext));
            }

            // The version query yields one value, and map replaces the changelog before
            // flatMapObservable turns it into an upload progress stream. The surrounding catch
            // only covers exceptions thrown while building and subscribing; errors emitted later
            // reach onError.
            Preconditions.checkNotNull(updateSource).getCameraService().getFirmwareVersion().map(cameraVersion -> {
                FirmwareChangelog smallChangeLog = firmwareInfo;
                // cameras already on 0.7.94 or 0.8.41 skip the second firmware step of the changelog
                FirmwareChangelog modifiedChangelog = smallChangeLog;
                if (cameraVersion.getVersion().equals("0.7.94") || cameraVersion.getVersion().equals("0.8.41")) {
                    int firmwaresToSkip = 1;

                    modifiedChangelog = new FirmwareChangelog(smallChangeLog.getVersion(), smallChangeLog.getReleaseDate());

                    // With five images at indices 0–4, skipping index 1 keeps 0, 2, 3 and 4 at
                    // their original progress ranges without rescaling. That is the four-entry
                    // count asserted below.
                    for (int i = 0; i < smallChangeLog.getImageCount(); i++) {
                        if (i != firmwaresToSkip) {
                            modifiedChangelog.addEntry(smallChangeLog.getImageName(i), smallChangeLog.getStartProgress(i), smallChangeLog.getEndProgress(i));
                        }
                    }

                    assert (modifiedChangelog.getImageCount() == 4);
                }

                return modifiedChangelog;
            }).flatMapObservable(changelog -> updateSource.getCameraService().uploadFirmware(changelog.extractFirmware(appContext)))
                    .subscribe(new Observer<Float>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                            // Keeps a handle to the upload so it can be disposed.
                            subscriptions.add(new WeakReference<>(disposable));
                        }

                        @Override
                        public void onNext(Float progress) {
                            // Non-negative progress is truncated, so 42.7 posts 42. A value of -1
                            // is reported as a failure, and any other negative value is ignored.
                            if (progress >= 0) {
                                postProgress(progress.intValue(), false, false);
                            } else if (progress == -1) {
                                postProgress(0, true, false);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Log.e(logTag, "onError: ", throwable);
                            // A stream error is reported as failed at progress 0 and never reaches
                            // onComplete.
                            postProgress(0, true, false);
                        }

                        @Override
                        public void onComplete() {
                            // Completion always posts 100 with the done flag set.
                            postProgress(100, false, true);
                        }
                    });
        } catch (Exception e) {
            Log.e(logTag, "Unable to upgrade camera: ", e);
            postProgress(0, true, false);
        }
    }

    private void postProgress(float progress, boolean isFailed, boolean isDone) {
        // Each event carries progress, failed and done in that order.
        EventBus.getDefault().post(new ZoomSettings(progress, isFailed, isDone));
    }

    /**
     * Starts the Firmware upgrade service with the default firmware.
     */
    public static void start(Context context, DeviceManager source) {
        // Must be cleared here because the three-argument start keeps the previous directory when
        // passed null.
        firmwareDir = null;
        start(context, source, null);
    }

    /**
     * Starts the Firmware upgrade service with a specific firmware directory.
     * A null directory keeps the previously set one.
     */
    public static void start(Context context, DeviceManager source, String firmwareUpgradeLocation) {
        // A null context throws before any static field or the intent is touched.
        appContext = Preconditions.checkNotNull(context);

        if (firmwareUpgradeLocation != null) {
            firmwareDir = firmwareUpgradeLocation;
        }

        Intent intent = new Intent(context, FirmwareUpgradeService.class);

        intent.setAction("upgrade");

        // Both statics are set before startService, so the worker thread sees them when it handles
        // the intent.
        updateSource = source;

        context.startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(logTag, "onHandleIntent");

        // Only the "upgrade" action starts work; a null intent or any other action does nothing.
        if ((intent != null) && "upgrade".equals(intent.getAction())) {
            startUpgrade();
        }
    }
}
