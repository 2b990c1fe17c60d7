/*
 * Editing fragment around an IVESurfaceViewEditor. It forwards rotation, zoom limits, tool, filter
 * and roll settings to the view, and runs OSIveImageEdit jobs whose results come back through this
 * fragment's ProcessResultListener callbacks. A rendered frame is written as a JPEG into the cache
 * directory on an io thread and reported to the parent fragment's EditListener on the main thread.
 * The listener is bound in onCreateView, and pending save subscriptions are tracked weakly and
 * disposed in onPause.
 */
package com.taltario.pi.solo.camera.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.google.common.base.Preconditions;
import com.taltario.ive.image.OSIveImageEdit;
import com.taltario.ive.image.OSIveImageProcessor;
import com.taltario.ive.sdk.ImageToolSetting;
import com.taltario.ive.sdk.IveNativeSdk;
import com.taltario.ive.view.IVESurfaceViewEditor;

import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Encapsulates different {@link com.taltario.ive.view.IVESurfaceView} for <b>edit</b>
 */
public class IVEEditFragment extends IVEPlaybackFragment implements OSIveImageProcessor.ProcessResultListener
{
	private static final String TAG = IVEEditFragment.class.getName();
	private EditListener listener;
	/**
	 * Weak references to the save subscriptions started in onRenderSuccess, so that onPause can
	 * cancel the ones still running.
	 */
	private List<WeakReference<Disposable>> disposables = Lists.newArrayList();

	/**
	 * The view must be an IVESurfaceViewEditor, because several methods below cast surfaceView to
	 * it.
	 */
	public static IVEEditFragment newInstance(IVESurfaceViewEditor surfaceView)
	{
		IVEEditFragment fragment = new IVEEditFragment();
		fragment.surfaceView = surfaceView;
		return fragment;
	}

	private void attachCallback(Fragment fragment)
	{
		try
		{
			listener = (EditListener) fragment;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(fragment.toString() + " must implement OnIVEEditListener!");
		}
	}

	public void disableControls()
	{
		surfaceView.resetSDK();
	}

	public void rotateImage(float degree)
	{
		((IVESurfaceViewEditor) surfaceView).rotateImageWithDegree(degree);
	}

	public void setZoomLimits(float scaleMin, float scaleMax)
	{
		surfaceView.setZoomLimit(scaleMin, scaleMax);
	}

	public void setImageTool2(ImageToolSetting settings)
	{
		((IVESurfaceViewEditor) surfaceView).setImageTool(settings);
	}

	public void applyEdit(ImageToolSetting settings, IveNativeSdk.ImageFilterMode imageFilterMode, int smoothValue)
	{
		// Filter job: zoom and roll are off (false, 0), the filter flag is on, and the mode value,
		// smooth value and tool settings are passed along with the inherited context, player and
		// stabilization flag.
		OSIveImageEdit imageEdit = new OSIveImageEdit(context2, player, stabilizedEnabled, false,
				0.f, false, 0.f,
				true, imageFilterMode.getValue(), smoothValue, settings);
		imageEdit.setProcessResultListener(this);
		imageEdit.start();
	}

	public void setImageFilter2(IveNativeSdk.ImageFilterMode imageFilterMode, int smoothValue)
	{
		((IVESurfaceViewEditor) surfaceView).setImageFilter(imageFilterMode, smoothValue);
	}

	public void applyTransform(float zoom, float roll)
	{
		// A zoom of exactly 1 and a roll of 0 leave those steps off. For example, zoom 1.5 with
		// roll 0 enables only zoom, at 1.45.
		boolean enableZoom = (zoom != 1.f);
		boolean enableRoll = (roll != 0);

		// Neutral tool settings and the original filter, with the filter flag passed as false.
		ImageToolSetting settings = new ImageToolSetting(0.f, 0.f, 0.f, 0.f);
		IveNativeSdk.ImageFilterMode imageFilterMode = IveNativeSdk.ImageFilterMode.IMAGEFILTER_ORIGINAL;
		OSIveImageEdit ret = new OSIveImageEdit(context2, player, stabilizedEnabled,
				enableZoom, (float) (zoom - 0.05)/* smaller a bit */,
				enableRoll, roll,
				false, imageFilterMode.getValue(), 0, settings);
		ret.setProcessResultListener(this);
		ret.start();
	}

