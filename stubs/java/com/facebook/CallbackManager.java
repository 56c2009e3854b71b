// Stand-in for the Facebook SDK's CallbackManager: turns the sign-in result into callbacks.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    /** Holds the callback registered through LoginManager.registerCallback. */
    final class Impl implements CallbackManager {
        private FacebookCallback<LoginResult> callback;

        public void setLoginCallback(FacebookCallback<LoginResult> callback) {
            this.callback = callback;
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LoginManager.REQUEST_CODE || callback == null) {
                return false;
            }
            // Success here needs only string extras for user id and token, so the token has no
            // permissions or expiry, unlike the SDK's.
            if (resultCode == Activity.RESULT_CANCELED || data == null) {
                callback.onCancel();
            } else if (data.hasExtra(LoginManager.EXTRA_ERROR)) {
                callback.onError(new FacebookException(data.getStringExtra(LoginManager.EXTRA_ERROR)));
            } else if (data.hasExtra(LoginManager.EXTRA_USER_ID) && data.hasExtra(LoginManager.EXTRA_ACCESS_TOKEN)) {
                AccessToken token = new AccessToken(data.getStringExtra(LoginManager.EXTRA_ACCESS_TOKEN),
                        data.getStringExtra(LoginManager.EXTRA_USER_ID));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onError(new FacebookException("Unexpected login result"));
            }
            return true;
        }
    }
}
