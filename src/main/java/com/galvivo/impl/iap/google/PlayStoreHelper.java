/*
 * setup must connect before the other calls, because purchase, consume and query all use mService
 * without a null check; an early call throws and comes back as error 6. launchPurchaseFlow stores
 * mRequestCode and mPurchaseListener, and handleActivityResult answers and clears that pending
 * flow once. dispose unbinds the service and drops any pending listener.
 */
package com.galvivo.impl.iap.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.galvivo.base.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing v3 (item type "inapp") through the bound IInAppBillingService.
 * Setup binds the service; inventory queries and consumes run on a worker thread; every
 * listener is called on the main thread.
 */
public class PlayStoreHelper {

    /**
     * Response codes as the billing service returns them; IAPActivity maps these to its own result
     * codes.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String BUY_INTENT = "BUY_INTENT";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String DETAILS_LIST = "DETAILS_LIST";
    static final String ITEM_ID_LIST = "ITEM_ID_LIST";

    Context mContext;
    /**
     * Worker-thread results are posted through this handler so listeners run on the main thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the service connects, and null again after a disconnect or dispose.
     */
    IInAppBillingService mService = null;
    ServiceConnection mServiceConn = null;
    /**
     * True only when bindService succeeded; dispose unbinds only in that case.
     */
    boolean mBound = false;

