// Stand-in for Facebook's Android SDK: opens the login screen and turns its answer into a sign-in outcome.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager
{
    public static final int LOGIN_REQUEST_CODE = 0xface;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance()
    {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
    {
        // Sends an intent for whatever activity answers this action, where the SDK opens its own
        // login activity or the browser.
        Intent login = new Intent("com.facebook.login.LOGIN").putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(login, LOGIN_REQUEST_CODE);
    }

    // The login screen answers with "access_token" and the account's "id", "name" and "email"
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
    {
        callbackManager.register(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            String token = data == null ? null : data.getStringExtra("access_token");
            if (resultCode == Activity.RESULT_CANCELED) callback.onCancel();
            else if (resultCode == Activity.RESULT_OK && token != null) callback.onSuccess(new LoginResult(new AccessToken(token, data.getExtras())));
            else callback.onError(new FacebookException("Login failed"));
        });
    }
}
