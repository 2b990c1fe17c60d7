/*
 * Binds the connection activity layout, whose root is a single ConstraintLayout with no variables,
 * expressions or observable fields. The constructor maps the root, clears its layout tag and marks
 * the binding dirty. executeBindings then only clears the flags, because nothing is written into
 * views. bind() checks the root's layout tag before constructing.
 */
package com.taltario.pi.solo.camera.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;

public class ConnectionActBinding extends ViewDataBinding
{
@Nullable
private static final IncludedLayouts sIncludes = null;
@Nullable
private static final SparseIntArray sViewsWithIds = null;

@NonNull
private final ConstraintLayout root;
/**
 * This starts as -1 (every bit set), so the binding counts as dirty until executeBindings() first
 * resets it to 0.
 */
private long mDirtyFlags = -1L;

public ConnectionActBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
super(bindingComponent, root, 0);
// Only one binding slot is requested, slot 0 for the root. There are no included layouts and no
// id-mapped views, so both tables passed here are null.
final Object[] bindings = mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds);
this.root = (android.support.constraint.ConstraintLayout) bindings[0];
this.root.setTag(null);
setRootTag(root);
invalidateAll();
}

public void invalidateAll() {
synchronized(this) {
// Sets the only dirty bit. hasPendingBindings stays true until the rebind requested below runs
// executeBindings and resets the flags to 0.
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
// With no observable fields, a change never triggers a rebind.
return false;
}

//Factories
@NonNull
public static ConnectionActBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
// A root inflated from any other layout, or one whose tag has already been cleared, fails here,
// and the actual tag appears in the message.
if (!"layout/connection_act_0".equals(view.getTag())) {
throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
}
return new ConnectionActBinding(bindingComponent, view);
}
}
