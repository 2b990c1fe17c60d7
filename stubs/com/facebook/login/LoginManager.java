// Stand-in for the Facebook SDK's LoginManager: signs in the stand-in's local user (or cancels or fails, as the stand-in is told) and answers the registered callback on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookAuthorizationException;
import com.taltario.stub.facebook.StandInFacebook;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** A later call replaces the callback. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** The stand-in answers at once, so no sign-in result comes back through an activity. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void logIn(Collection<String> permissions) {
        mainHandler.post(() -> {
            FacebookCallback<LoginResult> answer = callback;
            switch (StandInFacebook.takeLoginAnswer()) {
                case CANCEL:
                    if (answer != null) answer.onCancel();
                    break;
                case CONNECTION_FAILURE:
                    if (answer != null) answer.onError(new FacebookAuthorizationException("CONNECTION_FAILURE: net::ERR_INTERNET_DISCONNECTED"));
                    break;
                case ERROR:
                    if (answer != null) answer.onError(new FacebookException("Login failed."));
                    break;
                default:
                    AccessToken token = StandInFacebook.signIn(permissions);
                    AccessToken.setCurrentAccessToken(token);
                    if (answer != null) answer.onSuccess(new LoginResult(token));
                    break;
            }
        });
    }
}
