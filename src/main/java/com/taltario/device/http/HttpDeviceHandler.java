/*
 * Implements the camera service over the camera's HTTP CGI interface: each public method builds a
 * query path, resolves it against the device URL with UrlBuilder.buildCgiUrl, and sends it through
 * the shared OkHttp client only when the returned Rx source is subscribed. The set methods and
 * rebootDevice return Completables that finish on any HTTP response. The getters read the
 * plain-text body line by line and emit a model object; parseStatusItem turns each key:value
 * status line into a field of CameraApi. getDeviceStatus zips its result with getCameraButtonMode,
 * and getBatteryStatus chains two requests that fill one BatteryInfo. uploadFirmware posts a
 * FirmwareImage's files one at a time while emitting estimated progress, and disposing any
 * returned source cancels its HTTP call.
 */
package com.taltario.device.http;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.net.UrlEscapers;
import com.taltario.device.api.CameraService;
import com.taltario.camera.BatteryInfo;
import com.taltario.camera.CameraApi;
import com.taltario.camera.FirmwareChangelog;
import com.taltario.camera.FirmwareImage;
import com.taltario.camera.SelfieTimer;

import io.reactivex.SingleSource;
import io.reactivex.Completable;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Function;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks to the camera through its HTTP CGI interface.
 */

public class HttpDeviceHandler implements CameraService {
    private static final Logger log = LoggerFactory.getLogger(HttpDeviceHandler.class);
    final int retryCount = 3;
    final int maxRetries = 3;

    /**
     * Client that executes every request in this class; set once in the constructor and never null
     * afterwards.
     */
    private OkHttpClient httpClient;
    /**
     * Base URL that every CGI query is resolved against through UrlBuilder.buildCgiUrl; never null
     * after construction.
     */
    private URL deviceUrl;

    /**
     * A null client or URL makes checkNotNull throw NullPointerException here, so the methods
     * below use both fields without further checks.
     */
    public HttpDeviceHandler(OkHttpClient client, URL deviceUrl) {
        httpClient = checkNotNull(client);
        this.deviceUrl = checkNotNull(deviceUrl);
        log.info("Create device handler with URL: {}", checkNotNull(deviceUrl).toString());
    }

