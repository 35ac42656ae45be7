// Stand-in for the Facebook SDK's FacebookSdk (sign-in service, not served here): the app context and
// the request code of the stand-in's login.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static final int LOGIN_REQUEST_CODE = 0xFB01;
    private static Context applicationContext;

    // The SDK initializes itself at app start; the stand-in asks the framework for the running Application.
    public static synchronized Context getApplicationContext() {
        if (applicationContext == null) {
            try {
                applicationContext = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no running application", e);
            }
        }
        return applicationContext;
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        // Only this one code matches here; the SDK accepts its whole reserved range of request
        // codes.
        return requestCode == LOGIN_REQUEST_CODE;
    }
}
