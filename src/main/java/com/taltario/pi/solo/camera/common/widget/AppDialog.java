package com.taltario.pi.solo.camera.common.widget;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * The themed dialog under the name the share chooser uses.
 */
public class AppDialog extends ThemedDialog {

    public static class Builder extends ThemedDialog.Builder {

        public Builder(@NonNull Context context) {
            super(context);
        }
    }
}
