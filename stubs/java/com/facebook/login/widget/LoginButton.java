// Stand-in for the Facebook SDK's LoginButton: a click logs in through LoginManager and hands the
// outcome to the registered callback (via its CallbackManager) on the main thread.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private List<String> permissions = new ArrayList<>();
    private CallbackManager callbackManager;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) setText("Log in with Facebook");
        setOnClickListener(v -> {
            // This signs in at once with no login screen and posts the outcome straight to the
            // callback manager; the Activity's onActivityResult never sees it.
            boolean signedIn = LoginManager.getInstance().logIn(permissions);
            if (callbackManager != null) new Handler(Looper.getMainLooper()).post(() -> callbackManager.onActivityResult(
                    FacebookSdk.LOGIN_REQUEST_CODE, signedIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null));
        });
    }

    public void setReadPermissions(List<String> permissions) {
        this.permissions = new ArrayList<>(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerLoginCallback(callback);
    }
}