    /**
     * Parses one status line of the form KEY:VALUE and stores the value on deviceStatus. The line
     * is split on every colon, so a value that itself contains a colon, or a line with an empty
     * value such as "CAMERA:", gives a part count other than two and throws. An unknown key also
     * throws. For most known keys a value that matches no constant just leaves that field unset;
     * SUSPEND_TIME differs, see its catch.
     */
    private void parseStatusItem(CameraApi deviceStatus, String statusItem) throws Exception {
        String[] item = statusItem.split(":");
        if (item.length != 2) {
            Exception ex = new Exception("Wrong status item format found: " + statusItem);
            log.error("parseDeviceStatus: {}", ex);
            throw ex;
        }
        switch (item[0]) {
            case "CAMERA":
                // Matched by substring on the enum name, not by equality: the first constant in
                // declaration order whose name contains the trimmed value wins, so the order of
                // the CameraOption constants decides which one a short value selects.
                for (CameraApi.CameraOption option : CameraApi.CameraOption.values()) {
                    if (option.name().contains(item[1].trim())) {
                        deviceStatus.setCameraStatus(option);
                        break;
                    }
                }
                break;

            case "STREAM":
                // Exact match against the constant name, ignoring case, so a value in any letter
                // case selects the constant of the same name.
                for (CameraApi.StreamOption option : CameraApi.StreamOption.values()) {
                    if (option.name().equalsIgnoreCase(item[1].trim())) {
                        deviceStatus.setPreviewState(option);
                        break;
                    }
                }
                break;

            case "PHOTO_RES":
                // Matched on each constant's label rather than its enum name, ignoring case.
                for (CameraApi.PhotoResolution option : CameraApi.PhotoResolution.values()) {
                    if (option.getLabel().equalsIgnoreCase(item[1].trim())) {
                        deviceStatus.setPhotoResolution(option);
                        break;
                    }
                }
                break;

            case "SELFIE_TIMER":
                // The value is parsed once per constant inside the loop; a non-numeric value
                // throws on the first pass, is only logged, and leaves the capture delay unset
                // instead of failing the whole status parse.
                try {
                    for (SelfieTimer option : SelfieTimer.values()) {
                        if (option.getSeconds() == Integer.parseInt(item[1].trim())) {
                            deviceStatus.setCaptureDelay(option);
                            break;
                        }
                    }
                } catch (Exception ex) {
                    log.error("parseDeviceStatus: SELFIE_TIMER {}", ex);
                }
                break;

            case "POWER_OFF":
                try {
                    // The number is compared with getMinutes() of each DeviceStatus constant; for
                    // example a value of 5 selects the constant whose getMinutes() is 5, if there
                    // is one. A parse failure is logged and swallowed as for SELFIE_TIMER.
                    for (CameraApi.DeviceStatus option : CameraApi.DeviceStatus.values()) {
                        if (option.getMinutes() == Integer.parseInt(item[1].trim())) {
                            deviceStatus.setBatteryStatus(option);
                            break;
                        }
                    }
                } catch (Exception ex) {
                    log.error("parseDeviceStatus: POWER_OFF {}", ex);
                }
                break;

            // Both key spellings are accepted and stored the same way as the device name.
            case "SERIAL_NUMBER":
            case "SERAIL_NUMBER":
                deviceStatus.setName(item[1].trim());
                break;

            case "RECORDING_RES":
                try {
                    // The number is compared with getValue() of each DeviceFirmware constant, the
                    // same value setRecordingResolution sends as property 13.
                    for (CameraApi.DeviceFirmware option : CameraApi.DeviceFirmware.values()) {
                        if (option.getValue() == Integer.parseInt(item[1].trim())) {
                            deviceStatus.setVideoResolution(option);
                            break;
                        }
                    }
                } catch (Exception ex) {
                    log.error("parseDeviceStatus: RECORDING_RES {}", ex);
                }
                break;

            case "SUSPEND_TIME":
                try {
                    for (CameraApi.DeviceStorage option : CameraApi.DeviceStorage.values()) {
                        if (option.getMinutes() == Integer.parseInt(item[1].trim())) {
                            deviceStatus.setPowerOffDelay(option);
                            break;
                        }
                    }
                } catch (NumberFormatException ex) {
                    deviceStatus.setPowerOffDelay(CameraApi.DeviceStorage.OFF);
                } catch (Exception ex) {
                    log.error("parseDeviceStatus: SUSPEND_TIME {}", ex);
                }
                break;

            // Throwing here ends the item loop in getDeviceStatus, so one unrecognised key fails
            // the entire status request.
            default:
                Exception ex = new Exception("Unsupported device status found: " + item[0]);
                log.error("parseDeviceStatus: {}", ex);
                throw ex;
        }
    }

