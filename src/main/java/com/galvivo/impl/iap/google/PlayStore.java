/*
 * Drives in-app purchases through Google Play Billing as one market backend. initialize starts the
 * billing helper on the main thread, registers a receiver for purchase-update broadcasts and loads
 * product details for the configured market pids into playStoreProducts. A purchase builds a JSON
 * developer payload, starts IAPActivity with the pids and payload, and waits for the market result
 * on a stored listener. That result goes to the purchase server, and if the server finishes the
 * transaction the item is consumed before the outcome returns through IAPImpl. Restore queries
 * owned items, checks each one with the server on a worker thread and consumes the finished ones.
 * isPurchasing lets only one purchase or restore run at a time, and isPause holds purchase results
 * and update events back until onResume.
 */
package com.galvivo.impl.iap.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.UserEngagement;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.UserEngagementImpl;
import com.galvivo.impl.iap.BaseMarketAPI;
import com.galvivo.impl.iap.IAPActivity;
import com.galvivo.impl.iap.IAPConstants;
import com.galvivo.impl.iap.IAPNetwork;
import com.galvivo.impl.iap.MarketProduct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PlayStore Class
 */
public class PlayStore extends BaseMarketAPI {
    // global
    private static PlayStore mPlayStore = null;

    // playstore product
    PlayStoreProduct[] playStoreProducts;

    // Google Play Billing
    PlayStoreHelper mHelper = null;
    /**
     * Registered on the main thread during initialize and unregistered on destroy; initialize
     * first unregisters any earlier receiver, so repeated calls do not leave an older one
     * registered.
     */
    PlayStoreBroadcastReceiver mBroadcastReceiver = null;

    // for marketPurchase : resume handling
    boolean isPause = false;
    /**
     * Set when a purchase or restore starts and cleared when that flow reports its result; while
     * it is true, both purchase and restore are refused with -3.
     */
    boolean isPurchasing = false;
    /**
     * Holds a purchase result that arrived while paused; onResume sends it message 0 and then
     * drops the reference.
     */
    PurchaseHandler purchaseHandler = null;
    /**
     * Created anew by each purchase call and handed out through getOnPurchaseFinishedListener to
     * the code that reports the market outcome.
     */
    OnPlayStorePurchaseFinishedListener internalOnPlayStorePurchaseFinishedListener = null;

    /**
     * Pending purchase-update event: the broadcast receiver sets it, and it is kept with its
     * intent only while paused, so onResume can raise IAP_UPDATED once the app is visible again.
     */
    boolean isPurchaseUpdated = false;
    Intent savedPurchaseUpdatedIntent = null;

    /**
     * Private, so the single instance can come only from getInstance.
     */
    private PlayStore(Context context, IAPImpl.IAPMarket marketInfo) {
        Logger.v("[HiveIAP] create PlayStore");

        this.context = context;
        this.market = marketInfo;
    }

    /**
     * Lazily creates the single instance; only the first call's context and market are kept, and
     * later calls return that instance and ignore their arguments.
     */
    public static PlayStore getInstance(Context context, IAPImpl.IAPMarket marketInfo) {
        Logger.v("[HiveIAP] PlayStore getInstance");
        if (mPlayStore == null) {
            mPlayStore = new PlayStore(context, marketInfo);
        }

        return mPlayStore;
    }

    /**
     * Returns the existing instance without creating one, so it is null until the public
     * getInstance has run.
     */
    protected static PlayStore getInstance() {
        Logger.v("[HiveIAP] PlayStore getProtectedInstance");
        return mPlayStore;
    }

