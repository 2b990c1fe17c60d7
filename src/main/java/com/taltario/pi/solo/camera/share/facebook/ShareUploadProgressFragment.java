/*
 * Overlay that shows upload progress as a bar, plus the uploaded and total sizes, and blocks
 * touches to the screen below it. It expects its parent fragment to implement UploadCancelListener
 * and binds that parent in onCreateView; the cancel button then calls the listener. The parent
 * drives updateProgress and decides when this fragment is shown or hidden.
 */
package com.taltario.pi.solo.camera.share.facebook;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;

public class ShareUploadProgressFragment extends BaseFragment {
    public static final String TAG = ShareUploadProgressFragment.class.getName();
    public static ShareUploadProgressFragment newInstance() {
        return new ShareUploadProgressFragment();
    }

    public interface UploadCancelListener {
        void onUploadCancelled();
    }

    @BindView(R.id.mUploadProgressBar)
    ProgressBar mUploadProgressBar;

    @BindView(R.id.mUploadMask)
    RelativeLayout mUploadMask;

    @BindView(R.id.mTotalSizeTextView)
    TextView mTotalSizeTextView;

    @BindView(R.id.mUploadedSizeTextView)
    TextView mUploadedSizeTextView;

    private ShareUploadProgressFragment.UploadCancelListener cancelListener;

    private Unbinder unbinder;

    private String formatSize(long bytes)
    {
        String result;
        if (bytes < 1024) result = bytes + " B"; // Less than 1KB
        else
        {
            // z is the power-of-1024 unit: the index of the top set bit divided by 10. For
            // example, 1536 has its top bit at index 10, so z is 1 and the result is 1536/1024,
            // "1.5 KB"; values under 1024 print the raw count, such as "512 B". The decimal
            // separator follows the default locale.
            int z = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
            result = String.format("%.1f %sB", (double)bytes / (1L << (z * 10)), " KMGTPE".charAt(z));
        }
        return result;
    }

    /**
     * The parent must implement the listener; if it does not, creating the view throws.
     */
    private void attachCancelListener(Fragment fragment)
    {
        try {
            cancelListener = (ShareUploadProgressFragment.UploadCancelListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException( fragment.toString()+ " must implement ShareUploadProgressFragment!");
        }
    }

    @OnClick({R.id.mCancelUploadImageView})
    void onCancelDownloadClicked() {
        // The listener is the parent bound in onCreateView; a missing parent leaves it null, and
        // this check then throws.
        Preconditions.checkNotNull(cancelListener).onUploadCancelled();
    }

    public void updateProgress(float fraction, long totalSize) {
        // Fractions outside 0 to 1 are ignored. For example, 0.25 of 2048 bytes shows "2.0 KB" as
        // the total, "512 B" as uploaded, and sets the bar to 25.
        if (fraction >= 0 && fraction <= 1) {
            mTotalSizeTextView.setText(formatSize(totalSize));
            mUploadedSizeTextView.setText(formatSize((long)(totalSize * fraction)));
            mUploadProgressBar.setProgress((int)(fraction * 100));
        }
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.share_upload_progress_frag, container, false);
        unbinder = ButterKnife.bind(this, root);
        attachCancelListener(getParentFragment());
        return root;
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Consuming every touch keeps taps from reaching the share screen underneath while an
        // upload runs.
        mUploadMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }
}
