// Stand-in for the Facebook SDK's GraphRequest: "/me" answers the token's own user (id, name, locale ko_KR); "/me/friends" the ids the token was made with.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private final GraphJSONArrayCallback arrayCallback;

    /**
     * The parameters and HTTP method are dropped here, while the SDK sends them with the request.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this(accessToken, graphPath, callback, null);
    }

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback, GraphJSONArrayCallback arrayCallback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
        this.arrayCallback = arrayCallback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "/me/friends", null, callback);
    }

    /**
     * Ignored in this stub, unlike the SDK, which sends these parameters.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The request runs on the main thread here, while the SDK performs it on a
                // background executor.
                GraphResponse response = executeAndWait();
                if (arrayCallback != null) {
                    arrayCallback.onCompleted(response.getJSONObject().optJSONArray("data"), response);
                } else if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    public GraphResponse executeAndWait() {
        JSONObject json = new JSONObject();
        try {
            if ("/me/friends".equals(graphPath)) {
                JSONArray friends = new JSONArray();
                for (String id : accessToken.friendIds) {
                    friends.put(new JSONObject().put("id", id));
                }
                json.put("data", friends);
            } else {
                json.put("id", accessToken.userId);
                json.put("name", accessToken.userName);
                json.put("locale", "ko_KR");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new GraphResponse(json);
    }
}
