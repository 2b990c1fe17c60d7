/*
 * Sends recording, preview, photo and timer commands to the camera as relative Config.cgi or
 * streamer paths. Each command is wrapped in a Completable or Single whose subscribe issues one
 * asynchronous call on the shared client. setPreviewQuality routes a VideoQuality constant to one
 * of two private builders: bitrate on property 92 or resolution on property 121. takePhoto reads
 * the camera's reply, takes its last line as a file name and passes it with the base URL to
 * CameraFileParser to produce a MediaFile. Disposing any returned stream cancels its call.
 */
package com.taltario.device.http;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Strings;
import com.taltario.device.api.VideoService;
import com.taltario.media.file.MediaFile;
import com.taltario.camera.CameraApi.DeviceFirmware;
import com.taltario.camera.SelfieTimer;

import io.reactivex.SingleSource;
import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Function;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.IOException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.LoggerFactory;

/**
 * Recording, preview and capture commands sent as Config.cgi or streamer paths under the base URL.
 * Every method except setPreviewQuality builds its request inside subscribe, so nothing is sent
 * until subscribe runs.
 */
public class CaptureControl implements VideoService {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(CaptureControl.class);

    /**
     * Client shared with the sibling handlers; each command creates a new Call on it and never
     * shuts it down.
     */
    private OkHttpClient httpClient;
    private URL url;

    /**
     * A null client or URL makes checkNotNull throw NullPointerException before the log line runs.
     */
    public CaptureControl(OkHttpClient httpClient, URL url) {
        this.httpClient = checkNotNull(httpClient);
        this.url = checkNotNull(url);
        logger.info("Create device handler with URL: {}", checkNotNull(url).toString());
    }



