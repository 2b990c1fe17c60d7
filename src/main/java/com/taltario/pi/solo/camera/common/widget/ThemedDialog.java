package com.taltario.pi.solo.camera.common.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.taltario.pi.solo.camera.R;

public class ThemedDialog extends MaterialDialog {

    /**
     * Protected, and passes null to the superclass constructor.
     */
    protected ThemedDialog() {
        super(null);
    }

    public static class Builder extends MaterialDialog.Builder {

        public Builder(@NonNull Context context) {
            super(context);

            // Each call gets a colour resolved through ContextCompat, except the last, which gets
            // the raw resource id R.color.dialogConfirmButtonColor.
            n(ContextCompat.getColor(context, R.color.white))
                     .k(ContextCompat.getColor(context, R.color.dialogConfirmButtonColor))
                     .g(ContextCompat.getColor(context, R.color.dialogConfirmButtonColor))
                     .i(ContextCompat.getColor(context, R.color.dialogConfirmButtonColor))
                     .b(ContextCompat.getColor(context, R.color.dialogText))
                     .d(ContextCompat.getColor(context, R.color.dialogText))
                     .m(R.color.dialogConfirmButtonColor);
        }
    }
}
