/*
 * Parses the store's purchase JSON once, when constructed, and keeps the raw text and signature
 * alongside, so both can be passed on unchanged.
 */
package com.belmevik.android.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned purchase: the store's purchase JSON and its signature.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // productId is required, so JSONException is thrown when it is absent; purchaseToken is
        // optional and becomes an empty string, which IabHelper.consume refuses.
        mSku = json.getString("productId");
        mToken = json.optString("purchaseToken");
    }

    public String getItemType() { return mItemType; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
    public String getSku() { return mSku; }
    public String getToken() { return mToken; }

    @Override
    public String toString() {
        return "Purchase(" + mItemType + "): " + mOriginalJson;
    }
}