    /**
     * Turns a bitrate constant into the string sent on property 92; for example,
     * PREVIEW_BIT_RATE_3M gives value=300000. From setPreviewQuality only the four bitrate
     * constants reach this switch, so its default is not hit on that path. The path is fixed now,
     * and the request is sent only on subscribe.
     */
    private Completable bitrateRequest(VideoQuality quality) {
        String number;
        switch (checkNotNull(quality)) {
            case PREVIEW_BIT_RATE_1M:
                number = "100000";
                break;
            case PREVIEW_BIT_RATE_2M:
                number = "200000";
                break;
            case PREVIEW_BIT_RATE_3M:
                number = "300000";
                break;
            case PREVIEW_BIT_RATE_4M:
                number = "400000";
                break;
            default:
                number = "100000";
        }
        final String path = "Config.cgi?action=set&property=92&value=" + number;

        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) throws Exception {
                // The failure handler below passes the error on only while emitter.isDisposed() is false. A
                // response of any status completes.
                logger.debug("configure preview stream bitrate: {}", UrlBuilder.buildCgiUrl(url, path).toString());
                Request request = new Request.Builder()
                        .url(UrlBuilder.buildCgiUrl(url, path))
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
                        logger.error("Fail to configure preview stream bitrate from URL {}", UrlBuilder.buildCgiUrl(url, path).toString(), e);
                        if (! emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Any HTTP status counts as success; the unread body is closed so the
                        // connection is released.
                        response.close();
                        emitter.onComplete();
                    }
                });
            }
        });
    }

    /**
     * Turns a resolution constant into 0 or 1 on property 121. R_960_WITH_MARKER sends value=1,
     * and any other constant sends 0, the same as R_720_NO_MARKER.
     */
    private Completable resolutionRequest(VideoQuality quality) {
        String number;
        switch (checkNotNull(quality)) {
            case R_720_NO_MARKER:
                number = "0";
                break;
            case R_960_WITH_MARKER:
                number = "1";
                break;
            default:
                number = "0";
        }
        final String path = "Config.cgi?action=set&property=121&value=" + number;

        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) throws Exception {
                logger.debug("configure preview stream resolution: {}", UrlBuilder.buildCgiUrl(url, path).toString());
                Request request = new Request.Builder()
                        .url(UrlBuilder.buildCgiUrl(url, path))
                        .build();

                // One Call per subscription, since an OkHttp Call runs at most once.
                Call call = httpClient.newCall(request);
                // Set before enqueue so that disposing during the request cancels it; the
                // cancellation then arrives at onFailure, where the isDisposed check drops it.
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        call.cancel();
                    }
                });

                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        logger.error("Fail to configure preview stream resolution from URL {}", UrlBuilder.buildCgiUrl(url, path).toString(), e);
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

    @Override
    public Completable startPreview() {

        // This command goes to the streamer path instead of Config.cgi. The path is fixed, so
        // every subscription sends the same start request.
        final String path = "streamer?start&end";

        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) throws Exception {
                logger.debug("start preview: {}", UrlBuilder.buildCgiUrl(url, path).toString());
                Request request = new Request.Builder()
                        .url(UrlBuilder.buildCgiUrl(url, path))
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
                        logger.error("Fail to startPreviewStream from URL {}", UrlBuilder.buildCgiUrl(url, path).toString(), e);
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





    @Override
    public Completable setResolution(DeviceFirmware fmwr) {

        // fmwr.getValue is read at call time, so a null fmwr throws NullPointerException before
        // any Completable is returned. The value is sent on property 13 with a trailing &end.
        final String path = "Config.cgi?action=set&property=13&value=" + fmwr.getValue() + "&end";

        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) throws Exception {
                logger.debug("set video recording resolution: {}", UrlBuilder.buildCgiUrl(url, path).toString());
                Request request = new Request.Builder()
                        .url(UrlBuilder.buildCgiUrl(url, path))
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
                        logger.error("Fail to set video recording resolution from URL {}", UrlBuilder.buildCgiUrl(url, path).toString(), e);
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

    @Override
    public Completable setSelfieTimer(SelfieTimer selfieTimer) {
        // SelfieTimer.getSeconds is read when setSelfieTimer is called, not on subscribe, and goes
        // into property 62. A null timer throws NullPointerException from checkNotNull.
        final String path = "Config.cgi?action=set&property=62&value=" + checkNotNull(selfieTimer).getSeconds() + "&end";

        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) throws Exception {
                logger.debug("set selfie timer : {}", UrlBuilder.buildCgiUrl(url, path).toString());
                Request request = new Request.Builder()
                        .url(UrlBuilder.buildCgiUrl(url, path))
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
                        logger.error("Fail to setSelfieTimer from URL {}", UrlBuilder.buildCgiUrl(url, path).toString(), e);
                        if (! emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Closing the unread body frees the connection; any response, whatever its
                        // status, completes.
                        response.close();
                        emitter.onComplete();
                    }
                });
            }
        });
    }

    /**
     * Bitrate constants go to property 92 and resolution constants go to property 121. Any other
     * constant does not throw. It returns Completable.error built from an Exception that names the constant,
     * and it is logged here.
     */
    @Override
    public Completable setPreviewQuality(VideoQuality quality) {
        Completable response;

        // A null quality throws NullPointerException here rather than producing an error
        // Completable.
        switch (checkNotNull(quality)) {
            case PREVIEW_BIT_RATE_1M:
            case PREVIEW_BIT_RATE_2M:
            case PREVIEW_BIT_RATE_3M:
            case PREVIEW_BIT_RATE_4M:
                response = bitrateRequest(quality);
                break;
            case R_720_NO_MARKER:
            case R_960_WITH_MARKER:
                response = resolutionRequest(quality);
                break;

            default:
                // NOT Support Option
                logger.warn("Un-supported option found!: {}", quality);
                // Completable.error delays the failure until subscription, so the caller receives
                // it through onError, the same as a network failure.
                response = Completable.error( new Exception("Un-supported option found!: " + quality));
        }

        return response;

    }


    @Override
    public Single<MediaFile> takePhoto() {

        // The inner Single emits the raw file-name string, and the flatMap below turns it into a
        // MediaFile. Parsing therefore starts only after the HTTP reply has succeeded.
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(final SingleEmitter<String> emitter) throws Exception {

                // Built inside subscribe with a fixed value, so each subscription sends this
                // property 45 request again.
                final String path = "Config.cgi?action=set&property=45&value=1&end";

                logger.debug("take photo: {}", UrlBuilder.buildCgiUrl(url, path).toString());
                Request request = new Request.Builder()
                        .url(UrlBuilder.buildCgiUrl(url, path))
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
                        // Nothing is logged on this path, unlike the other commands; the failure
                        // reaches only the subscriber.
                        if (! emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // response.body().string() reads the whole body and closes the response,
                        // so no separate close is needed. Any exception from reading, splitting or
                        // indexing is caught below.
                        try {
                            // the file name is on the last line of the response body
                            String contents[] = response.body().string().split(System.getProperty("line.separator"));

                            // String.split drops trailing empty strings, so a body ending in a
                            // separator still yields its last non-empty line; a body of lines a
                            // and b gives b. A body made only of separators splits into an empty
                            // array, and index -1 then throws ArrayIndexOutOfBoundsException,
                            // which the catch turns into onError.
                            String candidate = contents[contents.length-1].trim();

                            // An empty body splits into one empty string, so it reaches the else
                            // branch and fails with "empty string received.". A last line of only
                            // whitespace fails the same way after trim.
                            if (! Strings.isNullOrEmpty(candidate)) {
                                // Not guarded by isDisposed; RxJava drops onSuccess after
                                // disposal.
                                emitter.onSuccess(candidate);
                            }
                            else {
                                if (! emitter.isDisposed()) {
                                    emitter.onError(new Exception("empty string received."));
                                }
                            }

                        } catch (Exception e) {
                            logger.error("Unable to parse response string", e);
                            // The error is logged in every case but delivered only while the
                            // Single is still live.
                            if (! emitter.isDisposed())
                                emitter.onError(e);
                        }
                    }
                });
            }
        }).flatMap(new Function<String, SingleSource<? extends MediaFile>>() {
            @Override
            public SingleSource<? extends MediaFile> apply(String s) throws Exception {
                // Parsing is handed to CameraFileParser together with the same base URL. Its
                // SingleSource supplies the MediaFile that takePhoto emits, and an error from it
                // ends the Single.
                return CameraFileParser.getInstance().parseFileName(s, url);
            }
        });

    }


    //================ Interfaces to camera

    /**
     * Start video recording, this request will configure property 12 to value 1
     * @return Stream object which can listen to result
     */
    @Override
    public Completable startRecording() {

        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) throws Exception {
                // Built inside subscribe, so every subscription sends the start command again with
                // nothing checking whether recording is already running.
                final String path = "Config.cgi?action=set&property=12&value=1&end";
                logger.debug("start video recording: {}", UrlBuilder.buildCgiUrl(url, path).toString());
                Request request = new Request.Builder()
                        .url(UrlBuilder.buildCgiUrl(url, path))
                        .build();

                // As elsewhere, a new Call is needed for each subscription because a Call cannot
                // be executed twice.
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
                        logger.error("Fail to start video recording from URL {}", UrlBuilder.buildCgiUrl(url, path).toString(), e);
                        if (! emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Any response completes the Completable, so success means the camera
                        // replied, not that recording began.
                        response.close();
                        emitter.onComplete();
                    }
                });
            }
        });
    }


    /**
     * Stop video recording, this request will configure property 12 to value 0
     * @return Stream object which can listen to result
     */
    @Override
    public Completable stopRecording() {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) throws Exception {
                // Same request cycle as startRecording, differing only in value 0, so repeated
                // subscriptions send the stop again.
                final String path = "Config.cgi?action=set&property=12&value=0&end";
                logger.debug("stop video recording: {}", UrlBuilder.buildCgiUrl(url, path).toString());
                Request request = new Request.Builder()
                        .url(UrlBuilder.buildCgiUrl(url, path))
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
                        logger.error("Fail to stop video recording from URL {}", UrlBuilder.buildCgiUrl(url, path).toString(), e);
                        if (! emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Completion follows any response, as in startRecording; an HTTP error
                        // status still completes.
                        response.close();
                        emitter.onComplete();
                    }
                });
            }
        });
    }




}
