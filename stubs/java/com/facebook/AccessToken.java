// Stand-in for the Facebook SDK's AccessToken: the signed-in account, its granted permissions, and
// which token is current (null when signed out).
package com.facebook;

import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;
    private final String userId;
    final JSONObject account;
    final Set<String> permissions;

    public AccessToken(String userId, JSONObject account, Collection<String> permissions) {
        this.userId = userId;
        this.account = account;
        this.permissions = new HashSet<>(permissions);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        // This stub only sets a static field; the SDK also caches the new token and broadcasts the
        // change.
        current = token;
    }

    public String getUserId() {
        return userId;
    }
}
