// Stand-in for the Facebook SDK's GraphResponse: the answer of a Graph request (null JSON on failure).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * A failure gives only null here; this stub has no getError.
     */
    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
