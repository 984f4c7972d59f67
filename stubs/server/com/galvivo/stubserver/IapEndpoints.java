// Stand-in for the IAP (v1) billing server (UrlKeys.IAP: api market, shop, shop_badge, purchase_check, purchase)
// and the Lebi API (UrlKeys.IAP_LEBI_API: cmd item_list, balance, purchase). Shops echo the store products the
// SDK sends, each with the game pid GAME_PID_PREFIX + market pid; a purchase is verified from its receipt.
package com.galvivo.stubserver;

import com.galvivo.base.UrlManager.UrlKeys;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class IapEndpoints {
    public static final String GAME_PID_PREFIX = "game.";

    /** The market objects the market api lists. */
    public final JSONArray markets = new JSONArray();
    public volatile String marketSelectUrl = "";
    /** Sent as notice_msg_info with the next verified purchase, then cleared. */
    public volatile JSONObject notice;
    /** The next verified purchase is answered with this server code and is_restore "Y" (left open), then cleared. */
    public volatile int holdNextPurchase;
    /** Lebi: bill item id -> {billitemid, itemname, price}; the user's balance. */
    public final Map<String, JSONObject> lebiItems = new LinkedHashMap<>();
    public volatile int lebiBalance;

    private final List<JSONObject> requests = new ArrayList<>();
    private final AtomicLong sequence = new AtomicLong(1000);

    public static IapEndpoints register(StubServer server) {
        IapEndpoints e = new IapEndpoints();
        server.register(UrlKeys.IAP, "", e::iap);
        server.register(UrlKeys.IAP_LEBI_API, "", e::lebi);
        return e;
    }

    public IapEndpoints market(int marketId, String appId, String... marketPids) throws Exception {
        markets.put(new JSONObject().put("market_id", marketId).put("market_app_id", appId)
                .put("market_pid_list", new JSONArray(java.util.Arrays.asList(marketPids))));
        return this;
    }

    public synchronized void addLebiItem(String billItemId, String name, int price) throws Exception {
        lebiItems.put(billItemId, new JSONObject().put("billitemid", billItemId).put("itemname", name).put("price", price));
    }

    /** What the Lebi charge page does when the user pays. */
    public synchronized void chargeLebi(int amount) {
        lebiBalance += amount;
    }

    /** The bodies received for one api (IAP) or cmd (Lebi), oldest first. */
    public synchronized List<JSONObject> requests(String apiOrCmd) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : requests) {
            if (apiOrCmd.equals(r.optString("api", r.optString("cmd")))) list.add(r);
        }
        return list;
    }

    /** The latest body received for one api or cmd, or null. */
    public synchronized JSONObject last(String apiOrCmd) {
        List<JSONObject> list = requests(apiOrCmd);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    static StubServer.Reply reply(int result, String message, JSONObject data) throws Exception {
        JSONObject o = data == null ? new JSONObject() : data;
        return new StubServer.Reply(o.put("result", result).put("result_msg", message).toString());
    }

    StubServer.Reply iap(StubServer.Request r) throws Exception {
        JSONObject q = r.json;
        if (q == null) return reply(1000001, "bad request", null);
        synchronized (this) {
            requests.add(q);
        }
        switch (q.optString("api")) {
            case "market":
                return reply(0, "ok", new JSONObject().put("market_list", markets).put("market_select_url", marketSelectUrl));
            case "shop":
                return shop(q);
            case "shop_badge":
                return reply(0, "ok", new JSONObject().put("shop", shopBase(q.optString("location_code"))));
            case "purchase_check":
                return q.has("pid") && q.has("price") ? reply(0, "ok", null) : reply(1000001, "pid missing", null);
            case "purchase":
                return purchase(q);
            default:
                return reply(1000001, "unknown api", null);
        }
    }

    static JSONObject shopBase(String locationCode) throws Exception {
        return new JSONObject().put("location_code", locationCode).put("shop_id", 7).put("type", "normal")
                .put("badge", 1).put("badge_img_url", "");
    }

    StubServer.Reply shop(JSONObject q) throws Exception {
        JSONArray storeProducts = q.optJSONArray("market_product_list");
        JSONArray products = new JSONArray();
        for (int i = 0; storeProducts != null && i < storeProducts.length(); i++) {
            JSONObject p = storeProducts.getJSONObject(i);
            String marketPid = p.optString("market_pid");
            double price = p.optDouble("price", 0);
            products.put(new JSONObject().put("pid", GAME_PID_PREFIX + marketPid).put("market_pid", marketPid)
                    .put("currency", p.optString("currency")).put("price", price)
                    .put("display_price", p.optString("currency") + " " + price)
                    .put("title", p.optString("title")).put("description", p.optString("description")));
        }
        return reply(0, "ok", new JSONObject().put("shop", shopBase(q.optString("location_code")).put("product_list", products)));
    }

    StubServer.Reply purchase(JSONObject q) throws Exception {
        if (q.optInt("market_purchase_status") != 1) return reply(0, "failure logged", null);
        String marketPid = q.optString("market_pid");
        if (!receiptMatches(q.optJSONObject("receipt"), marketPid)) return reply(1000002, "invalid receipt", null);
        int hold = holdNextPurchase;
        if (hold != 0) {
            holdNextPurchase = 0;
            return reply(hold, "verification pending", new JSONObject().put("is_restore", "Y"));
        }
        String pid = q.isNull("pid") ? GAME_PID_PREFIX + marketPid : q.getString("pid");
        JSONObject data = new JSONObject()
                .put("product", new JSONObject().put("pid", pid).put("market_pid", marketPid))
                .put("hiveiap_transaction_id", "T" + sequence.incrementAndGet()).put("is_restore", "N");
        JSONObject n = notice;
        if (n != null) {
            notice = null;
            data.put("notice_msg_info", n);
        }
        return reply(0, "ok", data);
    }

    /** Play: purchase_data of this product with a signature; Lebi: a trade of this bill item; OneStore: a txid for it. */
    static boolean receiptMatches(JSONObject receipt, String marketPid) throws Exception {
        if (receipt == null) return false;
        if (receipt.has("purchase_data")) {
            return marketPid.equals(new JSONObject(receipt.getString("purchase_data")).optString("productId"))
                    && !receipt.optString("signature").isEmpty();
        }
        if (receipt.has("tradeno")) return marketPid.equals(receipt.optString("billitemid")) && receipt.optLong("tradeno") > 0;
        JSONObject result = receipt.optJSONObject("result");
        return result != null && !result.optString("txid").isEmpty()
                && marketPid.equals(result.getJSONObject("product").optString("market_pid"));
    }

    StubServer.Reply lebi(StubServer.Request r) throws Exception {
        JSONObject q = r.json;
        if (q == null) return reply(1, "bad request", null);
        synchronized (this) {
            requests.add(q);
            switch (q.optString("cmd")) {
                case "item_list":
                    return reply(0, "ok", new JSONObject().put("item_list", new JSONArray(lebiItems.values())));
                case "balance":
                    return reply(0, "ok", new JSONObject().put("balance", lebiBalance));
                case "purchase":
                    JSONObject item = lebiItems.get(q.optString("billitemid"));
                    if (item == null) return reply(4, "unknown item", null);
                    int price = item.getInt("price");
                    if (lebiBalance < price) return reply(3, "balance is not enough", null);
                    lebiBalance -= price;
                    return reply(0, "ok", new JSONObject().put("purchase_info", new JSONObject()
                            .put("tradeno", sequence.incrementAndGet()).put("uid", number(q.opt("uid")))
                            .put("vid", number(q.opt("vid"))).put("billitemid", item.getString("billitemid"))
                            .put("gamename", "stand-in game").put("appid", q.opt("appid")).put("trademoney", price)
                            .put("tradedate", "2024-01-01 00:00:00").put("itemname", item.getString("itemname"))));
                default:
                    return reply(1, "unknown cmd", null);
            }
        }
    }

    static long number(Object o) {
        try {
            return Long.parseLong(String.valueOf(o));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