    /**
     * Request code of the pending purchase flow; handleActivityResult ignores results carrying any
     * other code.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener = null;

    public PlayStoreHelper(Context context) {
        mContext = context;
    }

    /**
     * The listener hears once from a failed bind, or from onServiceConnected each time the service
     * connects, with the isBillingSupported answer.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Logger.d("[HiveIAP] PlayStoreHelper starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.w("[HiveIAP] PlayStoreHelper billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.d("[HiveIAP] PlayStoreHelper billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    Logger.w("[HiveIAP] PlayStoreHelper isBillingSupported exception: " + e.toString());
                    // A failing support check is reported as service unavailable (2).
                    response = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
                }
                listener.onIabSetupFinished(new PlayStoreResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding is attempted only when a Play billing service resolves; otherwise mBound stays
        // false and setup reports 3 straight away.
        if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            mBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
        if (!mBound) {
            listener.onIabSetupFinished(new PlayStoreResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        Logger.d("[HiveIAP] PlayStoreHelper disposing.");
        // A second dispose does not unbind again, because mBound is already false.
        if (mBound) {
            mContext.unbindService(mServiceConn);
            mBound = false;
        }
        mService = null;
        // With the listener dropped, a later handleActivityResult returns false.
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
        Logger.d("[HiveIAP] PlayStoreHelper constructing buy intent for " + sku);
        try {
            // Before setup has connected, mService is null; the resulting exception is caught
            // below and reported as error 6.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Logger.w("[HiveIAP] PlayStoreHelper unable to buy item, response: " + response);
                listener.onIabPurchaseFinished(new PlayStoreResult(response, "Unable to buy item"), null);
                return;
            }
            // The request code and listener are stored only once a buy intent exists, so a non-OK
            // response leaves no pending flow behind.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            Logger.w("[HiveIAP] PlayStoreHelper launchPurchaseFlow exception: " + e.toString());
            // Clears any listener stored just before the failure, so handleActivityResult cannot
            // call it as well.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new PlayStoreResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to send intent: " + e.toString()), null);
        }
    }

    /**
     * Returns false when the result is not for the running purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The pending listener is cleared before it is called, so a second result with the same
        // code returns false instead of answering twice.
        mPurchaseListener = null;

        Bundle extras = (data == null) ? null : data.getExtras();
        // A result with no extras counts as user canceled (1).
        int response = (extras == null) ? BILLING_RESPONSE_RESULT_USER_CANCELED : getResponseCode(extras);
        Logger.d("[HiveIAP] PlayStoreHelper purchase result: resultCode " + resultCode + ", response " + response);

        // Success needs both RESULT_OK and response 0; for example, RESULT_OK with response 7 goes
        // to the failure branch with 7.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            PlayStorePurchase purchase;
            try {
                purchase = new PlayStorePurchase(ITEM_TYPE_INAPP, extras.getString(INAPP_PURCHASE_DATA), extras.getString(INAPP_DATA_SIGNATURE));
            } catch (Exception e) {
                Logger.w("[HiveIAP] PlayStoreHelper failed to parse purchase data: " + e.toString());
                listener.onIabPurchaseFinished(new PlayStoreResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
                return true;
            }
            listener.onIabPurchaseFinished(new PlayStoreResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else {
            // Extras without RESPONSE_CODE read as 0; on a non-OK resultCode this becomes 1, so
            // the listener never gets OK together with a null purchase.
            if (response == BILLING_RESPONSE_RESULT_OK) {
                response = BILLING_RESPONSE_RESULT_USER_CANCELED;
            }
            listener.onIabPurchaseFinished(new PlayStoreResult(response, "Purchase failed."), null);
        }
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Queries owned purchases and then their sku details, with no extra skus.
        queryInventoryAsync(true, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PlayStoreInventory inventory = new PlayStoreInventory();
                int response;
                try {
                    response = queryPurchases(inventory);
                    // Sku details are fetched only when the purchase query returned OK.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inventory, moreSkus);
                    }
                } catch (Exception e) {
                    Logger.w("[HiveIAP] PlayStoreHelper queryInventory exception: " + e.toString());
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                final PlayStoreResult result = new PlayStoreResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                // The listener gets the inventory only when the result reports success, and null
                // otherwise.
                final PlayStoreInventory inv = result.isSuccess() ? inventory : null;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final PlayStorePurchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The consume call runs on this worker thread; its result reaches the listener on
                // the main thread.
                final PlayStoreResult result = consume(purchase);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final List<PlayStorePurchase> purchases, final OnConsumeMultiFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<PlayStoreResult> results = new ArrayList<PlayStoreResult>();
                // Purchases are consumed one after another, and results keeps their order; consume
                // catches its own errors, so one failure does not stop the rest.
                for (PlayStorePurchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    private PlayStoreResult consume(PlayStorePurchase purchase) {
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            Logger.d("[HiveIAP] PlayStoreHelper consume " + purchase.getSku() + ", response: " + response);
            return new PlayStoreResult(response,
                    response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
        } catch (Exception e) {
            Logger.w("[HiveIAP] PlayStoreHelper consume exception: " + e.toString());
            return new PlayStoreResult(BILLING_RESPONSE_RESULT_ERROR, "Exception while consuming: " + e.toString());
        }
    }

    private int queryPurchases(PlayStoreInventory inventory) throws Exception {
        // Pages through owned items with the continuation token, adding each page to the
        // inventory, until the token is null or empty; any non-OK page returns its code at once.
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // Purchase data and signatures are paired by index.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                inventory.addPurchase(new PlayStorePurchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && continueToken.length() > 0);
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(PlayStoreInventory inventory, List<String> moreSkus) throws Exception {
        // Owned skus come first, then each extra sku not already in the list.
        ArrayList<String> skuList = new ArrayList<String>(inventory.getAllOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        // The service answers at most 20 skus per call.
        for (int start = 0; start < skuList.size(); start += 20) {
            Bundle querySkus = new Bundle();
            // For example, 45 skus are sent as the batches 0–19, 20–39 and 40–44; a non-OK batch
            // returns its code and stops the remaining batches.
            querySkus.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(skuList.subList(start, Math.min(start + 20, skuList.size()))));
            Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
            int response = getResponseCode(skuDetails);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            for (String json : skuDetails.getStringArrayList(DETAILS_LIST)) {
                inventory.addSkuDetails(new PlayStoreSkuDetails(json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    // The service may give the code as an Integer or a Long.
    private static int getResponseCode(Bundle bundle) {
        Object o = bundle.get(RESPONSE_CODE);
        // A bundle with no response code is read as OK.
        return (o == null) ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(PlayStoreResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(PlayStoreResult result, PlayStorePurchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(PlayStoreResult result, PlayStoreInventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(PlayStorePurchase purchase, PlayStoreResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<PlayStorePurchase> purchases, List<PlayStoreResult> results);
    }
}
