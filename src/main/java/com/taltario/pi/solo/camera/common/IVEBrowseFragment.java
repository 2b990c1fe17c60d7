/*
 * Browsing fragment around an IVESurfaceView. takeSnapshot asks the view for a snapshot, and the
 * processor's onSnapshotSuccess callback hands the bitmap to the parent fragment, which must
 * implement SnapshotListener. Render and invalid-image callbacks are ignored.
 */
package com.taltario.pi.solo.camera.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Preconditions;
import com.taltario.ive.image.OSIveImageProcessor;
import com.taltario.ive.view.IVESurfaceView;

import java.nio.ByteBuffer;

public class IVEBrowseFragment extends IVEPlaybackFragment implements OSIveImageProcessor.ProcessResultListener
{
	private SnapshotListener listener;

	public static IVEBrowseFragment newInstance2(IVESurfaceView surfaceView)
	{
		IVEBrowseFragment fragment = new IVEBrowseFragment();
		// Fails fast with a NullPointerException when no view is given.
		fragment.surfaceView = Preconditions.checkNotNull(surfaceView);
		return fragment;
	}

	private void attachCallback(Fragment fragment)
	{
		try
		{
			listener = (SnapshotListener) fragment;
		}
		catch (ClassCastException e)
		{
			// Rethrows with a message that names the offending fragment.
			throw new ClassCastException(fragment.toString() + " must implement IVEBrowseFragmentListener!");
		}
	}

	public void takeSnapshot()
	{
		// The resulting bitmap arrives later through onSnapshotSuccess.
		surfaceView.generateSnapshot();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// The listener is bound to the parent fragment each time the view is created, before the
		// base class builds it.
		attachCallback(getParentFragment());
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onInvalidImage(long ret)
	{

	}

	@Override
	public void onRenderSuccess(ByteBuffer buf, int width, int height, int previewFrameURIOffset, int format, int inputRotationDegree, int changedBytesOfBuf)
	{

	}

	@Override
	public void onSnapshotSuccess(Bitmap bitmap)
	{
		// Passes the bitmap unchanged to the parent's listener.
		listener.onSnapshotReady(bitmap);
	}

	public interface SnapshotListener
	{
		void onSnapshotReady(Bitmap bitmap);
	}
}
