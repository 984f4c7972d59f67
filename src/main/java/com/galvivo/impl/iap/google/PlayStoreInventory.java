/*
 * Stores what a billing query returned in two maps keyed by sku, one for sku details and one for
 * owned purchases, filled through the add methods and read back by sku or as whole lists. The maps
 * keep insertion order, and adding a second entry for a sku replaces the first without moving it.
 */
package com.galvivo.impl.iap.google;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases and sku details, both keyed by sku.
 */
public class PlayStoreInventory {

    Map<String, PlayStoreSkuDetails> mSkuMap = new LinkedHashMap<String, PlayStoreSkuDetails>();
    Map<String, PlayStorePurchase> mPurchaseMap = new LinkedHashMap<String, PlayStorePurchase>();

    public PlayStoreSkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public PlayStorePurchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public List<PlayStorePurchase> getAllPurchases() {
        // Returns a new list, so later adds do not change a list already handed out.
        return new ArrayList<PlayStorePurchase>(mPurchaseMap.values());
    }

    List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    public void addPurchase(PlayStorePurchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    void addSkuDetails(PlayStoreSkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }
}
