// Stand-in for the Facebook SDK's CallbackManager: hands activity results on to the registered sign-in callback.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** True when the result was a sign-in result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> com.facebook.login.LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }
}
