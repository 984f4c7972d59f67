/*
 * Base class for store products. Subclasses supply the market id, price, currency, title and
 * description, which toJSONObject gathers into one object; toString prints that object. The
 * receipt is kept beside the product but is not part of the JSON.
 */
package com.galvivo.impl.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as one store (Play, Lebi, OneStore) describes it.
 */
public abstract class MarketProduct {

    /**
     * Not written by toJSONObject, so it never appears in toString.
     */
    private String receipt = null;

    public abstract String getMarketPid();

    public abstract double getMarketPrice();

    public abstract String getMarketCurrency();

    public abstract String getMarketTitle();

    public abstract String getMarketDescription();

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("market_pid", getMarketPid());
        jsonObject.put("currency", getMarketCurrency());
        jsonObject.put("price", getMarketPrice());
        jsonObject.put("title", getMarketTitle());
        jsonObject.put("description", getMarketDescription());
        return jsonObject;
    }

    @Override
    public String toString() {
        try {
            return toJSONObject().toString();
        } catch (JSONException e) {
            // org.json rejects a NaN or infinite price, and in that case the text falls back to
            // Object.toString.
            return super.toString();
        }
    }
}
