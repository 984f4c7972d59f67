// Stand-in for the OneStore (SK Planet) billing SDK's plugin: a local store that knows the products a test adds,
// answers product info with them, and refuses every payment ("unpaid") unless the test marked it paid.
package com.skplanet.dodo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class IapPlugin {
    public static final String DEVELOPMENT_MODE = "development";
    public static final String RELEASE_MODE = "release";

    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String reqid, String errcode, String errmsg);
    }

    private static final Map<String, Map<String, JSONObject>> products = new HashMap<String, Map<String, JSONObject>>();
    private static final Set<String> paid = new HashSet<String>();
    private static int requestCount = 0;

    /** Test side: adds a product the store sells for an app. */
    public static synchronized void addProduct(String appId, String productId, String name, double price) {
        try {
            if (!products.containsKey(appId)) {
                products.put(appId, new LinkedHashMap<String, JSONObject>());
            }
            products.get(appId).put(productId, new JSONObject().put("id", productId).put("name", name).put("price", price));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Test side: the next payment of this product completes. */
    public static synchronized void markPaid(String appId, String productId) {
        paid.add(appId + "/" + productId);
    }

    /** Test side: forgets products and paid marks. */
    public static synchronized void reset() {
        products.clear();
        paid.clear();
    }

    private final String mode;

    private IapPlugin(String mode) {
        this.mode = mode;
    }

    /**
     * Ignores the Context and returns a new plugin on each call; unlike the OneStore SDK, no store
     * is reached, in either mode.
     */
    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin(mode);
    }

    public String sendProductInfoRequest(final RequestCallback callback, String appId) {
        final String reqId = nextRequestId();
        JSONArray list = new JSONArray();
        synchronized (IapPlugin.class) {
            if (products.containsKey(appId)) {
                for (JSONObject product : products.get(appId).values()) {
                    list.put(product);
                }
            }
        }
        answer(callback, reqId, "request_product_info", "0000", "success", null, list);
        return reqId;
    }

    /**
     * Shows no purchase screen, unlike the SDK: the answer rests only on addProduct and markPaid,
     * and this request uses up the mark, so paying twice for one product gives 9100 the second
     * time.
     */
    public String sendPaymentRequest(final RequestCallback callback, String appId, String productId) {
        final String reqId = nextRequestId();
        JSONObject product;
        boolean isPaid;
        synchronized (IapPlugin.class) {
            product = products.containsKey(appId) ? products.get(appId).get(productId) : null;
            isPaid = paid.remove(appId + "/" + productId);
        }
        if (product == null) {
            error(callback, reqId, "9101", "unknown product: " + productId);
        } else if (!isPaid) {
            error(callback, reqId, "9100", "unpaid: " + productId);
        } else {
            answer(callback, reqId, "purchase", "0000", "success", "TX" + reqId, new JSONArray().put(product));
        }
        return reqId;
    }

    /**
     * Empty here, so the plugin keeps answering after exit, unlike the SDK, where exit releases
     * it.
     */
    public void exit() {
    }

    private static synchronized String nextRequestId() {
        return String.valueOf(++requestCount);
    }

    private void answer(final RequestCallback callback, String reqId, String method, String code, String message, String txid, JSONArray productList) {
        try {
            JSONObject result = new JSONObject().put("code", code).put("message", message).put("count", productList.length()).put("product", productList);
            if (txid != null) {
                result.put("txid", txid).put("receipt", "receipt-" + txid);
            }
            final String content = new JSONObject().put("api_version", "1.0").put("identifier", reqId).put("method", method)
                    .put("mode", mode).put("result", result).toString();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(new IapResponse(content));
                }
            });
        } catch (Exception e) {
            error(callback, reqId, "9999", e.toString());
        }
    }

    private void error(final RequestCallback callback, final String reqId, final String code, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(reqId, code, message);
            }
        });
    }
}
