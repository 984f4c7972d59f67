/*
 * Parses one purchase JSON from the billing service into fields, then parses its developerPayload
 * string as a second JSON object to read the hive pid, vid, game currency and price, server id and
 * additional info. The original JSON and signature are kept unchanged. A payload that is missing
 * or is not JSON gives null hive strings and a game price of 0 instead of an error. Purchase text
 * that is not valid JSON makes the constructor throw JSONException.
 */
package com.galvivo.impl.iap.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Google purchase, with the hive fields read from its developer payload. IAP v1 writes the
 * additional info as "additionalinfo" and IAPV4 as "additionalInfo"; both are read.
 */
public class PlayStorePurchase {

    String mItemType;
    String mOriginalJson;
    String mSignature;
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;

    String mPid;
    String mVid;
    String mGameCurrency;
    double mGamePrice;
    String mServerId;
    String mAdditionalInfo;

    public PlayStorePurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;

        JSONObject o = new JSONObject(mOriginalJson);
        // optString, optLong and optInt return "" or 0 for missing keys, so absent purchase fields
        // never throw here.
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // Reads "token" first and falls back to "purchaseToken". If neither key is present the
        // value is the empty string, not null.
        mToken = o.optString("token", o.optString("purchaseToken"));

        JSONObject payload;
        try {
            // An absent developerPayload arrives here as "", which is not a JSON object and so
            // lands in the catch below.
            payload = new JSONObject(mDeveloperPayload);
        } catch (JSONException e) {
            payload = new JSONObject();
        }
        mPid = getString(payload, PlayStore.JSONTOKEN_PID);
        mVid = getString(payload, PlayStore.JSONTOKEN_VID);
        mGameCurrency = getString(payload, PlayStore.JSONTOKEN_GAME_CURRENCY);
        // A missing price, or one that cannot be read as a number, gives 0.
        mGamePrice = payload.optDouble(PlayStore.JSONTOKEN_GAME_PRICE, 0);
        mServerId = getString(payload, PlayStore.JSONTOKEN_SERVER_ID);
        // The camel-case key is tried first, so when a payload holds both spellings the v4 value
        // wins.
        mAdditionalInfo = getString(payload, "additionalInfo");
        if (mAdditionalInfo == null) {
            mAdditionalInfo = getString(payload, PlayStore.JSONTOKEN_ADDITIONAL_INFO);
        }
    }

    private static String getString(JSONObject o, String key) {
        // isNull is true both for a missing key and for JSON null, and both map to null. Any other
        // value, even a number, comes back as its string form.
        return o.isNull(key) ? null : o.optString(key);
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getPid() {
        return mPid;
    }

    public String getVid() {
        return mVid;
    }

    public String getGameCurrency() {
        return mGameCurrency;
    }

    public double getGamePrice() {
        return mGamePrice;
    }

    public String getServerId() {
        return mServerId;
    }

    public String getAdditionalInfo() {
        return mAdditionalInfo;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