	public void setRollEnabled2(boolean enabled)
	{
		((IVESurfaceViewEditor) surfaceView).setRollEnabled(enabled);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		attachCallback(getParentFragment());
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onImageFilterCompleted(long ret)
	{
		listener.onFilterCompleted(ret);
	}

	@Override
	public void onInvalidImage(long ret)
	{
		// An invalid image is reported the same way as a failed save: failure with a null file.
		listener.onCaptureSaved(false, null);
	}

	@Override
	public void onPause()
	{
		// Iterates over a copy so that removing entries inside the loop cannot throw
		// ConcurrentModificationException.
		for (WeakReference wr : new CopyOnWriteArrayList<>(disposables))
		{
			Disposable disposable = (Disposable) wr.get();
			// Skips entries whose referent was collected or whose isDisposed() is true. Every entry is
			// removed either way.
			if (disposable != null && !disposable.isDisposed())
			{
				disposable.dispose();
			}
			disposables.remove(wr);
		}
		super.onPause();
	}

	/**
	 * Saves the rendered frame as a JPEG in the cache directory on a worker thread
	 * and reports the file to the listener on the main thread.
	 */
	@Override
	public void onRenderSuccess(ByteBuffer buf, final int width, final int height, int previewFrameURIOffset, int format, int inputRotationDegrees, int changedBytesOfBuf) {
		((Buffer)buf).rewind();
		final ByteBuffer buffer = buf;
		// The buffer was rewound above so the pixel copy starts at position 0. subscribeOn moves
		// bitmap creation and compression to an io thread, and observeOn delivers the listener
		// calls on the main thread.
		Single.just("").subscribeOn(io.reactivex.schedulers.Schedulers.io()).flatMap(new Function<String, SingleSource<File>>()
		{
			@Override
			public SingleSource<File> apply(String s)
			{
				return Single.create(new SingleOnSubscribe<File>()
				{
					@Override
					public void subscribe(SingleEmitter<File> emitter) throws Exception
					{
						// ARGB_8888 uses 4 bytes per pixel, so the buffer must hold width×height×4
						// bytes; for example, 1920×1080 needs 8,294,400 bytes. A shorter buffer
						// makes copyPixelsFromBuffer throw, and Single.create routes that
						// exception to onError.
						Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						bitmap.copyPixelsFromBuffer(buffer);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
						// Names carry the second of capture plus a unique suffix, so captures
						// within the same second get distinct files.
						String filename = "capture_" + sdf.format(new Date()) + "_";
						File file = File.createTempFile(filename, ".jpg", context2.getCacheDir());
						try (FileOutputStream out = new FileOutputStream(file))
						{
							// JPEG quality is 86 on the 0–100 scale.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 86, out);
							out.flush();
							// Success is emitted only after the stream has been flushed, so the
							// file is complete when the listener receives it.
							emitter.onSuccess(file);
						}
						catch (Exception e)
						{
							Log.e(TAG, "subscribe: ", e);
							// Skips the error signal once the subscription has been disposed, for
							// example by onPause.
							if (!emitter.isDisposed()) { emitter.onError(e); }
						}
						finally
						{
							// Frees the bitmap's pixel memory once the write has finished, whether
							// it succeeded or failed.
							bitmap.recycle();
						}
					}
				});
			}
		}).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new SingleObserver<File>()
		{

			@Override
			public void onSubscribe(Disposable d)
			{
				// Once onPause disposes this subscription, neither onSuccess nor onError reaches
				// the listener.
				disposables.add(new WeakReference<Disposable>(d));
			}

			@Override
			public void onSuccess(File file)
			{
				listener.onCaptureSaved(true, file);
			}

			@Override
			public void onError(Throwable e)
			{
				// A failed save is logged and reported as a failed capture with a null file.
				Log.e(TAG, "onError: ", e);
				listener.onCaptureSaved(false, null);
			}
		});
	}

	@Override
	public void onSnapshotSuccess(Bitmap bitmap)
	{
		// A null bitmap throws a NullPointerException here instead of reaching the listener.
		listener.onSnapshotReady(Preconditions.checkNotNull(bitmap));
	}

	/**
	 * Must be implemented by the parent fragment; it receives snapshots, save results and filter
	 * completion.
	 */
	public interface EditListener
	{
		void onSnapshotReady(Bitmap bitmap);

		void onCaptureSaved(boolean success, File path);

		void onFilterCompleted(float value);
	}
}
