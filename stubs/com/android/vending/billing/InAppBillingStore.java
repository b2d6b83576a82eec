/*
 * Stand-in for the Play Store's in-app billing service, a store. It sells the products that its
 * caller names and owns nothing at first. Its purchase screen is the activity of the buy intent;
 * the intent that the buy intent carries is that screen's result, which the host delivers with
 * RESULT_OK. The screen asks isPaid(sku), which always answers unpaid here (USER_CANCELED); only
 * test code overrides it. A paid purchase is signed with the store's own key and owned until it
 * is consumed.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStore extends IInAppBillingService.Stub {

    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ERROR = 6;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final List<String> mProducts;
    /** Owned purchases by sku: { purchase JSON, signature, token }. */
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();
    private final KeyPair mKeyPair;

    public InAppBillingStore(Context context, String... products) {
        mContext = context;
        mProducts = Arrays.asList(products);
        try {
            // Each store makes its own key pair, so its signatures verify only against that public
            // key, not against an app's Play Console key.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            mKeyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the purchase screen's purchase of this sku is paid for: the store answers unpaid. */
    protected boolean isPaid(String sku) {
        return false;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only inapp at API 3 or later counts as supported; the Play service can also report subs
        // as supported.
        return (apiVersion >= 3 && "inapp".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mProducts.contains(sku)) {
                // Details carry only productId and type, without the price, title and description
                // that the Play service returns.
                details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\"}");
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mProducts.contains(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        if (mOwned.containsKey(sku)) {
            return response(ITEM_ALREADY_OWNED);
        }
        Intent screenResult = new Intent(ACTION_PURCHASE);
        if (isPaid(sku)) {
            String[] purchase;
            try {
                purchase = purchase(packageName, sku, developerPayload);
            } catch (JSONException | GeneralSecurityException e) {
                return response(ERROR);
            }
            mOwned.put(sku, purchase);
            screenResult.putExtra("RESPONSE_CODE", OK)
                    .putExtra("INAPP_PURCHASE_DATA", purchase[0])
                    .putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        } else {
            screenResult.putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        Bundle bundle = response(OK);
        // The buy intent opens an activity carrying the purchase result itself, not a Play
        // purchase screen. isPaid fixes that result when the intent is made.
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(mContext, 0, screenResult, PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> purchases = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            skus.add(owned.getKey());
            purchases.add(owned.getValue()[0]);
            signatures.add(owned.getValue()[1]);
        }
        // Type and continuation token are ignored: every owned sku comes back in one page, with no
        // INAPP_CONTINUATION_TOKEN.
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            if (owned.getValue()[2].equals(purchaseToken)) {
                mOwned.remove(owned.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    private String[] purchase(String packageName, String sku, String developerPayload)
            throws JSONException, GeneralSecurityException {
        String token = UUID.randomUUID().toString();
        String json = new JSONObject()
                .put("orderId", "order." + token)
                .put("packageName", packageName)
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", developerPayload)
                .put("purchaseToken", token)
                .toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKeyPair.getPrivate());
        signer.update(json.getBytes());
        return new String[] { json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP), token };
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
