package com.belmevik.android.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store sends them.
 */
public class SkuDetails {
    private final String mSku;
    private final String mJson;

    public SkuDetails(String json) throws JSONException {
        mSku = new JSONObject(json).getString("productId");
        mJson = json;
    }

    public String getSku() { return mSku; }
    public String getJson() { return mJson; }
}
