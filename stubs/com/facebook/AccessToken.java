// Stand-in for Facebook's Android SDK: the token of a sign-in, with the account (id, name, email) it belongs to.
package com.facebook;

import android.os.Bundle;

public class AccessToken
{
    private final String mToken;
    /**
     * Carries name and email here; the real SDK's AccessToken holds the user id but not these.
     */
    final Bundle mAccount;

    public AccessToken(String token, Bundle account)
    {
        mToken = token;
        mAccount = account;
    }

    public String getToken()
    {
        return mToken;
    }
}
