/*
 * Hosts CropImageFragment in contentFrame and pairs it with a CropImagePresenterImpl built from
 * the fragment and this activity.
 */
package com.taltario.pi.solo.camera.browser.cropimage;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.util.FragmentHelper;

public class CropImageActivity extends AppCompatActivity {

  private CropImagePresenterImpl presenter;
  private CropImageFragment cropFragment;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The photo picker is started with this activity, so its result arrives here. It must be
    // forwarded for CropImageFragment.onActivityResult to see it.
    cropFragment.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.crop_image_act);
    Intent intent = getIntent();

    cropFragment =
            (CropImageFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
    // A new fragment is added only when contentFrame holds none.
    if (cropFragment == null) {
      cropFragment = CropImageFragment.newInstance();
      FragmentHelper.addFragment(getSupportFragmentManager(), cropFragment, R.id.contentFrame);
    } else {
      assert false : "Unhandled intent!";
    }
    // A new presenter is built on every onCreate, whether the fragment is new or found in the
    // container.
    presenter = new CropImagePresenterImpl(cropFragment, this);
  }
}