    @Override
    public void initialize(IAP.IAPMarketInfoListener getStoreInfoListener) {
        Logger.v("[HiveIAP] PlayStore initialize");
        // A new helper for each initialize; the setup callback later checks it for null to detect
        // an onDestroy that ran in between.
        mHelper = new PlayStoreHelper(context);

        List<IAP.IAPType> responseTypeList = new ArrayList<IAP.IAPType>();
        responseTypeList.add(IAP.IAPType.GOOGLE_PLAYSTORE);

        // Final copies so the anonymous callbacks below can capture them.
        final IAP.IAPMarketInfoListener listener = getStoreInfoListener;
        final List<IAP.IAPType> iapTypeList = responseTypeList;

        // game check
        if (market == null || market.marketPidList.size() <= 0) {
            // An empty pid list fails with -5 before any billing setup, so no receiver is
            // registered and no helper call is made.
            Logger.e("[HiveIAP] PlayStore pids is nothing.");
            isInitialized = false;
            listener.onIAPMarketInfo(new ResultAPI(-5, "[HiveIAP] PlayStore pids is nothing"), iapTypeList);
            return;
        }

        for (String s : market.marketPidList) {
            Logger.i("[HiveIAP] PlayStore pid : " + s);
        }

        // Listener that's called when we finish querying the items and subscriptions we own
        PlayStoreHelper.QueryInventoryFinishedListener mGotInventoryForItemListListener = new PlayStoreHelper.QueryInventoryFinishedListener() {
            // Runs when the product-detail query finishes; a failed query reports -8 and leaves
            // the market uninitialized.
            @Override
            public void onQueryInventoryFinished(final PlayStoreResult result, PlayStoreInventory inventory) {
                Logger.i("[HiveIAP] PlayStore Query inventory for Itemlist finished.");
                if (result.isFailure()) {
                    Logger.w("[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result);
                    isInitialized = false;
                    listener.onIAPMarketInfo(new ResultAPI(-8, "[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result), iapTypeList);
                    return;
                }

                Logger.i("[HiveIAP] PlayStore Query inventory was successful.");

                if (market.marketPidList != null) {
                    try {
                        // The array runs parallel to marketPidList, with index i holding the
                        // product for pid i. Example: pids [a, b] where only a has details gives
                        // [product from a's details, bare product for b], so every configured pid
                        // gets an entry even when the store does not know it.
                        playStoreProducts = new PlayStoreProduct[market.marketPidList.size()];
                        for (int i = 0; i < market.marketPidList.size(); i++) {
                            if (inventory.hasDetails(market.marketPidList.get(i))) {
                                PlayStoreSkuDetails details = inventory.getSkuDetails(market.marketPidList.get(i));
                                playStoreProducts[i] = new PlayStoreProduct(details);
                            } else {
                                // A pid with no store details still gets a product built from the
                                // pid alone.
                                playStoreProducts[i] = new PlayStoreProduct(market.marketPidList.get(i));
                            }

                            Logger.i("[HiveIAP] PlayStore playStoreProducts[" + i + "]: " + playStoreProducts[i].toString());
                        }

                        Logger.d("[HiveIAP] PlayStore Query inventory was successful. HIVEIAP_RESULT_OK");
                        // Set only after every slot is filled; an exception while building
                        // products leaves it false and reports -8 instead.
                        isInitialized = true;

                        listener.onIAPMarketInfo(new ResultAPI(0, "[HiveIAP] PlayStore success"), iapTypeList);
                    } catch (Exception e) {
                        Logger.w("[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString());
                        isInitialized = false;
                        listener.onIAPMarketInfo(new ResultAPI(-8, "[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString()), iapTypeList);
                    }
                } else {
                    Logger.w("[HiveIAP] PlayStore Inventory Error, itemListData is nothing");
                    isInitialized = false;
                    listener.onIAPMarketInfo(new ResultAPI(-8, "[HiveIAP] PlayStore Inventory Error, itemListData is nothing"), iapTypeList);
                }
            }
        }; // ~~PlayStore OnQueryInventoryFinishedListener

        Logger.i("[HiveIAP] PlayStore starting setup");

        // call start play store service
        // need of MainThread
        Handler setupHandler = new Handler(Looper.getMainLooper());
        // Receiver registration and startSetup run on the main looper; each failure path inside
        // reports through the same listener with isInitialized false.
        setupHandler.post(new Runnable() {
            @Override
            public void run() {
                //BroadcastReceiver
                if (mBroadcastReceiver != null) context.unregisterReceiver(mBroadcastReceiver);
                // The receiver from an earlier initialize was unregistered on the line above, so a
                // repeat call does not leave two receivers both raising IAP_UPDATED.
                mBroadcastReceiver = new PlayStoreBroadcastReceiver(new PlayStoreBroadcastReceiver.GooglePlayBroadcastListener() {
                    @Override
                    public void receivedBroadcast(Context context, Intent intent) {
                        Logger.i("[HiveIAP] PlayStore receivedBroadcast: " + intent.toString());
                        // The event is saved first; if the app is visible it is raised at once and
                        // cleared, otherwise it waits for onResume.
                        isPurchaseUpdated = true;
                        savedPurchaseUpdatedIntent = intent;

                        if(!isPause) {
                            Logger.i("[HiveIAP] PlayStore savedPurchaseUpdatedIntent : " + savedPurchaseUpdatedIntent.toString());

                            UserEngagement.EngagementListener engagementListener = UserEngagementImpl.getInstance().getEngagementListener();

                            if (engagementListener != null) {
                                engagementListener.onEngagement(new ResultAPI(), UserEngagement.EngagementEventType.IAP_UPDATED, null);
                            }
                            isPurchaseUpdated = false;
                            savedPurchaseUpdatedIntent = null;
                        }
                    }
                });

                // Listens for the Play Store's purchases-updated broadcast action, which can
                // arrive outside any purchase this class starts.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                context.registerReceiver(mBroadcastReceiver, broadcastFilter);

                try {
                    // Setup is asynchronous, and the inventory query starts only after it reports
                    // success.
                    mHelper.startSetup(new PlayStoreHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(final PlayStoreResult result) {
                            Logger.i("[HiveIAP] PlayStore setup finished");
                            // A failed setup reports -8 and skips the inventory query.
                            if (!result.isSuccess()) {
                                Logger.w("[HiveIAP] PlayStore Setting Error : Problem setting up in-app billing: " + result);
                                isInitialized = false;
                                listener.onIAPMarketInfo(new ResultAPI(-8, "[HiveIAP] PlayStore Start Setup Error"), iapTypeList);
                                return;
                            }

                            // Have we been disposed of in the meantime? If so, quit.
                            if (mHelper == null) {
                                Logger.i("[HiveIAP] PlayStore helper been disposed.");
                                isInitialized = false;
                                listener.onIAPMarketInfo(new ResultAPI(-8, "[HiveIAP] PlayStore helper been disposed"), iapTypeList);
                                return;
                            }

                            // If an earlier initialize already loaded products, the query is
                            // skipped and code 0 is reported again, with the existing products
                            // kept.
                            if (!isInitialized) {
                                // IAB is fully set up. Now, let's get an inventory of items we own that are published.
                                ArrayList<String> playIdList = new ArrayList<String>();
                                if (market.marketPidList != null) {
                                    for (String pid : market.marketPidList) {
                                        playIdList.add(pid);
                                    }

                                    // The configured pids are passed to the query so the inventory
                                    // listener can look up details for each of them.
                                    mHelper.queryInventoryAsync(true, playIdList, mGotInventoryForItemListListener);
                                } else {
                                    mHelper.queryInventoryAsync(mGotInventoryForItemListListener);
                                }

                                Logger.i("[HiveIAP] PlayStore Setup successful. Querying inventory.");
                            } else {
                                Logger.i("[HiveIAP] PlayStore was isInitialized, skip.");
                                listener.onIAPMarketInfo(new ResultAPI(0, "[HiveIAP] PlayStore success (skip)"), iapTypeList);
                            }
                        }
                    });
                } catch (Exception e) {
                    // A setup call that throws, rather than reporting a failed result, is reported
                    // as -2.
                    Logger.w("[HiveIAP] PlayStore Setting Error : " + e.toString());
                    isInitialized = false;
                    listener.onIAPMarketInfo(new ResultAPI(-2, "PlayStore Start Setup Error: Billing service unavailable on device."), iapTypeList);
                    return;
                }
            } // ~setUpHandler run
        });
    }

    @Override
    public void getShopInfo(String locationId, final IAP.IAPShopInfoListener shopInfoListener) {
        Logger.v("[HiveIAP] PlayStore shopInfo");
        // playStoreProducts is passed to internalShopInfo as it stands, so it is null until an
        // inventory query has succeeded.
        internalShopInfo("PlayStore", playStoreProducts, locationId, shopInfoListener);
    }

    // hive product : 1~1 mapping -> google product
    @Override
    public synchronized void purchase(final String pid, final IAPImpl.InternalPurchaseListener purchaseListener) {
        // Synchronized on this instance, so the isPurchasing check and the set below cannot
        // interleave between two purchase calls. The market pid comes from the game product, and
        // the purchase goes on only if a loaded store product carries that pid.
        Logger.v("[HiveIAP] PlayStore purchase");
        // Captured by the deferred-result callback, so finishPurchaseTransaction runs on the main
        // thread whether or not the result arrived while paused.
        Handler handler = new Handler(Looper.getMainLooper());

        if (isPurchasing) {
            Logger.e("[HiveIAP] PlayStore purchase error: now Purchasing!");
            IAPImpl.getInstance().onPurchaseFinish(
                    new ResultAPI(-3, "[HiveIAP] PlayStore purchase error: now Purchasing!"),
                    null,
                    purchaseListener);
            return;
        }

        IAP.IAPProduct gameProduct = null;
        PlayStoreProduct marketProduct = null;

        // pid is hive pid -> need market pid
        String marketPid = null;
        // Example: game pid p maps to a game product whose marketPid is m; the loop then needs a
        // PlayStoreProduct whose getProductId equals m, otherwise the purchase ends with -1 before
        // anything starts.
        gameProduct = getProductInfo(pid);
        if (gameProduct != null) {
            marketPid = gameProduct.marketPid;

            Logger.i("[HiveIAP] PlayStore purchase marketPid: " + marketPid);

            // playStoreProducts valid check
            for (PlayStoreProduct p : playStoreProducts) {
                if (TextUtils.equals(marketPid, p.getProductId())) {
                    marketProduct = p;
                    break;
                }
            }
        }

        // All three must be present. This check runs before isPurchasing is set, so a refusal here
        // leaves the flag untouched.
        if (TextUtils.isEmpty(marketPid) || gameProduct == null || marketProduct == null) {
            Logger.w("[HiveIAP] PlayStore purchase error: need shop info for market pid: " + marketPid);
            IAPImpl.getInstance().onPurchaseFinish(
                    new ResultAPI(-1, "[HiveIAP] PlayStore purchase error: need shop info for market pid"),
                    null,
                    purchaseListener);
            return;
        }

        Logger.i("[HiveIAP] PlayStore Purchasing");
        // Set before the activity starts, so a second purchase or a restore is refused with -3
        // until this flow reports its result.
        isPurchasing = true;

        // callback
        internalOnPlayStorePurchaseFinishedListener = new OnPlayStorePurchaseFinishedListener() {

            @Override
            public void onPurchaseFinishedListener(final ResultAPI responseResult, final String pid, final String marketPid, final PlayStorePurchase purchase) {
                // When the app is paused, the result is parked in a new PurchaseHandler and
                // finished only when onResume sends message 0; otherwise it is posted to the main
                // thread right away.
                if (isPause) {
                    purchaseHandler = new PurchaseHandler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == 0) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishPurchaseTransaction(responseResult, pid, marketPid, purchase, purchaseListener);
                                    }
                                });
                            }
                            super.handleMessage(msg);
                        }
                    };
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            finishPurchaseTransaction(responseResult, pid, marketPid, purchase, purchaseListener);
                        }
                    });
                }
            }
        };

        // Missing or empty strings are written as JSON null rather than left out, so the server
        // always sees every key that was reached.
        JSONObject developerPayload = new JSONObject();
        try {
            // Properties are loaded on demand before account and configuration values are read.
            if (!Property.getInstance().isLoaded()) {
                Property.getInstance().loadProperties(context);
            }

            AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();

            String uid = null;
            if (account != null) {
                uid = account.uid;
            }

            developerPayload.put(JSONTOKEN_PID, pid);
            // Nested ternary: a missing account and an empty vid both give JSON null; the vid type
            // on the next line follows the same pattern.
            developerPayload.put(JSONTOKEN_VID, account == null ? JSONObject.NULL : (TextUtils.isEmpty(account.vid)) ? JSONObject.NULL : account.vid);
            developerPayload.put(JSONTOKEN_VID_TYPE, account == null ? JSONObject.NULL : (TextUtils.isEmpty(account.vidType)) ? JSONObject.NULL : account.vidType);
            developerPayload.put(JSONTOKEN_UID, TextUtils.isEmpty(uid) ? JSONObject.NULL : uid);

            // Market currency and price come from the matched store product, and game currency and
            // price from the game product, so the payload carries both sides of the mapping.
            developerPayload.put(JSONTOKEN_MARKET_CURRENCY, marketProduct.getPriceCurrencyCode());
            developerPayload.put(JSONTOKEN_MARKET_PRICE, marketProduct.getPriceAmountMicros());

            developerPayload.put(JSONTOKEN_GAME_CURRENCY, gameProduct.currency);
            developerPayload.put(JSONTOKEN_GAME_PRICE, gameProduct.price);

            String serverId = ConfigurationImpl.getInstance().getServerId();
            developerPayload.put(JSONTOKEN_SERVER_ID, TextUtils.isEmpty(serverId) ? JSONObject.NULL : serverId);

            developerPayload.put(JSONTOKEN_ADDITIONAL_INFO, TextUtils.isEmpty(purchaseListener.additionalInfo) ? JSONObject.NULL : purchaseListener.additionalInfo);

        } catch (Exception e) {
            // A failure here is only logged; the purchase still starts with whatever keys were put
            // before the exception.
            Logger.w("[HiveIAP] PlayStore developer payload exception: " + e.toString());
        }

        Logger.i("[HiveIAP] PlayStore developer payload " + developerPayload.toString());

        // Start Activity
        Intent intent = new Intent(context, IAPActivity.class);
        // NEW_TASK is needed because the stored context is a plain Context, and Android refuses
        // startActivity from a non-Activity context without it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The action and the three extras are what IAPActivity receives: game pid, market pid, and
        // the payload as a string.
        intent.setAction(IAPConstants.Action.ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION.getValue());
        intent.putExtra("hiveiap_pid", pid);
        intent.putExtra("hiveiap_marketPid", marketPid);
        intent.putExtra("hiveiap_developer_payload", developerPayload.toString());
        // Returns as soon as the activity starts; the result arrives later through
        // internalOnPlayStorePurchaseFinishedListener.
        context.startActivity(intent);
    }

    @Override
    public void restore(IAPImpl.InternalRestoreListener restoreListener) {
        // Runs in three hops: the inventory query on the main thread, a worker thread that checks
        // each owned item with the server in turn, then consumption back on the main thread. Each
        // exit shown here reports through onRestoreFinish and clears isPurchasing.
        Logger.v("[HiveIAP] PlayStore restore");

        // Shares its guard with purchase, so a restore is refused with -3 while a purchase is
        // open, and a purchase is refused during a restore.
        if (isPurchasing) {
            Logger.e("[HiveIAP] PlayStore restore error: now Purchasing!");
            IAPImpl.getInstance().onRestoreFinish(
                    new ResultAPI(-3, "[HiveIAP] PlayStore restore error: now Purchasing!"),
                    null, restoreListener);
            return;
        }

        isPurchasing = true;

        final IAPImpl.InternalRestoreListener listener = restoreListener;

        // Filled on the worker thread in step with consumeItemList: an entry goes into both only
        // when the server marks the transaction finished, so index i in one matches index i in the
        // other.
        final List<IAPNetwork.ResponsePurchase> responsePurchaseList = new ArrayList<IAPNetwork.ResponsePurchase>();
        // -99 marks that no server response has been merged yet
        final ResultAPI finishRestoreTransactionResult = new ResultAPI(-99, "UNKNOWN");

        // Callback for when sku consumption is finished and its result.
        final PlayStoreHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new PlayStoreHelper.OnConsumeMultiFinishedListener() {
            // Runs after the finished items are consumed, and turns them into the four parallel
            // arrays passed to onRestoreFinish.
            @Override
            public void onConsumeMultiFinished(List<PlayStorePurchase> purchases, List<PlayStoreResult> results) {
                Logger.d("[HiveIAP] PlayStore Multi Consumption finished. Purchases: " + purchases + ", results: " + results);
                Logger.i("[HiveIAP] PlayStore Restore End consumption flow.");

                List<MarketProduct> marketProductList = new ArrayList<MarketProduct>();
                List<IAP.IAPProduct> marketIAPProductList = new ArrayList<IAP.IAPProduct>();
                List<String> marketIAPTransactionIdList = new ArrayList<String>();
                List<String> marketAdditionalInfoList = new ArrayList<String>();

                for (int i = 0; i < purchases.size(); i++) {
                    // A failed consume is only logged; the item is still reported as restored
                    // below.
                    if (results.get(i).isFailure()) {
                        Logger.i("[HiveIAP] PlayStore restore consume faild (" + i + "/" + purchases.size() + ") : " + purchases.get(i));
                    }

                    // Matches by market pid and uses index i for responsePurchaseList too, which
                    // lines up only while purchases come back in the order consumeItemList was
                    // built. An item whose sku matches no loaded product is left out of all four
                    // lists.
                    for (PlayStoreProduct p : playStoreProducts) {
                        if (TextUtils.equals(purchases.get(i).getSku(), p.getMarketPid())) {
                            // The receipt is stored on the shared product object, so it replaces
                            // any receipt left there by an earlier purchase of that product.
                            p.setReceipt(purchases.get(i).getOriginalJson());
                            marketProductList.add(p);
                            marketIAPProductList.add(responsePurchaseList.get(i).mProduct);
                            marketIAPTransactionIdList.add(responsePurchaseList.get(i).mIapTransactionId);
                            marketAdditionalInfoList.add(purchases.get(i).getAdditionalInfo());
                            break;
                        }
                    }
                }

                // Cleared before onRestoreFinish, so the listener can start a new purchase or
                // restore right away.
                isPurchasing = false;

                Logger.i("[HiveIAP] PlayStore restore consume end: " + purchases.size());
                // Appends the number of restored products to the merged server message; for
                // example, a message m with two matched products becomes "m 2".
                finishRestoreTransactionResult.errorMessage += " " + marketProductList.size();

                IAPImpl.getInstance().onRestoreFinish(
                        finishRestoreTransactionResult,
                        marketProductList.toArray(new MarketProduct[marketProductList.size()]),
                        marketIAPProductList.toArray(new IAP.IAPProduct[marketIAPProductList.size()]),
                        marketIAPTransactionIdList.toArray(new String[marketIAPTransactionIdList.size()]),
                        marketAdditionalInfoList.toArray(new String[marketAdditionalInfoList.size()]),
                        listener);
            }
        };

        // Got inventory for restore
        final PlayStoreHelper.QueryInventoryFinishedListener mGotInventoryForRestoreListener = new PlayStoreHelper.QueryInventoryFinishedListener() {
            // Restore inventory result: a failure gives -8 with the store's response code, no
            // owned items gives 10, and otherwise the server checks run on a worker thread.
            @Override
            public void onQueryInventoryFinished(final PlayStoreResult result, PlayStoreInventory inventory) {
                Logger.d("[HiveIAP] PlayStore Query inventory for Restore finished.");

                if (result.isFailure()) {
                    Logger.w("[HiveIAP] PlayStore Restore Inventory Error : Failed to query inventory: " + result);

                    isPurchasing = false;
                    IAPImpl.getInstance().onRestoreFinish(
                            new ResultAPI(-8, "[HiveIAP] PlayStore inventory error. code-" + result.getResponse() + ", " + result.toString()),
                            null,
                            listener);
                    return;
                }

                // request purchase api for each owned item
                Logger.i("[HiveIAP] PlayStore Restore Query inventory was successful.");
                try {
                    final List<PlayStorePurchase> purchasedItemList = inventory.getAllPurchases();

                    if (purchasedItemList == null || purchasedItemList.isEmpty()) {
                        Logger.i("[HiveIAP] PlayStore restore not owned.");
                        isPurchasing = false;
                        IAPImpl.getInstance().onRestoreFinish(
                                new ResultAPI(10, "[HiveIAP] PlayStore restore not owned"),
                                null,
                                listener);
                        return;
                    } else {
                        Logger.i("[HiveIAP] PlayStore Restore owned.");

                        // purchaseSync blocks, so the per-item server calls run on their own
                        // thread instead of the main thread that delivered the inventory.
                        final Thread synchronizedRequestNetworkTask = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // to consume restore item
                                List<PlayStorePurchase> consumeItemList = new ArrayList<PlayStorePurchase>();

                                // owned items for(); to server
                                for (PlayStorePurchase purchasedItem : purchasedItemList) {
                                    JSONObject purchaseData = new JSONObject();

                                    try {
                                        JSONObject receipt = new JSONObject();
                                        // The receipt pairs the store's original purchase JSON
                                        // with its signature; restore sends request_type 2, while
                                        // finishPurchaseTransaction sends 1.
                                        receipt.put("purchase_data", purchasedItem.getOriginalJson());
                                        receipt.put("signature", purchasedItem.getSignature());

                                        purchaseData.put("receipt", receipt);
                                        purchaseData.put("pid", purchasedItem.getPid());
                                        purchaseData.put("market_pid", purchasedItem.getSku());
                                        purchaseData.put("market_purchase_status", 1);    // always success
                                        purchaseData.put("request_type", 2);

                                        purchaseData.put("server_id", IAPNetwork.checkNull(purchasedItem.getServerId()));
                                        purchaseData.put("additionalinfo", IAPNetwork.checkNull(purchasedItem.getAdditionalInfo()));

                                        // Synchronized call for request purchase
                                        IAPNetwork.ResponsePurchase responsePurchase = IAPNetwork.getInstance().purchaseSync(purchaseData);

                                        Logger.i("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask REQUEST_PURCHASE: " + responsePurchase);
                                        // A null response drops the item: it is neither consumed
                                        // nor counted toward the merged result.
                                        if (responsePurchase == null) {
                                            Logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response null");
                                            // Ignore, go to next
                                            continue;
                                        }

                                        // Only items the server marks finished are consumed; the
                                        // rest stay unconsumed in the store.
                                        if (responsePurchase.isTransactionFinish) {
                                            Logger.i("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response isTransactionFinish true");
                                            consumeItemList.add(purchasedItem);
                                            responsePurchaseList.add(responsePurchase);
                                        }

                                        // Merges server results by keeping the highest error code.
                                        // Example: codes 0 then 5 give 5 (0 replaces the -99
                                        // marker, then 5 > 0), and codes 5 then 0 also give 5.
                                        // Message and latency always follow the kept code.
                                        if (finishRestoreTransactionResult.errorCode == -99) {
                                            finishRestoreTransactionResult.errorCode = responsePurchase.mResult.errorCode;
                                            finishRestoreTransactionResult.errorMessage = responsePurchase.mResult.errorMessage;
                                            finishRestoreTransactionResult.latencyMs = responsePurchase.mResult.latencyMs;
                                        } else if (finishRestoreTransactionResult.errorCode < responsePurchase.mResult.errorCode) {
                                            finishRestoreTransactionResult.errorCode = responsePurchase.mResult.errorCode;
                                            finishRestoreTransactionResult.errorMessage = responsePurchase.mResult.errorMessage;
                                            finishRestoreTransactionResult.latencyMs = responsePurchase.mResult.latencyMs;
                                        }

                                        Logger.i("[HiveIAP] PlayStore restore finishRestoreTransactionResult : " + finishRestoreTransactionResult);

                                    } catch (Exception e) {
                                        Logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask Exception: " + e.toString());
                                    }
                                }

                                // Nothing to consume. If any server response was merged, its
                                // result is reported; if none was (every response null or
                                // throwing), the -99 marker is replaced with 10 and the not-owned
                                // message.
                                if (consumeItemList.isEmpty() || consumeItemList.size() <= 0) {
                                    // no transaction items
                                    if (finishRestoreTransactionResult.errorCode != -99) {
                                        isPurchasing = false;
                                        Logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response failed. : " + finishRestoreTransactionResult);
                                        IAPImpl.getInstance().onRestoreFinish(finishRestoreTransactionResult, null, listener);
                                    } else {
                                        isPurchasing = false;
                                        Logger.i("[HiveIAP] PlayStore restore transaction is nothing.");
                                        finishRestoreTransactionResult.errorCode = 10;
                                        finishRestoreTransactionResult.errorMessage = "[HiveIAP] PlayStore restore HIVEIAP_RESTORE_NOT_OWNED";
                                        IAPImpl.getInstance().onRestoreFinish(finishRestoreTransactionResult, null, listener);
                                    }

                                } else {
                                    // start consume from main
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        // Consumption is started from the main looper, as are the
                                        // inventory query and the purchase consume.
                                        @Override
                                        public void run() {
                                            Logger.i("[HiveIAP] PlayStore Restore Starting Multi consumption.");
                                            try {
                                                mHelper.consumeAsync(consumeItemList, mConsumeMultiFinishedListener);
                                            } catch (Exception e) {
                                                Logger.w("[HiveIAP] PlayStore Restore consumeAsync Exception : " + e.toString());
                                                isPurchasing = false;
                                                IAPImpl.getInstance().onRestoreFinish(new ResultAPI(-8, "[HiveIAP] PlayStore Restore consumeAsync Exception : " + e.toString()), null, listener);
                                            }
                                        }
                                    });
                                }
                            } // run()
                        });

                        // Synchronized call for request restore
                        synchronizedRequestNetworkTask.start();
                    }
                } catch (Exception e) {
                    // Covers exceptions from reading the inventory or starting the worker thread;
                    // reported as -8.
                    Logger.w("[HiveIAP] PlayStore Restore Inventory Exception : Failed to query inventory: " + e.toString());
                    isPurchasing = false;
                    IAPImpl.getInstance().onRestoreFinish(
                            new ResultAPI(-8, "[HiveIAP] PlayStore restore inventory exception. " + e.toString()),
                            null,
                            listener);
                    return;
                }
            }
        };

        // The restore query itself is posted to the main looper. An exception from
        // queryInventoryAsync, such as the one thrown when mHelper is still null before
        // initialize, reports -8.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mHelper.queryInventoryAsync(mGotInventoryForRestoreListener);
                } catch (Exception e) {
                    Logger.w("[HiveIAP] PlayStore Restore queryInventoryAsync Exception : Failed to query inventory: " + e.toString());
                    isPurchasing = false;
                    IAPImpl.getInstance().onRestoreFinish(
                            new ResultAPI(-8, "[HiveIAP] PlayStore restore queryInventoryAsync exception. " + e.toString()),
                            null,
                            listener);
                }
            }
        });
    }

    @Override
    public void getBalanceInfo(IAP.IAPBalanceInfoListener balanceInfoListener) {
        // Balance is not offered for this market: always answers -2 with a zero balance.
        Logger.v("[HiveIAP] PlayStore balance");
        Logger.w("[HiveIAP] PlayStore balance not supported api");
        balanceInfoListener.onIAPBalance(new ResultAPI(-2, "[HiveIAP] PlayStore balance not supported api"), 0);
    }

    @Override
    public void getBadgeInfo(String locationId, final IAP.IAPBadgeInfoListener badgeInfoListener) {
        Logger.v("[HiveIAP] PlayStore badge");
        // Delegates to the shared badge lookup, passing this market's name.
        internalBadge("PlayStore", locationId, badgeInfoListener);
    }

    @Override
    public void showMarketSelection(IAP.IAPMarketInfoListener getStoreInfoListener) {
        Logger.v("[HiveIAP] PlayStore showPayment");
        Logger.w("[HiveIAP] PlayStore showPayment not supported api");

        // Answers -2 with a null type list, whereas initialize always passes a list.
        getStoreInfoListener.onIAPMarketInfo(
                new ResultAPI(-2, "[HiveIAP] PlayStore showPayment not supported api"),
                null);
    }

    @Override
    public void showCharge(IAP.IAPBalanceInfoListener balanceInfoListener) {
        // Same unsupported answer as getBalanceInfo: -2 and zero.
        Logger.v("[HiveIAP] PlayStore showCharge");
        Logger.w("[HiveIAP] PlayStore showCharge not supported api");

        balanceInfoListener.onIAPBalance(new ResultAPI(-2, "[HiveIAP] PlayStore showCharge not supported api"), 0);
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        Logger.v("[HiveIAP] PlayStore resume");
        // Cleared first, so the events delivered below are not parked again by the isPause checks.
        isPause = false;

        // Delivers an update broadcast that arrived while paused, exactly once, then clears it.
        if(isPurchaseUpdated) {
            Logger.i("[HiveIAP] PlayStore savedPurchaseUpdatedIntent : " + savedPurchaseUpdatedIntent.toString());

            UserEngagement.EngagementListener engagementListener = UserEngagementImpl.getInstance().getEngagementListener();

            if (engagementListener != null) {
                engagementListener.onEngagement(new ResultAPI(), UserEngagement.EngagementEventType.IAP_UPDATED, null);
            }
            isPurchaseUpdated = false;
            savedPurchaseUpdatedIntent = null;
        }

       // A parked purchase result is released by message 0, which posts finishPurchaseTransaction
       // to the main thread. With no parked result the flag is cleared, so purchase and restore
       // are no longer refused with -3.
       if (isPurchasing) {
            Logger.i("[HiveIAP] PlayStore isPurchasing, finish market transaction");
            if (purchaseHandler != null) {
                purchaseHandler.sendEmptyMessage(0);
                purchaseHandler = null;
            } else {
                Logger.e("[HiveIAP] PlayStore purchaseHandler error");
                isPurchasing = false;
            }
        }
    }

    @Override
    public void onPause(Activity activity) {
        Logger.v("[HiveIAP] PlayStore pause");
        // Set before the base call; from here on, purchase results and update broadcasts are held
        // until onResume.
        isPause = true;
        super.onPause(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        Logger.v("[HiveIAP] PlayStore destroy");
        // Flags are reset at once, while unregistering is posted to the main looper, the thread
        // the receiver was registered on.
        isInitialized = false;
        isPurchasing = false;

        if (mBroadcastReceiver != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        context.unregisterReceiver(mBroadcastReceiver);
                    } catch (Exception e) {
                        Logger.w("[HiveIAP] PlayStore destroy unregisterReceiver error: " + e.toString());
                    } finally {
                        // Cleared in finally, so a failed unregister does not leave a reference
                        // for the next initialize to unregister again.
                        mBroadcastReceiver = null;
                    }
                }
            });
        }

        if (mHelper != null) {
            // Disposing and nulling the helper makes a setup callback that arrives later report
            // -8, and makes getGooglePlayHelper return null.
            mHelper.dispose();
        }
        mHelper = null;
        super.onDestroy(activity);
    }

    /**
     * Null before initialize and after onDestroy.
     */
    public PlayStoreHelper getGooglePlayHelper() {
        return mHelper;
    }

    /**
     * Returns the listener made by the latest purchase call, or null if none has run.
     */
    public OnPlayStorePurchaseFinishedListener getOnPurchaseFinishedListener() {
        return internalOnPlayStorePurchaseFinishedListener;
    }

    /**
     * Sends the market outcome to the purchase server and reports to the listener. A market
     * failure is logged to the server without waiting and reported at once with the market's own
     * result. A success is reported only from the server callback, after consumption when the
     * server finishes the transaction. resultAPI is set only on paths that must report before this
     * method returns.
     */
    private void finishPurchaseTransaction(final ResultAPI result, final String pid, final String marketPid, final PlayStorePurchase purchase, final IAPImpl.InternalPurchaseListener purchaseListener) {
        Logger.d("[HiveIAP] PlayStore finish purchase transaction: " + result);

        ResultAPI resultAPI = null;

        if (result.isFailure()) {
            resultAPI = result;

            try {
                JSONObject purchaseData = new JSONObject();
                // The failure log has no receipt and status 0, and carries the market's error
                // message.
                purchaseData.put("receipt", JSONObject.NULL);
                purchaseData.put("pid", pid);
                purchaseData.put("market_pid", marketPid);
                purchaseData.put("market_purchase_status", 0);
                purchaseData.put("market_fail_msg", result.errorMessage);
                purchaseData.put("request_type", 1);

                purchaseData.put("additionalinfo",
                        IAPNetwork.checkNull(purchaseListener.additionalInfo));

                // Fire-and-forget: the response is only logged, and the failure is reported by the
                // check at the end of this method.
                IAPNetwork.getInstance().purchase(purchaseData, new IAPNetwork.OnRequestNetworkTaskListener() {
                    @Override
                    public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, IAPNetwork.Response response) {
                        Logger.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + response);
                    }
                });
            } catch (JSONException e) {
                Logger.w("[HiveIAP] PlayStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
            }
        } else {
            JSONObject purchaseData = new JSONObject();

            try {
                JSONObject receipt = new JSONObject();
                receipt.put("purchase_data", purchase.getOriginalJson());
                receipt.put("signature", purchase.getSignature());

                purchaseData.put("receipt", receipt);
                // pid, sku, server id and additional info come from the purchase record itself,
                // not from the method arguments.
                purchaseData.put("pid", purchase.getPid());
                purchaseData.put("market_pid", purchase.getSku());
                purchaseData.put("market_purchase_status", 1);    // always success
                purchaseData.put("request_type", 1);

                purchaseData.put("server_id", IAPNetwork.checkNull(purchase.getServerId()));
                purchaseData.put("additionalinfo", IAPNetwork.checkNull(purchase.getAdditionalInfo()));

                IAPNetwork.getInstance().purchase(purchaseData, new IAPNetwork.OnRequestNetworkTaskListener() {
                    @Override
                    public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, IAPNetwork.Response response) {

                        Logger.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + response);

                        // Local result that shadows the outer one. Non-null means this callback
                        // reports and clears isPurchasing at its end; null means the consume path
                        // reports instead.
                        ResultAPI resultAPI = null;
                        if (response == null) {
                            Logger.w("[HiveIAP] PlayStore purchase onRequestNetworkTaskListener response null");
                            resultAPI = new ResultAPI(-10, "[HiveIAP] PlayStore purchase response error");
                        } else if (response instanceof IAPNetwork.ResponsePurchase) {
                            final IAPNetwork.ResponsePurchase responsePurchase = (IAPNetwork.ResponsePurchase) response;

                            Logger.d("[HiveIAP] PlayStore purchase REQUEST_PURCHASE was successful. " + responsePurchase.mResult);

                            // Finished transactions are consumed on the main looper before
                            // reporting; the server result is passed on only if the consume
                            // succeeds, and -10 otherwise.
                            if (responsePurchase.isTransactionFinish) {
                                // Consume the purchase asynchronously.
                                //  Caution : If you do not want to consume (ex: Unlimit items), it is removed below code
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            mHelper.consumeAsync(
                                                    purchase,
                                                    new PlayStoreHelper.OnConsumeFinishedListener() {
                                                        @Override
                                                        public void onConsumeFinished(PlayStorePurchase purchase, PlayStoreResult result) {
                                                            ResultAPI finalResult = null;
                                                            MarketProduct finalProduct = null;

                                                            if (result.isSuccess()) {
                                                                Logger.i("[HiveIAP] PlayStore purchase successful");
                                                                finalResult = responsePurchase.mResult;
                                                                // Attaches the receipt to the loaded product with
                                                                // the same market pid; with no match, the result
                                                                // goes out with a null product.
                                                                for (PlayStoreProduct p : playStoreProducts) {
                                                                    if (TextUtils.equals(purchase.getSku(), p.getMarketPid())) {
                                                                        finalProduct = p;
                                                                        finalProduct.setReceipt(purchase.getOriginalJson());
                                                                        break;
                                                                    }
                                                                }
                                                            } else {
                                                                Logger.w("[HiveIAP] PlayStore finish purchase transaction consume error");
                                                                finalResult = new ResultAPI(-10, "[HiveIAP] PlayStore finish purchase transaction consume error");
                                                            }

                                                            // The consume path reports from here, since
                                                            // resultAPI stays null for it and the check at the
                                                            // end of the callback does not fire.
                                                            isPurchasing = false;
                                                            IAPImpl.getInstance().onPurchaseFinish(finalResult, finalProduct, responsePurchase, purchaseListener);
                                                        }
                                                    });
                                        } catch (Exception e) {
                                            Logger.w("[HiveIAP] PlayStore finish purchase transaction consume exception : " + e.toString());
                                            isPurchasing = false;

                                            ResultAPI errorResult = new ResultAPI(-10, "[HiveIAP] PlayStore finish purchase transaction consume exception : " + e.toString());
                                            IAPImpl.getInstance().onPurchaseFinish(errorResult, null, purchaseListener);
                                        }
                                    }
                                });
                            } else {
                                // Not finished by the server: nothing is consumed, and the server
                                // result is reported as it is, success or error alike.
                                if (responsePurchase.isSuccess()) {
                                    // success, nothing to cunsume.
                                    Logger.i("[HiveIAP] PlayStore REQUEST_PURCHASE success but not cunsume: " + responsePurchase);
                                    resultAPI = responsePurchase.mResult;
                                } else {
                                    // error
                                    Logger.w("[HiveIAP] PlayStore REQUEST_PURCHASE error: " + responsePurchase);
                                    resultAPI = responsePurchase.mResult;
                                }
                            }
                        } else {
                            Logger.w("[HiveIAP] PlayStore REQUEST_PURCHASE ResponsePurchase instance error");
                            // Any other response type counts as -10.
                            resultAPI = new ResultAPI(-10, "[HiveIAP] PlayStore ResponsePurchase instance error");
                        }

                        // Error
                        if (resultAPI != null) {
                            isPurchasing = false;
                            IAPImpl.getInstance().onPurchaseFinish(resultAPI, null, purchaseListener);
                        }
                    }
                });

            } catch (JSONException e) {
                Logger.e("[HiveIAP] PlayStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString());
                // A receipt that cannot be built fails with -10, which the check below reports.
                resultAPI = new ResultAPI(-10, "[HiveIAP] PlayStore purchase Error : " + e.toString());
            }
        }

        // Error
        if (resultAPI != null) {
            // Reached with a non-null resultAPI only for a market failure or a JSON error; the
            // server path reports from its own callback.
            isPurchasing = false;
            IAPImpl.getInstance().onPurchaseFinish(resultAPI, null, purchaseListener);
        }
    }


    //----------------------------------------
    //  Callback for market purchase
    //----------------------------------------
    public interface OnPlayStorePurchaseFinishedListener {
        /**
         * Called with the market outcome of a purchase started by purchase(); the purchase record
         * is read only when the result is not a failure.
         */
        void onPurchaseFinishedListener(ResultAPI result, String pid, String marketPid, PlayStorePurchase purchase);
    }

    /**
     * Handler with no extra code. Built with the no-argument constructor, it binds to the looper
     * of the thread that creates it, which is the thread calling onPurchaseFinishedListener.
     */
    static class PurchaseHandler extends Handler {
    }



    /**
     * Keys of the developer payload built by purchase; server_id and additionalinfo are the same
     * keys finishPurchaseTransaction puts into the purchase data.
     */
    protected static final String JSONTOKEN_PID = "pid";
    protected static final String JSONTOKEN_VID = "vid";
    protected static final String JSONTOKEN_VID_TYPE = "vid_type";
    protected static final String JSONTOKEN_UID = "uid";

    /**
     * Price keys for both sides of the product mapping: the store's currency and price, and the
     * game's own.
     */
    protected static final String JSONTOKEN_MARKET_CURRENCY = "market_currency";
    protected static final String JSONTOKEN_MARKET_PRICE = "market_price";
    protected static final String JSONTOKEN_GAME_CURRENCY = "game_currency";
    protected static final String JSONTOKEN_GAME_PRICE = "game_price";

    protected static final String JSONTOKEN_SERVER_ID = "server_id";
    protected static final String JSONTOKEN_ADDITIONAL_INFO = "additionalinfo";
}
