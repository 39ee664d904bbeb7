/*
 * Robolectric tests that drive MainActivity as its web page would, by sending URLs to its
 * WebViewClient through Start.navigate. They then check the javascript: URLs it loads back, its
 * shared preferences, toasts, logs and started screens. Each launch installs a billing service
 * behind Google Play's bind intent first, so the IabHelper inside the activity reaches a local
 * binder. Start.settle pumps the main looper between steps so the helper's worker results arrive.
 * One test drives IabHelper directly to check signature verification.
 */
package com.jalsavel.simulator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.WebView;

import com.android.vending.billing.StandInBillingService;
import com.jalsavel.simulator.util.IabHelper;
import com.jalsavel.simulator.util.IabResult;
import com.jalsavel.simulator.util.Purchase;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static final String SITE = "https://app.example/";
    /**
     * A static list shared with Start. launch clears it, so indexes count from the current
     * activity's first load.
     */
    private final List<String> loaded = Start.RecordingWebView.loaded;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SharedPreferences prefs;

    // Paid, for the tests alone: the billing stand-in opens a purchase screen
    static class PaidBilling extends StandInBillingService
    {
        PaidBilling() throws IOException
        {
            super(Start.catalogue());
        }

        /**
         * The answer has no RESPONSE_CODE. Bundle.getInt then gives 0, so IabHelper takes it as OK
         * and starts the screen, which Robolectric records instead of showing.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
        {
            Bundle answer = new Bundle();
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    }

    // Launches MainActivity with the billing stand-in, or with the given one
    private void launch(StandInBillingService billing) throws Exception
    {
        loaded.clear();
        // Installed before the activity is built, so the bind made during setup reaches this
        // service.
        Start.installBilling(billing != null ? billing : new StandInBillingService(Start.catalogue()));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets the billing setup and the price query finish before the test's assertions.
        Start.settle();
        prefs = activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
    }

    private String last()
    {
        // Throws when nothing has been loaded yet.
        return loaded.get(loaded.size() - 1);
    }

    private static boolean logged(String prefix)
    {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(prefix));
    }

    private static Intent purchaseAnswer(String data, String signature)
    {
        return new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    /**
     * Uses the same algorithm, UTF-8 bytes and Base64 as IabHelper.verify, so only the key decides
     * whether verification passes.
     */
    private static String sign(KeyPair keys, String data) throws Exception
    {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Test
    public void startLoadsLaunchUrlAndSendsPricesInProductOrder() throws Exception
    {
        launch(null);

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Id 100 is the same view that Start.navigate drives.
        WebView webView = activity.findViewById(100);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof MainActivity.myWebViewClient);
        assertEquals(SITE, loaded.get(0));
        // Strips the JavaScript call around the JSON argument.
        JSONObject json = new JSONObject(loaded.get(1).replace("javascript:setPriceList('", "").replace("')", ""));
        Properties catalogue = Start.catalogue();
        assertEquals(12, json.length());
        for (int i = 0; i < 12; i++)
        {
            // Entry i+1 should be product p(i/3+1)(i%3+1): i=0 gives p11, i=2 gives p13, i=3 gives
            // p21, and i=11 gives p43.
            assertEquals(catalogue.getProperty("com.jalsavel.simulator.p" + (i / 3 + 1) + (i % 3 + 1)), json.getString(String.valueOf(i + 1)));
        }
    }

    @Test
    public void purchaseScreenAnswerMustBeSignedWithTheAppsKeyAndPendingValidationRefusesTheNext() throws Exception
    {
        launch(new PaidBilling());
        // The page asks for product p21 with leagues 1,7, and the activity is expected to start
        // the purchase screen with request code 10001.
        Start.navigate(activity, SITE + "p_21/go/1,7");
        ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(10001, screen.requestCode);

        String data = "{\"productId\":\"com.jalsavel.simulator.p21\",\"purchaseToken\":\"tok\"}";
        // The data is signed with a key that is not the app's, so verification fails: an error is
        // logged and buyPremium is never called.
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        activity.onActivityResult(10001, Activity.RESULT_OK, purchaseAnswer(data, sign(other, data)));
        Start.settle();
        assertTrue(logged("Error purchasing"));
        assertFalse(loaded.stream().anyMatch(url -> url.startsWith("javascript:buyPremium")));

        Start.navigate(activity, SITE + "payment_failed/");
        // After a failed payment the activity flags the purchase for validation and should refuse
        // the next purchase with a toast, starting no new screen.
        assertTrue(prefs.getBoolean("validatePurchase", false));
        Start.navigate(activity, SITE + "p_22/go/3");
        assertEquals("Error - Last purchase not validated", ShadowToast.getTextOfLatestToast());
        // assertSame proves no second IntentSender request was made.
        assertSame(screen, shadowOf(activity).getLastIntentSenderRequest());

        controller.pause().stop().destroy();
        // Destroying the activity must unbind the billing connection exactly once.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void helperTurnsOnlyDataSignedWithItsKeyIntoAPurchase() throws Exception
    {
        Start.installBilling(new PaidBilling());
        // A plain Activity host is enough, because the helper only needs something to start the
        // IntentSender.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // getEncoded gives the X.509 form that IabHelper decodes with X509EncodedKeySpec.
        IabHelper helper = new IabHelper(host, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        // settle lets onServiceConnected run, after which service() has a connection.
        helper.startSetup(result -> { });
        Start.settle();
        String data = "{\"productId\":\"com.jalsavel.simulator.p11\",\"purchaseToken\":\"tok\"}";
        Purchase[] purchase = new Purchase[1];
        IabResult[] result = new IabResult[1];
        IabHelper.OnIabPurchaseFinishedListener listener = (r, p) -> { result[0] = r; purchase[0] = p; };

        helper.launchPurchaseFlow(host, "com.jalsavel.simulator.p11", 10001, listener, "");
        // The wrong request code is ignored and leaves the purchase pending, so 10001 still
        // matches on the next line.
        assertFalse(helper.handleActivityResult(10002, Activity.RESULT_OK, purchaseAnswer(data, sign(keys, data))));
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, purchaseAnswer(data, sign(keys, data))));
        assertEquals("com.jalsavel.simulator.p11", purchase[0].getSku());
        assertEquals("tok", purchase[0].getToken());

        // Not refused, because handleActivityResult ended the first operation.
        helper.launchPurchaseFlow(host, "com.jalsavel.simulator.p11", 10001, listener, "");
        // The data is changed after signing, so the signature no longer matches: the listener gets
        // a failure and a null purchase.
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, purchaseAnswer(data.replace("tok", "tok2"), sign(keys, data))));
        assertTrue(result[0].isFailure());
        assertNull(purchase[0]);
    }

    @Test
    public void failedTokenIsClearedAndPricesAreSentAgain() throws Exception
    {
        launch(null);
        // commit writes synchronously, so the values are in place before navigating.
        prefs.edit().putString("purchaseToken", "tok").putString("productID", "p").putString("selectedLeagues", "1").commit();
        Start.navigate(activity, SITE + "payment_failed_token/");
        assertNull(prefs.getString("purchaseToken", null));
        assertNull(prefs.getString("productID", null));
        assertNull(prefs.getString("selectedLeagues", null));

        loaded.clear();
        Start.navigate(activity, SITE + "payment_prices/");
        // The prices are sent again, starting with key "1".
        assertTrue(last().startsWith("javascript:setPriceList('{\"1\""));
    }

    @Test
    public void backFromBackgroundChecksPendingPurchaseTenSecondsLaterOrElseClearsTokenAndSendsPrices() throws Exception
    {
        launch(null);
        prefs.edit().putString("purchaseToken", "tok").putString("productID", "com.jalsavel.simulator.p21").putString("selectedLeagues", "1,7").commit();
        Start.navigate(activity, SITE + "payment_failed/");
        // Going to the background and returning with a pending token should make the activity wait
        // ten seconds, then ask the page to check the payment and clear validatePurchase.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("javascript:openPaymentCheck(\"android\",\"tok\", \"production\", \"com.jalsavel.simulator.p21\", \"1,7\")", last());
        assertFalse(prefs.getBoolean("validatePurchase", true));

        loaded.clear();
        // A second return, after the check has been made, should instead clear the token, send
        // prices and reset fromBackground.
        controller.pause().stop().restart().resume();
        Start.settle();
        assertNull(prefs.getString("purchaseToken", null));
        assertTrue(last().startsWith("javascript:setPriceList("));
        assertFalse(prefs.getBoolean("fromBackground", true));
    }

    @Test
    public void facebookLoginSendsTokenIdAndEmailAndLogsCancel() throws Exception
    {
        launch(null);
        Start.navigate(activity, SITE + "fb_login/");
        // The login screen is expected to ask for public_profile and email.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Arrays.asList("public_profile", "email"), login.intent.getStringArrayListExtra("permissions"));

        loaded.clear();
        // A cancel loads nothing and only logs.
        activity.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
        Start.settle();
        assertTrue(loaded.isEmpty());
        assertTrue(logged("facebook login canceled"));
        // A token without id and email also loads nothing; only all three together reach
        // saveFBData.
        activity.onActivityResult(login.requestCode, Activity.RESULT_OK, new Intent().putExtra("access_token", "T"));
        Start.settle();
        assertTrue(loaded.isEmpty());

        activity.onActivityResult(login.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", "TOKEN").putExtra("id", "ID").putExtra("email", "EMAIL"));
        Start.settle();
        assertEquals("javascript:saveFBData(\"TOKEN\",\"ID\", \"EMAIL\")", last());
    }
}
