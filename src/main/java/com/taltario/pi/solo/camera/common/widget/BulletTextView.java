/*
 * Wraps the text the view holds at construction, such as text from the layout, in one bullet span
 * over the whole string; text set later through setText gets no bullet.
 */
package com.taltario.pi.solo.camera.common.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.util.AttributeSet;

public class BulletTextView extends AppCompatTextView {

    public BulletTextView(Context context) {
        super(context);
        applyBullet();
    }

    public BulletTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBullet();
    }

    public BulletTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBullet();
    }

    private void applyBullet() {
        CharSequence text = getText();
        if (!TextUtils.isEmpty(text)) {
            SpannableString span = new SpannableString(text);
            // 16 is the gap in pixels between bullet and text, and the range 0 to length puts
            // every character under the one span.
            span.setSpan(new BulletSpan(16), 0, text.length(), 0);
            setText(span);
        }
    }
}
