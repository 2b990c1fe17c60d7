/*
 * Implements FileService by sending requests through one OkHttpClient to CGI paths on the camera's
 * base URL and reading line-based text replies. listFiles splits a two-part query, fetches photo
 * names and then video names one after the other, merges both by date and returns the newest ones
 * up to the query's code. deleteFiles sends one request for all videos and then one for all
 * photos, joining names with "@". downloadFile streams a media file's URI to disk and emits
 * progress for each chunk. Each request is enqueued asynchronously, and disposing the subscriber
 * cancels the call in flight.
 */
package com.taltario.device.http;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import com.taltario.device.api.FileService;
import com.taltario.pi.solo.camera.common.exception.StorageException;
import com.taltario.media.file.MediaFile;
import com.taltario.camera.DownloadProgress;
import com.taltario.camera.FileQuery;

import io.reactivex.SingleSource;
import io.reactivex.Completable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Camera HTTP API
 */
public class HttpFileService implements FileService {

    /**
     * Messages from this class are logged under the CaptureControl logger name, so logging
     * settings for that name control them.
     */
    private final static Logger log = LoggerFactory.getLogger(CaptureControl.class);
    private OkHttpClient client;
    /**
     * Only protocol, host and port are used; UrlBuilder and CameraFileParser put their own paths
     * on it.
     */
    private URL deviceUrl;

    public HttpFileService(OkHttpClient client, URL deviceUrl) {
        // Both arguments are required; a null throws NullPointerException at construction.
        this.client = Preconditions.checkNotNull(client);
        this.deviceUrl = Preconditions.checkNotNull(deviceUrl);
        log.info("Create device handler with URL: {}", Preconditions.checkNotNull(deviceUrl).toString());
    }

    /**
     * Joins both values with ';'. listFiles reads the first one as the photo query
     * and the second one as the video query.
     */
    public static FileQuery createFileQuery(String start_date, String door_file_cnt) {
        // For example ("a", "b") gives "a;b"; passing "@" for one side makes listFiles skip that
        // media type, and a value that itself contains ";" shifts the split there.
        final String key = String.format("%s;%s", start_date, door_file_cnt);
        return new FileQuery(50, key);
    }

