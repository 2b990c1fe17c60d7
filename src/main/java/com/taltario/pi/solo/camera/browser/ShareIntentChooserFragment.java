/*
 * Shares or saves a 360 photo or video in the format the user picked. The three buttons only
 * report a ShareTarget to the parent's ShareCallback. The work starts in startTranscode, which
 * logs an analytics event and then takes one of two paths. Photos are rendered offscreen at
 * 5000x2500, and onRenderSuccess writes a JPEG with panorama XMP. Videos are re-encoded by
 * MediaTranscoder, whose callbacks drive progress, smaller-size retries, metadata injection and
 * the final hand-off. setProjectionConfig must run before startTranscode, since viewMode, theme
 * and position are read from fields that the whole flow shares with shareTarget, mediaType, the
 * dialogs and the input descriptor.
 */
package com.taltario.pi.solo.camera.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.adobe.xmp.XMPMeta;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.collect.Lists;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.pedro.metadatavideo.VideoInjector;
import com.taltario.media.type.MediaType;
import com.taltario.ive.format.OutputFormat;
import com.taltario.ive.image.OSIveImageProcessor;
import com.taltario.ive.sdk.IVEPosition;
import com.taltario.ive.sdk.IveNativeSdk;
import com.taltario.ive.view.IVESurfaceView;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.analytics.AnalyticsLogger;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.common.exception.WrappedException;
import com.taltario.pi.solo.camera.common.social.FacebookManager;
import com.taltario.pi.solo.camera.common.model.ThemeConfig;
import com.taltario.pi.solo.camera.common.widget.ThemedDialog;
import com.taltario.pi.solo.camera.home.PanoramaExporter;
import com.taltario.pi.solo.camera.media.metadata.PanoramaMedia;
import com.taltario.pi.solo.camera.util.ExifUtils;
import com.taltario.pi.solo.camera.util.VideoMetadataHelper;
import com.taltario.pi.solo.camera.player.ImageIVEPlayer;
import com.taltario.pi.solo.camera.share.facebook.FacebookContract;
import com.taltario.pi.solo.camera.share.facebook.ShareFacebookActivity;

import io.reactivex.functions.Consumer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.media.transcoder.format.VideoFormatPresets;

/**
 * The empty listener overrides below are no-ops; the photo result arrives through onRenderSuccess,
 * and the video progress and outcome arrive through the four onTranscode callbacks.
 */
