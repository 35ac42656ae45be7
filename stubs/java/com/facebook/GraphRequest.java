// Stand-in for the Facebook SDK's GraphRequest: answers "me" with the signed-in account's fields and
// signs it out on DELETE "/me/permissions/"; a token that is not (any longer) current gets no JSON.
// Callbacks run on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * This returns nothing, where the SDK returns its running task; the answer is built only when
     * the posted task runs.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = new GraphResponse(answer());
            if (callback != null) callback.onCompleted(response);
        });
    }

    private JSONObject answer() {
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) return null;
        String path = graphPath.replaceAll("^/+|/+$", "");
        try {
            if (httpMethod == HttpMethod.GET && path.equals("me")) {
                JSONObject me = new JSONObject();
                String fields = parameters.getString("fields", "id,name");
                for (String field : fields.split(",")) {
                    field = field.trim();
                    if (field.equals("email") && !accessToken.permissions.contains("email")) continue;
                    if (accessToken.account.has(field)) me.put(field, accessToken.account.get(field));
                }
                return me;
            }
            if (httpMethod == HttpMethod.DELETE && path.equals("me/permissions")) {
                // This clears the local login, which the SDK's own request does not; there it only
                // revokes the permissions on the server.
                LoginManager.getInstance().logOut();
                return new JSONObject().put("success", true);
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }
}
