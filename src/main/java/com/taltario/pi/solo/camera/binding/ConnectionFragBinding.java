/*
 * Binds the connection fragment layout: a ConstraintLayout root holding a text view, a device
 * RecyclerView, a search ProgressBar, an inner ConstraintLayout and back and help buttons, each
 * exposed as a final field. The layout declares no variables, so views are mapped once in the
 * constructor. The dirty-flag methods and bind() work as in the activity binding: the flags start
 * dirty, executeBindings clears them, and bind() rejects a view with the wrong layout tag.
 */
package com.taltario.pi.solo.camera.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltario.pi.solo.camera.R;

public class ConnectionFragBinding extends ViewDataBinding
{
@Nullable
private static final IncludedLayouts sIncludes = null;
@Nullable
private static final SparseIntArray sViewsWithIds;

static {
// Maps each view id to its slot in the array returned by mapBindings. Slot 0 is reserved for the
// root, so these ids take slots 1 to 6.
sViewsWithIds = new SparseIntArray();
sViewsWithIds.put(R.id.textView8, 1);
sViewsWithIds.put(R.id.availableDeviceRecyclerView, 2);
sViewsWithIds.put(R.id.mSearchCameraProgress, 3);
sViewsWithIds.put(R.id.constraintLayout, 4);
sViewsWithIds.put(R.id.backButton, 5);
sViewsWithIds.put(R.id.helpButton, 6);
}

@NonNull
public final RecyclerView availableDeviceRecyclerView;
@NonNull
public final Button backButton;
@NonNull
public final ConstraintLayout constraintLayout;
@NonNull
public final Button helpButton;
@NonNull
public final ProgressBar searchCameraProgress;
@NonNull
private final ConstraintLayout rootLayout;
@NonNull
public final TextView textView;
private long mDirtyFlags = -1L;

public ConnectionFragBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
super(bindingComponent, root, 0);
// Seven slots are needed: the root plus the six ids listed in sViewsWithIds.
final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
this.availableDeviceRecyclerView = (android.support.v7.widget.RecyclerView) bindings[2];
this.backButton = (android.widget.Button) bindings[5];
this.constraintLayout = (android.support.constraint.ConstraintLayout) bindings[4];
this.helpButton = (android.widget.Button) bindings[6];
// The view with id mSearchCameraProgress sits in slot 3 and is exposed under the name
// searchCameraProgress.
this.searchCameraProgress = (android.widget.ProgressBar) bindings[3];
this.rootLayout = (android.support.constraint.ConstraintLayout) bindings[0];
this.rootLayout.setTag(null);
// Slot 1 holds the view with id textView8.
this.textView = (android.widget.TextView) bindings[1];
setRootTag(root);
invalidateAll();
}

public void invalidateAll() {
synchronized(this) {
// Marks the binding dirty and schedules a rebind, which only resets the flags to 0.
mDirtyFlags = 1;
}
requestRebind();
}

@Override
public boolean hasPendingBindings() {
synchronized(this) {
if (mDirtyFlags != 0) {
return true;
}
return false;
}
}

@Override
protected void executeBindings() {
synchronized(this) {
long dirtyFlags = mDirtyFlags;
mDirtyFlags = 0;
}
}

@Override
public boolean setVariable(int variableId, @Nullable Object variable) {
// The layout declares no variables.
return false;
}

@Override
protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
return false;
}

//Factories
@NonNull
public static ConnectionFragBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
// Construction only proceeds for a root tagged as this layout's first variant; any other tag
// throws.
if (!"layout/connection_frag_0".equals(view.getTag())) {
throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
}
return new ConnectionFragBinding(bindingComponent, view);
}
}
