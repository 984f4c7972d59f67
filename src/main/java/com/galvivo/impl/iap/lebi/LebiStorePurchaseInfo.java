/*
 * Parses one Lebi purchase_info object into typed fields and keeps the text it came from. Only
 * tradeno is required: if it is absent or cannot be read as a number, the constructor throws
 * JSONException. Every other key falls back to 0 or null.
 */
package com.galvivo.impl.iap.lebi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Lebi trade record, kept as the JSON text the Lebi API returned.
 */
public class LebiStorePurchaseInfo {
    private final String originalJson;
    private final long tradeNo;
    private final long uid;
    private final long vid;
    private final String billItemId;
    private final String gameName;
    private final String appId;
    private final int tradeMoney;
    private final String tradeDate;
    private final String itemName;

    public LebiStorePurchaseInfo(String json) throws JSONException {
        originalJson = json;
        JSONObject jsonObject = new JSONObject(json);
        // Because this field is required, a purchase reply without a trade number fails in
        // LebiStoreHelper instead of producing a record.
        tradeNo = jsonObject.getLong("tradeno");
        uid = jsonObject.optLong("uid");
        vid = jsonObject.optLong("vid");
        // Absent string fields become null, not "".
        billItemId = jsonObject.optString("billitemid", null);
        gameName = jsonObject.optString("gamename", null);
        appId = jsonObject.optString("appid", null);
        // Read as an int. optInt gives 0 when the key is missing or not numeric.
        tradeMoney = jsonObject.optInt("trademoney");
        tradeDate = jsonObject.optString("tradedate", null);
        itemName = jsonObject.optString("itemname", null);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public long getTradeNo() {
        return tradeNo;
    }

    public long getUid() {
        return uid;
    }

    public long getVid() {
        return vid;
    }

    public String getBillItemId() {
        return billItemId;
    }

    public String getGameName() {
        return gameName;
    }

    public String getAppId() {
        return appId;
    }

    public int getTradeMoney() {
        return tradeMoney;
    }

    public String getTradeDate() {
        return tradeDate;
    }

    public String getItemName() {
        return itemName;
    }
}