    @Override
    public Completable setAutoPowerOff(final CameraApi.DeviceStatus autoPowerOff) {
        // Sends the option's minutes as property 85. The request is built inside create, so
        // nothing is sent until subscription and each new subscription sends it again.
        final String query = "Config.cgi?action=set&property=85&value=" + checkNotNull(autoPowerOff).getMinutes();
        return Completable.create((CompletableOnSubscribe) emitter -> {
            Request request = new Request.Builder()
                    .url(UrlBuilder.buildCgiUrl(deviceUrl, query))
                    .build();
            Call call = httpClient.newCall(request);
            // Disposing the Completable cancels the in-flight call; OkHttp then reports onFailure,
            // and the isDisposed check keeps that cancellation from being emitted as an error.
            emitter.setCancellable(() -> call.cancel());
            // enqueue runs the call asynchronously, so the callbacks, and with them the
            // Completable's terminal event, arrive on an OkHttp dispatcher thread rather than the
            // subscribing thread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    log.warn("Fail to set auto power off. {}", autoPowerOff.toString());
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any HTTP status, including error codes, counts as success; the body is never
                    // read, only closed to release the connection.
                    response.close();
                    emitter.onComplete();
                }
            });
        });
    }

    @Override
    public Completable setCameraButtonMode(final CameraApi.CameraButtonMode mode) {
        int value;
        // Every mode other than PHOTO_ONLY is sent as 2; getCameraButtonMode maps 1 and 2 back to
        // the same two modes.
        switch (checkNotNull(mode)) {
            case CAMERA_BUTTON_SETTING_PHOTO_ONLY:
                value = 1;
                break;
            case CAMERA_BUTTON_SETTING_PHOTO_VIDEO:
            default:
                value = 2;
                break;
        }
        final String query = "Config.cgi?action=set&property=94&value=" + value + "&end";
        return Completable.create((CompletableOnSubscribe) emitter -> {
            Request request = new Request.Builder()
                    .url(UrlBuilder.buildCgiUrl(deviceUrl, query))
                    .build();
            Call call = httpClient.newCall(request);
            emitter.setCancellable(() -> call.cancel());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    log.warn("Fail to set camera button mode. {}", mode.toString());
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                    emitter.onComplete();
                }
            });
        });
    }

    @Override
    public Completable setSuspendTime(final CameraApi.DeviceStorage suspendTime) {
        // Property 135 takes the option's getMinutes(), the same number parseStatusItem matches
        // for the SUSPEND_TIME status key.
        final String query = "Config.cgi?action=set&property=135&value=" + checkNotNull(suspendTime).getMinutes() + "&end";
        return Completable.create((CompletableOnSubscribe) emitter -> {
            Request request = new Request.Builder()
                    .url(UrlBuilder.buildCgiUrl(deviceUrl, query))
                    .build();
            Call call = httpClient.newCall(request);
            emitter.setCancellable(() -> call.cancel());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    log.warn("Fail to set sleep mode. {}", suspendTime.toString());
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                    emitter.onComplete();
                }
            });
        });
    }

    @Override
    public Completable setRecordingResolution(final CameraApi.DeviceFirmware resolution) {
        // Property 13 takes the option's getValue(); the RECORDING_RES status key is matched back
        // with the same getValue().
        final String query = "Config.cgi?action=set&property=13&value=" + checkNotNull(resolution).getValue() + "&end";
        return Completable.create((CompletableOnSubscribe) emitter -> {
            Request request = new Request.Builder()
                    .url(UrlBuilder.buildCgiUrl(deviceUrl, query))
                    .build();
            Call call = httpClient.newCall(request);
            emitter.setCancellable(() -> call.cancel());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    log.warn("Fail to set video recording resolution. {}", resolution.toString());
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                    emitter.onComplete();
                }
            });
        });
    }

    @Override
    public Completable setPassword(final String password) {
        // The password is form-encoded and appended to the query.
        final String query = "Config.cgi?action=set&property=88&value=" + UrlEscapers.urlFormParameterEscaper().escape(checkNotNull(password));
        // The escaped value is computed once, outside create; for example "a b&c" becomes
        // "a+b%26c", so a reserved character cannot start another query parameter.
        return Completable.create((CompletableOnSubscribe) emitter -> {
            Request request = new Request.Builder()
                    .url(UrlBuilder.buildCgiUrl(deviceUrl, query))
                    .build();
            Call call = httpClient.newCall(request);
            emitter.setCancellable(() -> call.cancel());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A fixed mask is passed to the log instead of the value, so the password
                    // itself is not written here.
                    log.warn("Fail to set password. {}", "***");
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                    emitter.onComplete();
                }
            });
        });
    }

    /**
     * The camera receives local wall-clock time, not UTC. The zone offset is taken for the current
     * instant, not for the given date, so a date on the other side of a daylight-saving change is
     * shifted by today's offset. For example, an offset of 7,200,000 ms and date.getTime() of
     * 1,700,000,000,000 give (7,200,000 + 1,700,000,000,000) / 1000 = 1,700,007,200, sent as
     * "1700007200.000000000". String.format uses Locale.US, so the decimal separator is always
     * a dot.
     */
    @Override
    public Completable setDeviceTime(final Date date) {
        int offset = Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis());
        final String query = "Config.cgi?action=set&property=65&value="
                + String.format(Locale.US, "%.9f", new BigDecimal((offset + checkNotNull(date).getTime()) / 1000.0));
        return Completable.create((CompletableOnSubscribe) emitter -> {
            Request request = new Request.Builder()
                    .url(UrlBuilder.buildCgiUrl(deviceUrl, query))
                    .build();
            Call call = httpClient.newCall(request);
            emitter.setCancellable(() -> call.cancel());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    log.error("Fail to set time {} on camera", date, e);
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                    emitter.onComplete();
                }
            });
        });

    }

    /**
     * Uploads the files of fi in index order and emits progress values taken from fi's start and
     * end progress for each image. concatMap subscribes to an image only after the previous one
     * completes, so an image that still fails after its retries stops the later ones and the error
     * reaches the subscriber. The values are estimates driven by a timer, not a count of bytes
     * sent.
     */
    @Override
    public Observable<Float> uploadFirmware(final FirmwareImage fi) {
        // An image count of 0 gives an empty range, so the Observable completes without any
        // request or progress value.
        return Observable.range(0, checkNotNull(fi).getImageCount())
                .concatMap((Function<Integer, ObservableSource<? extends Float>>) index -> Observable.create((ObservableOnSubscribe<Float>) emitter -> {
                    // Each index selects its file from fi.getExtractedFiles() and its name from
                    // fi.getImageName(index). The whole file is read into memory before the
                    // request is built, so each image's size is bounded by the heap.
                    try (FileInputStream fis = new FileInputStream(fi.getExtractedFiles().get(index))) {
                        try (ByteArrayOutputStream result = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[64];
                            int length;
                            while ((length = fis.read(buffer)) != -1) {
                                result.write(buffer, 0, length);
                            }
                            byte[] payload = result.toByteArray();
                            // Multipart form with the image bytes in a part named "filename" whose
                            // file name is the image name, plus a plain field "name" set to
                            // "binary".
                            MultipartBody requestBody = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("filename", fi.getImageName(index),
                                       RequestBody.create(MediaType.parse("application/octet-stream"),
                                            payload))
                                    .addFormDataPart("name", "binary")
                                    .build();
                            // Emits estimated progress while the upload is running
                            Timer timer = new Timer();
                            // Estimated progress. The first tick comes after 400 ms, then every
                            // 400 ms, each adding 1 until the image's end progress is reached. For
                            // example, start 10 and end 20 emit 11 through 20 over 4 seconds, and
                            // later ticks repeat 20 until the camera answers, so the timeout below
                            // does not end a slow upload. The casts to int drop any
                            // fractional part of both bounds.
                            timer.scheduleAtFixedRate(new TimerTask() {
                                // Counter owned by this task; it starts at the image's start
                                // progress truncated to int and is only changed under the timer
                                // lock.
                                int progress = (int) fi.getStartProgress(index);

                                @Override
                                public void run() {
                                    // Locks on the timer object, which onResponse also takes, so a
                                    // tick cannot emit in the middle of the final emissions there.
                                    synchronized (timer) {
                                    if (progress < (int) fi.getEndProgress(index)) {
                                        log.info("{}, {}/{}", fi.getImageName(index), progress, fi.getEndProgress(index));
                                        emitter.onNext((float) ++progress);
                                    } else {
                                        emitter.onNext((float) progress);
                                    }
                                    }
                                }
                            }, 400, 400);
                            Request request = new Request.Builder()
                                    .url(UrlBuilder.buildCgiUrl(deviceUrl, "upload"))
                                    .post(requestBody)
                                    .build();
                            Call call = httpClient.newCall(request);
                            // Runs on dispose, including the dispose Observable.create performs
                            // after onComplete or onError and the one timeout performs before
                            // retry resubscribes, so an earlier attempt's timer stops emitting and
                            // its call is cancelled.
                            emitter.setCancellable(() -> {
                                if (timer != null) {
                                    timer.cancel();
                                }
                                call.cancel();
                            });
                            call.enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // A network failure ends this attempt; the retry wrapper then
                                    // starts the same image over from reading the file.
                                    if (!emitter.isDisposed()) {
                                        emitter.onError(e);
                                    }
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // The lock keeps a timer tick from emitting while this handler
                                    // runs, and the timer is cancelled before the final value is
                                    // emitted.
                                    synchronized (timer) {
                                    response.close();
                                    if (timer != null) {
                                        timer.cancel();
                                    }
                                    // Status 200 emits the end progress and completes this image,
                                    // letting concatMap move on. 550 drops the progress back to
                                    // the start value and errors, so retry sends the same image
                                    // again; any other code also errors and is retried the same
                                    // way.
                                    switch (response.code()) {
                                        case 200:
                                            log.info("Uploading firmware image: {} {}/{}, success", fi.getImageName(index), index + 1, fi.getImageCount());
                                            emitter.onNext((float) fi.getEndProgress(index));
                                            emitter.onComplete();
                                            break;
                                        case 550:
                                            log.info("Uploading firmware image: {} {}/{}, fail", fi.getImageName(index), index + 1, fi.getImageCount());
                                            emitter.onNext((float) fi.getStartProgress(index));
                                            if (!emitter.isDisposed()) {
                                                emitter.onError(new Exception("upload fail, going to upload again: " + fi.getImageName(index)));
                                            }
                                            break;
                                        default:
                                            if (!emitter.isDisposed()) {
                                                emitter.onError(new Exception("un-recognized status code " + response.code()));
                                            }

                                    }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // A missing or unreadable file, or a failure while building the request,
                        // ends the attempt here; retry then rereads the file, up to three more
                        // times.
                        log.error("Unable to upload firmware {} to device: {}", fi.getImageName(index), e);
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }
                }).timeout(3L, TimeUnit.SECONDS).retry(3L));

    }

    /**
     * Fetches property 82, parses every line from the tenth onward with parseStatusItem, then zips
     * the result with getCameraButtonMode, which sends its own request. The Single succeeds only
     * when both requests succeed, and the button mode is stored on the status object before it is
     * emitted.
     */
    @Override
    public Single<CameraApi> getDeviceStatus() {
        return Single.create((SingleEmitter<CameraApi> emitter) -> {
            log.debug("get device status: {}", UrlBuilder.buildCgiUrl(deviceUrl, "Config.cgi?action=get&property=82&end").toString());
            Request request = new Request.Builder()
                    .url(UrlBuilder.buildCgiUrl(deviceUrl, "Config.cgi?action=get&property=82&end"))
                    .build();
            Call call = httpClient.newCall(request);
            emitter.setCancellable(() -> {
                call.cancel();
            });
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                    String responseStr = response.body().string();
                    // Lines are split on the running JVM's line separator, so the line counts
                    // checked below assume the body uses that same separator.
                    String[] responseArray = responseStr.split(System.getProperty("line.separator"));
                    CameraApi deviceStatus = new CameraApi();
                        // At least ten lines are needed; a body of nine lines or fewer has no
                        // status items and is reported as an error that carries the whole body.
                        if (responseArray.length <= 9) {
                            emitter.onError(new Exception("getDeviceStatus: Unable to extract http response, body line length <=9, content system team. dump = " + responseStr));
                        } else {
                            // Status items start after the first nine lines
                            for (int i = 9; i < responseArray.length; i++) {
                                // An exception from any line stops the loop and reaches the catch
                                // below, so a status is emitted only when every item line parses.
                                parseStatusItem(deviceStatus, responseArray[i]);
                            }
                            emitter.onSuccess(deviceStatus);
                        }
                    } catch (Exception ex) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(ex);
                        }
                    }
                }
            });
        }).zipWith(getCameraButtonMode(), (deviceStatus, settingButtonMode) -> {
            // Runs once both Singles have succeeded; the status object from the first request is
            // updated in place and passed on.
            deviceStatus.setButtonSetting(settingButtonMode);
            return deviceStatus;
        });
    }

    /**
     * Sends two requests in sequence: property 81 for the charge percentage, then, through flatMap
     * and only after the first succeeds, property 137 for the temperature state, which is set on
     * the same BatteryInfo before it is emitted. A failure of the first request fails the Single
     * and the second request is never sent.
     */
    @Override
    public Single<BatteryInfo> getBatteryStatus() {
        final String query1 = "Config.cgi?action=get&property=81&end";
        final String query2 = "Config.cgi?action=get&property=137&end";
        return Single.create(new SingleOnSubscribe<BatteryInfo>() {
            @Override
            public void subscribe(SingleEmitter<BatteryInfo> emitter) throws Exception {
                log.debug("get battery charging percentage: {}", UrlBuilder.buildCgiUrl(deviceUrl, query1).toString());
                Request request = new Request.Builder()
                        .url(UrlBuilder.buildCgiUrl(deviceUrl, query1))
                        .build();
                Call call = httpClient.newCall(request);
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        call.cancel();
                    }
                });
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            String responseStr = response.body().string();
                            String[] responseArray = responseStr.split(System.getProperty("line.separator"));
                            // The body must have exactly eight lines; the last, index 7, is parsed
                            // whole as the percentage, so any spaces or other text on that line
                            // make parseInt throw and the catch below reports it.
                            if (responseArray.length != 8) {
                                emitter.onError(new Exception("getBatteryStatus: Unable to extract http response, body line length !=8, content system team. dump = " + responseStr));
                            } else {
                                int percentage = Integer.parseInt(responseArray[7]);
                                BatteryInfo battery = new BatteryInfo(percentage);
                                emitter.onSuccess(battery);
                            }
                        } catch (Exception ex) {
                            if (!emitter.isDisposed()) {
                                emitter.onError(ex);
                            }
                        }
                    }
                });
            }
        }).flatMap(new Function<BatteryInfo, SingleSource<? extends BatteryInfo>>() {
            @Override
            public SingleSource<? extends BatteryInfo> apply(BatteryInfo battery) throws Exception {
                return Single.create(new SingleOnSubscribe<BatteryInfo>() {
                    @Override
                    public void subscribe(SingleEmitter<BatteryInfo> emitter) throws Exception {
                        log.debug("get battery status: {}", UrlBuilder.buildCgiUrl(deviceUrl, query2).toString());
                        Request request = new Request.Builder()
                                .url(UrlBuilder.buildCgiUrl(deviceUrl, query2))
                                .build();
                        Call call = httpClient.newCall(request);
                        emitter.setCancellable(new Cancellable() {
                            @Override
                            public void cancel() throws Exception {
                                call.cancel();
                            }
                        });
                        call.enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                if (!emitter.isDisposed()) {
                                    emitter.onError(e);
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                try {
                                    String responseStr = response.body().string();
                                    String[] responseArray = responseStr.split(System.getProperty("line.separator"));
                                    // An unexpected shape here is not an error: the temperature
                                    // falls back to normal and the percentage from the first
                                    // request is still emitted.
                                    if (responseArray.length != 8 || responseArray[7].split(":").length != 2) {
                                        battery.setTemperatureState(BatteryInfo.BatteryTemperature.BATTERY_TEMPERATURE_NORMAL);
                                        emitter.onSuccess(battery);
                                    } else {
                                        String[] temperature = responseArray[7].split(":");
                                        // NORMAL, OVER and STOP map to normal, warning and
                                        // overheat; any other value is logged and no temperature
                                        // state is set, but the battery is still emitted.
                                        switch (temperature[1].trim()) {
                                            case "NORMAL":
                                                battery.setTemperatureState(BatteryInfo.BatteryTemperature.BATTERY_TEMPERATURE_NORMAL);
                                                break;
                                            case "OVER":
                                                battery.setTemperatureState(BatteryInfo.BatteryTemperature.BATTERY_TEMPERATURE_WARNING);
                                                break;
                                            case "STOP":
                                                battery.setTemperatureState(BatteryInfo.BatteryTemperature.BATTERY_TEMPERATURE_OVERHEAT);
                                                break;
                                            default:
                                                log.warn("Unsupported battery temperature string found: {}", temperature[1]);
                                        }
                                        emitter.onSuccess(battery);
                                    }
                                } catch (Exception ex) {
                                    if (!emitter.isDisposed()) {
                                        emitter.onError(ex);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Reads property 80 and scans every line for markers: the read-only and not-supported markers
     * set their flags, and a line containing "Filesystem" marks the next line as the one with the
     * sizes. Each marker also counts as a disk being present. If no such line appears, both sizes
     * and the percentage stay 0.
     */
    @Override
    public Single<com.taltario.camera.Callback> getStorageStatus() {
        return Single.create((SingleEmitter<com.taltario.camera.Callback> emitter) -> {
            log.debug("get storage status: {}", UrlBuilder.buildCgiUrl(deviceUrl, "Config.cgi?action=get&property=80&end").toString());
            Request request = new Request.Builder()
                    .url(UrlBuilder.buildCgiUrl(deviceUrl, "Config.cgi?action=get&property=80&end"))
                    .build();
            Call call = httpClient.newCall(request);
            emitter.setCancellable(() -> {
                call.cancel();
            });
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String responseStr = response.body().string();
                        String[] responseArray = responseStr.split(System.getProperty("line.separator"));
                        boolean diskExist = false;
                        boolean diskReadOnly = false;
                        boolean deviceSupport = true;
                        int index = -1;
                        // The loop always runs to the end, so when "Filesystem" appears on several
                        // lines the last one decides which line is parsed.
                        for (int i = 0; i < responseArray.length; i++) {
                            if (responseArray[i].contains("File_Format_Read_Only")) {
                                diskExist = true;
                                diskReadOnly = true;
                            }
                            if (responseArray[i].contains("File_Format_Not_Support")) {
                                diskExist = true;
                                deviceSupport = false;
                            }
                            if (responseArray[i].contains("Filesystem")) {
                                diskExist = true;
                                index = i + 1;
                            }
                        }
                        long usedSpace = 0;
                        long availableSpace = 0;
                        int usedPercentage = 0;
                        // index is set to i + 1, so it is at least 1 whenever a header was found.
                        // A header on the last line makes index point past the array, and the
                        // resulting exception is reported by the catch below.
                        if (index > 0) {
                            // Line after the "Filesystem" header: columns 2..4 are used, available and use%
                            String[] mStr = responseArray[index].split("\\s+");
                            // For example "sd 100 40 60 40% /mnt" splits into sd, 100, 40, 60, 40%
                            // and /mnt, giving 40, 60 and 40 once the percent sign is removed. A
                            // line that begins with whitespace yields an empty first element and
                            // shifts every column by one.
                            usedSpace = Long.parseLong(mStr[2]);
                            availableSpace = Long.parseLong(mStr[3]);
                            usedPercentage = Integer.parseInt(mStr[4].replace("%", ""));
                        }
                        com.taltario.camera.Callback storageStatus = new com.taltario.camera.Callback();
                        storageStatus.setReady(diskExist);
                        storageStatus.setWarning(diskReadOnly);
                        storageStatus.setFull(deviceSupport);
                        storageStatus.setFreeBytes(usedSpace);
                        storageStatus.setTotalBytes(availableSpace);
                        storageStatus.setPercent(usedPercentage);
                        emitter.onSuccess(storageStatus);
                    } catch (Exception ex) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(ex);
                        }
                    }
                }
            });
        });
    }

    /**
     * Sends property 87 and completes only when the body has exactly six lines and the fifth,
     * index 4, contains "OK"; any other body fails with the body text in the message. Unlike the
     * set methods, a reply of another shape is treated as a failure.
     */
    @Override
    public Completable formatSdCard() {
        return Completable.create((CompletableOnSubscribe) emitter -> {
            Request request = new Request.Builder()
                    .url(UrlBuilder.buildCgiUrl(deviceUrl, "Config.cgi?action=get&property=87"))
                    .build();
            Call call = httpClient.newCall(request);
            emitter.setCancellable(() -> call.cancel());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    log.info("Fail to format sd card");
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String responseStr = response.body().string();
                        String[] responseArray = responseStr.split(System.getProperty("line.separator"));
                        if (responseArray.length == 6 && responseArray[4].contains("OK")) {
                            emitter.onComplete();
                            log.info("SD card format successfully.");
                        } else {
                            log.info("Fail to format sd card");
                            emitter.onError(new Exception("Fail to format sd card." + responseStr));
                        }
                    } catch (Exception ex) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(ex);
                        }
                    }
                }
            });
        });
    }

    /**
     * Requests property 91 with value 0 and completes on any HTTP response without reading the
     * body.
     */
    @Override
    public Completable rebootDevice() {
        return Completable.create((CompletableOnSubscribe) emitter -> {
            Request request = new Request.Builder()
                    .url(UrlBuilder.buildCgiUrl(deviceUrl, "Config.cgi?action=set&property=91&value=0"))
                    .build();
            Call call = httpClient.newCall(request);
            emitter.setCancellable(() -> call.cancel());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    log.info("Fail to reboot device");
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                    emitter.onComplete();
                }
            });
        });
    }

    /**
     * Requests devinfo.fwver and expects a body of the form key=version. Splitting on "=" must
     * give exactly two parts, so a version that itself contains "=" is rejected. For
     * "fwver=1.2.3\r\n" the version becomes "1.2.3" once line breaks are removed.
     */
    @Override
    public Single<FirmwareChangelog> getFirmwareVersion() {
        return Single.create((SingleEmitter<FirmwareChangelog> emitter) -> {
            log.debug("get device firmware: {}", UrlBuilder.buildCgiUrl(deviceUrl, "devinfo?devinfo.fwver&end").toString());
            Request request = new Request.Builder()
                    .url(UrlBuilder.buildCgiUrl(deviceUrl, "devinfo?devinfo.fwver&end"))
                    .build();
            Call call = httpClient.newCall(request);
            emitter.setCancellable(() -> {
                call.cancel();
            });
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String responseStr = response.body().string();
                        String[] responseArray = responseStr.split("=");
                        try {
                            if (responseArray.length != 2) {
                                emitter.onError(new Exception("getFirmwareVersion: Unable to extract http response, body line length !=2, content system team. dump = " + responseStr));
                            } else {
                                FirmwareChangelog fwChange = new FirmwareChangelog();
                                fwChange.setVersion(responseArray[1].replaceAll("[\\r\\n]+", ""));
                                // No release date is read from this response; an empty string is
                                // stored in its place.
                                fwChange.setReleaseDate("");
                                emitter.onSuccess(fwChange);
                            }
                        } catch (Exception ex) {
                            log.error("Unable to handle request: {}", ex);
                            if (!emitter.isDisposed()) {
                                emitter.onError(ex);
                            }
                        }
                    } catch (Exception ex) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(ex);
                        }
                    }
                }
            });
        });
    }

    /**
     * Reads property 88 and emits the eighth line, trimmed. A body with any other line count is
     * not an error: the Single emits the fixed string "others" and the body is logged at debug
     * level.
     */
    @Override
    public Single<String> getSocketOccupierId() {
        return Single.create((SingleEmitter<String> emitter) -> {
            log.debug("get socket occupier id: {}", UrlBuilder.buildCgiUrl(deviceUrl, "Config.cgi?action=get&property=88&end").toString());
            Request request = new Request.Builder()
                    .url(UrlBuilder.buildCgiUrl(deviceUrl, "Config.cgi?action=get&property=88&end"))
                    .build();
            Call call = httpClient.newCall(request);
            emitter.setCancellable(() -> {
                call.cancel();
            });
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                    String responseStr = response.body().string();
                    String[] responseArray = responseStr.split(System.getProperty("line.separator"));
                        if (responseArray.length != 8) {
                            emitter.onSuccess("others");
                            log.debug("Unable to extract http response, body line length !=8, content system team. dump = {}", responseStr);
                        } else {
                            emitter.onSuccess(responseArray[7].trim());
                        }
                    } catch (Exception ex) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(ex);
                        }
                    }
                }
            });
        });
    }

    /**
     * Reads property 94 and maps the reply to a CameraButtonMode; getDeviceStatus also relies on
     * it through zipWith. Exactly nine lines are needed, and the ninth holds a key:value pair.
     */
    public Single<CameraApi.CameraButtonMode> getCameraButtonMode() {
        return Single.create(new SingleOnSubscribe<CameraApi.CameraButtonMode>() {
            @Override
            public void subscribe(final SingleEmitter<CameraApi.CameraButtonMode> emitter) throws Exception {
                log.debug("get camera button mode: {}", UrlBuilder.buildCgiUrl(deviceUrl, "Config.cgi?action=get&property=94&end").toString());
                Request request = new Request.Builder()
                        .url(UrlBuilder.buildCgiUrl(deviceUrl, "Config.cgi?action=get&property=94&end"))
                        .build();
                Call call = httpClient.newCall(request);
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        call.cancel();
                    }
                });
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                        String responseStr = response.body().string();
                        String[] responseArray = responseStr.split(System.getProperty("line.separator"));
                            // Checked before the length test, so an eight-line reply naming the
                            // parameter as unknown yields CAMERA_BUTTON_SETTING_NONE instead of an
                            // error.
                            if (responseArray.length == 8 && responseStr.contains("{no this parameter}")) {
                                if (!emitter.isDisposed()) {
                                    emitter.onSuccess(CameraApi.CameraButtonMode.CAMERA_BUTTON_SETTING_NONE);
                                }
                                return;
                            }
                            if (responseArray.length != 9) {
                                if (!emitter.isDisposed()) {
                                    emitter.onError(new Exception("Unexpected response from camera: " + responseStr));
                                }
                                log.debug("Unable to extract http response, body line length !=9, content system team. dump = {}", responseStr);
                            } else {
                                // The trimmed text after the first colon of the ninth line selects
                                // the mode, using the same 1 and 2 that setCameraButtonMode sends.
                                // A line without a colon throws ArrayIndexOutOfBoundsException,
                                // which the catch below reports as an error.
                                switch (responseArray[8].split(":")[1].trim()) {
                                    case "1":
                                        if (!emitter.isDisposed()) {
                                            emitter.onSuccess(CameraApi.CameraButtonMode.CAMERA_BUTTON_SETTING_PHOTO_ONLY);
                                        }
                                        break;
                                    case "2":
                                        if (!emitter.isDisposed()) {
                                            emitter.onSuccess(CameraApi.CameraButtonMode.CAMERA_BUTTON_SETTING_PHOTO_VIDEO);
                                        }
                                        break;
                                    default:
                                        if (!emitter.isDisposed()) {
                                            emitter.onError(new Exception("Unexpected response from camera: " + responseArray[8]));
                                        }
                                        break;
                                }
                            }
                        } catch (Exception ex) {
                            if (!emitter.isDisposed()) {
                                emitter.onError(ex);
                            }
                        }
                    }
                });

            }
        });
    }
}
