/*
 * Hosts the 180 sharing screen. onCreate reads the video and its stabilization flag from the
 * launching intent, attaches or reuses a Share180Fragment, and then builds a SharePresenter that
 * binds itself to the fragment and receives the video. Activity results are passed on to the
 * fragment and to the shared FacebookManager, since results of activities started from here arrive
 * at the activity first.
 */
package com.taltario.pi.solo.camera.browser.share180;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseActivity;
import com.taltario.pi.solo.camera.common.social.FacebookManager;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import com.taltario.pi.solo.camera.util.FragmentHelper;

public class Share180Activity extends BaseActivity
{

  private Share180Fragment fragment;
  private PiSoloMediaFile video;
  private SharePresenter presenter;
  private FacebookManager socialManager = FacebookManager.getInstance();

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // SharePresenter starts the 360 editor with activity.startActivityForResult, so the fragment
    // sees that result only through this forward.
    fragment.onActivityResult(requestCode, resultCode, data);
    Preconditions.checkNotNull(socialManager).onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    enableImmersiveMode();
    Intent intent = getIntent();
    video = (PiSoloMediaFile) intent.getSerializableExtra("REQUEST_SHARE_180_FILE");

    setContentView(R.layout.share180_act);
    fragment = (Share180Fragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
    // A fragment already in contentFrame, as after recreation, is kept and not added a second
    // time.
    if (fragment == null)
    {
      fragment = Share180Fragment.newInstance();
      FragmentHelper.addFragmentToActivity(getSupportFragmentManager(), fragment, R.id.contentFrame);
    }
    else
    {
      assert false : "Unhandled intent!";
    }
    // The presenter's constructor hands itself to the fragment through setPresenter. This must happen
    // before the fragment's onResume calls presenter.refresh().
    presenter = new SharePresenter(fragment, this);
    // refresh checks that the video is non-null, so setVideo must also run before the fragment
    // resumes. A missing intent extra fails here instead.
    presenter.setVideo(
        Preconditions.checkNotNull(video),
        intent.getBooleanExtra("REQUEST_SHARE_180_STABILIZATION_STATUS", false)
    );
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean retValue;
    switch (item.getItemId())
    {
      // The home item is consumed without any action.
      case android.R.id.home:
        retValue = true;
        break;
      default:
        retValue = super.onOptionsItemSelected(item);
        break;
    }
    return retValue;
  }
}
