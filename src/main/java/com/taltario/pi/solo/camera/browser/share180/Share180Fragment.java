/*
 * Renders the 180 share screen and passes user actions to its presenter. onCreateView binds the
 * views, adds or reuses a playback child and a share-chooser child, and wires the toolbar;
 * onResume asks the presenter to refresh, which loads the video and may show the tutorial. Picking
 * an installed target records it, and the presenter then calls shareFile to start a transcode
 * through the chooser. An exported file path that arrives later in onActivityResult comes back
 * through the presenter to shareExportedFile, which uses the recorded target.
 */
package com.taltario.pi.solo.camera.browser.share180;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.base.Preconditions;
import com.taltario.media.type.MediaType;
import com.taltario.ive.view.IVESurfaceView;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.browser.ShareIntentChooserFragment;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.common.IVEPlaybackFragment;
import com.taltario.pi.solo.camera.common.widget.ThemedDialog;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.io.File;

public class Share180Fragment
    extends BaseFragment
    implements
    ShareIntentChooserFragment.ShareCallback,
    Share180Contract.View2,
    IVEPlaybackFragment.PlaybackCallback
{

  public static final String TAG = Share180Fragment.class.getName();
  @BindView(R.id.mShare180Toolbar)   Toolbar        mToolbar;
  @BindView(R.id.m180SharingLayout)  RelativeLayout m180SharingLayout;
  @BindView(R.id.mTutorialLayout)    RelativeLayout mTutorialLayout;
  @BindView(R.id.mViewModeChangeBtn) ImageButton    mViewModeChangeBtn;
  private Unbinder                        unbinder;
  private ShareIntentChooserFragment      shareChooser;
  /**
   * Set only when the chosen target is installed; shareExportedFile does nothing while it is null.
   */
  private ShareIntentChooserFragment.ShareTarget shareTarget = null;
  private Share180Contract.Presenter      presenter;
  /**
   * The last file loaded, compared by identity in loadVideo.
   */
  private PiSoloMediaFile                 video              = null;
  private IVEPlaybackFragment             playbackFragment;
  private MaterialDialog                  errorDialog;

  public static Share180Fragment newInstance()
  {
    return new Share180Fragment();
  }

  /**
   * Children are kept in the child fragment manager across recreation. Both are reused only when
   * both are found with the expected types; otherwise a new player and chooser are added in one
   * transaction and committed together.
   */
  private void addChildFragments()
  {
    Fragment existingPlayer = getChildFragmentManager().findFragmentById(R.id.m180IVEHolder);
    Fragment existingChooser =
        getChildFragmentManager().findFragmentById(R.id.m180ShareIntentChooserHolder);
    if (existingPlayer instanceof IVEPlaybackFragment
        && existingChooser instanceof ShareIntentChooserFragment)
    {
      playbackFragment = (IVEPlaybackFragment) existingPlayer;
      shareChooser = (ShareIntentChooserFragment) existingChooser;
      return;
    }
    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    /* player*/
    playbackFragment = IVEPlaybackFragment.newInstance(new IVESurfaceView(context));
    transaction.add(R.id.m180IVEHolder, playbackFragment);
    transaction.addToBackStack("B");
    /* share chooser*/
    shareChooser = new ShareIntentChooserFragment();
    transaction.add(R.id.m180ShareIntentChooserHolder, shareChooser);
    transaction.addToBackStack("C");
    transaction.commit();
  }

  @Override
  public void onShareFailed()
  {
    Log.e(TAG, "onWriteMetadataError: ");
    assert false : " should not enter this area.";
  }

  @Override
  public void loadVideo(PiSoloMediaFile file, boolean stabilizationEnabled)
  {
    // Every onResume calls refresh, which passes the same object again, so this identity check
    // keeps playback from being set up again each time the screen returns.
    if (file != video)
    {
      video = file;
      playbackFragment.configure(
          false, stabilizationEnabled, true, true);
      playbackFragment.setMediaFile(Preconditions.checkNotNull(file));
    }
  }

  @Override
  public void onShareTargetSelected(ShareIntentChooserFragment.ShareTarget target)
  {
    // The sharing panel is closed and the mode button restored whatever the outcome.
    mViewModeChangeBtn.setVisibility(View.VISIBLE);
    m180SharingLayout.setVisibility(View.GONE);
    // An installed target is stored for shareExportedFile and sent to the presenter, which calls
    // back into shareFile. If the app is missing, its store page opens instead.
    if (shareChooser.isTargetInstalled(target))
    {
      shareTarget = target;
      presenter.shareTo(target);
    }
    else
    {
      shareChooser.openStorePage(target);
    }
  }

  @Override
  public void setPresenter(Share180Contract.Presenter object)
  {
    presenter = object;
  }

  @Override
  public void shareFile(
      File sourceFile,
      ShareIntentChooserFragment.ShareTarget shareTarget,
      MediaType type)
  {

    // The two calls differ only in the fifth argument, which is false for FACEBOOK and true for
    // every other target. The stabilization flag comes from the player, not from the presenter.
    if (shareTarget == ShareIntentChooserFragment.ShareTarget.FACEBOOK)
    {
      shareChooser.startTranscode(
          null,
          null,
          sourceFile,
          shareTarget,
          false,
          type, playbackFragment.isStabilizedEnabled());
    }
    else
    {
      shareChooser.startTranscode(
          null,
          null,
          sourceFile,
          shareTarget,
          true,
          type, playbackFragment.isStabilizedEnabled());
    }
  }

  @Override
  public void onOutOfMemory(OutOfMemoryError error)
  {
    // The dialog is built on the UI thread whatever thread reports the error.
    getActivity().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Any earlier error dialog is dismissed so that only one is shown.
        if (errorDialog != null && errorDialog.isShowing())
        {
          errorDialog.dismiss();
        }
        errorDialog = new ThemedDialog.Builder(context)
            .title(R.string.common_error_trancoding_oom_title)
            .content(R.string.common_error_trancoding_oom_message)
            .cancelable(false)
            .positiveText(R.string.alert_dialog_ok)
            .show();
      }
    });
  }

  @Override
  public void shareExportedFile(String outputFilePath)
  {
    if (shareTarget != null)
    {
      // LINE and SAVE both save the output to the gallery, and FACEBOOK shares the file; any other
      // target does nothing.
      switch (shareTarget)
      {
        case LINE:
          shareChooser.saveToGallery(Preconditions.checkNotNull(outputFilePath));
          break;
        case FACEBOOK:
          shareChooser.shareToFacebook(new File(Preconditions.checkNotNull(outputFilePath)));
          break;
        case SAVE:
          shareChooser.saveToGallery(Preconditions.checkNotNull(outputFilePath));
          break;
      }
    }
  }

  @Override
  public void onSeek(int sec)
  {
  }

  @Override
  public void onPlaybackStarted()
  {
  }

  @Override
  public void onPlaybackPaused()
  {
  }

  @Override
  public void onPlaybackCompleted()
  {
  }

  @Override
  public void showTutorial()
  {
    // Consuming every touch keeps the views under the overlay from reacting until the tutorial is
    // confirmed.
    mTutorialLayout.setVisibility(View.VISIBLE);
    mTutorialLayout.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        return true;
      }
    });
  }

  @Override
  public void hideTutorial()
  {
    mTutorialLayout.setVisibility(View.GONE);
  }

  @Override
  public void onPlaybackStopped()
  {
  }

  @Override
  public void onStartPlayback()
  {
  }

  @Override
  public void onMediaFailed(PiSoloMediaFile file)
  {
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // A successful result for request 360 carries the output path in the PATH extra. It goes
    // through the presenter, which hands it back to shareExportedFile.
    if (requestCode == 360)
    {
      if (resultCode == Activity.RESULT_OK)
      {
        String outputFile = data.getStringExtra("PATH");
        presenter.shareExportedFile(outputFile);
      }
    }
    else if (requestCode == 366 && resultCode == 2)
    {
      // Request 366 is the code SharePresenter.openEdit360 uses; result code 2 from that activity
      // also closes this screen.
      getActivity().finish();
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle
      savedInstanceState)
  {
    View root = inflater.inflate(R.layout.share180_frag, container, false);
    unbinder = ButterKnife.bind(this, root);
    // This runs on every view creation, and the reuse check in addChildFragments keeps recreated
    // views from gaining duplicate children.
    addChildFragments();

    mToolbar.inflateMenu(R.menu.menu_share180);
    mToolbar.setNavigationIcon(R.mipmap.icn_cancel);
    mToolbar.setNavigationOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        presenter.goBack(getActivity());
      }
    });
    mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
    {
      @Override
      public boolean onMenuItemClick(MenuItem item)
      {
        switch (item.getItemId())
        {
          case R.id.menu_180share:
            // Opening the sharing panel hides the mode button. A touch anywhere on the panel
            // closes it and brings the button back, as onShareTargetSelected does after a pick.
            mViewModeChangeBtn.setVisibility(View.INVISIBLE);
            m180SharingLayout.setVisibility(View.VISIBLE);
            m180SharingLayout.setOnTouchListener(new View.OnTouchListener()
            {
              @Override
              public boolean onTouch(View v, MotionEvent event)
              {
                m180SharingLayout.setVisibility(View.GONE);
                mViewModeChangeBtn.setVisibility(View.VISIBLE);
                return true;
              }
            });
            break;
        }
        // Returns false for every item, including menu_180share.
        return false;
      }
    });
    return root;
  }

  @Override
  public void onDestroyView()
  {
    // The dialog is dismissed before the views are released.
    if (errorDialog != null && errorDialog.isShowing())
    {
      errorDialog.dismiss();
    }
    super.onDestroyView();
    // Clears the bound view fields and the click listeners set up in onCreateView.
    unbinder.unbind();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // The sharing panel starts closed each time the screen resumes.
    m180SharingLayout.setVisibility(View.GONE);
    // presenter is set when the activity's onCreate builds SharePresenter, which happens before
    // this runs.
    presenter.refresh();
  }

  @OnClick(R.id.mViewModeChangeBtn)
  public void open360Editing()
  {
    presenter.openEdit360(getActivity());
  }

  @OnClick(R.id.mShare180TutorialConfirmButton)
  public void tutorialConfirmed()
  {
    presenter.confirmTutorial();
  }
}
