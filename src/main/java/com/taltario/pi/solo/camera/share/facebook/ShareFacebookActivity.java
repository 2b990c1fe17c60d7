/*
 * Hosts the Facebook share screen: it inflates a layout with one content frame, puts the settings
 * fragment there, and builds a presenter from that fragment and this activity. When the launching
 * intent carries both a media file and a projection name, it passes them to the presenter through
 * setMedia. Activity results are forwarded to the same presenter, and onCreate creates that
 * presenter before any result can arrive.
 */
package com.taltario.pi.solo.camera.share.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.util.FragmentHelper;

import java.io.File;

public class ShareFacebookActivity extends AppCompatActivity {

    /**
     * Created in onCreate; onActivityResult dereferences it, so it must already be set.
     */
    private FacebookContract.FacebookPresenter presenter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_act);

        // After recreation the fragment manager restores the earlier fragment, so it is looked up
        // first and only added when absent, which avoids stacking a second copy.
        ShareFacebookSettingFragment fragment = (ShareFacebookSettingFragment) getSupportFragmentManager().
                                                                              findFragmentById(R.id.contentFrame);

        if (fragment == null) {
            fragment = ShareFacebookSettingFragment.newInstance();
            FragmentHelper.addFragment(getSupportFragmentManager(), fragment, R.id.contentFrame);
        }

        presenter = new FacebookSharePresenter(fragment, this);

        Intent intent = getIntent();
        // Both extras must be present; otherwise no media is handed to the presenter.
        if (null != intent.getSerializableExtra("REQUEST_SHARE_FILE")
               && null != intent.getSerializableExtra("REQUEST_SHARE_PROJECTION")) {

            File mediaFile = Preconditions.checkNotNull((File)intent.getSerializableExtra("REQUEST_SHARE_FILE"));
            String projectionName = Preconditions.checkNotNull(intent.getStringExtra("REQUEST_SHARE_PROJECTION"));

            // The projection name is compared with the enum constant names; an unknown name such
            // as "FOO" keeps the default PROJECTION_TYPE_NORMAL.
            FacebookContract.ProjectionType projectionType = FacebookContract.ProjectionType.PROJECTION_TYPE_NORMAL;
            FacebookContract.ProjectionType[] projectionTypes = FacebookContract.ProjectionType.values();
            for(FacebookContract.ProjectionType t: projectionTypes)
            {
                if(t.name().equals(projectionName))
                {
                    projectionType = t;
                    break;
                }
            }
            presenter.setMedia(mediaFile, projectionType);
        }
    }
}
