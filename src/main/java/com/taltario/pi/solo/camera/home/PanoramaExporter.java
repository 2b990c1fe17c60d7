/*
 * Exports panoramas rendered by the native image SDK as JPEG files, through a chain of lazy RxJava
 * Singles that do nothing until subscribed. drawToByteBuffer renders a chosen projection into a
 * ByteBuffer and records the render's geometry in a caller-owned PanoParams. createBitmap then
 * reads that same PanoParams to swap red and blue and crop the pixels into a Bitmap, falling back
 * to RGB_565 and then to a down-sampled copy when memory runs out. saveBitmapToTempFile writes the
 * Bitmap as a JPEG into the external cache, and writeExifPanorama tags a file with GPano XMP and
 * EXIF make and model. validateSelection checks a media selection before export, and
 * createMediaItem downloads a device file into a local temp file wrapped as a photo item.
 */
package com.taltario.pi.solo.camera.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.util.Log;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.taltario.ive.image.OSIveImageProcessor;
import com.taltario.ive.sdk.IveNativeSdk;
import com.taltario.ive.view.IVEPlayer;
import com.taltario.device.DeviceManager;
import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import com.taltario.pi.solo.camera.util.ExifUtils;
import com.taltario.pi.solo.camera.util.VideoMetadataHelper;

