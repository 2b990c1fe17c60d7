/*
 * Shows a full-window, centred busy dialog that neither the back key nor an outside touch can
 * dismiss, with an optional message line. The message view starts hidden; showWithMessage reveals
 * it only for non-empty text, while plain show always clears and hides it, so a show after
 * showWithMessage drops the message.
 */
package com.taltario.pi.solo.camera.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.taltario.pi.solo.camera.R;

public class BusyIndicatorDialog extends Dialog {

    private TextView messageView;

    public BusyIndicatorDialog(Context context) {
        super(context, R.style.BusyIndicator);
        setContentView(R.layout.common_busy_indictor_layout);

        messageView = (TextView) findViewById(R.id.mMessage);

        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);

        setCanceledOnTouchOutside(false);
        setCancelable(false);

        messageView.setVisibility(View.GONE);
    }

    public void showWithMessage(String message) {

        // Null and empty both count as no message, so the view is cleared rather than left showing
        // the previous text.
        if (Strings.isNullOrEmpty(message)) {
            messageView.setText("");
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }


        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        messageView.setText("");
        messageView.setVisibility(View.GONE);
        super.show();
    }
}
