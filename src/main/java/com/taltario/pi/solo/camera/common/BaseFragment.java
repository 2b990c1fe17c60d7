/*
 * Base fragment that keeps its attach context, builds a message handler and a busy-indicator
 * dialog in onCreate, and can keep the screen on. showLoading and hideLoading post to the UI
 * thread and share a counter, so the dialog closes only once every show has been matched by a
 * hide. onDestroy closes the dialog and resets the counter.
 */
package com.taltario.pi.solo.camera.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.widget.BusyIndicatorDialog;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseFragment extends Fragment
{
	private static final String TAG = BaseFragment.class.getSimpleName();

	protected Context context;
	protected Handler handler;
	private BusyIndicatorDialog loadingDialog;
	/**
	 * Counts showLoading calls not yet matched by hideLoading. For example, show, show, hide
	 * leaves 1 and the dialog stays open; a second hide brings it to 0 and dismisses it.
	 */
	private final AtomicInteger pendingCount = new AtomicInteger(0);

	protected ViewGroup getIndicatorContainer()
	{
		// Valid only after onCreate has created the dialog.
		return loadingDialog.findViewById(R.id.mIndicatorContainer);
	}

	public void setKeepScreenOn(boolean keep)
	{
		if (keep)
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	protected void showLoading(@NonNull String message)
	{
		// When the fragment is not added, the call is dropped and the counter is left untouched.
		if (isAdded())
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					pendingCount.incrementAndGet();
					loadingDialog.showWithMessage(message);
				}
			});
		}
	}

	protected void hideLoading()
	{
		if (isAdded())
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					pendingCount.decrementAndGet();
					if (loadingDialog != null && loadingDialog.isShowing() && pendingCount.get() <= 0)
						loadingDialog.dismiss();
				}
			});
		}
	}

	@Override
	public void onAttach(Context context)
	{
		// Stored before super, so that onCreate, which runs later, can build the dialog with it.
		this.context = context;
		super.onAttach(context);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		handler = new FragmentHandler(this);
		loadingDialog = new BusyIndicatorDialog(context);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		hideLoading();
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
		// Clears any unmatched shows, including a count driven below 0 by extra hides.
		pendingCount.set(0);
		super.onDestroy();
	}

	public boolean isHandlingBackPress()
	{
		return false;
	}

	protected void showDefaultLoading()
	{
		showLoading("");
	}

	/**
	 * Holds the fragment only weakly, so queued messages do not keep it alive. A message is
	 * dropped when the fragment has been collected, is detached or has no activity.
	 */
	static class FragmentHandler extends Handler
	{
		private WeakReference<Fragment> fragmentRef;

		FragmentHandler(Fragment f)
		{
			fragmentRef = new WeakReference<Fragment>(f);
		}

		@Override
		public void dispatchMessage(Message msg)
		{
			Fragment fragment = fragmentRef.get();
			if (fragment != null)
			{
				if (fragment.isAdded() && fragment.getActivity() != null)
					super.dispatchMessage(msg);
				else
					Log.d(TAG, "Fragment under destroying");
			}
		}
	}
}
