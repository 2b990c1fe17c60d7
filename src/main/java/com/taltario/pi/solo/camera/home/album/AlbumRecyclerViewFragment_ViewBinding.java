/*
 * Fills the fragment's RecyclerView field by looking up the required view by id in the inflated
 * layout, and nulls the field again on unbind.
 */
package com.taltario.pi.solo.camera.home.album;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class AlbumRecyclerViewFragment_ViewBinding implements Unbinder {
  private AlbumRecyclerViewFragment target;

  @UiThread
  public AlbumRecyclerViewFragment_ViewBinding(AlbumRecyclerViewFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.mRecyclerView, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AlbumRecyclerViewFragment target = this.target;
    // The target reference is cleared first, so a second unbind throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
