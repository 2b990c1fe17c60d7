package com.taltario.device.http;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import com.taltario.media.file.MediaFile;
import com.taltario.media.type.MediaType;

import d.b.aa;
import d.b.d.h_2;
import d.b.w;
import d.b.x;
import d.b.z;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.d.c_2;
import org.d.d_2;

/**
 * abstracted class to parse filename
 */
class CameraFileParser {

    private static final c_2 LOG = d_2.a(CameraFileParser.class);

    private static final CameraFileParser INSTANCE = new CameraFileParser();

    private final String videoPrefix = "video_";

    private final String photoPrefix = "capture_";
    /**
     * Matches the 14-digit stamp inside file names: year to second, no separators, read in the
     * default time zone.
     */
    private SimpleDateFormat dateFormat;

    private CameraFileParser() {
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
    public w<MediaFile> parseFileName(final String rawFileName, final URL rootURL) {

        final String filename = rawFileName;

        // The type comes from the prefix, matched case-sensitively here, while parseFileList
        // lowercases first. An unknown prefix ends with an error rather than being skipped. The
        // date is the parse time and the size 0, because only the name is known.
        return w.a(new z<MediaFile>() {
            @Override
            public void a(x<MediaFile> singleEmitter) throws Exception {
                MediaType mediaType = null;
                if (filename.startsWith(photoPrefix)) {
                    mediaType = MediaType.PHOTO;
                } else if (filename.startsWith(videoPrefix)) {
                    mediaType = MediaType.VIDEO;
                } else {
                    LOG.c("Invalidate filename received: " + filename);
                    singleEmitter.a(new Exception("Invalidate filename received: " + filename));
                    return;
                }

                // The file URL reuses the root's scheme, host and port; the folder comes from the
                // media type.
                URL uri = new URL(
                        Preconditions.checkNotNull(rootURL).getProtocol(),
                        rootURL.getHost(),
                        rootURL.getPort(),
                        String.format("/file/sdcard/DCIM/%s/%s", mediaType.getFolderName(), filename)
                );
                MediaFile mediaFile = new MediaFile(filename, new Date(), mediaType);
                mediaFile.setSize(0);
                mediaFile.setUri(uri.toURI());

                singleEmitter.a(mediaFile);
            }
        });
    }

    /**
     * Each line must be name:size. Names are lowercased before matching, and lines with other
     * prefixes are skipped. Lines without exactly one colon, or with a size that is not an int,
     * are logged and dropped.
     */
    public w<List<MediaFile>> parseFileList(final List<String> rawFileList, final URL rootURL) {

        return w.a(new z<List<MediaFile>>() {
            @Override
            public void a(x<List<MediaFile>> emitter) throws Exception {
                List<MediaFile> fileList = Lists.newArrayList();

                for (String item : Preconditions.checkNotNull(rawFileList)) {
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
                    if (desp.length != 2) {
                        LOG.c("Something wrong during retrieving file list from camera, contact with system team: " + name);
                        continue;
                    }

                    Date date = null;
                    switch (mediaType) {
                        case PHOTO:
                            // "capture_" is 8 chars, so chars 8 to 21 hold the 14-digit stamp. A
                            // shorter name or a bad stamp throws, which fails the whole list
                            // instead of dropping one line.
                            date = dateFormat.parse(desp[0].substring(8, 22));
                            break;
                        case VIDEO:
                            // "video_" is 6 chars, so the stamp is chars 6 to 19.
                            date = dateFormat.parse(desp[0].substring(6, 20));
                            break;
                    }

                    URL uri = new URL(
                            Preconditions.checkNotNull(rootURL).getProtocol(),
                            rootURL.getHost(),
                            rootURL.getPort(),
                            String.format("/file/sdcard/DCIM/%s/%s", mediaType.getFolderName(), desp[0])
                    );

                    // Only NumberFormatException from the size is caught here; other failures end
                    // the whole list.
                    try {
                        MediaFile mediaFile = new MediaFile(desp[0], date, mediaType);
                        mediaFile.setSize(Integer.valueOf(desp[1]));
                        mediaFile.setUri(uri.toURI());

                        fileList.add(mediaFile);
                    } catch (NumberFormatException e) {
                        LOG.c("Something wrong during retrieving file list from camera, contact with system team: " + name);
                    }
                }

                emitter.a(fileList);
            }
        }).a(new h_2<List<MediaFile>, aa<? extends List<MediaFile>>>() {
            @Override
            public aa<? extends List<MediaFile>> a(List<MediaFile> singleList) throws Exception {
                // A single file dated after the current clock fails the whole list; no entry is
                // dropped instead.
                Date now = new Date();
                for (MediaFile item : singleList) {
                    assert item.getDate() != null;
                    if (item.getDate().after(now)) {
                        LOG.c(String.format("Invalidate date information is found. %s", item.getDate().toString()));
                        return w.a(new Exception("Invalidate date information is found. " + item.getDate().toString()));
                    }
                }
                return w.a(singleList);
            }
        });
    }
}
