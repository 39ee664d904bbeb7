/*
 * Parses a purchase's JSON into product id and purchase token. IabHelper builds one only after the
 * signature matched, and consumeAsync sends the token back. A missing field throws JSONException.
 */
package com.jalsavel.simulator.util;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as the billing service gives it in JSON, once its signature is verified
public class Purchase
{
    private final String mSku;
    private final String mToken;

    public Purchase(String json) throws JSONException
    {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getSku()
    {
        return mSku;
    }

    public String getToken()
    {
        return mToken;
    }
}
