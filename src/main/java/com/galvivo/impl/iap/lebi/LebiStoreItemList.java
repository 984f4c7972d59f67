/*
 * Builds one LebiStoreProduct for each element of the reply's item_list array, in array order. A
 * missing or non-array item_list gives an empty list instead of an error.
 */
package com.galvivo.impl.iap.lebi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * The app's Lebi bill items, from the "item_list" array of the Lebi API reply.
 */
public class LebiStoreItemList {
    private final LebiStoreProduct[] lebiStoreProducts;

    LebiStoreItemList(JSONObject jsonReply) throws JSONException {
        JSONArray jsonItems = jsonReply.optJSONArray("item_list");
        lebiStoreProducts = new LebiStoreProduct[jsonItems == null ? 0 : jsonItems.length()];
        for (int i = 0; i < lebiStoreProducts.length; i++) {
            // getJSONObject throws if an element is not an object, and that fails the whole list.
            lebiStoreProducts[i] = new LebiStoreProduct(jsonItems.getJSONObject(i));
        }
    }

    public LebiStoreProduct[] getLebiStoreProductList() {
        return lebiStoreProducts;
    }

    @Override
    public String toString() {
        return Arrays.toString(lebiStoreProducts);
    }
}
