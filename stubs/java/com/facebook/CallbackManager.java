// Stand-in for the Facebook SDK's CallbackManager: hands a login result to the callback registered
// for the login's request code.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    private FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FacebookSdk.LOGIN_REQUEST_CODE || loginCallback == null) return false;
        // The Intent is ignored, unlike the SDK; success rests on the current token.
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (resultCode == Activity.RESULT_OK && token != null) loginCallback.onSuccess(new LoginResult(token));
        else loginCallback.onCancel();
        return true;
    }
}
