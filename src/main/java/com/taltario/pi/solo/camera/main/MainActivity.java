/*
 * Splash screen that starts the presenter and follows its routing. The presenter is created in
 * onCreate and handed back through setPresenter; each onStart asks it to check permissions and
 * each onStop disposes its subscriptions. Every route starts another screen and finishes this one,
 * so back never returns to the splash.
 */
package com.taltario.pi.solo.camera.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseActivity;
import com.taltario.pi.solo.camera.main.benchmark.BenchmarkActivity;
import com.taltario.pi.solo.camera.main.intro.IntroScreenActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a splash screen that owns MainPresenter and goes where it routes.
 */
public class MainActivity extends BaseActivity implements MainContract.MainView {
    private MainContract.MainPresenterContract presenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_act);
        // The instance is not kept here; presenter is set only when the presenter calls
        // setPresenter, which must happen before onStart uses it.
        new MainPresenter(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.checkPermissions();
    }

    @Override
    protected void onStop() {
        presenter.disposeSubscriptions();
        super.onStop();
    }

    @Override
    public void setPresenter(MainContract.MainPresenterContract presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showLoading() {
        showProgress("");
    }

    @Override
    public void showConnectionTutorial() {
        startActivity(new Intent(this, IntroScreenActivity.class));
        finish();
    }

    @Override
    public void requestPermissions(List<String> permissions) {
        // The benchmark screen asks for them, says why when refused, then measures playback.
        startActivity(new Intent(this, BenchmarkActivity.class)
                .putExtra("BENCHMARK_REQUEST_PERMISSIONS", new ArrayList<>(permissions)));
        finish();
    }

    @Override
    public void showMainScreen() {
        // The main route also goes through the benchmark screen, with MainPresenter.blackList as
        // the permissions it is given.
        requestPermissions(MainPresenter.blackList);
    }
}
