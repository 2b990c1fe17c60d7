// Stand-in for the Facebook SDK's FacebookCallback (onCancel, onError, onSuccess under the scrambled name a).
package com.facebook;

public interface FacebookCallback<RESULT> {
    /** onCancel */
    void a();

    /** onError */
    void a(FacebookException error);

    /** onSuccess */
    void a(RESULT result);
}
