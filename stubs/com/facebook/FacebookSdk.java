// Stand-in for Facebook's Android SDK: the sign-in stand-in needs no setup.
package com.facebook;

import android.content.Context;

public final class FacebookSdk
{
    public static void sdkInitialize(Context context)
    {
    }
}
