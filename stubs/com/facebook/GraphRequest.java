// Stand-in for Facebook's Android SDK: the Graph "me" request, answered from the signed-in account.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GraphRequest
{
    public interface GraphJSONObjectCallback
    {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback)
    {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback)
    {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters)
    {
        mParameters = parameters;
    }

    // Answers later on the main thread with the account's id and the asked fields, or none if it has no id
    public void executeAsync()
    {
        Map<String, Object> me = new HashMap<String, Object>();
        me.put("id", mAccessToken.mAccount.getString("id"));
        for (String field : mParameters.getString("fields", "").split(","))
        {
            if (!field.isEmpty()) me.put(field, mAccessToken.mAccount.getString(field));
        }
        new Handler(Looper.getMainLooper()).post(() -> mCallback.onCompleted(me.get("id") == null ? null : new JSONObject(me), new GraphResponse()));
    }
}
