/*
 * Sends camera settings as Config.cgi set requests. Each public setter checks its argument, turns
 * it into a property number and value, and returns a Completable. When subscribed, that
 * Completable builds the request from the base URL, sends it asynchronously on the shared client
 * and completes once any response arrives. The two private tables turn IsoLevel and ShutterSpeed
 * constants into the numbers sent. Nothing is sent until subscription, each subscription sends the
 * request again, and disposing cancels the call in flight.
 */
package com.taltario.device.http;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.taltario.device.api.SettingsService;
import com.taltario.camera.IsoLevel;
import com.taltario.camera.LiveStatus;
import com.taltario.camera.ShutterSpeed;
import com.taltario.camera.WhiteBalance;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.functions.Cancellable;
import io.reactivex.CompletableOnSubscribe;

import java.io.IOException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.LoggerFactory;

/**
 * Handler for camera settings. For setting up the camera.
 */
public class CameraSettings implements SettingsService {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(CameraSettings.class);

    /**
     * Shared with the other handlers built by the same CameraDevice; this class only creates calls
     * on it and never shuts it down.
     */
    private OkHttpClient client;
    /**
     * Base address; every request URL here comes from UrlBuilder.buildCgiUrl applied to it and a
     * relative path.
     */
    private URL url;

    /**
     * A null client or URL makes checkNotNull throw NullPointerException, so no handler exists
     * without both. The URL is logged once here.
     */
    public CameraSettings(OkHttpClient httpClient, URL url) {
        this.client = checkNotNull(httpClient);
        this.url = checkNotNull(url);
        logger.info("Create device handler with URL: {}", checkNotNull(url).toString());
    }


    /**
     * Maps each IsoLevel constant to the number sent on property 111. For example, ISO_400 yields
     * 2800, so setIso sends value=2800. A null level throws NullPointerException from
     * checkNotNull.
     */
    private int isoValue(IsoLevel isoLevel) {
        int value;
        switch (checkNotNull(isoLevel)) {
            case ISO_100:
                value = 1000;
                break;
            case ISO_200:
                value = 1600;
                break;
            case ISO_400:
                value = 2800;
                break;
            case ISO_800:
                value = 5200;
                break;
            case ISO_1600:
                value = 10000;
                break;
            case ISO_3200:
                value = 19600;
                break;
            // Reached only by constants not listed above, which get the same 1000 as ISO_100.
            default:
                value = 1000;
        }
        return value;
    }

    /**
     * Maps ShutterSpeed to the number sent on property 110. The numbers fall as the constants
     * lengthen, from 10000 for MILLISECOND_1 to 6 for SECOND_5; for example, MILLISECOND_33 yields
     * 300.
     */
    private int shutterValue(ShutterSpeed shutterSpeed) {
        int value;
        switch (checkNotNull(shutterSpeed)) {
            case MILLISECOND_1:
                value = 10000;
                break;
            case MILLISECOND_2:
                value = 5000;
                break;
            case MILLISECOND_4:
                value = 2500;
                break;
            case MILLISECOND_8:
                value = 1250;
                break;
            case MILLISECOND_16:
                value = 600;
                break;
            case MILLISECOND_33:
                value = 300;
                break;
            case MILLISECOND_66:
                value = 150;
                break;
            case MILLISECOND_125:
                value = 80;
                break;
            case MILLISECOND_250:
                value = 40;
                break;
            case MILLISECOND_500:
                value = 20;
                break;
            case SECOND_1:
                value = 10;
                break;
            case SECOND_2:
                value = 9;
                break;
            case SECOND_3:
                value = 8;
                break;
            case SECOND_4:
                value = 7;
                break;
            case SECOND_5:
                value = 6;
                break;
            // Any constant not listed gets 30, a number that none of the listed cases produce.
            default:
                value = 30;
        }
        return value;
    }


