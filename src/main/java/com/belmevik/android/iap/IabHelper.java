/*
 * Every query, purchase and consume call goes through the service proxy that startSetup stores on
 * connect, so setup has to have connected before any of them run. Inventory queries and
 * consumption block on the remote service, so queryInventoryAsync and consumeAsync run them on a
 * new thread and post the listener back to the main looper through mMainHandler. A purchase takes
 * two calls: launchPurchaseFlow records a request code and listener, and handleActivityResult
 * later matches them and turns the screen's intent into a Purchase. Store failures come back as
 * the store's codes, and the helper's own failures use the negative IABHELPER_ codes.
 */
package com.belmevik.android.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Reaches the store's in-app billing service (version 3) as an app does on a device: it binds the
 * service, then asks it for billing support, product details, buy intents, owned purchases and
 * consumption. The license key is handed in but no signature is checked here: the game gets the
 * purchase JSON and its signature.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * IabResult.isSuccess treats only 0 as success, so every other code here or from the store
     * counts as failure.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Negative codes the helper reports for failures on its own side: a failed remote call, an
     * unparsable reply, an intent that could not be sent, a cancelled or unknown screen result, or
     * a purchase without a token.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Action and package together select the store's billing service; setting the package makes
     * the intent explicit, which bindService requires on current Android.
     */
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String STORE_PACKAGE = "com.android.vending";
    /**
     * Sent with every call; setup asks whether the store supports this version for in-app items.
     */
    private static final int API_VERSION = 3;

    /**
     * Keys of the Bundles the service returns, and of the query Bundle that getSkuDetails takes.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    /**
     * Built on the main looper, so listener callbacks posted from worker threads always run on the
     * main thread, whichever thread created the helper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; the billing calls read it
     * without a null check, so they need a connected service.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConnection;
    /**
     * The request code and listener of the purchase screen in flight; handleActivityResult matches
     * the code and clears the listener, so each result is delivered once.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // Keeps the application context so that binding and package lookups are not tied to the
        // activity that created the helper.
        mContext = context.getApplicationContext();
    }

    /**
     * Binds the store's billing service. The listener hears once the service answers whether it
     * supports in-app billing, or at once when no store is installed.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Drops the proxy when the service goes away; with BIND_AUTO_CREATE the platform
                // may reconnect later and onServiceConnected sets it again.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Turns the binder into the AIDL proxy and at once asks whether in-app billing is
                // supported for this package; the listener hears that code, and 0 means setup
                // succeeded.
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK)
                            ? "Setup successful." : "Error checking for billing v3 support."));
                } catch (RemoteException e) {
                    // A failed remote call still finishes setup, with the helper's
                    // remote-exception code, so the listener always hears once from a connection.
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        // Resolved before binding: with no matching service, or when bindService refuses, the
        // listener hears code 3 synchronously inside startSetup; otherwise it hears later from
        // onServiceConnected.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services == null || services.isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Queries the owned purchases and, when asked, the details of those and of moreItemSkus. It
     * blocks on the store.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
        Inventory inventory = new Inventory();
        try {
            // A null continuation token asks for owned in-app items from the start.
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            // Throws an IabException with the store's code when RESPONSE_CODE is not 0; a missing
            // code counts as 0.
            checkResponse(owned, "Error refreshing inventory (querying owned items).");
            ArrayList<String> purchases = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            ArrayList<String> skus = new ArrayList<String>();
            // Purchase data and signatures are parallel lists matched by index; each owned sku is
            // collected so that details are also fetched for owned items.
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchases.get(i), signatures.get(i));
                inventory.addPurchase(purchase);
                skus.add(purchase.getSku());
            }

            if (querySkuDetails) {
                if (moreItemSkus != null) {
                    for (String sku : moreItemSkus) {
                        // Merges extra skus without duplicates: owned [a] plus moreItemSkus [a, c]
                        // queries [a, c].
                        if (!skus.contains(sku)) skus.add(sku);
                    }
                }
                // When nothing is owned and no extras were given, no details request is sent and
                // the inventory holds no SkuDetails.
                if (!skus.isEmpty()) {
                    Bundle query = new Bundle();
                    query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
                    Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                    checkResponse(details, "Error refreshing inventory (querying prices of items).");
                    for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
                        inventory.addSkuDetails(new SkuDetails(json));
                    }
                }
            }
        } catch (RemoteException e) {
            // Both failures become IabException so callers handle a single type; the JSON case
            // comes from Purchase parsing each purchase's data.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inventory;
    }

    /**
     * Runs queryInventory on a worker thread; the listener hears on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // Starts as success and is replaced by the exception's result, so the listener
                // gets either an inventory with code 0 or a null inventory with the failure code.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus, null);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                // Posted to the main looper so the listener may touch UI; it runs only after the
                // blocking query on this worker thread has finished.
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }, "IabQueryInventory").start();
    }

    /**
     * Asks the store for a buy intent and starts its purchase screen for result. The screen's
     * result comes back through handleActivityResult with requestCode.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // A refused buy intent is reported to the listener at once, and no new request code or
            // listener is recorded.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the screen starts because its result arrives later through
            // handleActivityResult, which matches against both fields.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The screen never started, so the pending listener is cleared and a later result with
            // this code is ignored.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the purchase screen's result. Returns false when it is not the pending purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one that arrives with nothing pending, is not
        // handled here; false tells the caller to pass it on.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // Takes the listener and clears the field before calling it, so each launch gets exactly
        // one callback, even if the listener starts another purchase.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing extras Bundle or a missing RESPONSE_CODE counts as 0, which leaves the
        // activity result code to pick the branch.
        int response = getResponseCode(data.getExtras());
        // Case table: RESULT_OK with code 0 parses a purchase; RESULT_OK with, say, code 7 reports
        // 7 as a problem; RESULT_CANCELED gives -1005; any other result code gives -1006.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
                        data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException | NullPointerException e) {
                Log.e(TAG, "Failed to parse purchase data.", e);
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Consumes the owned purchase of sku. It blocks on the store, and throws when sku is not owned.
     */
    public void consume(String sku) throws IabException {
        // Finds the purchase by running a fresh, blocking inventory query without details, then
        // consumes the first owned purchase whose sku matches, using that purchase's token.
        for (Purchase purchase : queryInventory(false, null, null).getAllPurchases()) {
            if (purchase.getSku().equals(sku)) {
                consume(purchase);
                return;
            }
        }
        // When no owned purchase has that sku, the exception carries code 8, the same not-owned
        // code the store uses.
        throw new IabException(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + sku);
    }

    void consume(Purchase purchase) throws IabException {
        String token = purchase.getToken();
        // Consumption goes by token, and Purchase stores an empty string when the JSON had no
        // purchaseToken, so such a purchase is refused before any remote call.
        if (token == null || token.isEmpty()) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            // Any nonzero code from the store is thrown with that same code, and the sku goes into
            // the message.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + purchase.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.", e);
        }
    }

    /**
     * Consumes on a worker thread; the listener hears on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // Starts as success and is replaced by the exception's result; the listener always
                // gets back the purchase it was given, on the main thread.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                try {
                    consume(purchase);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }, "IabConsume").start();
    }

    /**
     * Used by both inventory steps: a nonzero response becomes an IabException with the store's
     * code and that step's message.
     */
    private static void checkResponse(Bundle bundle, String message) throws IabException {
        int response = getResponseCode(bundle);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, message);
        }
    }

    /**
     * A null Bundle, or one without RESPONSE_CODE, counts as success, so only an explicit nonzero
     * code is an error.
     */
    private static int getResponseCode(Bundle bundle) {
        return (bundle == null) ? BILLING_RESPONSE_RESULT_OK : bundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
    }
}
