/*
 * Support-library Toolbar subclass that only forwards the three-argument constructor to its parent
 * and adds no behaviour.
 */
package com.taltario.pi.solo.camera.browser.View;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

public class BrowseToolbar extends Toolbar {

  public BrowseToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
