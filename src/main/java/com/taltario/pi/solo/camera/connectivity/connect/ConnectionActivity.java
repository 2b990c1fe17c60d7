/*
 * Hosts the camera connection screen. It gets the activity-scoped ConnectionViewModel and calls
 * init before inflating the layout, so the permission check and peer discovery start while the
 * screen is created.
 */
package com.taltario.pi.solo.camera.connectivity.connect;

import android.arch.lifecycle.ViewModelProviders;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.binding.ConnectionActBinding;
import com.taltario.pi.solo.camera.common.BaseActivity;

public class ConnectionActivity extends BaseActivity {

    private ConnectionViewModel viewModel;
    private ConnectionActBinding binding;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(ConnectionViewModel.class);
        // init casts this to Activity for its permission checker, so it must receive the activity
        // itself.
        viewModel.init(this);

        binding = DataBindingUtil.setContentView(
                this, R.layout.connection_act);
    }

}
