/*
 * Hosts an EditFragment in contentFrame, reusing one the fragment manager kept after recreation.
 * It wires a presenter to that fragment and passes it the photo list and start index from the
 * launching Intent.
 */
package com.taltario.pi.solo.camera.browser.edit;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseActivity;
import com.taltario.pi.solo.camera.util.FragmentHelper;

import java.util.ArrayList;

public class EditActivity extends BaseActivity {

  private EditContract.EditView presenter;
  private EditFragment editFragment;

  @Override
  public void onBackPressed() {
    // super.onBackPressed is not called, so back never closes the activity by itself; the fragment
    // decides what happens.
    editFragment.isHandlingBackPress();
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    enableImmersiveMode();
    setContentView(R.layout.edit_act);

    editFragment = (EditFragment) getSupportFragmentManager().
        findFragmentById(R.id.contentFrame);
    // Reusing a restored fragment avoids adding a second EditFragment when the activity is
    // recreated.
    if (editFragment == null) {
      editFragment = EditFragment.newInstance();
      FragmentHelper.addFragment(getSupportFragmentManager(),
          editFragment, R.id.contentFrame);
    }

    presenter = new EditPresenterImpl(editFragment, this);

    Intent intent = getIntent();

    if (intent.getSerializableExtra("REQUEST_FILE_LIST") != null) {
      ArrayList photoList = (ArrayList) intent.
          getSerializableExtra("REQUEST_FILE_LIST");
      // Without an index extra, editing starts at the first photo (index 0).
      int idx = intent.getIntExtra("REQUEST_CURRENT_INDEX", 0);
      presenter.setPhotoList(photoList, idx);
    }

  }

}
