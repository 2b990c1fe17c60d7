/*
 * Shows three optional overlays over a container that absorbs touches: an editable text, a
 * circular avatar image and a date label. Each setter displays its overlay and stores its value
 * through PreferencesHelper, and each delete button hides the overlay and stores null. Clicks on
 * an overlay are passed to the parent fragment, which must implement Edit360AddonListener. Views
 * are bound in onCreateView and released in onDestroyView, so setColor, setAvatar, setCalendarDate
 * and setAddonText need a live view. onViewCreated hides all three overlays, and setColor applies
 * one ARGB tint to every border and text.
 */
package com.taltario.pi.solo.camera.browser.edit360;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.common.collect.Lists;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.util.MediaFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Edit360AddonFragment extends Fragment {
  private static final String TAG = Edit360AddonFragment.class.getName();
  /**
   * Captured in onAttach; the density and cache directory lookups below read it, so they need the
   * fragment to be attached.
   */
  private Context context;
  /**
   * Set in onViewCreated; nothing in this class sets it back to false.
   */
  private boolean viewCreated;
  private Edit360AddonListener listener;
  private Unbinder unbinder;
  /**
   * Current tint, each component 0..255; the default is opaque black. updateBorderStyle reads all
   * four.
   */
  private int red = 0, green = 0, blue = 0, alpha = 0xFF;
  @BindView(R.id.m360EditAddonContainer) RelativeLayout m360EditAddonContainer;
  @BindView(R.id.m360EditAddonLayout) LinearLayout m360EditAddonLayout;
  @BindView(R.id.m360EditAddonTextLayoutContainer)
  RelativeLayout m360EditAddonTextLayoutContainer;
  @BindView(R.id.m360EditAddonTextBorder) RelativeLayout m360EditAddonTextBorder;
  @BindView(R.id.m360EditAddonText) EditText m360EditAddonText;
  @BindView(R.id.m360EditAddonTextDeleteButton) ImageButton m360EditAddonTextDeleteButton;
  @BindView(R.id.m360EditAddonAvatarLayoutContainer)
  RelativeLayout m360EditAddonAvatarLayoutContainer;
  @BindView(R.id.m360EditAddonAvatarBorder) RelativeLayout m360EditAddonAvatarBorder;
  @BindView(R.id.m360EditAddonAvatar) ImageView m360EditAddonAvatar;
  @BindView(R.id.m360EditAddonAvatarDeleteButton) ImageButton m360EditAddonAvatarDeleteButton;
  @BindView(R.id.m360EditAddonCalendarLayoutContainer)
  RelativeLayout m360EditAddonCalendarLayoutContainer;
  @BindView(R.id.m360EditAddonCalendarBorder) RelativeLayout m360EditAddonCalendarBorder;
  @BindView(R.id.m360EditAddonCalendarText) TextView m360EditAddonCalendarText;
  @BindView(R.id.m360EditAddonCalendarDeleteButton) ImageButton m360EditAddonCalendarDeleteButton;
  @BindView(R.id.m360EditAddonCalendarIcon) ImageView m360EditAddonCalendarIcon;

  public Edit360AddonFragment() {
    // Required empty public constructor
  }

  private float getDensity(Context context) {
    return context.getResources().getDisplayMetrics().density;
  }

  /**
   * The cast truncates toward zero: 5 dp at density 2.75 gives 13.75, which becomes 13 px.
   */
  private int dpToPx(float dp, Context context) {
    final float density = getDensity(context);
    return (int) (dp * density);
  }

  /**
   * Encodes src as PNG into the external cache directory under fileName, replacing any file
   * already there. The finally block recycles src whether the write succeeds or throws, so callers
   * must pass a bitmap they no longer need. IOException is passed on to the caller.
   */
  private File saveBitmapToCache(Bitmap src, String fileName) throws IOException {
    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
      src.compress(Bitmap.CompressFormat.PNG, 100, bos);
      final File file = new File(context.getExternalCacheDir().getAbsolutePath() + "/" + fileName);
      try (FileOutputStream fos = new FileOutputStream(file)) {
        fos.write(bos.toByteArray());
        fos.flush();
        return file;
      }
    } finally {
      if (!src.isRecycled()) {
        src.recycle();
      }
    }
  }

  /**
   * A parent that does not implement the interface causes a ClassCastException naming that
   * fragment. A null parent passes the cast and leaves listener null.
   */
  private void bindListener(Fragment fragment) {
    try {
      listener = (Edit360AddonListener) fragment;
    } catch (ClassCastException e) {
      throw new ClassCastException(fragment.toString()
          + " must implement Edit360AddonListener!");
    }
  }

  /**
   * checkArgument throws IllegalArgumentException for any value outside 0..255 before any field
   * changes. The new tint is applied at once, so the view must already be bound.
   */
  public void setColor(int r, int g, int b, int a) {
    Preconditions.checkArgument(r >= 0 && r <= 0xFF);
    Preconditions.checkArgument(g >= 0 && g <= 0xFF);
    Preconditions.checkArgument(b >= 0 && b <= 0xFF);
    Preconditions.checkArgument(a >= 0 && a <= 0xFF);

    red = r;
    green = g;
    blue = b;
    alpha = a;
    updateBorderStyle();
  }

  @OnClick(R.id.m360EditAddonAvatarDeleteButton)
  public void onAvatarDeleteButtonClicked() {
    // Clears only the stored path; the cached image file stays on disk.
    m360EditAddonAvatarLayoutContainer.setVisibility(View.GONE);
    PreferencesHelper.getInstance().setEdit360Avatar(null);
  }

  @OnClick(R.id.m360EditAddonAvatar)
  public void onAddonAvatarClicked() {
    listener.onAvatarClicked();
  }

  /**
   * Loads the correctly oriented image and center-crops it to 300x300 px. It then paints the crop
   * through a clamped shader as a filled circle onto a transparent ARGB_8888 bitmap, so the
   * corners stay transparent. The circle is shown, and a copy is saved to the cache with its path
   * stored.
   */
  public void setAvatar(File imageFile) {
    try {
      Bitmap bitmap = MediaFiles.getInstance().getCorrectlyOrientedImage(context, imageFile);
      final int avatarSize = 300;
      bitmap = ThumbnailUtils.extractThumbnail(bitmap, avatarSize, avatarSize);
      final BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      final Paint paint = new Paint();
      paint.setAntiAlias(true);
      paint.setShader(shader);

      // Draw a circle on a new bitmap
      final Bitmap circleBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
      final Canvas c = new Canvas(circleBitmap);
      c.drawColor(Color.TRANSPARENT);
      // A 0 to 360 degree sweep with useCenter true fills the whole disc inscribed in the bitmap's
      // bounds.
      c.drawArc(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), 0, 360, true, paint);

      // The circle bitmap holds its own pixels, so the cropped source can be freed after drawing.
      bitmap.recycle();
      m360EditAddonAvatar.setImageBitmap(circleBitmap);
      m360EditAddonAvatarLayoutContainer.setVisibility(View.VISIBLE);

      // A copy is saved because saveBitmapToCache recycles its input, and circleBitmap is still
      // shown by the ImageView.
      final Bitmap copyBitmap = circleBitmap.copy(circleBitmap.getConfig(), true);
      PreferencesHelper.getInstance().setEdit360Avatar(saveBitmapToCache(copyBitmap,
          "pisolo_edit360_avatar").getPath());
    } catch (IOException e) {
      // On failure the avatar is still shown, but the stored path keeps its previous value.
      Log.e(TAG, "setAddonAvatar: ", e);
    }
  }

  @OnClick(R.id.m360EditAddonCalendarDeleteButton)
  public void onCalendarDeleteButtonClicked() {
    m360EditAddonCalendarLayoutContainer.setVisibility(View.GONE);
    PreferencesHelper.getInstance().setEdit360Date(null);
  }

  @OnClick({R.id.m360EditAddonCalendarText, R.id.m360EditAddonCalendarIcon})
  public void onAddonCalendarClicked() {
    listener.onCalendarClicked();
  }

  public void setCalendarDate(Date date) {
    // Four-digit year, then two-digit month and day, separated by slashes, in the default locale.
    // The same string is both displayed and stored.
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    m360EditAddonCalendarText.setText(sdf.format(date));
    m360EditAddonCalendarLayoutContainer.setVisibility(View.VISIBLE);
    PreferencesHelper.getInstance().setEdit360Date(sdf.format(date));
  }

  @OnClick(R.id.m360EditAddonTextDeleteButton)
  public void onTextDeleteButtonClicked() {
    m360EditAddonText.setText("");
    PreferencesHelper.getInstance().setEdit360Text(null);
    m360EditAddonTextLayoutContainer.setVisibility(View.GONE);
  }

  @OnClick(R.id.m360EditAddonText)
  public void onAddonTextClicked() {
    listener.onTextClicked();
  }

  /**
   * Null or empty text goes through the delete path, which hides the overlay and stores null.
   * Non-empty text is shown and stored.
   */
  public void setAddonText(String text) {
    m360EditAddonText.setText(text);

    if (!Strings.isNullOrEmpty(text)) {
      m360EditAddonTextLayoutContainer.setVisibility(View.VISIBLE);
      PreferencesHelper.getInstance().setEdit360Text(text);
    } else {
      onTextDeleteButtonClicked();
    }
  }

  public boolean isViewCreated() {
    return viewCreated;
  }

  private void updateBorderStyle() {
    final int color = Color.argb(alpha, red, green, blue);
    // Restrokes the shape layer of the dashed border drawable: 1 dp wide, with 5 dp dashes and 5
    // dp gaps. That one drawable object is then set on all three borders.
    final LayerDrawable drawable = (LayerDrawable)
        getResources().getDrawable(R.drawable.dashed_border, null);
    GradientDrawable shape = (GradientDrawable) drawable.findDrawableByLayerId(R.id.dashed_border_shape);
    shape.setStroke(dpToPx(1, context), color,
        dpToPx(5, context), dpToPx(5, context));
    m360EditAddonTextBorder.setBackground(drawable);
    m360EditAddonText.setTextColor(color);

    m360EditAddonAvatarBorder.setBackground(drawable);

    m360EditAddonCalendarBorder.setBackground(drawable);
    m360EditAddonCalendarText.setTextColor(color);
    // Pure white, whatever the alpha, selects icn_calendar_off; any other colour selects
    // icn_calendar_b.
    if (red == 0xFF && green == 0xFF && blue == 0xFF) {
      m360EditAddonCalendarIcon.setImageResource(R.mipmap.icn_calendar_off);
    } else {
      m360EditAddonCalendarIcon.setImageResource(R.mipmap.icn_calendar_b);
    }
  }

  public String getAddonText() {
    return m360EditAddonText.getText().toString();
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // onActivityCreated runs after onViewCreated has hidden the overlays, so restoring the saved
    // text here can show the text overlay again.
    if (savedInstanceState != null) {
      setAddonText(savedInstanceState.getString("STATE_CALENDAR_TEXT"));
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
  }

  @Override
  public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                     @Nullable Bundle savedInstanceState) {
    // attachToRoot is false because the FragmentManager attaches the view itself.
    View view = inflater.inflate(R.layout.edit360_addon_frag, container, false);
    unbinder = ButterKnife.bind(this, view);
    // The listener is the parent fragment, not the activity, so this fragment must be nested
    // inside another fragment.
    bindListener(getParentFragment());
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // After this call every bound view field is null until the next onCreateView.
    unbinder.unbind();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Saves the current addon text, not the date, under this key; the avatar and date are not
    // saved here.
    outState.putString("STATE_CALENDAR_TEXT", getAddonText());
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    viewCreated = true;

    // Touches that land on the container stop here and do not fall through to views behind it.
    m360EditAddonContainer.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Consume every touch event on the addon container.
        return true;
      }
    });

    // All three overlays start hidden; each one becomes visible only when its setter or restored
    // state shows it.
    for (RelativeLayout layout : Lists.newArrayList(new RelativeLayout[]{m360EditAddonTextLayoutContainer, m360EditAddonAvatarLayoutContainer, m360EditAddonCalendarLayoutContainer})) {
      layout.setVisibility(View.GONE);
    }
  }

  /**
   * Each callback fires on a click of the matching overlay, and both the calendar text and the
   * calendar icon trigger onCalendarClicked.
   */
  public interface Edit360AddonListener {
    void onTextClicked();
    void onAvatarClicked();
    void onCalendarClicked();
  }
}
