// Stand-in for the platform's IAP v4 gateway (UrlKeys.IAPV4): one URL, the request told apart by its
// body field "api" (market, product, pre-purchase, purchase, post-purchase), plus the market selection
// page. Replies carry an int "result" (0 success) and the fields the SDK reads; products are built from
// the market products the request lists. Every request body is kept for the test to read.
package com.galvivo.stubserver;

import com.galvivo.base.UrlManager.UrlKeys;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IapV4Endpoints {
    /** market_list answered by "market": objects {market_id, market_app_id, market_pid_list}. */
    public volatile JSONArray marketList = new JSONArray();
    /** market_select_url answered by "market"; "" lets the SDK select a single market by itself. */
    public volatile String marketSelectUrl = "";
    /** When set, the next "market" reply is this text instead. */
    public volatile String nextMarketReply;
    /** The next this many log requests (pre-purchase, purchase, post-purchase) are refused. */
    public volatile int refuseLogs;
    /** Every request body received, in order. */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());

    public static IapV4Endpoints register(StubServer server) {
        IapV4Endpoints e = new IapV4Endpoints();
        server.register(UrlKeys.IAPV4, "", e::call);
        server.register(UrlKeys.IAPV4, "/select", r -> new StubServer.Reply(
                "<html><body><a href=\"iap://select?market_id=3\">Lebi</a> <a href=\"iap://select?market_id=4\">ONE store</a>"
                        + " <a href=\"iap://close\">Close</a></body></html>").header("Content-Type", "text/html"));
        return e;
    }

    /** Adds a market to market_list. */
    public IapV4Endpoints market(int marketId, String marketAppId, String... pids) throws Exception {
        marketList.put(new JSONObject().put("market_id", marketId).put("market_app_id", marketAppId)
                .put("market_pid_list", new JSONArray(pids)));
        return this;
    }

    /** The bodies received with this "api" value, in order. */
    public List<JSONObject> bodies(String api) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (received) {
            for (JSONObject body : received) {
                if (api.equals(body.optString("api"))) list.add(body);
            }
        }
        return list;
    }

    static StubServer.Reply reply(int result, String message) throws Exception {
        return new StubServer.Reply(new JSONObject().put("result", result).put("result_msg", message).toString());
    }

    StubServer.Reply call(StubServer.Request r) throws Exception {
        if (r.json == null) return reply(1000516, "body is not JSON");
        received.add(r.json);
        String api = r.json.optString("api");
        switch (api) {
            case "market": {
                String raw = nextMarketReply;
                nextMarketReply = null;
                if (raw != null) return new StubServer.Reply(raw);
                return new StubServer.Reply(new JSONObject().put("result", 0).put("result_msg", "ok")
                        .put("market_list", marketList).put("market_select_url", marketSelectUrl).toString());
            }
            case "product": {
                JSONArray asked = r.json.optJSONArray("market_product_list");
                if (asked == null) return reply(1000001, "no market_product_list");
                JSONArray products = new JSONArray();
                for (int i = 0; i < asked.length(); i++) {
                    JSONObject p = asked.getJSONObject(i);
                    String currency = p.optString("currency");
                    double price = p.optDouble("price", 0);
                    products.put(new JSONObject().put("market_pid", p.optString("market_pid")).put("currency", currency)
                            .put("price", price).put("display_price", currency + " " + price)
                            .put("title", p.optString("title")).put("description", p.optString("description")));
                }
                return new StubServer.Reply(new JSONObject().put("result", 0).put("result_msg", "ok")
                        .put("product_list", products).toString());
            }
            case "pre-purchase":
            case "purchase":
            case "post-purchase":
                if (refuseLogs > 0) {
                    refuseLogs--;
                    return reply(1000516, "try again later");
                }
                if (r.json.isNull("market_id")) return reply(1000001, "no market_id");
                return reply(0, "ok");
            default:
                return reply(1000001, "unknown api: " + api);
        }
    }
}
