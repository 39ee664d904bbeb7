/*
 * Binds to Google Play's in-app billing service, then runs product queries, purchases and consumes
 * for one app, and checks each purchase's signature against the app's RSA public key. startSetup
 * must come first. Until its connection arrives, every call fails with IABHELPER_REMOTE_EXCEPTION
 * through service(). mAsyncOperation holds the name of the one operation in progress: beginAsync
 * sets it and flagEndAsync clears it, so a second call meanwhile is refused with
 * IABHELPER_ASYNC_IN_PROGRESS. Queries and consumes run on a worker thread and answer on the main
 * thread, while a purchase is split between launchPurchaseFlow and handleActivityResult, which
 * share mRequestCode and mPurchaseListener.
 */
package com.jalsavel.simulator.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONException;

// In-app billing through Google Play's billing service (API 3): one asynchronous operation at a time
public class IabHelper
{
    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // Response codes of the billing service, and the helper's own failures
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Negative codes are the helper's own. IabResult.isSuccess treats every code but 0 as a
     * failure, so these all read as failures.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_ASYNC_IN_PROGRESS = -1008;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Key of the response code both in the service's answer Bundles and in the Intent returned by
     * the purchase screen.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context mContext;
    private final String mBase64PublicKey;
    /**
     * runAsync posts finished work through this handler, so query and consume listeners always run
     * on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Null when idle, otherwise the name used in refusal messages, e.g. "consume".
     */
    private String mAsyncOperation;
    /**
     * Set only once the purchase screen has actually started; handleActivityResult accepts an
     * answer only when its request code matches and the listener is still non-null.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey)
    {
        // Binding and unbinding both go through this one application context, so dispose unbinds
        // from the same context that bound.
        mContext = context.getApplicationContext();
        mBase64PublicKey = base64PublicKey;
    }

    /**
     * The listener is called exactly once per successful bind, when the connection arrives; if
     * bindService refuses, it is called before startSetup returns.
     */
    public void startSetup(OnIabSetupFinishedListener listener)
    {
        mServiceConn = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try
                {
                    // service() throws when asInterface gave null, so that case also ends as
                    // IABHELPER_REMOTE_EXCEPTION rather than a NullPointerException.
                    int response = service().isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // The service's code is passed on unchanged: 0 means inapp billing is
                    // supported, and any other value makes the result a failure.
                    result = new IabResult(response, "Billing setup");
                }
                catch (RemoteException e)
                {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Setup failed: " + e.getMessage());
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Later calls then fail through service() until a new connection arrives; the
                // setup listener is not called again.
                mService = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // On refusal the connection is dropped, so that dispose does not try to unbind a
        // connection that never bound.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
        {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service unavailable"));
        }
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, QueryInventoryFinishedListener listener)
    {
        // The same object is filled by the worker and handed to the listener. When querySkuDetails
        // is false it stays empty, and purchases are never queried here.
        final Inventory inventory = new Inventory();
        runAsync("refresh inventory", () -> querySkuDetails ? querySkuDetails(skus, inventory) : new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed"),
                result -> listener.onQueryInventoryFinished(result, inventory));
    }

    private IabResult querySkuDetails(List<String> skus, Inventory inventory) throws RemoteException, JSONException
    {
        Bundle query = new Bundle();
        // putStringArrayList needs an ArrayList, hence the copy. A null list throws on the worker
        // thread, and runAsync reports that as a failed refresh.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service().getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        // On a non-zero code the inventory stays empty and the service's code becomes the result.
        if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error refreshing inventory");

        // A missing DETAILS_LIST or a bad JSON entry throws. runAsync turns that into
        // IABHELPER_REMOTE_EXCEPTION, and any details added before the bad entry stay in the
        // inventory.
        for (String json : details.getStringArrayList("DETAILS_LIST"))
        {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed");
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
    {
        // Unlike query and consume, this runs on the caller's thread, so a refusal or a failure
        // reaches the listener before launchPurchaseFlow returns.
        IabResult refused = beginAsync("launchPurchaseFlow");
        if (refused != null)
        {
            listener.onIabPurchaseFinished(refused, null);
            return;
        }
        IabResult failure;
        try
        {
            Bundle buy = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK)
            {
                PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                // Stored before the screen starts, so its answer finds them. The operation stays
                // in progress until handleActivityResult ends it.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy " + sku);
        }
        catch (RemoteException | IntentSender.SendIntentException e)
        {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Purchase failed: " + e.getMessage());
        }
        // Every failed start ends the operation here, so the next call is not refused.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    // Takes the answer of the purchase screen; false when it is not for the purchase in progress
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning false leaves the pending purchase untouched. With 10001 pending, an answer for
        // 10002 is ignored and a later 10001 still matches.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Ended before the listener runs, so the listener can start another operation.
        flagEndAsync();

        // When the RESPONSE_CODE extra is missing it counts as 0; when there is no data at all the
        // code becomes IABHELPER_BAD_RESPONSE.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        Purchase purchase = null;
        // This default remains only when the result is OK with code 0 but verify fails, which
        // includes a missing data or signature extra.
        IabResult result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
        // Cancellation is checked first, so it wins over whatever response code came with it.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled");
        }
        else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK)
        {
            // A failure never carries the success code: for example, RESULT_FIRST_USER with
            // response 0 gives IABHELPER_BAD_RESPONSE, while response 7 is passed on as 7.
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Purchase failed");
        }
        else if (verify(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"))) try
        {
            // Parsed only after the signature matched. A missing productId or purchaseToken gives
            // IABHELPER_BAD_RESPONSE.
            purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
        }
        catch (JSONException e)
        {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data");
        }
        // The purchase is non-null only in the success case.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    // The purchase data must be signed (SHA1withRSA) with the key that belongs to the app's public key
    private boolean verify(String purchaseData, String signature)
    {
        // A missing piece gives false, which handleActivityResult reports as
        // IABHELPER_VERIFICATION_FAILED.
        if (purchaseData == null || signature == null) return false;
        try
        {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The key is decoded on every call as an X.509 public key. A malformed key string
            // throws either IllegalArgumentException or a GeneralSecurityException, both of which
            // give false, so then every purchase fails verification.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mBase64PublicKey, Base64.DEFAULT))));
            // The bytes must be exactly those that were signed; the tests also sign the UTF-8
            // bytes.
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            return false;
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
    {
        runAsync("consume", () -> {
            // A null purchase throws here on the worker thread, and runAsync reports it as a
            // failed consume.
            int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
        }, result -> listener.onConsumeFinished(purchase, result));
    }

    /**
     * Clearing this while work is still running lets a second operation start alongside the first.
     */
    public void flagEndAsync()
    {
        mAsyncOperation = null;
    }

    public void dispose()
    {
        // The connection is cleared afterwards, so a second dispose does nothing.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
    }

    /**
     * Every service call goes through here, so a missing connection becomes a RemoteException,
     * which the callers already catch.
     */
    private IInAppBillingService service() throws RemoteException
    {
        if (mService == null) throw new RemoteException("Billing service not connected");
        return mService;
    }

    // Returns the refusal when another operation is in progress
    private IabResult beginAsync(String operation)
    {
        // A refused call leaves the running operation's name in place, e.g. "Can't start consume
        // while refresh inventory is in progress".
        if (mAsyncOperation != null)
        {
            return new IabResult(IABHELPER_ASYNC_IN_PROGRESS, "Can't start " + operation + " while " + mAsyncOperation + " is in progress");
        }
        mAsyncOperation = operation;
        return null;
    }

    // Does the work off the main thread, then ends the operation and hands on its result on the main thread
    private void runAsync(String operation, Callable<IabResult> work, Consumer<IabResult> done)
    {
        IabResult refused = beginAsync(operation);
        if (refused != null)
        {
            // Refusals reach the listener synchronously on the caller's thread, not through the
            // main handler.
            done.accept(refused);
            return;
        }
        new Thread(() -> {
            IabResult result;
            try
            {
                result = work.call();
            }
            catch (Exception e)
            {
                // Any exception, including runtime ones such as a NullPointerException, is
                // reported as IABHELPER_REMOTE_EXCEPTION, prefixed with the operation name.
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, operation + " failed: " + e.getMessage());
            }
            final IabResult finished = result;
            mMainHandler.post(() -> {
                // The operation is ended just before the listener runs, so a call made from inside
                // the listener is not refused.
                flagEndAsync();
                done.accept(finished);
            });
        }).start();
    }
}
