/*
 * Full-screen dialog for choosing how a media item is projected before export. Each projection
 * tap, and onResume with the ball projection, goes through selectProjection. That method marks one
 * button, records the projection and its frame drawable, and passes the item and projection to the
 * ExportListener's onExport. showPreview takes a bitmap, may swap the frame, draws the frame
 * behind the preview and enables the export button. The export button reports the chosen
 * projection through onProjectionSelected and closes the dialog. setMediaItem and
 * setExportListener must be called before the dialog resumes, because selectProjection requires
 * the listener.
 */
package com.taltario.pi.solo.camera.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.common.collect.Lists;
import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.GlideApp;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.util.List;

import com.taltario.pi.solo.camera.home.PanoramaExporter.ExportProjection;

public class ImageExportingDialogFragment extends DialogFragment {
  private final static String TAG = ImageExportingDialogFragment.class.getName();

  @BindView(R.id.previewImage)
  ImageView previewImage;
  @BindView(R.id.mProjectionBall)
  ImageButton mProjectionBall;
  @BindView(R.id.mProjectionLittlePlanet)
  ImageButton mProjectionLittlePlanet;
  @BindView(R.id.mProjectionWideAngle)
  ImageButton mProjectionWideAngle;
  @BindView(R.id.mProjectionUltraWideAngle)
  ImageButton mProjectionUltraWideAngle;
  @BindView(R.id.mProjectionEqualtenglar)
  ImageButton mProjectionEqualtenglar;
  @BindView(R.id.backgroundFrame)
  ImageView backgroundFrame;
  @BindView(R.id.export)
  Button export;
  private Context context;
  /**
   * Null until the first selectProjection, which onResume runs before any click or preview can
   * happen.
   */
  private ExportProjection projection;
  /**
   * Starts as the ball frame; selectProjection sets it for each projection and showPreview may
   * override it.
   */
  private int frameResId = R.drawable.img_frame_ball_mode;
  private PiSoloMediaFile mediaItem;
  /**
   * Built in onViewCreated, which runs before onResume's first selectProjection.
   */
  private List<ImageButton> projectionButtons;
  private Unbinder unbinder;
  private ExportListener exportListener;

  private void selectProjection(ExportProjection proj) {
    // Every button is cleared first so exactly one shows as selected afterward.
    for (ImageButton button : projectionButtons) {
      button.setSelected(false);
    }
    switch (proj) {
      case PROJECTION_PARAMETER_ULTRA_WIDE_ANGLE:
        mProjectionUltraWideAngle.setSelected(true);
        this.projection = ExportProjection.PROJECTION_PARAMETER_ULTRA_WIDE_ANGLE;
        frameResId = R.drawable.img_frame_ultra_wide;
        break;
      case PROJECTION_PARAMETER_BALL:
        mProjectionBall.setSelected(true);
        this.projection = ExportProjection.PROJECTION_PARAMETER_BALL;
        frameResId = R.drawable.img_frame_ball_mode;
        break;
      case PROJECTION_PARAMETER_WIDE_ANGLE:
        mProjectionWideAngle.setSelected(true);
        this.projection = ExportProjection.PROJECTION_PARAMETER_WIDE_ANGLE;
        frameResId = R.drawable.img_frame_wide_angle;
        break;
      case PROJECTION_PARAMETER_LITTLE_PLANET:
        mProjectionLittlePlanet.setSelected(true);
        this.projection = ExportProjection.PROJECTION_PARAMETER_LITTLE_PLANET;
        frameResId = R.drawable.img_frame_little_planet;
        break;
      case PROJECTION_PARAMETER_EQUIRECTANGULAR:
        mProjectionEqualtenglar.setSelected(true);
        this.projection = ExportProjection.PROJECTION_PARAMETER_EQUIRECTANGULAR;
        frameResId = R.drawable.img_frame_360;
        break;
    }
    assert mediaItem != null;
    // Throws NullPointerException when no listener has been set.
    Preconditions.checkNotNull(exportListener).onExport(mediaItem, this.projection);
  }