import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class PanoramaExporter {
    public static final String TAG = PanoramaExporter.class.getName();

    private static final PanoramaExporter instance = new PanoramaExporter();

    /**
     * The constructor is private and every method of this class is static, so callers use it
     * without an instance.
     */
    private PanoramaExporter() {
    }

    /**
     * Holds the arguments for Bitmap.createBitmap(int[], offset, stride, width, height): left is
     * the offset into the pixel array, and top is passed as the stride, not as a row coordinate.
     */
    static class CropRect{
        public int left;
        public int top;
        public int width;
        public int height;
    }

    /**
     * Each constant gives the source and output sizes that drawToByteBuffer hands to the image
     * processor; only the ultra-wide constant has an output size different from its source size.
     */
    public enum ExportProjection {
        PROJECTION_PARAMETER_BALL(3456, 3456, 1.0f, 3456, 3456, 1.0f),
        PROJECTION_PARAMETER_LITTLE_PLANET(2160, 3840, 1.0f, 2160, 3840, 1.0f),
        PROJECTION_PARAMETER_WIDE_ANGLE(3840, 2160, 1.0f, 3840, 2160, 1.0f),
        PROJECTION_PARAMETER_ULTRA_WIDE_ANGLE(3688, 3138, 1.0f, 3840, 960, 1.0f),
        PROJECTION_PARAMETER_EQUIRECTANGULAR(5000, 2500, 1.0f, 5000, 2500, 1.0f);

        ExportProjection(int sourceWidth, int sourceHeight, float pixelRatio, int outputWidth, int outputHeight, float scaleFactor) {
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            this.scaleFactor = scaleFactor;
            this.outputHeight = outputHeight;
            this.outputWidth = outputWidth;
            this.pixelRatio = pixelRatio;
        }

        private final int sourceWidth;
        private final int sourceHeight;
        private final float scaleFactor;
        private final int outputHeight;
        private final int outputWidth;
        private final float pixelRatio;

        public int getSourceWidth() {
            return sourceWidth;
        }

        public int getSourceHeight() {
            return sourceHeight;
        }
    }

    // The negative stride makes Bitmap.createBitmap read the rows bottom-up.
    private static CropRect computeCropRect(boolean isEquirectangular, int panoMaxWidth,
                                            int panoWidth, int scale, int outHeight, int offsetX, int offsetY, int outWidth){

        CropRect rect = new CropRect();
        // With top = -panoWidth and left = panoMaxWidth - panoWidth, reading starts at the last
        // row when panoMaxWidth is the total pixel count and rows hold panoWidth pixels. For
        // example, from createBitmap, rows of 5000 and 2500 rows give 12,500,000 pixels, left
        // 12,495,000, stride -5000 and a 5000 x 2500 crop.
        if (isEquirectangular) {
            rect.left = panoMaxWidth - panoWidth;
            rect.top = -panoWidth;
            rect.width = panoWidth;
            rect.height = scale;
        } else {
            // Outside equirectangular, width and height come from offsetY and outWidth rather than
            // the pano size, and a positive offsetX shifts the start that many pixels right within
            // the last row.
            if (offsetX > 0) {
                rect.left = panoMaxWidth - panoWidth + offsetX;
                rect.top = -panoWidth;
                rect.width = offsetY;
                rect.height = outWidth;
            }else {
                // Otherwise the start moves up outHeight whole rows from the last row's start. For
                // example, panoWidth 3840 and outHeight 100 put left 384,000 pixels earlier.
                rect.left = panoMaxWidth - panoWidth - outHeight * panoWidth;
                rect.top = -panoWidth;
                rect.width = offsetY;
                rect.height = outWidth;
            }
        }

        return rect;
    }

    // Samples the crop, given as Bitmap.createBitmap(int[], offset, stride, width, height) takes
    // it, down to at most maxPixels pixels, keeping its aspect ratio.
    public static Bitmap createScaledBitmap(int[] pixels, int offset, int stride, int width, int height, int maxPixels, Bitmap.Config config) {
        // Scaling both sides by the square root of the area ratio caps the pixel count. For
        // example, 5000 x 2500 is 12,500,000 pixels, so a 4,500,000 cap gives factor 0.6 and a
        // 3000 x 1500 result. A crop already within the cap keeps factor 1. The product is taken
        // in double so it cannot overflow int.
        double factor = Math.min(1.0, Math.sqrt((double) maxPixels / ((double) width * height)));
        // Truncation can round a thin side down to 0, so each side is kept at least 1.
        int w = Math.max(1, (int) (width * factor));
        int h = Math.max(1, (int) (height * factor));
        int[] scaled = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Nearest-neighbour sampling: output row y reads source row y*height/h, computed in
            // long to avoid int overflow. A negative stride walks the rows backward, just as
            // createBitmap would.
            int row = offset + (int) ((long) y * height / h) * stride;
            for (int x = 0; x < w; x++) {
                scaled[y * w + x] = pixels[row + (int) ((long) x * width / w)];
            }
        }
        // The sampled array is packed, so the plain overload with stride w is used.
        return Bitmap.createBitmap(scaled, w, h, config);
    }

    public static Single<File> saveBitmapToTempFile(final Context context, final Bitmap bitmap){
        return Single.create((SingleOnSubscribe<File>) emitter -> {
            // An IOException from creating the file is thrown out of the lambda, which
            // Single.create delivers as an error.
            File tempFile = File.createTempFile("Pi_SOLO_EXPORTED_", ".jpg", context.getExternalCacheDir());
            try (FileOutputStream fileStream = new FileOutputStream(tempFile)) {
                // Uses JPEG quality 86; try-with-resources closes the stream before the finally
                // block runs.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 86, fileStream);
            } catch (IOException e) {
                Log.e(TAG, "createBitmap: ", e);
                emitter.onError(e);
            }finally {
                // The bitmap is recycled whether or not writing succeeded, so the caller gives it
                // up on subscribing.
                if (bitmap != null && !bitmap.isRecycled())
                    bitmap.recycle();
                System.gc();
            }
            Log.v(TAG, "saveToTempFile: bitmap is saved "+tempFile.getAbsolutePath());
            emitter.onSuccess(tempFile);
        });
    }

    public static class PanoParams{
        int scale;
        int width;
        int height;
        int offsetX;
        int offsetY;
        int fullHeight;
    }

    /**
     * Renders the projection into buffer through OSIveImageProcessor and emits the image buffer
     * from the success callback. panoParams must be non-null and is filled in before emission, so
     * createBitmap must run after this Single succeeds, using the same instance.
     */
    public static Single<ByteBuffer> drawToByteBuffer(Context context, IVEPlayer ivePlayer, ByteBuffer buffer, ExportProjection outputResolution, PanoParams panoParams) {
        return Single.create((SingleOnSubscribe<ByteBuffer>) emitter -> {
            IveNativeSdk.ViewMode mode;
            // BALL, the one constant not listed, takes the default branch; a null projection
            // throws on the switch.
            switch (outputResolution) {
                case PROJECTION_PARAMETER_LITTLE_PLANET:
                    mode = IveNativeSdk.ViewMode.LITTLEPLANET;
                    break;
                case PROJECTION_PARAMETER_WIDE_ANGLE:
                    mode = IveNativeSdk.ViewMode.WIDE_ANGLE;
                    break;
                case PROJECTION_PARAMETER_ULTRA_WIDE_ANGLE:
                    mode = IveNativeSdk.ViewMode.ULTRA_WIDE_ANGLE;
                    break;
                case PROJECTION_PARAMETER_EQUIRECTANGULAR:
                    mode = IveNativeSdk.ViewMode.EQUIRECT;
                    break;
                default:
                    mode = IveNativeSdk.ViewMode.BALL;
            }

            // The enum's source and output sizes are passed as given, and the last boolean is true
            // only for the equirectangular projection.
            OSIveImageProcessor osIveImageProcessor = new OSIveImageProcessor(buffer,
                    context, ivePlayer, outputResolution.sourceWidth,
                    outputResolution.sourceHeight, outputResolution.outputWidth,
                    outputResolution.outputHeight, null, null, null,
                    false, outputResolution == ExportProjection.PROJECTION_PARAMETER_EQUIRECTANGULAR, mode);
            osIveImageProcessor.setProcessResultListener(new OSIveImageProcessor.ProcessResultListener() {
                @Override
                public void onRenderSuccess(final ByteBuffer image, int panoMaxWidth, int panoWidth, int scale, int offsetX, int offsetY, int offsetSize) {
                    // Both callbacks pause and destroy a non-null player before signalling, so a
                    // player passed here is torn down after one render, however it ends.
                    if (ivePlayer != null) {
                        ivePlayer.onPause();
                        ivePlayer.onDestroy();
                    }

                    // Callback values are stored under other names: panoMaxWidth goes to scale,
                    // panoWidth to width, scale to height and offsetSize to fullHeight.
                    // createBitmap reads scale as the row length and width as the row count.
                    Preconditions.checkNotNull(panoParams).width = panoWidth;
                    panoParams.scale = panoMaxWidth;
                    panoParams.height = scale;
                    panoParams.offsetX = offsetX;
                    panoParams.fullHeight = offsetSize;
                    panoParams.offsetY = offsetY;

                    Log.v(TAG, "drawOnByteBuffer: image drawn ");
                    emitter.onSuccess(image);
                }

                @Override
                public void onInvalidImage(long error) {
                    if (ivePlayer != null) {
                        ivePlayer.onPause();
                        ivePlayer.onDestroy();
                    }

                    // The first format argument is an empty string, so the message carries only
                    // the native error code.
                    emitter.onError(new Exception(String.format("Unable to draw buffer %s, error = %s", "", error)));
                }
            });
            osIveImageProcessor.start();
        });
    }

    /**
     * Downloads file from the device into a new temp file in the default temp directory and emits
     * a local photo item for it. Only the download's last emission is awaited, lastOrError fails
     * if the download emits nothing, and the emitted value itself is ignored.
     */
    public static Single<PiSoloMediaFile> createMediaItem(PiSoloMediaFile file, DeviceManager deviceManager) {
        return Single.create((SingleOnSubscribe<File>) emitter -> {
            emitter.onSuccess(File.createTempFile("Pi_SOLO_temp", ".jpg"));
        }).flatMap((Function<File, io.reactivex.SingleSource<? extends PiSoloMediaFile>>) tempFile -> {
            return deviceManager.getFileService().downloadFile(file, tempFile).lastOrError()
                    .map(bundle -> {
                        // The size is the downloaded file length cast to int, the duration is a
                        // formatted zero, and the date is the current time.
                        PiSoloMediaFile mediaItem = new PiSoloMediaFile(tempFile.getName(),
                                MediaType.PHOTO, tempFile.toURI(), 0, (int) tempFile.length(),
                                VideoMetadataHelper.getInstance().formatDuration(0), true, tempFile.toURI(),
                                new Date());
                        mediaItem.setLocalFile(tempFile);
                        return mediaItem;
                    });
        });
    }

    /**
     * Marks the JPEG as a full equirectangular panorama: the declared cropped area starts at 0,0
     * and equals the full width and height, so it covers the whole image.
     */
    public static Single<File> writeExifPanorama(File tempFile, int widthPixels, int heightPixels) {
        return Single.create((SingleOnSubscribe<File>) emitter -> {
            try {
                XMPMeta xmp = ExifUtils.readXmp(tempFile.getPath());
                xmp.setProperty("http://ns.google.com/photos/1.0/panorama/", "GPano:ProjectionType", "equirectangular");
                xmp.setProperty("http://ns.google.com/photos/1.0/panorama/", "GPano:UsePanoramaViewer", true);
                xmp.setProperty("http://ns.google.com/photos/1.0/panorama/", "GPano:FullPanoWidthPixels", widthPixels);
                xmp.setProperty("http://ns.google.com/photos/1.0/panorama/", "GPano:FullPanoHeightPixels", heightPixels);
                xmp.setProperty("http://ns.google.com/photos/1.0/panorama/", "GPano:CroppedAreaLeftPixels", 0);
                xmp.setProperty("http://ns.google.com/photos/1.0/panorama/", "GPano:CroppedAreaTopPixels", 0);
                xmp.setProperty("http://ns.google.com/photos/1.0/panorama/", "GPano:CroppedAreaImageWidthPixels", widthPixels);
                xmp.setProperty("http://ns.google.com/photos/1.0/panorama/", "GPano:CroppedAreaImageHeightPixels", heightPixels);
                ExifUtils.writeXmp(tempFile.getPath(), xmp);
            } catch (XMPException e) {
                Log.e(TAG, "writeExif: ", e);
                emitter.onError(e);
            }
            // EXIF make and model are written after the XMP, in a second pass that reopens the
            // file; an IOException from ExifInterface is delivered as an error by Single.create.
            ExifInterface exif = new ExifInterface(tempFile.getPath());
            exif.setAttribute(ExifInterface.TAG_MAKE, "Example Devices");
            exif.setAttribute(ExifInterface.TAG_MODEL, "Pi-SOLO");
            exif.saveAttributes();
            emitter.onSuccess(tempFile);
        });
    }

    /**
     * Turns the rendered buffer into a Bitmap, using the geometry drawToByteBuffer stored in
     * panoParams.
     */
    public static Single<Bitmap> createBitmap(final ByteBuffer image, boolean isEquirectangular, PanoParams panoParams) {
        return Single.create((SingleOnSubscribe<Bitmap>) emitter -> {

            int internalScale = Preconditions.checkNotNull(panoParams.scale);
            int panoMaxWidth = panoParams.width;
            // The buffer holds scale x width packed ints, for example 5000 x 2500 = 12,500,000.
            // The read starts at the buffer's current position, uses its byte order, and throws if
            // fewer ints remain.
            int panoWidth = internalScale * panoMaxWidth;
            int[] pixels = new int[panoWidth];
            IntBuffer intB = image.asIntBuffer();
            intB.get(pixels);

            /**
             * Red and blue swap hack
             */
            for (int i = 0; i < pixels.length; i++) {
                // Keeps the alpha and green bits and swaps the lowest and third bytes, so
                // 0xFF112233 becomes 0xFF332211. The masked value is non-negative, so the right
                // shift brings in no sign bits.
                pixels[i] = (pixels[i] & ~0xff00ff) | ((pixels[i] & 0x0000ff) << 16) | ((pixels[i] & 0xff0000) >> 16);
            }

            // Arguments are passed so that computeCropRect's panoMaxWidth is the total pixel count
            // and its panoWidth is panoParams.scale, the row length.
            CropRect rect = computeCropRect(isEquirectangular, panoWidth, panoParams.scale, panoParams.width, panoParams.height, panoParams.offsetX, panoParams.offsetY, panoParams.fullHeight);

            Bitmap bitmap = null;
            boolean success = false;

            // Attempts run from largest to smallest: full size ARGB_8888, then full size RGB_565
            // at two bytes per pixel instead of four, then a sampled copy. Each attempt is
            // preceded by a System.gc() request.
            try{
                System.gc();
                bitmap = Bitmap.createBitmap(pixels, rect.left, rect.top, rect.width, rect.height,
                        Bitmap.Config.ARGB_8888);
                success = true;
                Log.d(TAG, "createBitmap: 5000x2500 with bitmap create config parameter = "+Bitmap.Config.ARGB_8888);

            }catch (OutOfMemoryError oom){
                Log.d(TAG, "onRenderSuccess: can't allocate memory with bitmap create config parameter = "+Bitmap.Config.ARGB_8888, oom);
            }
            if (!success){
                try{
                    System.gc();
                    bitmap = Bitmap.createBitmap(pixels, rect.left, rect.top, rect.width, rect.height,
                            Bitmap.Config.RGB_565);
                    success = true;
                    Log.d(TAG, "createBitmap: 5000x2500 with bitmap create config parameter = "+Bitmap.Config.RGB_565);
                }catch (OutOfMemoryError oom){
                    Log.d(TAG, "onRenderSuccess: can't allocate memory with bitmap create config parameter = "+Bitmap.Config.RGB_565, oom);
                }
            }
            // Last attempt: the crop is sampled down to at most 4500000 pixels and RGB_565 is
            // kept. If this also runs out of memory, the error is emitted.
            if (!success){
                // panoWidth is reused as the pixel cap, so the final log prints 4500000 on this
                // path and the full pixel count otherwise.
                panoWidth = 4500000;
                try{
                    System.gc();
                    bitmap = createScaledBitmap(pixels, rect.left, rect.top, rect.width, rect.height, panoWidth, Bitmap.Config.RGB_565);
                    Log.d(TAG, "createBitmap: 3000x1500 with bitmap create config parameter = "+Bitmap.Config.RGB_565);
                }catch (OutOfMemoryError oom){
                    Log.e(TAG, "onRenderSuccess: can't allocate memory with bitmap create config parameter = "+Bitmap.Config.RGB_565+" with lower image size 3000x1500", oom);
                    emitter.onError(oom);
                }
            }
            System.gc();

            Log.d(TAG, "createBitmap: Bitmap created size = "+panoWidth);
            emitter.onSuccess(bitmap);
        });
    }

    /**
     * Carries an ExportStatus, so subscribers can tell which selection check failed.
     */
    public static class ExportException extends Exception {
        private final ExportStatus status;

        public ExportException(ExportStatus status) {
            this.status = status;
        }

        public ExportStatus getStatus() {
            return status;
        }
    }

    public static enum ExportStatus {
        PHOTO_EXPORTING_STATUS_NO_PHOTO_SELECTED,
        PHOTO_EXPORTING_STATUS_PHOTO_VIDEO_COEXISTENCE,
    }


    /**
     * Collects the selected photos. Unless {@code enableVideoPanorama} is set, fails when no photo
     * is selected or when videos are selected as well.
     */
    public static Single<List<PiSoloMediaFile>> validateSelection(Collection<PiSoloMediaFile> mediaItems, boolean enableVideoPanorama) {
        return Single.create((SingleOnSubscribe<List<PiSoloMediaFile>>) emitter -> {
            List<PiSoloMediaFile> photoItems = Lists.newArrayList();
            List<PiSoloMediaFile> videoItems = Lists.newArrayList();
            for (PiSoloMediaFile mediaItem : mediaItems) {
                // Items of any other type are left out of both lists.
                switch (mediaItem.getType()) {
                    case PHOTO:
                        photoItems.add(mediaItem);
                        break;
                    case VIDEO:
                        videoItems.add(mediaItem);
                        break;
                    default:
                        break;
                }
            }
            // The empty-photo check comes first, so a selection of only videos fails with
            // NO_PHOTO_SELECTED rather than coexistence. With enableVideoPanorama set, videos are
            // dropped and the photo list is emitted even when empty.
            if (!enableVideoPanorama && photoItems.isEmpty()) {
                emitter.onError(new ExportException(ExportStatus.PHOTO_EXPORTING_STATUS_NO_PHOTO_SELECTED));
            } else if (!enableVideoPanorama && !videoItems.isEmpty()) {
                emitter.onError(new ExportException(ExportStatus.PHOTO_EXPORTING_STATUS_PHOTO_VIDEO_COEXISTENCE));
            } else {
                emitter.onSuccess(photoItems);
            }
        });
    }
}
