package com.belmevik.android.iap;

/**
 * A product's details as the store sends them.
 */
public class SkuDetails {
    private final String mJson;

    public SkuDetails(String json) {
        mJson = json;
    }

    public String getJson() { return mJson; }
}
