/*
 * Parses a product's JSON. A missing productId throws JSONException, while a missing price gives
 * an empty string. Inventory keys entries by mSku, which is why that field has package access.
 */
package com.jalsavel.simulator.util;

import org.json.JSONException;
import org.json.JSONObject;

// A product's details as the billing service gives them in JSON
public class SkuDetails
{
    final String mSku;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException
    {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
    }

    public String getPrice()
    {
        return mPrice;
    }
}
