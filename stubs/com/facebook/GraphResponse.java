// Stand-in for the Facebook SDK's GraphResponse: the body or the error a Graph request was answered with.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final GraphRequest request;
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    public GraphResponse(GraphRequest request, JSONObject jsonObject, FacebookRequestError error) {
        this.request = request;
        this.jsonObject = jsonObject;
        this.error = error;
    }

    /** Null when the request succeeded. */
    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public GraphRequest getRequest() {
        return request;
    }

    @Override
    public String toString() {
        return "{Response: " + request.getHttpMethod() + " " + request.getGraphPath() + ", graphObject: " + jsonObject + ", error: " + error + "}";
    }
}
