/*
 * IabHelper fills both lists through the package-private adders while it queries, and the getters
 * hand out copies, so callers cannot change the inventory's own lists.
 */
package com.belmevik.android.iap;

import java.util.ArrayList;
import java.util.List;

/**
 * The products' details and the owned purchases that one inventory query found.
 */
public class Inventory {
    private final List<SkuDetails> mSkuDetails = new ArrayList<SkuDetails>();
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    public List<SkuDetails> getAllSkuDetails() { return new ArrayList<SkuDetails>(mSkuDetails); }
    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchases); }

    void addSkuDetails(SkuDetails details) { mSkuDetails.add(details); }
    void addPurchase(Purchase purchase) { mPurchases.add(purchase); }
}
