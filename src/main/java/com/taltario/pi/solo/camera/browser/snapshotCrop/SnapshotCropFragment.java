/*
 * Lets the user crop the snapshot and share the result. The presenter, set through setPresenter
 * before the fragment resumes, is refreshed on each resume and shows the image through
 * showCroppedImage; any toolbar menu item hands the current crop to presenter.saveCroppedBitmap,
 * and onImageSaved offers the saved file to other apps through a share chooser. The ratio toggles
 * work as one radio group that sets the crop box's aspect ratio.
 */
package com.taltario.pi.solo.camera.browser.snapshotCrop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

/**
 * Crops the browse screen's snapshot to a chosen ratio and shares the cropped JPEG through
 * Android's share sheet.
 */
public class SnapshotCropFragment extends BaseFragment implements SnapshotCropContract.View2 {

    @BindView(R.id.mScrollViewToolBar)
    HorizontalScrollView mScrollViewToolBar;
    @BindView(R.id.mSnapshotCropView)
    CropImageView mSnapshotCropView;
    @BindView(R.id.mToolbar)
    Toolbar mToolbar;
    @BindView(R.id.mDefaultRatioBtn)
    ToggleButton mDefaultRatioBtn;
    @BindView(R.id.mFreeRatioBtn)
    ToggleButton mFreeRatioBtn;
    @BindView(R.id.mSquareRatioBtn)
    ToggleButton mSquareRatioBtn;
    @BindView(R.id.mThreeToTwoBtn)
    ToggleButton mThreeToTwoBtn;
    @BindView(R.id.mSixteenToNineBtn)
    ToggleButton mSixteenToNineBtn;
    @BindView(R.id.mTwoToThreeBtn)
    ToggleButton mTwoToThreeBtn;
    @BindView(R.id.mNineToSixteenBtn)
    ToggleButton mNineToSixteenBtn;
    @BindView(R.id.mDefaultFrame)
    View mDefaultFrame;

    /**
     * Must be set before onResume, which calls refresh on it; a null value is refused at once.
     */
    private SnapshotCropContract.Presenter presenter;
    private Unbinder unbinder;

    @Override
    public void setPresenter(SnapshotCropContract.Presenter value) {
        presenter = Preconditions.checkNotNull(value);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.snapshot_crop_frag, container, false);
        // Kept so onDestroyView can release the bound views.
        unbinder = ButterKnife.bind(this, view);

        mToolbar.setNavigationIcon(R.mipmap.icn_back_white);
        mToolbar.setNavigationOnClickListener(v -> getActivity().finish());
        mToolbar.inflateMenu(R.menu.snapshot_crop_menu);
        mToolbar.setOnMenuItemClickListener(item -> {
            presenter.saveCroppedBitmap(mSnapshotCropView.getCroppedImage());
            return true;
        });
        // Only marks the default toggle; no ratio is applied to the crop view until a toggle is
        // tapped.
        mDefaultRatioBtn.setChecked(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume and unsubscribed on each pause, so the presenter works only
        // while the screen is shown.
        presenter.refresh();
    }

    @Override
    public void onPause() {
        presenter.unsubscribe();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick({R.id.mDefaultRatioBtn, R.id.mFreeRatioBtn, R.id.mSquareRatioBtn, R.id.mThreeToTwoBtn,
            R.id.mSixteenToNineBtn, R.id.mTwoToThreeBtn, R.id.mNineToSixteenBtn})
    void onCropToolOptionChange(View v) {
        // Checks exactly the tapped toggle and unchecks the rest, which also keeps an
        // already-checked toggle checked when tapped again.
        for (ToggleButton button : Lists.newArrayList(mDefaultRatioBtn, mFreeRatioBtn, mSquareRatioBtn,
                mThreeToTwoBtn, mSixteenToNineBtn, mTwoToThreeBtn, mNineToSixteenBtn)) {
            button.setChecked(button == v);
        }

        // Default and free both let the box take any shape; the others lock it to width:height,
        // e.g. 16:9 wide or 9:16 tall.
        switch (v.getId()) {
            case R.id.mDefaultRatioBtn:
            case R.id.mFreeRatioBtn:
                mSnapshotCropView.setFixedAspectRatio(false);
                break;
            case R.id.mSquareRatioBtn:
                mSnapshotCropView.setAspectRatio(1, 1);
                break;
            case R.id.mThreeToTwoBtn:
                mSnapshotCropView.setAspectRatio(3, 2);
                break;
            case R.id.mSixteenToNineBtn:
                mSnapshotCropView.setAspectRatio(16, 9);
                break;
            case R.id.mTwoToThreeBtn:
                mSnapshotCropView.setAspectRatio(2, 3);
                break;
            case R.id.mNineToSixteenBtn:
                mSnapshotCropView.setAspectRatio(9, 16);
                break;
        }
    }

    @Override
    public void showCroppedImage(File imageFile) {
        // Loads asynchronously; a null file fails here rather than inside the crop view.
        mSnapshotCropView.setImageUriAsync(Uri.fromFile(Preconditions.checkNotNull(imageFile)));
    }

    @Override
    public void onImageSaved(File imageFile) {
        // The authority, package name plus ".provider", must match the FileProvider declared for
        // the app or getUriForFile throws; the read grant lets the chosen app open the content
        // URI.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", imageFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.snapshot_crop_share)));
    }

    @Override
    public void hideLoading() {
        // Both only delegate, making BaseFragment's loading indicator reachable through the
        // contract.
        super.hideLoading();
    }

    @Override
    public void showDefaultLoading() {
        super.showDefaultLoading();
    }
}
