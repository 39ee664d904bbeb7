/*
 * Maps product id to SkuDetails as IabHelper's query fills it. A repeated id replaces the earlier
 * entry, and an unknown id gives null.
 */
package com.jalsavel.simulator.util;

import java.util.HashMap;
import java.util.Map;

// The product details that a query of the billing service found
public class Inventory
{
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

    void addSkuDetails(SkuDetails details)
    {
        mSkuMap.put(details.mSku, details);
    }

    public SkuDetails getSkuDetails(String sku)
    {
        return mSkuMap.get(sku);
    }
}
