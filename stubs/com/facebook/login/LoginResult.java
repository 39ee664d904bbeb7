// Stand-in for Facebook's Android SDK: a successful sign-in.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Holds only the token, where the SDK's result also lists the granted and denied permissions.
 */
public class LoginResult
{
    private final AccessToken mAccessToken;

    public LoginResult(AccessToken accessToken)
    {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken()
    {
        return mAccessToken;
    }
}