    @Override
    public Observable<DownloadProgress> downloadFile(final MediaFile mediaFile, final File destinationFile) {

        // A URI whose scheme is neither http nor https is filtered out, so the Observable
        // completes at once with no progress and no file written; a URI with no scheme makes
        // getScheme return null and the filter throws, which errors the stream.
        return Observable.just(mediaFile)
                .filter((Predicate<MediaFile>) item -> {
                    String scheme = item.getUri().getScheme();
                    return scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https");
                })
                .map(new Function<MediaFile, URL>() {
                    @Override
                    public URL apply(MediaFile mediaFile) throws Exception {
                        return mediaFile.getUri().toURL();
                    }
                })
                .flatMap(new Function<URL, ObservableSource<? extends DownloadProgress>>() {
                    @Override
                    public ObservableSource<? extends DownloadProgress> apply(final URL url) throws Exception {
                        return Observable.create((ObservableOnSubscribe<DownloadProgress>) emitter -> {

                            final Request request = new Request.Builder()
                                    .url(url)
                                    .build();

                            // Enqueued on OkHttp's dispatcher, so the callbacks below run on its
                            // threads rather than on the subscribing thread.
                            final Call call = client.newCall(request);
                            // Disposing the subscription cancels the call, which then reports
                            // through onFailure; the isDisposed guard there keeps that failure
                            // from being emitted.
                            emitter.setCancellable(() -> call.cancel());
                            call.enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    log.error("unable to download file:",e);
                                    // Every error path checks emitter.isDisposed() first; keep that guard
                                    // on any new path.
                                    if (!emitter.isDisposed()) {
                                        emitter.onError(e);
                                    }
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    switch (response.code()) {
                                        case 200:
                                            // 4 KB buffer; a read may fill less, and the byte
                                            // count of each read is what its progress event
                                            // reports.
                                            byte[] data = new byte[4096];

                                            // check current storage size to avoid space not available for downloading files
                                            long total_space = destinationFile.getParentFile().getTotalSpace();
                                            // getUsableSpace counts what this JVM may actually
                                            // write, which can be below the free space, so the
                                            // size check uses it.
                                            long approved_space = destinationFile.getParentFile().getUsableSpace();
                                            long free_space = destinationFile.getParentFile().getFreeSpace();
                                            log.debug("Current storage: free {}, usable {}, total {}",free_space,approved_space,total_space);

                                            // OkHttp reports -1 when the reply has no
                                            // Content-Length; the space check then passes and the
                                            // remaining count goes negative as bytes arrive.
                                            final long file_size = response.body().contentLength();
                                            // Refusing here, before the output stream is opened,
                                            // leaves any existing destination file untouched.
                                            if (file_size > approved_space) {
                                                if (!emitter.isDisposed()) {
                                                    emitter.onError(new StorageException(
                                                            total_space,
                                                            approved_space,
                                                            free_space,
                                                            file_size
                                                    ));
                                                }
                                                response.close();
                                                break;
                                            }

                                            // Try-with-resources closes both streams whether the
                                            // copy succeeds or fails.
                                            try (BufferedInputStream input = new BufferedInputStream(response.body().byteStream())) {
                                                // Opening the stream creates or truncates the
                                                // destination, so a transfer that fails part way
                                                // leaves a partial file behind.
                                                try (FileOutputStream fos = new FileOutputStream(destinationFile)) {
                                                    long total = file_size;
                                                    int count;

                                                    while ((count = input.read(data)) != -1) {
                                                        fos.write(data, 0, count);

                                                        // total holds the bytes still expected: for a
                                                        // 10,000-byte file read in full buffers, reads of
                                                        // 4096, 4096 and 1808 give events with 5904, 1808
                                                        // and 0 remaining.
                                                        total -= count;
                                                        DownloadProgress progress = new DownloadProgress(total, file_size, count);

                                                        emitter.onNext(progress);
                                                    }

                                                    fos.flush();

                                                    // Completion follows the flush, so by the time a
                                                    // subscriber sees onComplete every byte has been
                                                    // handed to the file.
                                                    emitter.onComplete();
                                                }

                                            } catch (Exception e) {
                                                // Failures while opening the file, reading or
                                                // writing end the stream with that error.
                                                log.error("Can't download file",e);
                                                if (!emitter.isDisposed()) {
                                                    emitter.onError(e);
                                                }
                                            }
                                            break;
                                        default: {
                                            if (!emitter.isDisposed()) {
                                                // Any status other than 200, including other 2xx
                                                // codes, fails with the code in the message and
                                                // closes the response.
                                                emitter.onError(new Exception("Unable to download file from device: code " + response.code()));
                                            }
                                            response.close();
                                        }
                                    }
                                }
                            });
                        });
                    }
                });
    }

    @Override
    public Completable deleteFiles(final List<MediaFile> toBeDeletedItems) {

        // Filled by the first map step and read by the later stages, so the three stages share
        // these lists instead of passing both down the chain.
        final List<MediaFile> photoFileNames = Lists.newArrayList();
        final List<MediaFile> videoFileNames = Lists.newArrayList();

        return Observable.just(Preconditions.checkNotNull(toBeDeletedItems))
                .map(new Function<List<MediaFile>, List<MediaFile>>() {
                    @Override
                    public List<MediaFile> apply(List<MediaFile> mediaFiles) throws Exception {
                        for (MediaFile item : mediaFiles) {
                            // Only PHOTO and VIDEO are sorted into the lists; a file of any other
                            // type is left out of both requests.
                            switch (item.getType()) {
                                case PHOTO: {
                                    photoFileNames.add(item);
                                    break;
                                }
                                case VIDEO: {
                                    videoFileNames.add(item);
                                    break;
                                }
                            }
                        }

                        // Only the video list moves down the chain; the photo list is picked up
                        // from photoFileNames once the video step has succeeded.
                        return videoFileNames;
                    }
                })
                .flatMapSingle(new Function<List<MediaFile>, Single<List<MediaFile>>>() {
                    @Override
                    public Single<List<MediaFile>> apply(final List<MediaFile> videoFiles) throws Exception {

                        return Single.create(new SingleOnSubscribe<List<MediaFile>>() {
                            @Override
                            public void subscribe(final SingleEmitter<List<MediaFile>> emitter) throws Exception {
                                // No videos means no request: the photo list passes straight to
                                // the next stage.
                                if (videoFiles.size() == 0) {
                                    emitter.onSuccess(photoFileNames);
                                    return;
                                }

                                StringBuilder command = new StringBuilder();
                                int count = videoFiles.size();
                                // Names are joined with "@" and none after the last: a, b, c gives
                                // "a@b@c", because count reaches 0 on the last name and skips the
                                // separator.
                                for (MediaFile name : videoFiles) {
                                    command.append(name.getName());
                                    count--;
                                    if (count > 0) {
                                        command.append("@");
                                    }
                                }

                                // The joined list becomes the value parameter of a single request,
                                // so one call covers every video.
                                String cmd = String.format("Config.cgi?action=set&property=84&value=%s", command.toString());

                                log.debug("delete remote videos: {}", UrlBuilder.buildCgiUrl(deviceUrl, cmd).toString());

                                final Request request = new Request.Builder()
                                        .url(UrlBuilder.buildCgiUrl(deviceUrl, cmd))
                                        .build();

                                final Call call = client.newCall(request);
                                emitter.setCancellable(() -> call.cancel());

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
                                            String responseString = response.body().string();
                                            // The reply is split on this JVM's line separator and
                                            // exactly six parts count as success; any other count
                                            // fails the chain, so the photo request is never sent.
                                            String lines[] = responseString.split(System.getProperty("line.separator"));

                                            if (lines.length != 6) {
                                                emitter.onError(new Exception(
                                                        "getDeviceStatus: Unable to extract http response, body line length !=6, content system team. dump = " + responseString
                                                ));
                                            } else {
                                                // Success hands the photo list to the next stage,
                                                // which sends the photo request.
                                                emitter.onSuccess(photoFileNames);
                                            }
                                        } catch (Exception e) {
                                            if (!emitter.isDisposed()) {
                                                emitter.onError(e);
                                            }
                                        }

                                    }
                                });
                            }
                        });


                    }
                }).flatMapCompletable(new Function<List<MediaFile>, CompletableSource>() {
                    @Override
                    public CompletableSource apply(final List<MediaFile> photoFiles) throws Exception {
                        // Runs only after the video request succeeded or was skipped; an empty
                        // photo list completes without any request.
                        return Completable.create((CompletableOnSubscribe) emitter -> {
                            if (photoFiles.size() == 0) {
                                emitter.onComplete();
                                return;
                            }

                            StringBuilder command = new StringBuilder();

                            int count = photoFiles.size();
                            for (MediaFile name : photoFiles) {
                                command.append(name.getName());
                                count--;
                                if (count > 0) {
                                    command.append("@");
                                }
                            }

                            // Same "@"-joined format as the video request, with a different
                            // property number.
                            String cmd = String.format("Config.cgi?action=set&property=83&value=%s", command.toString());

                            log.debug("delete remote photos: {}", UrlBuilder.buildCgiUrl(deviceUrl, cmd).toString());

                            final Request request = new Request.Builder()
                                    .url(UrlBuilder.buildCgiUrl(deviceUrl, cmd))
                                    .build();

                            final Call call = client.newCall(request);

                            emitter.setCancellable(() -> call.cancel());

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
                                        String responseString = response.body().string();
                                        String lines[] = responseString.split(System.getProperty("line.separator"));

                                        // The same six-part rule as the video reply decides
                                        // success here.
                                        if (lines.length != 6) {
                                            emitter.onError(new Exception(
                                                    "getDeviceStatus: Unable to extract http response, body line length !=6, content system team. dump = " + responseString
                                            ));
                                        } else {
                                            emitter.onComplete();
                                        }
                                    } catch (Exception e) {
                                        log.error("Can't delete file",e);
                                        if (!emitter.isDisposed()) {
                                            emitter.onError(e);
                                        }
                                    }

                                }
                            });
                        });
                    }
                });

    }

    /**
     * Returns an empty list without any request when queryKey is null; otherwise sends the key as
     * the value of one CGI request, splits the reply into lines and lets CameraFileParser turn
     * them into MediaFiles. Unlike fetchPhotoList it has no retry, so a single failure fails
     * listFiles.
     */
    private Single<List<MediaFile>> fetchVideoList(String queryKey) {

        if (queryKey == null) {
            return Single.just(Lists.newArrayList());
        }

        return Single.create(new SingleOnSubscribe<List<String>>() {
            @Override
            public void subscribe(final SingleEmitter<List<String>> emitter) throws Exception {
                String cmd = String.format("Config.cgi?action=set&property=71&value=%s", queryKey);

                log.debug("get remote video: {}", UrlBuilder.buildCgiUrl(deviceUrl, cmd).toString());

                final Request request = new Request.Builder()
                        .url(UrlBuilder.buildCgiUrl(deviceUrl, cmd))
                        .build();

                final Call call = client.newCall(request);

                emitter.setCancellable(() -> call.cancel());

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
                            String responseString = response.body().string();
                            String lines[] = responseString.split(System.getProperty("line.separator"));
                            // Every line is passed on, including blank or unrelated ones;
                            // parseFileList drops those without a known prefix or with other than
                            // one colon.
                            emitter.onSuccess(Lists.newArrayList(lines));
                        } catch (Exception e) {
                            if (!emitter.isDisposed()) {
                                emitter.onError(e);
                            }
                        }

                    }
                });
            }
        }).flatMap(new Function<List<String>, SingleSource<? extends List<MediaFile>>>() {
            @Override
            public SingleSource<? extends List<MediaFile>> apply(final List<String> singleList) throws Exception {
                // One future-dated file or unparsable timestamp in the reply fails this whole
                // Single.
                return CameraFileParser.getInstance().parseFileList(singleList, deviceUrl);
            }
        });

    }

    /**
     * Same steps as fetchVideoList with the photo property number; retry(3) resubscribes after any
     * error, so a failing photo query may send up to four requests, and it repeats on parser
     * errors such as a future date too, which give the same result each time.
     */
    private Single<List<MediaFile>> fetchPhotoList(String queryKey) {

        if (queryKey == null) {
            return Single.just(Lists.newArrayList());
        }

        return Single.create(new SingleOnSubscribe<List<String>>() {
            @Override
            public void subscribe(final SingleEmitter<List<String>> emitter) throws Exception {
                String cmd = String.format("Config.cgi?action=set&property=69&value=%s", queryKey);

                log.debug("get remote photo: {}", UrlBuilder.buildCgiUrl(deviceUrl, cmd).toString());

                final Request request = new Request.Builder()
                        .url(UrlBuilder.buildCgiUrl(deviceUrl, cmd))
                        .build();

                final Call call = client.newCall(request);

                emitter.setCancellable(() -> call.cancel());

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
                            String responseString = response.body().string();
                            String lines[] = responseString.split(System.getProperty("line.separator"));
                            emitter.onSuccess(Lists.newArrayList(lines));
                        } catch (Exception e) {
                            if (!emitter.isDisposed()) {
                                emitter.onError(e);
                            }
                        }
                    }
                });
            }
        }).flatMap(new Function<List<String>, SingleSource<? extends List<MediaFile>>>() {
            @Override
            public SingleSource<? extends List<MediaFile>> apply(final List<String> singleList) throws Exception {
                return CameraFileParser.getInstance().parseFileList(singleList, deviceUrl);
            }
        }).retry(3L);
    }

    /**
     * Fetches photos first and videos only after that succeeds, merges both into one date-ordered
     * map, and returns the newest entries, at most query.getCode() of them.
     */
    @Override
    public Single<List<MediaFile>> listFiles(FileQuery query) {
        Preconditions.checkNotNull(query);
        // The message must hold two non-empty parts; split drops trailing empty strings, so "x;"
        // gives one part and reading pair[1] throws from listFiles itself, not as a Single error,
        // when assertions are off.
        String pair[] = query.getMessage().split(";");

        assert pair.length == 2;

        // "@" means that this kind of file is not queried
        final String photoStartDate = "@".equals(pair[0]) ? null : pair[0];
        final String videoStartDate = "@".equals(pair[1]) ? null : pair[1];

        return fetchPhotoList(photoStartDate)
                .map(new Function<List<MediaFile>, TreeMap<Date, MediaFile>>() {
                    @Override
                    public TreeMap<Date, MediaFile> apply(List<MediaFile> mediaFiles) throws Exception {
                        // The comparator never returns 0, so put always adds a new entry and
                        // lookups such as get or containsKey by date find nothing.
                        TreeMap<Date, MediaFile> sorter = Maps.newTreeMap(new Comparator<Date>() {
                            @Override
                            public int compare(Date date, Date other) {
                                // A date already held sorts the new file below it, so files of
                                // the same second are all kept, in the order they came.
                                int order = date.compareTo(other);
                                return order != 0 ? order : -1;
                            }
                        });
                        for (MediaFile item : mediaFiles) {
                            // Keyed by date; a video from the same second as a photo follows it.
                            sorter.put(item.getDate(), item);
                        }

                        return sorter;
                    }
                })
                .flatMap(new Function<TreeMap<Date, MediaFile>, SingleSource<? extends TreeMap<Date, MediaFile>>>() {
                    @Override
                    public SingleSource<? extends TreeMap<Date, MediaFile>> apply(final TreeMap<Date, MediaFile> sorter) throws Exception {
                        // Adds to the same map the photo step built, so it holds both types before
                        // the final cut.
                        return fetchVideoList(videoStartDate).map(new Function<List<MediaFile>, TreeMap<Date, MediaFile>>() {
                            @Override
                            public TreeMap<Date, MediaFile> apply(List<MediaFile> mediaFiles) throws Exception {
                                for (MediaFile item : mediaFiles) {
                                    sorter.put(item.getDate(), item);
                                }

                                return sorter;
                            }
                        });
                    }
                })
                .map(new Function<TreeMap<Date, MediaFile>, List<MediaFile>>() {
                    @Override
                    public List<MediaFile> apply(TreeMap<Date, MediaFile> mediaFileTreeMap) throws Exception {
                        // Example: 70 files and code 50 keep 50; 12 files keep all 12; a code of 0
                        // gives an empty list.
                        int stopAt = mediaFileTreeMap.size() > query.getCode() ? query.getCode() : mediaFileTreeMap.size();
                        // descendingMap puts the latest date first, so the list starts with the
                        // newest file.
                        List<MediaFile> filteredList = Lists.newArrayList(mediaFileTreeMap.descendingMap().values());
                        // Returns a view backed by the copied list rather than a separate list.
                        return filteredList.subList(0, stopAt);
                    }
                });
    }
}
