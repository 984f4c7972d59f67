/*
 * Wraps three Lebi server commands behind typed listeners. Each public method supplies its own
 * reply handler. request builds the shared identity body, posts it over HttpClient and sends every
 * outcome through reply. Failures reach the typed listener with a null payload. Success replies
 * are parsed into an item list, a balance or a purchase record. reply guards the parsing step, so
 * a malformed success reply becomes a -5 failure instead of an escaping exception.
 */
package com.galvivo.impl.iap.lebi;

import android.content.Context;

import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Lebi API (UrlKeys.IAP_LEBI_API). Every request posts the user's identity and a "cmd"
 * ("item_list", "balance" or "purchase"); the reply carries an int "result" (0 is success) and "result_msg".
 * Each call answers its listener exactly once, on the thread HttpClient calls back on.
 */
public class LebiStoreHelper {

    public interface OnLebiStoreInitializeListener {
        void onLebiStoreInitializeListener(ResultAPI result, LebiStoreItemList itemList);
    }

    public interface OnLebiStorePurchaseListener {
        void onLebiStorePurchaseListener(ResultAPI result, String pid, String marketPid, String additionalInfo, LebiStorePurchaseInfo purchaseInfo);
    }

    public interface OnLebiStoreBalanceListener {
        void onLebiStoreBalanceListener(ResultAPI result, LebiStoreBalance balance);
    }

    /**
     * Bridges a raw reply to a typed listener. It may throw JSONException while parsing, and reply
     * catches that.
     */
    private interface OnLebiReplyListener {
        void onLebiReply(ResultAPI result, JSONObject reply) throws JSONException;
    }

    private final Context context;

    public LebiStoreHelper(Context context) {
        this.context = context;
    }

    public void initialize(final OnLebiStoreInitializeListener listener) {
        Logger.v("[HiveIAP] LebiStoreHelper initialize");
        request("item_list", null, new OnLebiReplyListener() {
            @Override
            public void onLebiReply(ResultAPI result, JSONObject reply) throws JSONException {
                // A null reply means request already failed. If parsing item_list throws, control
                // returns to reply, which calls back again with a -5 failure.
                listener.onLebiStoreInitializeListener(result, reply == null ? null : new LebiStoreItemList(reply));
            }
        });
    }

    public void balance(final OnLebiStoreBalanceListener listener) {
        Logger.v("[HiveIAP] LebiStoreHelper balance");
        request("balance", null, new OnLebiReplyListener() {
            @Override
            public void onLebiReply(ResultAPI result, JSONObject reply) throws JSONException {
                // getInt throws when "balance" is missing or is not an int, so such a success
                // reply becomes a -5 failure instead of a zero balance.
                listener.onLebiStoreBalanceListener(result, reply == null ? null : new LebiStoreBalance(reply.getInt("balance")));
            }
        });
    }

    public void purchase(final String pid, final String marketPid, final String additionalInfo, final OnLebiStorePurchaseListener listener) {
        Logger.v("[HiveIAP] LebiStoreHelper purchase pid: " + pid + ", marketPid: " + marketPid);
        // Only the market pid goes to the server, as billitemid. pid and additionalInfo are simply
        // passed back to the listener.
        request("purchase", marketPid, new OnLebiReplyListener() {
            @Override
            public void onLebiReply(ResultAPI result, JSONObject reply) throws JSONException {
                // Parsing happens before the listener runs, so a missing purchase_info or tradeno
                // throws to reply, and the listener sees one -5 failure, not two calls.
                LebiStorePurchaseInfo purchaseInfo = (reply == null ? null : new LebiStorePurchaseInfo(reply.getJSONObject("purchase_info").toString()));
                listener.onLebiStorePurchaseListener(result, pid, marketPid, additionalInfo, purchaseInfo);
            }
        });
    }

    public String getChargeUrl() {
        return UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP_LEBI_WEB);
    }

    /**
     * Hands the reply to the listener only on success; every failure reaches it as (failure, null).
     */
    private void request(final String cmd, String billItemId, final OnLebiReplyListener listener) {
        // Loads properties on demand so that the "auth.did" lookup below has data.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }
        AuthV4Impl.AccountV4 accountV4 = AuthV4Impl.getAccountV4();
        JSONObject body = new JSONObject();
        try {
            body.put("cmd", cmd);
            body.put("uid", accountV4.uid);
            body.put("sessionKey_hive", accountV4.uidSession);
            body.put("vid", accountV4.vid);
            body.put("vid_type", accountV4.vidType);
            body.put("sessionKey_lc", accountV4.accessToken);
            body.put("appid", ConfigurationImpl.getInstance().getAppId());
            body.put("did", Property.getInstance().getValue("auth.did"));
            // Only the purchase command passes a bill item id; item_list and balance pass null.
            if (billItemId != null) {
                body.put("billitemid", billItemId);
            }
        } catch (JSONException e) {
            // If building the body fails, the listener gets a -1 failure and no HTTP request is
            // sent.
            reply(listener, new ResultAPI(-1, "[HiveIAP] LebiStoreHelper " + cmd + " error: " + e.toString()), null);
            return;
        }

        new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP_LEBI_API)).requestHttp(body, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                Logger.i("[HiveIAP] LebiStoreHelper " + cmd + " response: " + httpClientResponse);
                // A transport failure and an empty body are both reported as -5, with the
                // HttpClient result in the message.
                if (!resultAPI.isSuccess() || httpClientResponse == null || httpClientResponse.content == null) {
                    reply(listener, new ResultAPI(-5, "[HiveIAP] LebiStoreHelper " + cmd + " bad response: " + resultAPI), null);
                    return;
                }
                JSONObject jsonReply;
                int code;
                try {
                    jsonReply = new JSONObject(httpClientResponse.content);
                    // getInt throws when "result" is absent or not numeric, so such content also
                    // maps to -5.
                    code = jsonReply.getInt("result");
                } catch (JSONException e) {
                    reply(listener, new ResultAPI(-5, "[HiveIAP] LebiStoreHelper " + cmd + " bad response content: " + e.toString()), null);
                    return;
                }
                // The server code is kept in the message: result 3 with result_msg "x" gives "(3)
                // x". A missing result_msg gives "(3) ".
                String message = "(" + code + ") " + jsonReply.optString("result_msg");
                if (code != 0) {
                    // Any non-zero server code becomes -8, and the reply body is dropped.
                    reply(listener, new ResultAPI(-8, message), null);
                } else {
                    reply(listener, new ResultAPI(0, message), jsonReply);
                }
            }
        });
    }

    /**
     * Calls the handler once. If it throws while parsing a success reply, the handler is called a
     * second time with a -5 failure and null. That second call cannot throw, because each handler
     * skips parsing when the reply is null.
     */
    private void reply(OnLebiReplyListener listener, ResultAPI result, JSONObject jsonReply) {
        try {
            listener.onLebiReply(result, jsonReply);
        } catch (JSONException e) {
            Logger.w("[HiveIAP] LebiStoreHelper invalid response data: " + e.toString());
            try {
                listener.onLebiReply(new ResultAPI(-5, "[HiveIAP] LebiStoreHelper invalid response data: " + e.toString()), null);
            } catch (JSONException never) {
                Logger.e("[HiveIAP] LebiStoreHelper " + never.toString());
            }
        }
    }
}