    /**
     * Configure camera exposure value. The input value must in range of -5 to 5.
     * @param value the exposure value expected
     * @return completable object
     */
    @Override
    public Completable setExposureValue(int value) {

        // Both checks run when setExposureValue is called, not on subscribe. A value such as 6
        // throws IllegalArgumentException before any Completable exists, while -5 and 5 themselves
        // pass.
        checkArgument(value >= -5, "EV must in range of -5~5");
        checkArgument(value <= 5, "EV must in range of -5~5");
        // For value -2 the path string is Config.cgi?action=set&property=53&value=-2&end, with the
        // minus sign concatenated as is.
        final String path = "Config.cgi?action=set&property=53&value=" + value + "&end";

        // Completable.create defers the work: subscribe runs once per subscriber, so subscribing
        // twice sends the setting twice.
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) throws Exception {
                // The URL is built three times from the same url and path: for this log line, for
                // the request and for the failure log.
                logger.debug("set exposure value: {}", UrlBuilder.buildCgiUrl(url, path).toString());
                Request request = new Request.Builder()
                        .url(UrlBuilder.buildCgiUrl(url, path))
                        .build();

                // A new Call is made per subscription because an OkHttp Call can be executed only
                // once.
                Call call = client.newCall(request);
                // Registered before enqueue so that a dispose arriving while the request is in
                // flight cancels the call. OkHttp then reports the cancellation through onFailure.
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        call.cancel();
                    }
                });

                // enqueue runs the request on OkHttp's dispatcher threads, so both callbacks, and
                // the Completable's signals, arrive off the subscribing thread.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        logger.error("Fail to set exposure value from URL {}", UrlBuilder.buildCgiUrl(url, path).toString(), e);
                        // The error is passed on only while emitter.isDisposed() is false. A failure after
                        // that point is logged and goes no further.
                        if (! emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is never read, so closing it here releases the connection. Any
                        // HTTP status, an error code included, counts as success.
                        response.close();
                        // Not guarded by isDisposed; an RxJava emitter ignores completion after
                        // disposal.
                        emitter.onComplete();
                    }
                });
            }
        });
    }


    /**
     * Configure the ISO value.
     * @param isoLevel the iso setting expected
     * @return completable object
     */
    @Override
    public Completable setIso(IsoLevel isoLevel) {

        // isoValue runs while setIso is called, so for ISO_1600 this path ends in value=10000. No
        // &end is appended, unlike setExposureValue.
        final String path = "Config.cgi?action=set&property=111&value=" + isoValue(checkNotNull(isoLevel));

        // Same request cycle as setExposureValue: built on subscribe, cancelled on dispose,
        // completed on any response, and failed only by an IOException from the call.
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) throws Exception {
                logger.debug("set iso value: {}", UrlBuilder.buildCgiUrl(url, path).toString());
                Request request = new Request.Builder()
                        .url(UrlBuilder.buildCgiUrl(url, path))
                        .build();

                Call call = client.newCall(request);
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        call.cancel();
                    }
                });

                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // The exception is the last logging argument, so SLF4J prints its stack
                        // trace along with the URL.
                        logger.error("Fail to set iso from URL {}", UrlBuilder.buildCgiUrl(url, path).toString(), e);
                        if (! emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        response.close();
                        emitter.onComplete();
                    }
                });
            }
        });
    }


    /**
     * Configure the photography mode.
     * @param cmode the camera scene mode
     * @return completable object
     */
    @Override
    public Completable setSceneMode(LiveStatus cmode) {

        // The scene mode is sent as LiveStatus.getValue on property 89. A null mode throws
        // NullPointerException here, at call time.
        final String path = "Config.cgi?action=set&property=89&value=" + checkNotNull(cmode).getValue();

        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) throws Exception {
                logger.debug("set scene mode: {}", UrlBuilder.buildCgiUrl(url, path).toString());
                Request request = new Request.Builder()
                        .url(UrlBuilder.buildCgiUrl(url, path))
                        .build();

                Call call = client.newCall(request);
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        call.cancel();
                    }
                });

                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        logger.error("Fail to set scene mode from URL {}", UrlBuilder.buildCgiUrl(url, path).toString(), e);
                        if (! emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        response.close();
                        emitter.onComplete();
                    }
                });
            }
        });
    }


    /**
     * Configure the shutter speed.
     * @param shutterSpeed the camera shutter speed
     * @return completable object
     */
    @Override
    public Completable setShutterSpeed(ShutterSpeed shutterSpeed) {

        // shutterValue runs at call time; MILLISECOND_125 gives value=80 on property 110, and a
        // null speed throws before any Completable is returned.
        final String path = "Config.cgi?action=set&property=110&value=" + shutterValue(checkNotNull(shutterSpeed));

        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) throws Exception {
                logger.debug("set shutter speed value: {}", UrlBuilder.buildCgiUrl(url, path).toString());
                Request request = new Request.Builder()
                        .url(UrlBuilder.buildCgiUrl(url, path))
                        .build();

                Call call = client.newCall(request);
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        call.cancel();
                    }
                });

                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        logger.error("Fail to set shutter speed from URL {}", UrlBuilder.buildCgiUrl(url, path).toString(), e);
                        if (! emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        response.close();
                        emitter.onComplete();
                    }
                });
            }
        });
    }


    /**
     * Configure the white balance mode of the camera.
     * @param balance the system white balance mode
     * @return completable object
     */
    @Override
    public Completable setWhiteBalance(WhiteBalance balance) {

        // The white balance is sent as getColorTemperature on property 56. A null argument throws here,
        // before anything is returned.
        final String path = "Config.cgi?action=set&property=56&value=" + checkNotNull(balance).getColorTemperature();

        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) throws Exception {
                logger.debug("set white balance: {}", UrlBuilder.buildCgiUrl(url, path).toString());
                Request request = new Request.Builder()
                        .url(UrlBuilder.buildCgiUrl(url, path))
                        .build();

                Call call = client.newCall(request);
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        call.cancel();
                    }
                });

                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        logger.error("Fail to set white balance from URL {}", UrlBuilder.buildCgiUrl(url, path).toString(), e);
                        if (! emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Completion only confirms that a response arrived, not what it contained.
                        response.close();
                        emitter.onComplete();
                    }
                });
            }
        });
    }


    /**
     * Configure the exposure area metering of the camera. The input value must in range of 0 to 24.
     * @param value the exposure area metering value
     * @return completable object
     */
    @Override
    public Completable setExposureArea(int value) {

        // The range is checked when setExposureArea is called. 0 and 24 are accepted, while -1 or
        // 25 throw IllegalArgumentException and no Completable is returned.
        checkArgument(value >= 0, "Exposure metering must in range of 0~24");
        checkArgument(value <= 24, "Exposure metering must in range of 0~24");

        // For value 12 the path is Config.cgi?action=set&property=131&value=12.
        final String path = "Config.cgi?action=set&property=131&value=" + value;

        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) throws Exception {
                logger.debug("set exposure area metering value: {}", UrlBuilder.buildCgiUrl(url, path).toString());
                Request request = new Request.Builder()
                        .url(UrlBuilder.buildCgiUrl(url, path))
                        .build();

                // A fresh Call per subscription, so resubscribing after an error sends the request
                // again.
                Call call = client.newCall(request);
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        call.cancel();
                    }
                });

                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        logger.error("Fail to set exposure area metering from URL {}", UrlBuilder.buildCgiUrl(url, path).toString(), e);
                        if (! emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        response.close();
                        emitter.onComplete();
                    }
                });
            }
        });
    }
}
