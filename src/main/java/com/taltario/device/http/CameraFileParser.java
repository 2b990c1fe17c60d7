/*
 * Turns camera file names into MediaFile objects whose URI points at the camera's DCIM folder for
 * that media type. parseFileName handles one name, stamping it with the current time and size
 * zero; parseFileList parses "name:size" lines, takes each date from the timestamp inside the
 * name, and fails the whole list if any date lies in the future. One shared instance holds one
 * SimpleDateFormat, which parseFileList locks before each use.
 */
package com.taltario.device.http;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import com.taltario.media.file.MediaFile;
import com.taltario.media.type.MediaType;

import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * abstracted class to parse filename
 */
class CameraFileParser {

    private static final Logger LOG = LoggerFactory.getLogger(CameraFileParser.class);

    private static final CameraFileParser INSTANCE = new CameraFileParser();

    private final String videoPrefix = "video_";

    private final String photoPrefix = "capture_";
    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside synchronized (dateFormat);
     * since all callers share the singleton, concurrent list parses take turns on this one lock.
     */
    private SimpleDateFormat dateFormat;

    private CameraFileParser() {
        // Fourteen digits from year down to second, read in the JVM's default time zone.
        dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    }

    static CameraFileParser getInstance() {
        return INSTANCE;
    }

    /**
     * @param rawFileName
     * @param rootURL     camera root url
     * @return MediaFile instance
     */
    public Single<MediaFile> parseFileName(final String rawFileName, final URL rootURL) {

        final String filename = rawFileName;

        return Single.create(new SingleOnSubscribe<MediaFile>() {
            @Override
            public void subscribe(SingleEmitter<MediaFile> singleEmitter) throws Exception {
                MediaType mediaType = null;
                // The prefix test here is case-sensitive, unlike parseFileList which lowercases
                // first; any other name ends the Single with an error and no MediaFile.
                if (filename.startsWith(photoPrefix)) {
                    mediaType = MediaType.PHOTO;
                } else if (filename.startsWith(videoPrefix)) {
                    mediaType = MediaType.VIDEO;
                } else {
                    LOG.info("Invalidate filename received: " + filename);
                    singleEmitter.onError(new Exception("Invalidate filename received: " + filename));
                    return;
                }

                // Keeps the root's protocol, host and port and replaces its path with
                // /file/sdcard/DCIM/<type folder>/<name>; a null rootURL throws inside subscribe,
                // which Single.create delivers as an error.
                URL uri = new URL(
                        Preconditions.checkNotNull(rootURL).getProtocol(),
                        rootURL.getHost(),
                        rootURL.getPort(),
                        String.format("/file/sdcard/DCIM/%s/%s", mediaType.getFolderName(), filename)
                );
                // The date is the moment of parsing, not taken from the name, and the size is
                // fixed at zero.
                MediaFile mediaFile = new MediaFile(filename, new Date(), mediaType);
                mediaFile.setSize(0);
                mediaFile.setUri(uri.toURI());

                singleEmitter.onSuccess(mediaFile);
            }
        });
    }

    public Single<List<MediaFile>> parseFileList(final List<String> rawFileList, final URL rootURL) {

        return Single.create(new SingleOnSubscribe<List<MediaFile>>() {
            @Override
            public void subscribe(SingleEmitter<List<MediaFile>> emitter) throws Exception {
                List<MediaFile> fileList = Lists.newArrayList();

                for (String item : Preconditions.checkNotNull(rawFileList)) {
                    // Lowercasing means the prefix tests, the stored name and the URL path all use
                    // the lowercase form.
                    String name = item.toLowerCase();
                    MediaType mediaType = null;

                    if (name.startsWith(photoPrefix)) {
                        mediaType = MediaType.PHOTO;
                    } else if (name.startsWith(videoPrefix)) {
                        mediaType = MediaType.VIDEO;
                    } else {
                        // ignore other files
                        continue;
                    }

                    // filename:size
                    String[] desp = name.split(":");
                    // Lines with no colon or with more than one are logged and skipped; they do
                    // not fail the list.
                    if (desp.length != 2) {
                        LOG.info("Something wrong during retrieving file list from camera, contact with system team: " + name);
                        continue;
                    }

                    Date date = null;
                    synchronized (dateFormat) {
                        // "capture_" is 8 characters, so 8 to 22 is the 14-digit timestamp right
                        // after it; "video_" is 6, giving 6 to 20. A name too short throws
                        // StringIndexOutOfBoundsException and non-digits throw ParseException, and
                        // either fails the whole Single.
                        switch (mediaType) {
                            case PHOTO:
                                date = dateFormat.parse(desp[0].substring(8, 22));
                                break;
                            case VIDEO:
                                date = dateFormat.parse(desp[0].substring(6, 20));
                                break;
                        }
                    }

                    URL uri = new URL(
                            Preconditions.checkNotNull(rootURL).getProtocol(),
                            rootURL.getHost(),
                            rootURL.getPort(),
                            String.format("/file/sdcard/DCIM/%s/%s", mediaType.getFolderName(), desp[0])
                    );

                    // Example: "capture_<14 digits>.jpg:1024" gives name "capture_<14 digits>.jpg"
                    // and size 1024. A size that is not an integer or exceeds int range throws
                    // NumberFormatException and only that entry is dropped.
                    try {
                        MediaFile mediaFile = new MediaFile(desp[0], date, mediaType);
                        mediaFile.setSize(Integer.valueOf(desp[1]));
                        mediaFile.setUri(uri.toURI());

                        fileList.add(mediaFile);
                    } catch (NumberFormatException e) {
                        LOG.info("Something wrong during retrieving file list from camera, contact with system team: " + name);
                    }
                }

                emitter.onSuccess(fileList);
            }
        }).flatMap(new Function<List<MediaFile>, SingleSource<? extends List<MediaFile>>>() {
            @Override
            public SingleSource<? extends List<MediaFile>> apply(List<MediaFile> singleList) throws Exception {
                // One "now" is taken for the whole list, so a single file dated after it fails the
                // entire result instead of being dropped.
                Date now = new Date();
                for (MediaFile item : singleList) {
                    assert item.getDate() != null;
                    if (item.getDate().after(now)) {
                        LOG.info(String.format("Invalidate date information is found. %s", item.getDate().toString()));
                        return Single.error(new Exception("Invalidate date information is found. " + item.getDate().toString()));
                    }
                }
                return Single.just(singleList);
            }
        });
    }
}
