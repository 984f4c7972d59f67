// Stand-in for the Play Store's billing backend: an in-process store that knows the products a test adds and
// holds the purchases made. A buy answers "user cancelled" (unpaid) unless the test called markPaid for that sku.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class BillingStore extends IInAppBillingService.Stub {

    public static final String ACTION_BUY = "com.android.vending.billing.stand_in.BUY";

    private static final Map<String, String> products = new LinkedHashMap<String, String>();
    private static final Map<String, String> owned = new LinkedHashMap<String, String>();
    private static final Map<String, String> tokens = new LinkedHashMap<String, String>();
    private static final Set<String> paid = new HashSet<String>();
    private static int sequence = 0;

    private final Context context;

    public BillingStore(Context context) {
        this.context = context;
    }

    public static synchronized void addProduct(String sku, long priceAmountMicros, String currency, String title, String description) {
        try {
            JSONObject details = new JSONObject();
            details.put("productId", sku);
            details.put("price_amount_micros", priceAmountMicros);
            details.put("price_currency_code", currency);
            details.put("title", title);
            details.put("description", description);
            products.put(sku, details.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The next buy of this sku is paid. */
    public static synchronized void markPaid(String sku) {
        paid.add(sku);
    }

    public static synchronized void reset() {
        products.clear();
        owned.clear();
        tokens.clear();
        paid.clear();
    }

    /**
     * The result data of the buy screen that buyIntent (the intent inside getBuyIntent's PendingIntent) opens:
     * RESPONSE_CODE 0 with the purchase when the sku was marked paid, 1 (user cancelled) otherwise.
     */
    public static synchronized Intent answer(Intent buyIntent) {
        Intent data = new Intent();
        String sku = buyIntent.getStringExtra("sku");
        if (!paid.remove(sku)) {
            data.putExtra("RESPONSE_CODE", 1);
            return data;
        }
        try {
            sequence++;
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "GPA.stand-in-" + sequence);
            purchase.put("packageName", buyIntent.getStringExtra("packageName"));
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", buyIntent.getStringExtra("developerPayload"));
            purchase.put("purchaseToken", "token-" + sku + "-" + sequence);
            owned.put(sku, purchase.toString());
            tokens.put(sku, "token-" + sku + "-" + sequence);
            data.putExtra("RESPONSE_CODE", 0);
            data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
            data.putExtra("INAPP_DATA_SIGNATURE", "stand-in-signature");
        } catch (JSONException e) {
            data.putExtra("RESPONSE_CODE", 6);
        }
        return data;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers 0 only for "inapp" at API 3 or later. Play also supports "subs", which gets 3
        // here.
        return (apiVersion >= 3 && "inapp".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        synchronized (BillingStore.class) {
            // The type argument is ignored, whereas Play lists only products of the requested
            // type.
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (products.containsKey(sku)) {
                    details.add(products.get(sku));
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        synchronized (BillingStore.class) {
            if (!products.containsKey(sku)) {
                bundle.putInt("RESPONSE_CODE", 4);
                return bundle;
            }
            if (owned.containsKey(sku)) {
                bundle.putInt("RESPONSE_CODE", 7);
                return bundle;
            }
            sequence++;
        }
        // Unlike Play, whose buy intent opens the store's purchase screen, this intent's result
        // comes from answer, which a test calls with the started intent.
        Intent buyIntent = new Intent(ACTION_BUY);
        buyIntent.putExtra("packageName", packageName);
        buyIntent.putExtra("sku", sku);
        buyIntent.putExtra("developerPayload", developerPayload);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sequence, buyIntent, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        synchronized (BillingStore.class) {
            bundle.putInt("RESPONSE_CODE", 0);
            // type and continuationToken are ignored: every owned item comes back in one page.
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
            ArrayList<String> signatures = new ArrayList<String>();
            for (int i = 0; i < owned.size(); i++) {
                // A fixed string, where Play returns a signature over each purchase's data.
                signatures.add("stand-in-signature");
            }
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        }
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (BillingStore.class) {
            for (Map.Entry<String, String> entry : tokens.entrySet()) {
                if (entry.getValue().equals(purchaseToken)) {
                    owned.remove(entry.getKey());
                    tokens.remove(entry.getKey());
                    return 0;
                }
            }
        }
        return 8;
    }
}
