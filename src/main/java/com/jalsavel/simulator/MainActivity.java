/*
 * Runs a Cordova web app full-screen and acts as its native bridge. A custom WebView client
 * catches fixed command URLs that the page navigates to, and each one starts a Facebook login, a
 * Google Play in-app purchase or a price query. Results go back into the page by loading
 * javascript: URLs that call page functions such as saveFBData, setPriceList, buyPremium and
 * openPaymentCheck. The last purchase's token, SKU and leagues, plus two flags, are kept in
 * private SharedPreferences so they outlive the process. onStop marks the app as backgrounded, and
 * onResume then either resends the stored purchase for checking or discards it and refreshes
 * prices.
 */
package com.jalsavel.simulator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.jalsavel.simulator.util.IabHelper;
import com.jalsavel.simulator.util.IabResult;
import com.jalsavel.simulator.util.Inventory;
import com.jalsavel.simulator.util.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity
{
    // Preferences
    private SharedPreferences mSharedPreferences;
    /**
     * Name of the private preferences file; the key constants below all address entries inside it.
     */
    private static final String PREFS = "PREFS";
    /**
     * Key for the SKU of the last successful purchase; written in the purchase listener, removed
     * by clearToken, read by revalidatePurchase.
     */
    private static final String PRODUCTID = "productID";
    /**
     * Key for the purchase token, with the same writers and readers as PRODUCTID.
     */
    private static final String TOKEN = "purchaseToken";
    /**
     * Key for the backgrounded flag: set true in every onStop and set back to false only on the
     * onResume path that finds no pending validation.
     */
    private static final String BACKGROUND = "fromBackground";
    /**
     * Key for the leagues text that was stored with the last purchase.
     */
    private static final String LEAGUES = "selectedLeagues";
    /**
     * Key for the pending-validation flag. It is true after the page reports a failed backend
     * check; while true, new purchases are refused, and revalidatePurchase resets it once the
     * check has been resent.
     */
    private static final String VALIDATE = "validatePurchase";
    /**
     * Leagues text cut from the most recent purchase command URL; the purchase listener reads it
     * later, so only the latest command's value is sent and stored.
     */
    private String mSelectedLeagues;

    // Facebook
    private CallbackManager mCallbackManager;

    // Google Inapp Purchase
    private IabHelper mHelper;
    /**
     * Passed to the IabHelper constructor in onCreate.
     */
    private String mBase64EncodedPublicKey;
    /**
     * Order matters: the SKU at index i has its price published under the key i+1.
     */
    private List<String> mAdditionalSkuList;
    /**
     * Filled by the inventory listener and reused across queries, so each query overwrites the
     * same keys "1" to "12".
     */
    private JSONObject mPriceListJson;
    /**
     * Set to true as soon as the setup listener runs, whatever its result; until then onResume
     * skips the price refresh.
     */
    private Boolean isIABSetup;

    // Static Product IDs
    // 1 - Weekendticket
    // 2 - 5-Days-Ticket
    // 3 - Timeticket
    // 4 - Seasonticket
    private static final String SKU_P11 = "com.jalsavel.simulator.p11";
    /**
     * SKU pXY pairs with command p_XY and switch case XY, where X is the ticket type listed above
     * and Y is the number shown in the logs.
     */
    private static final String SKU_P12 = "com.jalsavel.simulator.p12";
    private static final String SKU_P13 = "com.jalsavel.simulator.p13";
    private static final String SKU_P21 = "com.jalsavel.simulator.p21";
    private static final String SKU_P22 = "com.jalsavel.simulator.p22";
    private static final String SKU_P23 = "com.jalsavel.simulator.p23";
    private static final String SKU_P31 = "com.jalsavel.simulator.p31";
    private static final String SKU_P32 = "com.jalsavel.simulator.p32";
    private static final String SKU_P33 = "com.jalsavel.simulator.p33";
    private static final String SKU_P41 = "com.jalsavel.simulator.p41";
    private static final String SKU_P42 = "com.jalsavel.simulator.p42";
    private static final String SKU_P43 = "com.jalsavel.simulator.p43";


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set to false before the asynchronous setup starts, because onResume can run before the
        // setup listener fires.
        this.isIABSetup = false;

        // Get Shared Preferences
        mSharedPreferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // Static Product IDs
        mAdditionalSkuList = new ArrayList<String>();
        // With this order, SKU_P11 is priced under key "1" and SKU_P43 under key "12".
        mAdditionalSkuList.add(SKU_P11);
        mAdditionalSkuList.add(SKU_P12);
        mAdditionalSkuList.add(SKU_P13);
        mAdditionalSkuList.add(SKU_P21);
        mAdditionalSkuList.add(SKU_P22);
        mAdditionalSkuList.add(SKU_P23);
        mAdditionalSkuList.add(SKU_P31);
        mAdditionalSkuList.add(SKU_P32);
        mAdditionalSkuList.add(SKU_P33);
        mAdditionalSkuList.add(SKU_P41);
        mAdditionalSkuList.add(SKU_P42);
        mAdditionalSkuList.add(SKU_P43);

        // Prices List as JSON
        mPriceListJson = new JSONObject();

        // Disable title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Disable status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // enable file scheme cookies in webview
        try
        {
            // Any Throwable from this static call is swallowed so start-up continues on platforms
            // where it fails.
            CookieManager.setAcceptFileSchemeCookies(true);
        }
        catch (Throwable ignore) {}

        // Runs before the callback manager is created and before any login command can arrive.
        FacebookSdk.sdkInitialize(getApplicationContext());

        // public key for in-app billing
        this.mBase64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuznxadS7kWQoh1fZxk0WaLmNZjJa/iKD7xxb/XAaYLbrPeh4UoQvOgv4PuKxrCsFHoDbGUedeJXVBWD50/SEhryKPh8PhKfhFp7KC2Bc9CQIl5+RvEx+UyNe8UJIvJrVoFXe1Z20v3ca7qxgn41JNuZA6oiaWXht5K4ZaVTagJioP2jbtDJesa4P1ejM13Zlu8ddDGucWv/xA4YLfH2p2G5NEmw6LM6VrXxjbLQHJ9g4BUDxTGRJcKenTHrlAXi6L28JVJdDTcgZipG5kcfible+Zng/8KyELAoXRZJzCf9S680oic633FXOC3/hdl71qOjrYx5wHHxRmNCVHXZ7hQIDAQAB";

        // load launchUrl for start
        this.loadUrl(launchUrl);

        // Init Facebook Callback Manager
        mCallbackManager = CallbackManager.Factory.create();

        // Use own WebViewClient to intercept the command URLs from the web side
        SystemWebViewEngine systemWebViewEngine = (SystemWebViewEngine) this.appView.getEngine();
        // The engine's view is cast to a WebView and given myWebViewClient, so every navigation
        // passes through the command matching below.
        WebView webView = (WebView) systemWebViewEngine.getView();
        webView.setWebViewClient(new myWebViewClient(systemWebViewEngine));

        // create Google inapp helper
        Log.d(TAG, "Creating IAB helper.");
        // The helper is usable only after the setup listener below has been called.
        mHelper = new IabHelper(this, mBase64EncodedPublicKey);

        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        // Runs asynchronously: it marks setup as done and queries the details of all twelve SKUs;
        // the answer goes to mQueryFinishedListener, which pushes the prices to the page.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                isIABSetup = true;

                // A failed setup is only logged; the inventory query below still runs.
                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up In-app Billing: " + result);
                }
                // query the inventory to get the prices
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(true, mAdditionalSkuList, mQueryFinishedListener);
            }
        });
    }


    /**
     * Matches command URLs and passes every navigation, matched or not, on to SystemWebViewClient.
     */
    public class myWebViewClient extends SystemWebViewClient
    {

        public myWebViewClient(SystemWebViewEngine systemWebViewEngine)
        {
            super(systemWebViewEngine);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // After a match, url is set to "", so none of the later checks can match again and the
            // parent receives the empty string instead of the command URL.
            if (url.equals("https://app.example/fb_login/"))
            {
                url = "";

                // Facebook
                List<String> permissionNeeds = Arrays.asList("public_profile", "email");

                // Login starts first, and then a new callback is registered on the shared
                // mCallbackManager on every login command; the result reaches that callback
                // through onActivityResult.
                LoginManager.getInstance().logInWithReadPermissions(MainActivity.this, permissionNeeds);

                LoginManager.getInstance().registerCallback(mCallbackManager,
                        new FacebookCallback<LoginResult>()
                        {
                            @Override
                            public void onSuccess(LoginResult loginResult)
                            {
                                Log.d("FBLogin", "SUCCESS");

                                // Kept final so the Graph callback below can put it into the page
                                // call.
                                final String accessToken = loginResult.getAccessToken().getToken();

                                GraphRequest request = GraphRequest.newMeRequest(
                                        loginResult.getAccessToken(),
                                        new GraphRequest.GraphJSONObjectCallback()
                                        {
                                            @Override
                                            public void onCompleted(
                                                    JSONObject object,
                                                    GraphResponse response)
                                            {
                                                // When the Graph request returns no object, nothing
                                                // is sent to the page.
                                                if (object == null) return;
                                                // optString gives "" for a missing field, so the
                                                // page gets an empty email when none is returned.
                                                loadUrl("javascript:saveFBData(\"" + accessToken + "\",\"" + object.optString("id") + "\", \"" + object.optString("email") + "\")");
                                            }
                                        });

                                Bundle parameters = new Bundle();
                                // Asks for name and email, but only id and email are passed on to
                                // the page.
                                parameters.putString("fields", "name,email");
                                request.setParameters(parameters);
                                request.executeAsync();
                            }

                            @Override
                            public void onCancel()
                            {
                                // Cancel and error are only logged; the page gets no answer in
                                // either case.
                                Log.e("FBLogin", "facebook login canceled");
                            }

                            @Override
                            public void onError(FacebookException e)
                            {
                                Log.e("FBLogin", "facebook login failed error");
                            }
                        });
            }

            // Google Inapp Purchases
            if (url.contains("https://app.example/p_11/go/") || url.contains("https://app.example/p_12/go/") || url.contains("https://app.example/p_13/go/") ||
                url.contains("https://app.example/p_21/go/") || url.contains("https://app.example/p_22/go/") || url.contains("https://app.example/p_23/go/") ||
                url.contains("https://app.example/p_31/go/") || url.contains("https://app.example/p_32/go/") || url.contains("https://app.example/p_33/go/") ||
                url.contains("https://app.example/p_41/go/") || url.contains("https://app.example/p_42/go/") || url.contains("https://app.example/p_43/go/"))
            {
                // the payment number stands at 22..24, the selected leagues follow from 28 on
                int paymentNr = Integer.parseInt(url.substring(22, 24));

                // The host prefix is 20 characters long, so indices 22 and 23 are the two digits
                // after "p_" (for p_32, the text "32", which selects case 32), indices 24 to 27
                // hold "/go/", and everything from 28 to the end, possibly empty, is the leagues
                // text. These offsets hold only when the URL begins with the prefix.
                mSelectedLeagues = url.substring(28, url.length());

                url = "";

                // make sure no old validation token exists
                if (mSharedPreferences.getBoolean(VALIDATE, false))
                {
                    // A new purchase is refused while a failed validation is pending, and the user
                    // sees only a toast; mSelectedLeagues has already been overwritten.
                    Toast.makeText(MainActivity.this, "Error - Last purchase not validated", Toast.LENGTH_LONG).show();
                }
                else
                {
                    switch (paymentNr)
                    {
                        // Every case starts the Play purchase flow for its SKU with request code
                        // 10001 and an empty payload; the outcome arrives in
                        // mPurchaseFinishedListener.
                        case 11:
                            Log.d(TAG, "Buy Weekendticket 1");
                            mHelper.launchPurchaseFlow(MainActivity.this, SKU_P11, 10001, mPurchaseFinishedListener, "");
                            break;
                        case 12:
                            Log.d(TAG, "Buy Weekendticket 2");
                            mHelper.launchPurchaseFlow(MainActivity.this, SKU_P12, 10001, mPurchaseFinishedListener, "");
                            break;
                        case 13:
                            Log.d(TAG, "Buy Weekendticket 3");
                            mHelper.launchPurchaseFlow(MainActivity.this, SKU_P13, 10001, mPurchaseFinishedListener, "");
                            break;
                        case 21:
                            Log.d(TAG, "Buy 5-Days-Ticket 1");
                            mHelper.launchPurchaseFlow(MainActivity.this, SKU_P21, 10001, mPurchaseFinishedListener, "");
                            break;
                        case 22:
                            Log.d(TAG, "Buy 5-Days-Ticket 2");
                            mHelper.launchPurchaseFlow(MainActivity.this, SKU_P22, 10001, mPurchaseFinishedListener, "");
                            break;
                        case 23:
                            Log.d(TAG, "Buy 5-Days-Ticket 3");
                            mHelper.launchPurchaseFlow(MainActivity.this, SKU_P23, 10001, mPurchaseFinishedListener, "");
                            break;
                        case 31:
                            Log.d(TAG, "Buy Timeticket 1");
                            mHelper.launchPurchaseFlow(MainActivity.this, SKU_P31, 10001, mPurchaseFinishedListener, "");
                            break;
                        case 32:
                            Log.d(TAG, "Buy Timeticket 2");
                            mHelper.launchPurchaseFlow(MainActivity.this, SKU_P32, 10001, mPurchaseFinishedListener, "");
                            break;
                        case 33:
                            Log.d(TAG, "Buy Timeticket 3");
                            mHelper.launchPurchaseFlow(MainActivity.this, SKU_P33, 10001, mPurchaseFinishedListener, "");
                            break;
                        case 41:
                            Log.d(TAG, "Buy Seasonticket 1");
                            mHelper.launchPurchaseFlow(MainActivity.this, SKU_P41, 10001, mPurchaseFinishedListener, "");
                            break;
                        case 42:
                            Log.d(TAG, "Buy Seasonticket 2");
                            mHelper.launchPurchaseFlow(MainActivity.this, SKU_P42, 10001, mPurchaseFinishedListener, "");
                            break;
                        case 43:
                            Log.d(TAG, "Buy Seasonticket 3");
                            mHelper.launchPurchaseFlow(MainActivity.this, SKU_P43, 10001, mPurchaseFinishedListener, "");
                            break;
                    }
                }
            }

            // Handle Errors
            if (url.equals("https://app.example/payment_failed/"))
            {
                Log.e(TAG, "Error while validating Token with Backend");
                url = "";

                // Set SharedPreference to true, because something failed
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                // commit writes synchronously, so the flag survives a process kill. The next
                // resume after a stop then resends the stored purchase, and new purchases stay
                // blocked until that happens.
                editor.putBoolean(VALIDATE, true);
                editor.commit();
            }

            if (url.equals("https://app.example/payment_failed_token/"))
            {
                // The backend reports that this token was already used, so the stored purchase
                // data is dropped; VALIDATE keeps whatever value it had.
                Log.e(TAG, "Error Token already in use");
                url = "";

                // token can't be used anymore, so delete it
                clearToken();
            }

            // Load Prices
            if (url.equals("https://app.example/payment_prices/"))
            {
                url = "";
                // Prices can be refreshed on demand; the result reaches the page through
                // setPriceList.
                mHelper.queryInventoryAsync(true, mAdditionalSkuList, mQueryFinishedListener);
            }

            // URLs that match no command reach the parent unchanged.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    // Listener that's called when we finish querying the inventory and prices
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            // On failure, nothing is sent to the page and flagEndAsync is not called.
            if (result.isFailure()) return;

            // collect the price of each product
            for (int i = 0; i < mAdditionalSkuList.size(); i++)
            {
                try
                {
                    // For i = 0 this puts SKU_P11's price under "1"; for i = 11 it puts SKU_P43's
                    // price under "12". A JSONException for one product is printed and the loop
                    // moves on to the next.
                    mPriceListJson.put(String.valueOf(i + 1), inventory.getSkuDetails(mAdditionalSkuList.get(i)).getPrice());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "Finished InventoryQuery");
            // The prices are sent even if some entries could not be put.
            sendPrices();

            if (mHelper != null) mHelper.flagEndAsync();
        }
    };

    // Send Prices to JS side via URL
    public void sendPrices()
    {
        // The whole object goes over as JSON text inside single quotes, so the page sees a call
        // such as setPriceList('{"1":"…"}').
        loadUrl("javascript:setPriceList('" + mPriceListJson.toString() + "')");
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // A failure is only logged, and nothing is stored or sent. On success, the page's
            // buyPremium receives the platform, token, environment, SKU and the leagues quoted by
            // jsString.
            if (result.isFailure())
            {
                Log.e(TAG, "Error purchasing: " + result);
            }

            else
            {
                // successful purchase
                loadUrl("javascript:buyPremium(\"android\",\"" + purchase.getToken() + "\", \"production\", \"" + purchase.getSku() + "\", " + jsString(mSelectedLeagues) + ")");

                Log.d(TAG, "Purchase successful");

                // save token, sku and mSelectedLeagues for future validation
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                // Token, SKU and leagues are stored before consumption so revalidatePurchase can
                // resend exactly this purchase if the page later reports that its check failed.
                editor.putString(TOKEN, purchase.getToken());
                editor.putString(PRODUCTID, purchase.getSku());
                editor.putString(LEAGUES, mSelectedLeagues);
                editor.commit();

                // consume
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);

                // Consumption has just been requested for the purchase; its result is handled in
                // mConsumeFinishedListener.
                if (mHelper != null) mHelper.flagEndAsync();
            }
        }
    };

    // Callback for when a purchase is consumed
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            Log.d(TAG, "Start consumption flow.");

            // Either outcome is only logged; the stored purchase data does not change.
            if (result.isSuccess())
            {
                Log.d(TAG, "Consumption successful. Provisioning.");
            }
            else
            {
                Log.e(TAG, "Error while consuming: " + result);
            }

            Log.d(TAG, "End consumption flow.");

            if (mHelper != null) mHelper.flagEndAsync();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Facebook's callback manager gets the result first, and the billing helper (request
        // 10001) sees it only if Facebook did not handle it; only results neither claims reach
        // super.
        if (!mCallbackManager.onActivityResult(requestCode, resultCode, data)&&
            !mHelper.handleActivityResult(requestCode, resultCode, data))
        { // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    // check if we need to validate a token
    @Override
    protected void onResume()
    {
        // BACKGROUND lives in preferences, so a true value left by an earlier run also triggers
        // this block on the first resume after a restart.
        super.onResume();

        // if boolean in SharedPreferences is set and the app was in the Background --> check if a token should be valid
        if (mSharedPreferences.getBoolean(BACKGROUND, false))
        {
            // if boolean in SharedPreferences is set for valid token --> validate token
            if (mSharedPreferences.getBoolean(VALIDATE, false))
            {
                // call revalidatePurchase with delay so WebView has time to start
                revalidatePurchase();
            }
            // if boolean in SharedPreferences is not set for valid token --> no validation necessary
            else
            {
                // call clearToken and reset SharedPreference boolean
                clearToken();

                // we came back from background --> so update prices
                if (isIABSetup) mHelper.queryInventoryAsync(true, mAdditionalSkuList, mQueryFinishedListener);

                // BACKGROUND is reset only on this branch. After a revalidation it stays true, so
                // the next resume, now finding VALIDATE false, clears the stored purchase and
                // refreshes prices.
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putBoolean(BACKGROUND, false);
                editor.commit();
            }
        }
    }

    // Initiates new check of Purchase
    public void revalidatePurchase()
    {
        // The Handler is created in onResume on the main thread, so the runnable runs there 10000
        // ms later.
        Log.d(TAG, "Try new Validation of Purchase");
        new Handler().postDelayed(new Runnable()
        {
            public void run() {
                Log.d(TAG, "Waited 10s for WebView to load");
                // Missing preference values read as null: token and SKU then appear as the text
                // null inside the quotes, and the leagues become the JS string "null".
                loadUrl("javascript:openPaymentCheck(\"android\",\"" + mSharedPreferences.getString(TOKEN, null) + "\", \"production\", \"" + mSharedPreferences.getString(PRODUCTID, null) + "\", " + jsString(mSharedPreferences.getString(LEAGUES, null)) + ")");

                // reset SharedPreference for valid token checks
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                // VALIDATE is reset as soon as the check has been sent, whatever its outcome; only
                // another payment_failed command from the page sets it again.
                editor.putBoolean(VALIDATE, false);
                editor.commit();
            }
        }, 10000);
    }

    // Builds a double-quoted JavaScript string literal for use inside a javascript: URL
    private static String jsString(String value)
    {
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }

    public void clearToken()
    {
        // Also called when the backend reports that the token is already in use. Putting null
        // removes the key, so later reads return their default null.
        Log.d(TAG, "No Purchase Validation necessary");

        // Delete token, product and leagues from SharedPreferences
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(TOKEN, null);
        editor.putString(PRODUCTID, null);
        editor.putString(LEAGUES, null);
        editor.commit();
    }


    // If the App goes to Background --> set Boolean
    @Override
    protected void onStop()
    {
        super.onStop();
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Every stop sets the flag, and the next onResume acts on it.
        editor.putBoolean(BACKGROUND, true);
        editor.commit();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // After dispose, mHelper is null, so a purchase result that arrives later returns early
        // and the other listeners skip flagEndAsync.
        super.onDestroy();

        if (mHelper != null)
        {
            mHelper.dispose();
        }
        mHelper = null;
    }

}
