/*
 * First-run tutorial on connecting the camera. Its start button stores that the tutorial was
 * confirmed, relaunches MainActivity so routing runs again, and finishes so back does not return
 * here.
 */
package com.taltario.pi.solo.camera.main.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseActivity;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.main.MainActivity;

/**
 * The first-run tutorial on connecting the camera; once read it is not shown at start again.
 */
public class IntroScreenActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_intro_act);
        findViewById(R.id.mStartButton).setOnClickListener(v -> {
            // Stored before MainActivity starts, so its routing already sees the tutorial as read.
            PreferencesHelper.getInstance().setMainConnectTutorialConfirmed(true);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }
}
