// Stand-in for Google Play's billing service: answers from a catalogue (product id to price) and never sells.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub
{
    private final Properties mCatalogue;

    public StandInBillingService(Properties catalogue)
    {
        mCatalogue = catalogue;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
        {
            String price = mCatalogue.getProperty(sku);
            // Each entry holds only productId and price; the real service's JSON also carries
            // fields such as title, description and type.
            if (price != null) details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"price\":" + JSONObject.quote(price) + "}");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    // Unpaid: no BUY_INTENT
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 1);
        return answer;
    }

    // ITEM_NOT_OWNED
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return 8;
    }
}
