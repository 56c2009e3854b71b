// Stand-in for the Facebook SDK's GraphRequest: the "me" request answers with the token's user id.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void executeAsync() {
        JSONObject profile = null;
        if (token != null) {
            try {
                // The profile holds only the id and needs no network call, while the Graph API
                // returns the fields asked for.
                profile = new JSONObject().put("id", token.getUserId());
            } catch (JSONException e) {
                profile = null;
            }
        }
        final JSONObject object = profile;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(object, new GraphResponse(object));
                }
            }
        });
    }
}
