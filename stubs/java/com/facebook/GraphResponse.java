// Stand-in for the Facebook SDK's GraphResponse: a successful single-page reply.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    public enum PagingDirection {
        NEXT
    }

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * Always null here; the SDK reports a failed request's error.
     */
    public FacebookRequestError getError() {
        return null;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public String getRawResponse() {
        return jsonObject.toString();
    }

    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        return null;
    }
}
