/*
 * A LiveData that delivers each setValue at most once. setValue raises a pending flag, and each
 * observer passed to observe is wrapped so that it forwards a value only if it can atomically
 * clear that flag. With several observers, only the first to run receives the value, which is why
 * a warning is logged. A value set before anyone observes is still delivered once, when the
 * observer becomes active.
 */
package com.taltario.pi.solo.camera.util;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleLiveEvent<T> extends MutableLiveData<T> {
    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    @MainThread
    public void observe(LifecycleOwner owner, final Observer<T> observer) {
        if ( hasActiveObservers() )
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");

        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(@Nullable T value) {
                if ( pending.compareAndSet(true, false) )
                    observer.onChanged(value);
            }
        } );
    }

    @Override
    @MainThread
    public void setValue(@Nullable T value) {
        pending.set(true);
        super.setValue(value);
    }

}