  public void showPreview(Bitmap bitmap) {
    switch (projection) {
      case PROJECTION_PARAMETER_BALL:
        break;
      case PROJECTION_PARAMETER_ULTRA_WIDE_ANGLE:
        // Compares the aspect ratio as a float: 3840×1080 gives about 3.56 and keeps the
        // ultra-wide frame, while 4000×1000 gives 4.0 and switches to the ground frame.
        if ((float) bitmap.getWidth() / (float) bitmap.getHeight() >= 4f) {
          frameResId = R.drawable.img_frame_ultra_ground_copy;
        }
        break;
      case PROJECTION_PARAMETER_LITTLE_PLANET:
        break;
      case PROJECTION_PARAMETER_WIDE_ANGLE:
        break;
      case PROJECTION_PARAMETER_EQUIRECTANGULAR:
        break;
    }
    // Uses the context saved in onAttach.
    GlideApp
      .with(context)
      .load(frameResId)
      .into(backgroundFrame);

    previewImage.setImageBitmap(bitmap);
    // Export stays disabled from onViewCreated until a preview arrives here.
    export.setEnabled(true);
  }

  public void setMediaItem(PiSoloMediaFile mediaItem) {
    this.mediaItem = mediaItem;
  }

  public void setExportListener(ExportListener exportListener) {
    this.exportListener = exportListener;
  }

  @Override
  public void onAttach(Context context) {
    // Kept so Glide in showPreview has a context.
    this.context = context;
    super.onAttach(context);
  }

  @OnClick({R.id.close, R.id.export})
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.close:
        dismiss();
        break;
      case R.id.export:
        // Without a listener, the tap just closes the dialog.
        if (exportListener != null) {
          exportListener.onProjectionSelected(projection);
        }
        dismiss();
        break;
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Full-screen black theme without a title bar.
    setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.home_image_export_frag, container, false);
    // Kept so onDestroyView can release the bindings.
    unbinder = ButterKnife.bind(this, root);
    return root;
  }

  @Override
  public void onDestroyView() {
    // Clears the bound view fields and their click listeners; a second unbind would throw.
    unbinder.unbind();
    super.onDestroyView();
  }

  @OnClick({R.id.mProjectionBall, R.id.mProjectionLittlePlanet, R.id.mProjectionWideAngle,
    R.id.mProjectionUltraWideAngle, R.id.mProjectionEqualtenglar})
  void onProjectionClicked(View v) {
    // Maps each button id to its projection; the shared handler relies on v being the tapped view.
    switch (v.getId()) {
      case R.id.mProjectionBall:
        selectProjection(ExportProjection.PROJECTION_PARAMETER_BALL);
        break;
      case R.id.mProjectionEqualtenglar:
        selectProjection(ExportProjection.PROJECTION_PARAMETER_EQUIRECTANGULAR);
        break;
      case R.id.mProjectionLittlePlanet:
        selectProjection(ExportProjection.PROJECTION_PARAMETER_LITTLE_PLANET);
        break;
      case R.id.mProjectionUltraWideAngle:
        selectProjection(ExportProjection.PROJECTION_PARAMETER_ULTRA_WIDE_ANGLE);
        break;
      case R.id.mProjectionWideAngle:
        selectProjection(ExportProjection.PROJECTION_PARAMETER_WIDE_ANGLE);
        break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so coming back to the dialog resets it to ball and calls onExport
    // again even if another projection had been chosen.
    selectProjection(ExportProjection.PROJECTION_PARAMETER_BALL);
  }

  @Override
  public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    export.setEnabled(false);
    // The list serves only to clear selection, so its order has no effect.
    projectionButtons = Lists.newArrayList(new ImageButton[]{mProjectionBall, mProjectionLittlePlanet, mProjectionWideAngle, mProjectionUltraWideAngle, mProjectionEqualtenglar});
    // Clears any frame left on the image view before a preview is shown.
    backgroundFrame.setImageDrawable(null);
    backgroundFrame.destroyDrawingCache();
  }

  /**
   * onExport fires on every projection selection, and onProjectionSelected fires only from the
   * export button.
   */
  public interface ExportListener {
    void onExport(PiSoloMediaFile mediaFile, ExportProjection mode);

    void onProjectionSelected(ExportProjection projection);
  }
}
