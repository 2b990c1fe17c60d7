// Stand-in for the Facebook SDK's CallbackManager: hands activity results on to the registered sign-in callback.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** onActivityResult: true when the result was a sign-in result. */
    boolean a(int requestCode, int resultCode, Intent data);

    class Factory {
        /** create */
        public static CallbackManager a() {
            return (requestCode, resultCode, data) -> com.facebook.login.LoginManager.c().onActivityResult(requestCode, resultCode, data);
        }
    }
}
