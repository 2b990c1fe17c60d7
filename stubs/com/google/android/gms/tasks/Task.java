// Stand-in for the Play services Task (not served) under the scrambled names the app calls: a finished piece of work.
package com.google.android.gms.tasks;

public class Task<T> {
    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    /** addOnCompleteListener: the work is done, so the listener hears at once. */
    public Task<T> a(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    /** isSuccessful */
    public boolean b() {
        return successful;
    }
}