public class ShareIntentChooserFragment extends BaseFragment
        implements OSIveImageProcessor.ProcessResultListener, IVESurfaceView.IVEProcessResultListener, net.media.transcoder.MediaTranscoder.Listener {
    private static final String TAG2 = ShareIntentChooserFragment.class.getName();
    private Unbinder unbinder;
    @BindView(R.id.transcode_surface_view_layout)
    RelativeLayout mTranscodeSurfaceViewLayout;
    @BindView(R.id.fb_transcode_btn)
    ToggleButton mFbShareBtn;
    @BindView(R.id.line_transcode_btn)
    ToggleButton mLineShareBtn;
    @BindView(R.id.line_transcode_btn_layout)
    RelativeLayout mLineShareBtnLayout;
    @BindView(R.id.save_transcode_btn)
    ToggleButton mSaveShareBtn;
    private net.media.transcoder.MediaTranscoder transcoder;
    private MaterialDialog progressDialog;
    private MaterialDialog resolutionDialog;
    private MaterialDialog shareDialog;
    private String sourcePath;
    private File tempFile;
    /**
     * Smaller side of the most recently requested video size. A value of 720 triggers the
     * resolution prompt in onTranscodeProgress, and it is reset to -1 after completion or
     * cancellation.
     */
    private int minDimension;
    /**
     * Last requested video width and height; onTranscodeFailed uses them to choose the next,
     * smaller retry size.
     */
    private int maxWidth;
    private int maxHeight;
    private long startTimeMillis;
    /**
     * Chooses the crop branch in computeCrop and the branch in onRenderSuccess; startTranscode and
     * startVideoTranscode both set it to true.
     */
    private boolean fullFrame;
    /**
     * A 2:1 render size that startImageTranscode passes to OSIveImageProcessor as both the source
     * and the output dimensions.
     */
    private int frameWidth = 5000;
    private int frameHeight = 2500;
    private ShareTarget shareTarget;
    private ShareCallback callback;
    private ThemeConfig theme;
    private boolean mirrored = false;
    private final String projection = "equirectangular";
    /**
     * Borrowed from inputDescriptor, which owns the open file; closeDescriptor and onDestroyView
     * close that owner.
     */
    private FileDescriptor inputFileDescriptor = null;
    private ParcelFileDescriptor inputDescriptor;
    private MediaType mediaType;
    private File themeImage = null;
    private File themeMask = null;
    private File themeOverlay = null;
    private File themeFile = null;
    private float themeRotation = 0;
    /**
     * Read only by the video path: BALL mode dereferences position.zoom, so it must be non-null
     * there.
     */
    private IVEPosition position = null;
    private IveNativeSdk.ViewMode viewMode = IveNativeSdk.ViewMode.EQUIRECT;
    private CountDownTimer progressTimer;
    /**
     * Makes the 720 resolution prompt appear at most once per run; completion and cancellation
     * clear it.
     */
    private boolean resolutionRetried = false;
    private FacebookManager socialShare = FacebookManager.getInstance();
    /**
     * Weak references to the photo pipeline's subscriptions, so onDestroy can dispose any still
     * running without the list keeping them alive.
     */
    private List<WeakReference<io.reactivex.disposables.Disposable>> subscriptions = Lists.newArrayList();

    /**
     * Returns the offset, stride and size handed to Bitmap.createBitmap(int[], offset, stride,
     * width, height, config). frameMaxPixels is the pixel count the start offset is measured from.
     * saveEquirectBitmap passes imageWidth * imageHeight.
     */
    private CropBounds computeCrop(boolean fullFrame, int frameMaxPixels, int imageWidth, int imageHeight, int outputWidth, int outputHeight, int cropWidth, int cropHeight) {
        CropBounds cropBounds = new CropBounds();
        // createBitmap reads row r from offset + r * stride, so the negative stride walks the
        // array upward. Starting at the first pixel of the last row reverses the row order. For
        // 5000x2500 that gives offset 12,500,000 - 5000 = 12,495,000 and stride -5000.
        if (fullFrame) {
            cropBounds.offsetX = frameMaxPixels - imageWidth;
            cropBounds.offsetY = 0 - imageWidth;
            cropBounds.width = imageWidth;
            cropBounds.height = imageHeight;
        } else if (outputHeight > 0) {
            cropBounds.offsetX = (frameMaxPixels - imageWidth) + outputHeight;
            cropBounds.offsetY = 0 - imageWidth;
            cropBounds.width = cropWidth;
            cropBounds.height = cropHeight;
        } else {
            cropBounds.offsetX = (frameMaxPixels - imageWidth) - (outputWidth * imageWidth);
            cropBounds.offsetY = 0 - imageWidth;
            cropBounds.width = cropWidth;
            cropBounds.height = cropHeight;
        }
        return cropBounds;
    }

    /**
     * Empty handlers: this fragment takes no action on these processor events, and onInvalidImage
     * below only logs its code.
     */
    @Override
    public void onInvalidInputImage(long l) {

    }

    @Override
    public void onImageFilterCompleted(long l) {

    }

    @Override
    public void onInvalidImage(long l) {
        Log.i(TAG2, "onInvalidImage errorCode " + l);
    }

    @Override
    public void onSnapshotSuccess(Bitmap bitmap) {


    }

    /**
     * The button handlers hand the choice to the parent callback. FACEBOOK, unlike LINE and SAVE,
     * does not show the loading indicator first.
     */
    @OnClick
    public void transcodeForFacebook() {
        callback.onShareTargetSelected(ShareTarget.FACEBOOK);
    }

    @OnClick
    public void transcodeForLine() {

        showDefaultLoading();
        callback.onShareTargetSelected(ShareTarget.LINE);
    }

    @OnClick
    public void transcodeForSave() {

        showDefaultLoading();
        callback.onShareTargetSelected(ShareTarget.SAVE);
    }

    /**
     * GONE also removes the button's space from the layout, so the remaining buttons close up.
     */
    public void hideLineShareButton() {
        mLineShareBtnLayout.setVisibility(View.GONE);
    }

    /**
     * Rewrites the file's XMP with GPano panorama properties, then stamps the EXIF make and model.
     * The cropped area is declared at 0,0 with the full width and height, so the whole image
     * counts as the full panorama. An XMPException is logged and rethrown; an IOException from
     * ExifInterface propagates unlogged.
     */
    private void writeExifMetadata(PanoramaMedia mImageMetadata) throws com.adobe.xmp.XMPException, IOException {
        try {
            // read in current XMP data
            XMPMeta xmp = ExifUtils.readXmp(mImageMetadata.getPath());

            // rewrite the XMP data
            xmp.setProperty("http://ns.google.com/photos/1.0/panorama/", "GPano:ProjectionType", mImageMetadata.getProjectionType());
            xmp.setProperty("http://ns.google.com/photos/1.0/panorama/", "GPano:UsePanoramaViewer", mImageMetadata.usePanoramaViewer());
            xmp.setProperty("http://ns.google.com/photos/1.0/panorama/", "GPano:FullPanoWidthPixels", mImageMetadata.getFullWidth());
            xmp.setProperty("http://ns.google.com/photos/1.0/panorama/", "GPano:FullPanoHeightPixels", mImageMetadata.getFullHeight());
            xmp.setProperty("http://ns.google.com/photos/1.0/panorama/", "GPano:CroppedAreaLeftPixels", 0);
            xmp.setProperty("http://ns.google.com/photos/1.0/panorama/", "GPano:CroppedAreaTopPixels", 0);
            xmp.setProperty("http://ns.google.com/photos/1.0/panorama/", "GPano:CroppedAreaImageWidthPixels", mImageMetadata.getFullWidth());
            xmp.setProperty("http://ns.google.com/photos/1.0/panorama/", "GPano:CroppedAreaImageHeightPixels", mImageMetadata.getFullHeight());
            ExifUtils.writeXmp(mImageMetadata.getPath(), xmp);
        } catch (com.adobe.xmp.XMPException e) {
            Log.e(TAG2, "writeExif: ", e);
            throw e;
        }

        // The EXIF step runs after writeXmp has finished, so it opens the file that already holds
        // the new XMP.
        ExifInterface exif = new ExifInterface(mImageMetadata.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, mImageMetadata.getMake());
        exif.setAttribute(ExifInterface.TAG_MODEL, mImageMetadata.getModel());
        exif.saveAttributes();
    }

    /**
     * Turns the rendered frame into a JPEG at quality 86. It copies the buffer into packed ints,
     * swaps two channels, cuts the crop through computeCrop with up to three allocation attempts,
     * then compresses.
     */
    private void saveEquirectBitmap(File outputJpegFile, ByteBuffer frameBuffer, int imageWidth, int imageHeight, int outputWidth, int outputHeight, int cropWidth, int cropHeight) throws OutOfMemoryError {
        Bitmap tempImage = null;
        Log.d(TAG2, "createBitmap: ");
        try {
            // The full pixel count, for example 5000 * 2500 = 12,500,000 ints. This array is
            // allocated outside the fallback tries, so an OutOfMemoryError here goes straight to
            // the caller after the finally block runs.
            int fmtSize = imageWidth * imageHeight;
            int[] mOffscreenImage = new int[fmtSize];

            // asIntBuffer reads from the buffer's current position in the buffer's byte order. At
            // least fmtSize ints must remain, or get throws BufferUnderflowException.
            IntBuffer intBuffer = frameBuffer.asIntBuffer();
            intBuffer.get(mOffscreenImage);
            // swap the red and blue channels
            for (int i = 0; i < fmtSize; ++i) {
                mOffscreenImage[i] =
                        (mOffscreenImage[i] & 0xFF00FF00) |
                                ((mOffscreenImage[i] & 0x000000FF) << 16) |
                                ((mOffscreenImage[i] & 0x00FF0000) >> 16);
            }
            CropBounds cropBounds = computeCrop(fullFrame, fmtSize, imageWidth, imageHeight, outputWidth, outputHeight, cropWidth, cropHeight);
            // Allocation falls back in three steps. First ARGB_8888 at 4 bytes per pixel, then
            // RGB_565 at 2, then RGB_565 with the crop sampled down to at most 3000 * 1500 =
            // 4,500,000 pixels. Only the third failure propagates the OutOfMemoryError, and
            // onRenderSuccess reports it to onOutOfMemory.
            boolean ok = false;
            try {
                // Each System.gc gives the collector a chance to reclaim the previous failed
                // attempt before the next large allocation.
                System.gc();
                tempImage = Bitmap.createBitmap(mOffscreenImage, cropBounds.offsetX, cropBounds.offsetY, cropBounds.width, cropBounds.height, Bitmap.Config.ARGB_8888);
                Log.d(TAG2, "createBitmap: 5000x2500 with bitmap create config parameter = " + Bitmap.Config.ARGB_8888);
                ok = true;

            } catch (OutOfMemoryError e) {
                Log.d(TAG2, "onRenderSuccess: can't allocate memory with bitmap create config parameter = " + Bitmap.Config.ARGB_8888, e);
            }
            if (!ok) {
                try {
                    System.gc();
                    tempImage = Bitmap.createBitmap(mOffscreenImage, cropBounds.offsetX, cropBounds.offsetY, cropBounds.width, cropBounds.height, Bitmap.Config.RGB_565);
                    Log.d(TAG2, "createBitmap: 5000x2500 with bitmap create config parameter = " + Bitmap.Config.RGB_565);
                    ok = true;
                } catch (OutOfMemoryError e) {
                    Log.d(TAG2, "onRenderSuccess: can't allocate memory with bitmap create config parameter = " + Bitmap.Config.RGB_565, e);
                }
            }
            if (!ok) {
                try {
                    System.gc();
                    tempImage = PanoramaExporter.createScaledBitmap(mOffscreenImage, cropBounds.offsetX, cropBounds.offsetY, cropBounds.width, cropBounds.height, 3000 * 1500, Bitmap.Config.RGB_565);
                    Log.d(TAG2, "createBitmap: 3000x1500 with bitmap create config parameter = " + Bitmap.Config.RGB_565);
                    ok = true;
                } catch (OutOfMemoryError e) {
                    Log.d(TAG2, "onRenderSuccess: can't allocate memory with bitmap create config parameter = " + Bitmap.Config.RGB_565 + " with lower image size 3000x1500", e);
                    throw e;
                }
            }
            System.gc();
            // try-with-resources closes the stream even if compress fails. An IOException is only
            // logged and does not reach the caller.
            try (FileOutputStream fileOutputstream = new FileOutputStream(outputJpegFile)) {
                tempImage.compress(Bitmap.CompressFormat.JPEG, 86, fileOutputstream);
            } catch (IOException e) {
                Log.e(TAG2, "createBitmap: ", e);
            }
        } finally {
            // Runs on every path, including a rethrown OutOfMemoryError. The JPEG is already
            // written by then, so the bitmap's pixel memory is freed at once instead of waiting
            // for collection.
            if (tempImage != null && !tempImage.isRecycled()) {
                tempImage.recycle();
            }
            System.gc();
        }
    }

    /**
     * Starts the photo path. The source file plays through an ImageIVEPlayer, an
     * OSIveImageProcessor renders it in EQUIRECT mode with this fragment as listener, and the
     * finished frame comes back through onRenderSuccess.
     */
    private void startImageTranscode(File sourcePath, ShareTarget shareTarget) {

        ImageIVEPlayer imageIVEPlayer = new ImageIVEPlayer(getContext(), sourcePath.toURI().toString());
        imageIVEPlayer.start();
        // Unlike the video path, this theme choice applies in every viewMode and leaves
        // themeRotation and themeFile alone. With a null theme, the fields keep the files given to
        // startTranscode.
        if (theme != null) {
            switch (theme.getTheme()) {
                case MIRROR:
                case DEFAULT:
                    themeImage = null;
                    themeMask = null;
                    themeOverlay = null;
                    break;
                case ALPHA_BLACK:
                    themeImage = null;
                    themeMask = null;
                    themeOverlay = null;
                    break;
                case USER_DEFINED:
                    themeImage = theme.getFile();
                    themeMask = null;
                    themeOverlay = null;
                    break;
                case AR_THEME:
                    themeImage = theme.getShot().getPreviewFile();
                    themeMask = null;
                    themeOverlay = theme.getShot().getThumbFile();
                    break;
                default:
                    break;
            }
        }
        // A null theme file is passed as null; otherwise the processor receives the file as a URI
        // string.
        OSIveImageProcessor osIveImageProcessor = new OSIveImageProcessor(getContext(), imageIVEPlayer, frameWidth, frameHeight, frameWidth, frameHeight, themeImage == null ? null : themeImage.toURI().toString(), themeMask == null ? null : themeMask.toURI().toString(), themeOverlay == null ? null : themeOverlay.toURI().toString(), mirrored, fullFrame, IveNativeSdk.ViewMode.EQUIRECT);
        osIveImageProcessor.setProcessResultListener(this);
        osIveImageProcessor.start();
        this.shareTarget = shareTarget;

        // The message is chosen by mediaType. On this path the bar is filled by
        // startPhotoProgressTimer, not by processor callbacks.
        showTranscodeProgress(getContext().getResources().getString(mediaType == MediaType.PHOTO ? R.string.common_share_intent_dialog_transcode_photo_message : R.string.common_share_intent_dialog_transcode_video_message));
        startPhotoProgressTimer();
    }

    /**
     * Starts or restarts a video encode at the given size. startVideoTranscodeFromFile calls it
     * with the source size, and the retry logic calls it with smaller ones.
     */
    private void startVideoTranscode(String sourcePath, ShareTarget shareTarget, int width, int height) {
        // While the resolution prompt is open, any restart is ignored, including retries posted by
        // onTranscodeFailed.
        if (resolutionDialog != null && resolutionDialog.isShowing()) {
            return;
        }
        maxHeight = height;
        maxWidth = width;
        this.sourcePath = sourcePath;
        startTimeMillis = SystemClock.uptimeMillis();
        fullFrame = true;
        // For example, a 1280x720 request gives 720, which makes onTranscodeProgress stop the run
        // and prompt once.
        minDimension = Math.min(width, height);
        try {
            // A failure to open is only logged. The transcode then goes ahead with whatever
            // descriptor the fields still hold.
            inputDescriptor = getContext().getContentResolver().openFileDescriptor(Uri.parse("file://" + sourcePath), "r");
            inputFileDescriptor = inputDescriptor.getFileDescriptor();
        } catch (Exception e) {

            Log.e(TAG2, "doVideoTranscoding: ", e);
        }
        this.shareTarget = shareTarget;

        showTranscodeProgress(getActivity().getResources().getString(R.string.common_share_intent_dialog_transcode_video_processing_message));
        try {
            // The encoder's output goes to a temp file in the external cache. If that file can't
            // be created, the method returns before any encode starts.
            tempFile = File.createTempFile("pi-solo" /*prefix*/, ".mp4", context.getExternalCacheDir());
        } catch (IOException ioe) {
            Log.e(TAG2, "Failed to create temporary file.", ioe);
            return;
        }

        int outputWidth, outputHeight;
        // A zero dimension, for example when the metadata reports 0, ends the run here. The
        // descriptor is closed and the loading indicator hidden.
        if (height == 0 || width == 0) {
            closeDescriptor(false, "Encoder not support", inputDescriptor);
            return;
        }
        switch (viewMode) {
            case BALL:
                // position must be non-null for BALL. A zoom of exactly 180.0f gives a square, for
                // example min(1920, 1080) = 1080 on each side.
                if (position.zoom == 180.0f) {
                    outputHeight = outputWidth = Math.min(height, width);
                } else {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // "/ 4 * 4" rounds the 9:16 side down to a multiple of 4. Portrait height
                        // 1080 gives 1080 * 9 / 16 = 607, then 604. Landscape width 1920 gives
                        // exactly 1080.
                        outputWidth = height * 9 / 16 / 4 * 4;
                        outputHeight = height;
                    } else {
                        outputHeight = width * 9 / 16 / 4 * 4;
                        outputWidth = width;
                    }
                }
                break;
            case LITTLEPLANET:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    outputWidth = height * 9 / 16 / 4 * 4;
                    outputHeight = height;
                } else {
                    outputHeight = width * 9 / 16 / 4 * 4;
                    outputWidth = width;
                }
                break;
            case WIDE_ANGLE:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    outputWidth = height * 9 / 16 / 4 * 4;
                    outputHeight = height;
                } else {
                    outputHeight = width * 9 / 16 / 4 * 4;
                    outputWidth = width;
                }
                break;
            case ULTRA_WIDE_ANGLE:
                // Uses a 16:9 width from the height: 1080 / 9 * 16 = 1920, and 720 gives 1280.
                outputWidth = height / 9 * 16 / 4 * 4;
                outputHeight = height;
                break;
            case EQUIRECT:
                // Forces 2:1 from the height alone, so 1080 becomes 2160x1080 whatever the source
                // width.
                outputHeight = height;
                outputWidth = height * 2;
                break;
            default:
                // Any other mode keeps the source size unchanged.
                outputHeight = height;
                outputWidth = width;
        }

        // themes only apply to the little planet projection
        if (theme != null && viewMode == IveNativeSdk.ViewMode.LITTLEPLANET) {
            switch (theme.getTheme()) {
                case MIRROR:
                case DEFAULT:
                    themeImage = null;
                    themeMask = null;
                    themeOverlay = null;
                    themeRotation = 0;
                    themeFile = null;
                    break;
                case ALPHA_BLACK:
                    themeImage = null;
                    themeMask = null;
                    themeOverlay = null;
                    themeRotation = 0;
                    themeFile = null;
                    break;
                case USER_DEFINED:
                    themeImage = theme.getFile();
                    themeMask = null;
                    themeOverlay = null;
                    themeRotation = 0;
                    themeFile = null;
                    break;
                case AR_THEME:
                    themeImage = theme.getShot().getPreviewFile();
                    themeMask = null;
                    themeOverlay = theme.getShot().getThumbFile();
                    themeRotation = theme == null ? 0 : theme.getShot().getScale();
                    themeFile = theme.getShot().getVideoFile();
                    break;
                default:
                    break;
            }
        }

        // Bundles the output size, view mode, mirroring, theme URIs, theme video, rotation and
        // camera position for the encoder.
        OutputFormat outputFormat = new OutputFormat(context, 30, 4000, outputWidth, outputHeight,
                viewMode, mirrored, themeImage == null ? null : themeImage.toURI().toString(),
                themeMask == null ? null : themeMask.toURI().toString(),
                themeOverlay == null ? null : themeOverlay.toURI().toString(), themeFile, themeRotation,
                position);

        // This object is passed as the listener. The overrides onTranscodeProgress,
        // onTranscodeFailed, onTranscodeCompleted and onTranscodeCanceled below log themselves.
        transcoder.transcodeVideo(inputFileDescriptor,
                tempFile.getAbsolutePath(), VideoFormatPresets.createStrategy(30, 8000000, 128000, 1), outputFormat, this);
    }

    /**
     * EQUIRECT output is rewritten by VideoInjector into a new file. Other modes move the
     * transcoded file with renameTo. A local save lands in public Movies and is added to the
     * gallery. Otherwise the file stays in the external cache and goes to the Facebook share screen or the chooser.
     */
    private void injectMetadataAndShare(String path, boolean saveToLocal) {
        Log.d(TAG2, "setVideoTag: ");

        File outputFile;
        // createTempFile reserves a unique name in the destination directory, and the injector or
        // renameTo then writes the final video to that name.
        try {
            outputFile = File.createTempFile("pi-solo" /*prefix*/, ".mp4", saveToLocal ?
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) : getContext().getExternalCacheDir());
        } catch (IOException ioe) {
            Log.e(TAG2, "Failed to create temporary file.", ioe);
            return;
        }
        // The injector reads path and writes outputFile, so for EQUIRECT the transcoded file at
        // path stays in the cache.
        if (viewMode == IveNativeSdk.ViewMode.EQUIRECT) {
            Log.d(TAG2, "setVideoTag: mDesiredProjection = EQUIRECT");

            VideoInjector videoInjector = new VideoInjector();
            videoInjector.injectVideo(path, outputFile.getAbsolutePath());
        } else {
            new File(path).renameTo(outputFile);
        }
        // LINE arrives here with saveToLocal false, so it takes the last branch to the system
        // chooser.
        if (saveToLocal) {
            saveToGallery(outputFile.getAbsolutePath());
        } else if (shareTarget == ShareTarget.FACEBOOK) {
            shareToFacebook(outputFile);
        } else {
            shareThroughSystem(Preconditions.checkNotNull(outputFile), "com.facebook.composer");
        }
    }

    /**
     * Ends a video run: the bar is set to 100 on success or 0 otherwise, the input is closed, and
     * the loading indicator is hidden in finally even if close throws. progressDialog must exist,
     * which showTranscodeProgress guarantees on every path that reaches here.
     */
    private void closeDescriptor(boolean succeed, String message, ParcelFileDescriptor inputDescriptor) {
        progressDialog.setProgress(succeed ? 100 : 0);
        try {
            inputDescriptor.close();
        } catch (IOException e) {
            Log.w("Error while closing", e);
        } finally {
            hideLoading();
        }
    }

    /**
     * Public entry for a share. mediaType and viewMode must be non-null, and theme must be
     * non-null when viewMode is LITTLEPLANET. Otherwise checkNotNull throws NullPointerException
     * before anything starts.
     */
    public void startTranscode(File themeImage, File themeMask, File image, ShareTarget shareTarget, boolean isAnaglyph, MediaType mode, boolean mirrored) {
        this.fullFrame = true;
        this.themeImage = themeImage;
        this.themeMask = themeMask;
        this.shareTarget = shareTarget;
        this.mediaType = mode;
        this.mirrored = mirrored;
        // The event carries PROJECTION_TYPE and PATH. THEME is added only for LITTLEPLANET, and
        // LENGTH only for video. DEFAULT and MIRROR are both reported as "MIRROR", and AR_THEME
        // reports the shot's name.
        Map<String, String> data = new HashMap<>();
        switch (Preconditions.checkNotNull(mediaType)) {
            case PHOTO:
                switch (Preconditions.checkNotNull(viewMode)) {
                    case BALL:
                        data.put("PROJECTION_TYPE", "BALL");
                        break;
                    case LITTLEPLANET:
                        data.put("PROJECTION_TYPE", "LITTLE_PLANET");
                        switch (Preconditions.checkNotNull(theme).getTheme()) {
                            case MIRROR:
                            case DEFAULT:
                                data.put("THEME", "MIRROR");
                                break;
                            case ALPHA_BLACK:
                                data.put("THEME", "ALPHA_BLACK");
                                break;
                            case USER_DEFINED:
                                data.put("THEME", "USER_DEFINED");
                                break;
                            case AR_THEME:
                                data.put("THEME", Preconditions.checkNotNull(theme).getShot().getName());
                                break;
                            default:
                                break;
                        }
                        break;
                    case WIDE_ANGLE:
                        data.put("PROJECTION_TYPE", "WIDE_ANGLE");
                        break;
                    case ULTRA_WIDE_ANGLE:
                        data.put("PROJECTION_TYPE", "ULTRA_WIDE_ANGLE");
                        break;
                    case EQUIRECT:
                        data.put("PROJECTION_TYPE", "EQUIRECTANGULAR");
                        break;
                    default:
                        break;
                }

                switch (this.shareTarget) {
                    case FACEBOOK:
                        data.put("PATH", "FACEBOOK");
                        break;
                    case LINE:
                        data.put("PATH", "LINE");
                        break;
                    case SAVE:
                        data.put("PATH", "LOCAL");
                        break;
                    default:
                        break;
                }

                AnalyticsLogger.logEvent("SHARE_PHOTO", data);

                startImageTranscode(image, this.shareTarget);
                break;
            case VIDEO:
                // The helper's duration divided by 1000; it is logged as its string form, such as
                // "12.0".
                float length = VideoMetadataHelper.getInstance().getVideoDuration(
                        Uri.fromFile(image)) / 1000;
                switch (Preconditions.checkNotNull(viewMode)) {
                    case BALL:
                        data.put("PROJECTION_TYPE", "BALL");
                        break;
                    case LITTLEPLANET:
                        data.put("PROJECTION_TYPE", "LITTLE_PLANET");
                        switch (Preconditions.checkNotNull(theme).getTheme()) {
                            case MIRROR:
                            case DEFAULT:
                                data.put("THEME", "MIRROR");
                                break;
                            case ALPHA_BLACK:
                                data.put("THEME", "ALPHA_BLACK");
                                break;
                            case USER_DEFINED:
                                data.put("THEME", "USER_DEFINED");
                                break;
                            case AR_THEME:
                                data.put("THEME", Preconditions.checkNotNull(theme).getShot().getName());
                                break;
                            default:
                                break;
                        }
                        break;
                    case WIDE_ANGLE:
                        data.put("PROJECTION_TYPE", "WIDE_ANGLE");
                        break;
                    case ULTRA_WIDE_ANGLE:
                        data.put("PROJECTION_TYPE", "ULTRA_WIDE_ANGLE");
                        break;
                    case EQUIRECT:
                        data.put("PROJECTION_TYPE", "EQUIRECTANGULAR");
                        break;
                    default:
                        break;
                }
                switch (this.shareTarget) {
                    case FACEBOOK:
                        data.put("LENGTH", length + "");
                        data.put("PATH", "FACEBOOK");
                        break;
                    case LINE:
                        data.put("LENGTH", length + "");
                        data.put("PATH", "LINE");
                        break;
                    case SAVE:
                        data.put("LENGTH", length + "");
                        data.put("PATH", "LOCAL");
                        break;
                    default:
                        break;
                }

                AnalyticsLogger.logEvent("SHARE_VIDEO", data);
                startVideoTranscodeFromFile(image, this.shareTarget);
                break;
            default:
                // Only PHOTO and VIDEO are handled. With assertions disabled, any other type does
                // nothing.
                assert false;
                break;
        }
    }

    /**
     * Fetches the shared MediaTranscoder instance, then reads the source's pixel size. If either
     * metadata key is missing, parseInt throws NumberFormatException and no transcode starts.
     */
    private void startVideoTranscodeFromFile(File image, ShareTarget shareTarget) {


        transcoder = net.media.transcoder.MediaTranscoder.getInstance();

        MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
        int videoWidth;
        int videoHeight;
        try {
            mRetriever.setDataSource(image.getPath());
            videoWidth = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } finally {
            // Released in finally so the retriever is freed even when parsing fails.
            VideoMetadataHelper.releaseQuietly(mRetriever);
        }
        startVideoTranscode(image.getPath(), shareTarget, videoWidth, videoHeight);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_intent_chooser, container, false);
        this.unbinder = ButterKnife.bind(this, view);
        // The parent fragment must implement ShareCallback, or bindCallback throws
        // ClassCastException during view creation.
        bindCallback(getParentFragment());
        return view;
    }

    @Override
    public void onDestroy() {
        // unsubscribe for each subscription and clear the list
        for (WeakReference<io.reactivex.disposables.Disposable> weakReference : new CopyOnWriteArrayList<>(this.subscriptions)) {
            io.reactivex.disposables.Disposable disposable = weakReference.get();
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            this.subscriptions.remove(weakReference);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Closes the video input first so an interrupted run doesn't leave the file open.
        if (inputDescriptor != null) {
            try {
                inputDescriptor.close();
            } catch (Exception e) {
                Log.e(TAG2, "onDestroyView: ", e);
            }
        }
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
        super.onDestroyView();
        // The timer is cancelled before the dialog is cleared, so onTick, which reads
        // progressDialog without a null check, can't run against null.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Unbinding comes last because the steps above may still touch bound views through the
        // dialogs.
        unbinder.unbind();
    }

    /**
     * Builds the progress dialog but does not show it; onTranscodeProgress shows it once progress
     * turns positive. Any dialog already showing is dismissed first, since the field is about to
     * be replaced.
     */
    private void showTranscodeProgress(String label) {
        // Create a progress dialog to display the progress of transcoding.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // progress(false, 100, true) makes a determinate bar from 0 to 100 with min/max shown. The
        // Cancel button is the only way out because the dialog is not cancelable.
        progressDialog = new ThemedDialog.Builder(context)
                .title((CharSequence) label)
                .progress(false, 100, true)
                .progressNumberFormat("%1d/%2d")
                .progressPercentFormat(NumberFormat.getPercentInstance())
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .negativeText(getResources().getString(R.string.alert_dialog_cancel))
                .onNegative((dialog, which) -> transcoder.cancel()).build();
        progressDialog.setProgress(0);
    }

    private void showShareLaunchDialog(String label, String packageName) {
        // Completable.complete().observeOn(mainThread) runs the block on the main thread whatever
        // thread calls this.
        io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (shareDialog != null && shareDialog.isShowing()) {
                shareDialog.dismiss();
            }
            shareDialog = new ThemedDialog.Builder(context)
                    .content(mediaType == MediaType.PHOTO ? R.string.common_share_intent_share_line_photo_message : R.string.common_share_intent_share_line_video_message)
                    .cancelable(false)
                    .positiveText(label)
                    .onPositive((dialog, which) -> {
                        Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
                        if (launchIntent != null) {
                            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            getContext().startActivity(launchIntent);
                        }
                        // Both buttons set RESULT_FIRST_USER + 1 and finish, so the caller sees
                        // the same result either way. OK also launches the given package when its
                        // launch intent exists.
                        getActivity().setResult(Activity.RESULT_FIRST_USER + 1);
                        getActivity().finish();
                    })
                    .negativeText(R.string.alert_dialog_cancel)
                    .onNegative((dialog, which) -> {
                        getActivity().setResult(Activity.RESULT_FIRST_USER + 1);
                        getActivity().finish();
                    })
                    .show();
        });
    }

    private void showTranscodeError() {
        // Also hops to the main thread, since onTranscodeFailed may call it from the transcoder's
        // callback thread.
        io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> {
            dismissProgress();
            if (shareDialog != null && shareDialog.isShowing()) {
                shareDialog.dismiss();
            }
            shareDialog = new ThemedDialog.Builder(context)
                    .content(R.string.transcode_video_unable)
                    .cancelable(false)
                    .positiveText(R.string.alert_dialog_ok)
                    .onPositive((dialog, which) -> getActivity().finish())
                    .show();
        });
    }

    /**
     * Does nothing when no dialog exists or it is already hidden.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Fakes photo progress over 4 seconds in 1-second ticks, since the photo render gives no
     * percentage. Any timer from an earlier run is cancelled first so two never add to the same
     * bar.
     */
    private void startPhotoProgressTimer() {
        Log.d(TAG2, "startPhotoTranscodeProgressTimer: ");
        progressDialog.setProgress(0);
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        progressTimer = new CountDownTimer(4000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d(TAG2, "onTick: " + progressDialog.getCurrentProgress());
                // Each tick adds (int)(15 * r + 20) with r in [0, 1), which is 20 to 34.
                progressDialog.setProgress(progressDialog.getCurrentProgress() + (int) (15 * Math.random() + 20));
            }

            @Override
            public void onFinish() {
                // Guards against onDestroyView having cleared the dialog. On finish the bar
                // settles at 90 + (int)(10 * r), which is 90 to 99.
                if (progressDialog != null)
                    progressDialog.setProgress((int) (10 * Math.random()) + 90);
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any loading indicator still showing when the fragment returns to the foreground.
        hideLoading();
    }

    @Override
    public void onTranscodeProgress(final double progress) {
        Log.d(TAG2, "onTranscodeProgress: " + progress);
        // Exactly 0.0 only dismisses the dialog; it is shown later, on the first positive report.
        if (progress == 0.0) {
            io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> {
                dismissProgress();
            });
        } else if (minDimension == 720 && !resolutionRetried) {
            resolutionRetried = true;
            transcoder.cancel();
            io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> {
                dismissProgress();
                resolutionDialog = new ThemedDialog.Builder(context)
                        .content(R.string.transcode_video_resolution_alert)
                        .cancelable(false)
                        .positiveText(R.string.alert_dialog_ok)
                        .negativeText(R.string.alert_dialog_cancel)
                        .onPositive((dialog, which) -> {
                            resolutionDialog.dismiss();
                            // onTranscodeCanceled clears this flag, so it is set again here.
                            // Otherwise the 1280x720 restart, whose minDimension is also 720,
                            // would hit this branch again.
                            resolutionRetried = true;
                            startVideoTranscode(sourcePath, shareTarget, 1280, 720);
                        })
                        .onNegative((dialog, which) -> {
                            // Declining only resets the retry state; the encode is already
                            // cancelled, so nothing restarts.
                            resolutionRetried = false;
                            minDimension = -1;
                        })
                        .show();
            });
        } else {
            // The first positive report hides the loading indicator and shows the dialog. A
            // progress of 0.4213 shows as 42.
            if (progress > 0.0) {

                hideLoading();
                progressDialog.show();
            }
            progressDialog.setProgress((int) Math.round(100.0 * progress));
        }
    }

    @Override
    public void onTranscodeFailed(final Exception exception) {
        Log.e(TAG2, "onTranscodeFailed: ", exception);
        // The input is closed before any retry, and startVideoTranscode reopens it.
        closeDescriptor(false, "Transcoder error occurred.", inputDescriptor);
        // InvalidOutputFormatException failures go straight to the error dialog with no retry.
        if (exception instanceof net.media.transcoder.engine.InvalidOutputFormatException) {
            showTranscodeError();
        } else if (maxHeight > 1080 && maxWidth > 1080) {
            io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> {
                dismissProgress();
                startVideoTranscode(sourcePath, shareTarget, (int) (maxWidth * 0.9), (int) (maxHeight * 0.9));
            });
        } else if (maxHeight > 720 && maxWidth > 720) {
            io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> {
                dismissProgress();
                startVideoTranscode(sourcePath, shareTarget, 1080, 720);
            });
        } else {
            showTranscodeError();
        }
    }

    @Override
    public void onTranscodeCompleted() {
        // Clears the retry state so the next run can prompt again.
        resolutionRetried = false;
        minDimension = -1;
        progressDialog.dismiss();
        Log.v(TAG2, "onTranscodeCompleted: took " + (SystemClock.uptimeMillis() - startTimeMillis) + "ms");

        // Closing with success sets the bar to 100 before the file is handed on.
        closeDescriptor(true, "transcoded file placed on " + tempFile, inputDescriptor);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // FACEBOOK and LINE keep the result in the cache for sharing, while SAVE writes it to
        // public Movies.
        switch (shareTarget) {
            case FACEBOOK:
                injectMetadataAndShare(tempFile.getAbsolutePath(), false);
                Log.d(TAG2, "onTranscodeCompleted: Facebook " + tempFile.getAbsolutePath());
                break;
            case LINE:
                injectMetadataAndShare(tempFile.getAbsolutePath(), false);
                Log.d(TAG2, "onTranscodeCompleted: Line " + tempFile.getAbsolutePath());
                break;
            case SAVE:
                injectMetadataAndShare(tempFile.getAbsolutePath(), true);
                Log.d(TAG2, "onTranscodeCompleted: Save " + tempFile.getAbsolutePath());
                break;
            default:
                break;
        }
    }

    public void bindCallback(Fragment fragment) {
        try {
            // A null parent casts to a null callback without error; any other non-ShareCallback
            // object throws a new ClassCastException carrying the original message.
            callback = (ShareCallback) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(e.toString());
        }
    }

    public boolean isTargetInstalled(ShareTarget shareTarget) {
        if (shareTarget == ShareTarget.SAVE) {
            return true;
        }
        String packageName;
        packageName = shareTarget == ShareTarget.FACEBOOK ? "com.facebook.katana" : "jp.naver.line.android";
        Intent displayIntent = new Intent();
        displayIntent.setAction(Intent.ACTION_SEND);
        displayIntent.setType("video/*,image/*");
        List<ResolveInfo> pkgAppsList = getContext().getPackageManager().queryIntentActivities(displayIntent, 0);
        if (!pkgAppsList.isEmpty()) {
            Log.d(TAG2, "Have package");

            for (ResolveInfo info : pkgAppsList) {
                if (info.activityInfo.packageName.contains(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /* Shares the file through the chooser, targeting the first activity whose class name
     * starts with packageNamePrefix when one resolves.
     */
    public void shareThroughSystem(File share, String packageNamePrefix) {
        // The authority is the app's package plus ".provider". FileProvider throws
        // IllegalArgumentException if no provider with that authority covers the file's path.
        Uri shareUri = FileProvider.getUriForFile(getContext(), getActivity().getPackageName() +
                ".provider", Preconditions.checkNotNull(share));

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, shareUri);

        // For any other media type no MIME type is set on the intent.
        switch (mediaType) {
            case VIDEO:
                intent.setType("video/mp4");
                break;
            case PHOTO:
                intent.setType("image/jpeg");
                break;
            default:
                break;
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        // With a null or empty prefix the plain chooser is shown. Otherwise the first activity
        // whose class name starts with the prefix is pinned as the intent's component.
        if (!Strings.isNullOrEmpty(packageNamePrefix)) {
            for (ResolveInfo info : resInfo) {
                Log.d(TAG2, "shareThroughSystem: " + info.activityInfo.name);
                if (info.activityInfo.name.startsWith(packageNamePrefix)) {
                    ActivityInfo activity = info.activityInfo;
                    ComponentName name = new ComponentName(activity.applicationInfo.packageName,
                            activity.name);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.setComponent(name);
                    break;
                }
            }
        }
        // The host activity finishes right after the chooser starts; the chooser runs as its own
        // activity.
        startActivity(Intent.createChooser(intent, getString(R.string.browse_menu_share)));
        getActivity().finish();
    }

    /** Hands the prepared file to the Facebook share screen, as a 360 upload when it is equirectangular. */
    public void shareToFacebook(File share) {
        // The File goes as a Serializable extra, and the projection goes as the enum constant's
        // name string. The host activity then finishes.
        startActivity(new Intent(getContext(), ShareFacebookActivity.class)
                .putExtra("REQUEST_SHARE_FILE", Preconditions.checkNotNull(share))
                .putExtra("REQUEST_SHARE_PROJECTION", (viewMode == IveNativeSdk.ViewMode.EQUIRECT
                        ? FacebookContract.ProjectionType.PROJECTION_TYPE_EQUIRETANGULAR
                        : FacebookContract.ProjectionType.PROJECTION_TYPE_NORMAL).name()));
        getActivity().finish();
    }

    /**
     * Registers the saved file so it appears in the gallery, then runs the follow-up for
     * shareTarget. Photos get a MediaStore row pointing at the path with the current time; videos
     * get a media-scanner broadcast.
     */
    public void saveToGallery(String myVideoPath) {
        ContentValues values = new ContentValues();
        if (mediaType == MediaType.PHOTO) {
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.DATA, myVideoPath);
            getActivity().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else if (mediaType == MediaType.VIDEO) {
            File file = new File(myVideoPath);
            Uri uri;
            Log.d(TAG2, "save360: sdk int = " + Build.VERSION.SDK_INT);
            try {
                uri = Uri.fromFile(file);
                getContext().sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            } catch (Exception e) {
                Log.e(TAG2, "setVideoTag: ", e);
            }

            getContext().sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
        switch (shareTarget) {
            case FACEBOOK:
                // The result code is set here only for video. The dialog then offers to open the
                // target app.
                io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> {
                    if (mediaType == MediaType.VIDEO) {
                        getActivity().setResult(Activity.RESULT_FIRST_USER + 1);
                    }
                    showShareLaunchDialog(getString(R.string.common_share_intent_dialog_share_facebook_open), "com.facebook.katana");
                });
                break;
            case LINE:
                // No main-thread hop is needed here because showShareLaunchDialog makes its own.
                showShareLaunchDialog(getString(R.string.common_share_intent_dialog_share_line_open), "jp.naver.line.android");
                break;
            case SAVE:
                // SAVE ends the flow: a toast confirms, the result code is set, and the host
                // activity finishes.
                io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> {
                    Toast.makeText(getActivity(), getActivity().getResources().getText(R.string.common_share_intent_save_message), Toast.LENGTH_LONG).show();
                    getActivity().setResult(Activity.RESULT_FIRST_USER + 1);
                    getActivity().finish();
                });
                break;
            default:
                break;
        }
    }

    /**
     * Tries the store app's market: link first. If no activity handles it, it falls back to the
     * web page. SAVE does nothing.
     */
    public void openStorePage(ShareTarget shareTarget) {
        switch (shareTarget) {
            case FACEBOOK:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.facebook.katana")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.katana")));
                }
                break;
            case LINE:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=jp.naver.line.android")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=jp.naver.line.android")));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onTranscodeCanceled() {
        resolutionRetried = false;
        minDimension = -1;
        closeDescriptor(false, "Transcoder canceled.", inputDescriptor);
        Log.d(TAG2, "onTranscodeCanceled: ");
    }

    @Override
    public void onRenderSuccess(final ByteBuffer frame, final int imageWidth, final int imageHeight,
                                final int outputWidth, final int outputHeight, final int cropWidth, final int cropHeight) {
        // The JPEG is written on the computation scheduler, and the result or error is delivered
        // on the main thread.
        Single.create((SingleOnSubscribe<Object>) emitter -> {
            int adjustedWidth = outputWidth;
            File hJpegFile;
            try {
                // Support copy to gallery
                hJpegFile = File.createTempFile(
                        "pi-solo_" /*prefix*/,
                        ".jpg",
                        (shareTarget == ShareTarget.LINE || shareTarget == ShareTarget.SAVE) ?
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) :
                                getContext().getExternalCacheDir());
                String outputPath = hJpegFile.getAbsolutePath();
                if (fullFrame) {
                    try {
                        // The -1 crop arguments are unused, because computeCrop's fullFrame branch
                        // ignores them. An IOException from writeExifMetadata is not caught here
                        // and reaches the outer catch.
                        saveEquirectBitmap(hJpegFile, frame, imageWidth, imageHeight, -1, -1, -1, -1);
                        writeExifMetadata(new PanoramaMedia(outputPath, true, projection, imageWidth, imageHeight, outputHeight, adjustedWidth, cropWidth, cropHeight));
                    }
                    catch (OutOfMemoryError error ) {
                        if (!emitter.isDisposed()) emitter.onError(new WrappedException(error));
                    }
                    catch (com.adobe.xmp.XMPException error ) {
                        if (!emitter.isDisposed()) emitter.onError(error);
                    }

                } else {
                    Log.i(TAG2, "panoData:" + adjustedWidth + "," + outputHeight + " "
                            + cropWidth + "x" + cropHeight + "/" + imageWidth + "x" + imageHeight);
                    if (cropHeight != imageHeight) {
                        // For example, imageHeight 2500, cropHeight 2000 and outputWidth 100 give
                        // |2500 - 2000 - 100| = 400.
                        adjustedWidth = Math.abs(imageHeight - cropHeight - adjustedWidth);
                    }
                    try {
                        saveEquirectBitmap(hJpegFile, frame, imageWidth, imageHeight, adjustedWidth, outputHeight, cropWidth, cropHeight);
                        writeExifMetadata(new PanoramaMedia(outputPath, false, projection, imageWidth, imageHeight, outputHeight, adjustedWidth, cropWidth, cropHeight));
                    } catch (OutOfMemoryError error) {
                        if (!emitter.isDisposed()) emitter.onError(new WrappedException(error));
                    }
                    catch (com.adobe.xmp.XMPException | IOException error) {
                        if (!emitter.isDisposed()) emitter.onError(error);
                    }
                }
                // After onError the emitter reports disposed, so this success signal is skipped
                // and only the error is delivered.
                if (!emitter.isDisposed()) emitter.onSuccess(hJpegFile);

            } catch (Exception e) {

                Log.e(TAG2, "onOffscreenRenderSuccess: ", e);
                if (!emitter.isDisposed()) emitter.onError(e);
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) d -> {

            // The loading indicator appears on subscription, and doFinally hides it after success
            // or error.
            showDefaultLoading();

        }).doFinally(() -> {

            hideLoading();

        }).subscribe(new SingleObserver() {

            // LINE and SAVE only register the JPEG; saveToGallery then runs the follow-up for the
            // target.
            public void handleSharedFile(File share) {
                switch (shareTarget) {
                    case FACEBOOK:
                        shareToFacebook(share);
                        break;
                    case LINE:
                        saveToGallery(share.getAbsolutePath());
                        break;
                    case SAVE:
                        saveToGallery(share.getAbsolutePath());
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onSuccess(Object result) {
                handleSharedFile((File) result);
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG2, "onError: ", e);
                if (e instanceof com.adobe.xmp.XMPException) {
                    Preconditions.checkNotNull(callback).onShareFailed();
                } else if (e instanceof IOException) {
                    Preconditions.checkNotNull(callback).onShareFailed();
                } else if (e instanceof WrappedException) {
                    // Each WrappedException raised in this pipeline wraps an OutOfMemoryError, so
                    // the cast holds.
                    Preconditions.checkNotNull(callback).onOutOfMemory((OutOfMemoryError) e.getCause());
                }
                else {
                    if (shareDialog != null && shareDialog.isShowing()) {
                        shareDialog.dismiss();
                    }
                    shareDialog = new ThemedDialog.Builder(context)
                            .content(R.string.share_warn_fail_to_share_image)
                            .cancelable(false)
                            .positiveText(R.string.alert_dialog_ok)
                            .onPositive((dialog, which) -> getActivity().finish())
                            .show();
                }

            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                // Stored weakly so onDestroy can dispose it if the fragment dies mid-render.
                subscriptions.add(new WeakReference<>(d));
            }
        });
    }

    /**
     * Must run before startTranscode. theme is required for LITTLEPLANET, and position for BALL
     * video.
     */
    public void setProjectionConfig(IVEPosition position,
                                    IveNativeSdk.ViewMode viewMode,
                                    ThemeConfig theme) {
        this.position = position;
        this.viewMode = viewMode;
        this.theme = theme;
    }

    /**
     * Arguments for Bitmap.createBitmap: offsetX holds the start index into the pixel array,
     * offsetY the row stride, and width and height the bitmap size.
     */
    class CropBounds {
        public int offsetX;
        public int offsetY;
        public int width;
        public int height;
    }

    /**
     * Selects the output directory, the analytics PATH and the final hand-off for both photo and
     * video.
     */
    public enum ShareTarget {
        FACEBOOK,       /*0*/
        LINE, /*1*/
        SAVE /*2*/
    }

    /**
     * Implemented by the parent fragment. The buttons report the chosen target through it, and the
     * photo pipeline reports failures and out-of-memory through it.
     */
    public interface ShareCallback {
        void onShareTargetSelected(ShareTarget shareTarget);

        void onShareFailed();
        void onOutOfMemory(OutOfMemoryError e);
    }
}
