/*
 * Reads the bill item id, name and price from one item_list entry and exposes them through the
 * MarketProduct getters. The bill item id serves as the market pid.
 */
package com.galvivo.impl.iap.lebi;

import com.galvivo.impl.iap.MarketProduct;

import org.json.JSONObject;

/**
 * One Lebi bill item. Its price is in Lebi, the currency of the user's Lebi balance.
 */
public class LebiStoreProduct extends MarketProduct {
    private final String billItemId;
    private final String itemName;
    private final double price;

    LebiStoreProduct(JSONObject jsonItem) {
        // A missing billitemid stays null. itemname defaults to "" and price defaults to 0.
        billItemId = jsonItem.optString("billitemid", null);
        itemName = jsonItem.optString("itemname", "");
        price = jsonItem.optDouble("price", 0);
    }

    @Override
    public String getMarketPid() {
        return billItemId;
    }

    @Override
    public double getMarketPrice() {
        return price;
    }

    @Override
    public String getMarketCurrency() {
        return "LEBI";
    }

    @Override
    public String getMarketTitle() {
        return itemName;
    }

    @Override
    public String getMarketDescription() {
        return "";
    }
}
