// Stand-in for the Facebook SDK's LoginManager. No Facebook service here: a login signs in only the
// account a test set with setTestAccount(...); without one, the login is cancelled.
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.Profile;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static JSONObject testAccount;

    public static LoginManager getInstance() {
        return instance;
    }

    /** The account the next login signs in (its Graph fields id, email, first_name, last_name, name); null id: none. */
    public static void setTestAccount(String id, String email, String firstName, String lastName) {
        try {
            testAccount = id == null ? null : new JSONObject().put("id", id).put("email", email)
                    .put("first_name", firstName).put("last_name", lastName).put("name", firstName + " " + lastName);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Signs in the test account with the given permissions; false (cancelled) when there is none. */
    public boolean logIn(Collection<String> permissions) {
        // This signs in at once and returns the outcome; the SDK's logIn takes an Activity,
        // returns nothing and reports through callbacks.
        if (testAccount == null) return false;
        String id = testAccount.optString("id");
        AccessToken.setCurrentAccessToken(new AccessToken(id, testAccount, permissions));
        Profile.setCurrentProfile(new Profile(id));
        return true;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
