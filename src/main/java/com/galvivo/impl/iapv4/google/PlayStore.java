/*
 * Connects Google Play billing to the IAPV4 market interface through one shared instance.
 * marketConnect, posted to the main looper, registers a purchases-updated broadcast receiver,
 * starts helper setup and queries inventory, then builds playStoreProducts in the same order as
 * the configured pids. purchase builds a developer payload and launches IAPActivity, and stores a
 * completion listener, exposed through getOnPurchaseFinishedListener, that passes results to
 * finishPurchaseTransaction. The isPurchasing flag is shared by purchase, restore and the consume
 * calls, which all clear it on completion. The isPause flag, driven by onPause and onResume, holds
 * purchase results and update broadcasts back until the app resumes.
 */
package com.galvivo.impl.iapv4.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.UserEngagement;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.UserEngagementImpl;
import com.galvivo.impl.iap.IAPActivity;
import com.galvivo.impl.iap.IAPConstants;
import com.galvivo.impl.iap.google.PlayStoreBroadcastReceiver;
import com.galvivo.impl.iap.google.PlayStoreHelper;
import com.galvivo.impl.iap.google.PlayStoreInventory;
import com.galvivo.impl.iap.google.PlayStoreProduct;
import com.galvivo.impl.iap.google.PlayStorePurchase;
import com.galvivo.impl.iap.google.PlayStoreResult;
import com.galvivo.impl.iap.google.PlayStoreSkuDetails;
import com.galvivo.impl.iapv4.BaseMarketAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Google Play implementation of BaseMarketAPI. The context, market and isInitialized fields are
 * assigned here without being declared, so they are inherited from the base class.
 */
public class PlayStore extends BaseMarketAPI {

    /**
     * Keys of the developer-payload JSON that purchase builds and sends to IAPActivity as the
     * "hiveiap_developer_payload" extra.
     */
    protected static final String JSONTOKEN_VID                      = "vid";
    protected static final String JSONTOKEN_VID_TYPE                 = "vid_type";
    protected static final String JSONTOKEN_UID                      = "uid";
    protected static final String JSONTOKEN_MARKET_CURRENCY          = "market_currency";
    protected static final String JSONTOKEN_MARKET_PRICE             = "market_price";
    protected static final String JSONTOKEN_GAME_CURRENCY            = "game_currency";
    protected static final String JSONTOKEN_GAME_PRICE               = "game_price";
    protected static final String JSONTOKEN_SERVER_ID                = "server_id";
    protected static final String JSONTOKEN_ADDITIONAL_INFO          = "additionalInfo";

    /**
     * Shared instance. It is created by the first call to the public getInstance, and the context
     * and market passed to later calls are ignored.
     */
    private static PlayStore       mPlayStore = null;
    /**
     * Created by marketConnect, then disposed and set to null by onDestroy. restore and the
     * transactionFinish methods call it without a null check, so they need marketConnect to have
     * run first.
     */
    PlayStoreHelper mHelper = null;
    /**
     * Replaced by each successful inventory query in marketConnect and restore.
     * finishPurchaseTransaction adds new purchases to it, and the transactionFinish methods look
     * up purchases to consume here.
     */
    PlayStoreInventory playStoreInventory;
    /**
     * Same length and order as market.marketPidList. A pid without SKU details in the inventory
     * still gets an entry, built from the pid alone, so index i always matches pid i.
     */
    PlayStoreProduct[] playStoreProducts;
    /**
     * The receiver for PURCHASES_UPDATED broadcasts. It is replaced on each marketConnect and
     * unregistered on the main looper in onDestroy.
     */
    PlayStoreBroadcastReceiver mBroadcastReceiver = null;

    /**
     * True between onPause and onResume. While it is set, purchase results go into purchaseHandler
     * and update broadcasts are kept in the saved fields below instead of being delivered.
     */
    boolean isPause = false;
    /**
     * Busy flag. purchase and restore set it and reject calls with code -3 while it is set. Each
     * completion path clears it: finishPurchaseTransaction, restore callbacks, consume callbacks,
     * onResume without a handler, and onDestroy.
     */
    boolean isPurchasing = false;

    /**
     * Created only when a purchase result arrives while paused. onResume sends it message 0 to
     * deliver the held result, then sets it to null.
     */
    PurchaseHandler purchaseHandler = null;

    /**
     * Completion listener for the purchase currently in flight. Each purchase call replaces it,
     * and getOnPurchaseFinishedListener returns it.
     */
    com.galvivo.impl.iap.google.PlayStore.OnPlayStorePurchaseFinishedListener internalOnPlayStorePurchaseFinishedListener = null;

    /**
     * Set together with savedPurchaseUpdatedIntent when a broadcast arrives. If not paused, both
     * are cleared right after the engagement event fires. Otherwise onResume fires the event and
     * clears them.
     */
    boolean isPurchaseUpdated = false;
    Intent savedPurchaseUpdatedIntent = null;



    /**
     * Lazily creates the shared instance on first use. Later calls return the same object,
     * whatever arguments they pass.
     */
    public static PlayStore getInstance(Context context, IAPV4Impl.IAPV4Market market) {
        Logger.v("[HiveIAP] PlayStore getInstance");
        if(mPlayStore == null) {
            mPlayStore = new PlayStore(context, market);
        }

        return mPlayStore;
    }

    /**
     * Returns the shared instance without creating it, so it yields null until the public
     * getInstance has run.
     */
    protected static PlayStore getInstance() {
        Logger.v("[HiveIAP] PlayStore getProtectedInstance");
        return mPlayStore;
    }


    /**
     * Only stores the arguments. Billing setup waits for marketConnect.
     */
    private PlayStore(Context context, IAPV4Impl.IAPV4Market market) {
        Logger.v("[HiveIAP] create PlayStore");
        this.context = context;
        this.market = market;
    }

    /**
     * Reports the outcome through listener.onIAPV4MarketInfo. -5 means no pids are configured, -8
     * means setup or inventory failed, -2 means startSetup threw, and 0 means success. When
     * isInitialized is already true, it skips the inventory query and reports 0 with a "skip"
     * message. Most outcomes arrive asynchronously, after work posted to the main looper.
     */
    @Override
    public void marketConnect(final IAPV4.IAPV4MarketInfoListener listener) {
        Logger.v("[HiveIAP] PlayStore marketConnect");

        mHelper = new PlayStoreHelper(this.context);
        // Always a single GOOGLE_PLAYSTORE entry, passed back with every listener call made by
        // this method.
        final List<IAPV4.IAPV4Type> iapTypeList = new ArrayList<IAPV4.IAPV4Type>();
        iapTypeList.add(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE);

        // Returns -5 before any receiver registration or setup is posted. A null market and an
        // empty pid list are treated the same way.
        if(market == null || market.marketPidList.size() == 0) {
            Logger.e("[HiveIAP] PlayStore pids is nothing.");
            this.isInitialized = false;
            listener.onIAPV4MarketInfo(new ResultAPI(-5, "[HiveIAP] PlayStore pids is nothing"), iapTypeList);
            return;
        }
        for(String pid : market.marketPidList) {
            Logger.i("[HiveIAP] PlayStore pid : " + pid);
        }

        // Runs after queryInventoryAsync finishes. Success stores the inventory and builds
        // playStoreProducts, then sets isInitialized before reporting 0.
        PlayStoreHelper.QueryInventoryFinishedListener mGotInventoryForItemListListener
                = new PlayStoreHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(PlayStoreResult result, PlayStoreInventory inventory) {
                Logger.i("[HiveIAP] PlayStore Query inventory for Itemlist finished.");

                if (result.isFailure()) {
                    Logger.w("[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result);
                    isInitialized = false;
                    listener.onIAPV4MarketInfo(new ResultAPI(-8, "[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result), iapTypeList);

                } else {
                    Logger.i("[HiveIAP] PlayStore Query inventory was successful.");
                    playStoreInventory = inventory;
                    if( market.marketPidList != null ) {
                        try {
                            // For example, with pids ["p1","p2"] and details present only for
                            // "p2", entry 0 is built from the string "p1" and entry 1 from the
                            // SkuDetails of "p2".
                            playStoreProducts = new PlayStoreProduct[market.marketPidList.size()];
                            for ( int i = 0; i < market.marketPidList.size(); i++ ) {
                                if( inventory.hasDetails(market.marketPidList.get(i)) ) {
                                    PlayStoreSkuDetails playStoreSkuDetails = inventory.getSkuDetails(market.marketPidList.get(i));
                                    playStoreProducts[i] = new PlayStoreProduct(playStoreSkuDetails);
                                } else {
                                    playStoreProducts[i] = new PlayStoreProduct(market.marketPidList.get(i));
                                }
                                Logger.i("[HiveIAP] PlayStore playStoreProducts[" + i + "]: " + playStoreProducts[i].toString());
                            }
                            Logger.d("[HiveIAP] PlayStore Query inventory was successful. HIVEIAP_RESULT_OK");
                            isInitialized = true;
                            listener.onIAPV4MarketInfo(new ResultAPI(0, "[HiveIAP] PlayStore success"), iapTypeList);
                        } catch (Exception e) {
                            Logger.w("[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString());
                            isInitialized = false;
                            listener.onIAPV4MarketInfo(new ResultAPI(-8, "[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString()), iapTypeList);
                        }
                    } else {
                        Logger.w("[HiveIAP] PlayStore Inventory Error, itemListData is nothing");
                        isInitialized = false;
                        listener.onIAPV4MarketInfo(new ResultAPI(-8, "[HiveIAP] PlayStore Inventory Error, itemListData is nothing"), iapTypeList);
                    }
                }
            }
        };

        Logger.i("[HiveIAP] PlayStore starting setup");
        // Receiver registration and helper setup run on the main thread, so this method returns
        // before any of it happens.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {

                // Unregisters the receiver from an earlier marketConnect, so that repeated
                // connects leave only one registered receiver.
                if (mBroadcastReceiver != null) context.unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = new PlayStoreBroadcastReceiver(new PlayStoreBroadcastReceiver.GooglePlayBroadcastListener() {

                    public void receivedBroadcast(Context context, Intent intent) {
                        Logger.i("[HiveIAP] PlayStore receivedBroadcast: " + intent.toString());
                        // The update is recorded first, so that if the app is paused onResume can
                        // fire the IAP_UPDATED engagement event later.
                        isPurchaseUpdated = true;
                        savedPurchaseUpdatedIntent = intent;
                        // While paused, the update is delivered later from onResume
                        if(isPause == false) {
                            Logger.i("[HiveIAP] PlayStore savedPurchaseUpdatedIntent : " + savedPurchaseUpdatedIntent.toString());
                            UserEngagement.EngagementListener engagementListener = UserEngagementImpl.getInstance().getEngagementListener();
                            if(engagementListener != null) {
                                engagementListener.onEngagement(new ResultAPI(), UserEngagement.EngagementEventType.IAP_UPDATED, null);
                            }
                            isPurchaseUpdated = false;
                            savedPurchaseUpdatedIntent = null;
                        }
                    }

                });

                // setup
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                // Listens for the Play Store PURCHASES_UPDATED broadcast action named in the
                // filter above.
                context.registerReceiver(mBroadcastReceiver, broadcastFilter);
                try {
                    mHelper.startSetup(new PlayStoreHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(PlayStoreResult result) {
                            Logger.i("[HiveIAP] PlayStore setup finished");

                            // A failed setup reports -8 and leaves isInitialized false, so a later
                            // marketConnect tries again.
                            if (!result.isSuccess()) {
                                Logger.w("[HiveIAP] PlayStore Setting Error : Problem setting up in-app billing: " + result);
                                isInitialized = false;
                                listener.onIAPV4MarketInfo(new ResultAPI(-8, "[HiveIAP] PlayStore Start Setup Error"), iapTypeList);
                                return;
                            }
                            // mHelper becomes null if onDestroy ran while setup was pending, and
                            // that case is reported as -8.
                            if (mHelper == null) {
                                Logger.i("[HiveIAP] PlayStore helper been disposed.");
                                isInitialized = false;
                                listener.onIAPV4MarketInfo(new ResultAPI(-8, "[HiveIAP] PlayStore helper been disposed"), iapTypeList);
                                return;
                            }

                            // The inventory is queried only when not yet initialized. An earlier
                            // successful connect reports 0 immediately and keeps the existing
                            // products and inventory.
                            if (!isInitialized) {
                                ArrayList<String> skuList = new ArrayList<String>();

                                if (market.marketPidList != null) {
                                    for (String pid : market.marketPidList) {
                                        skuList.add(pid);
                                    }
                                    mHelper.queryInventoryAsync(true, skuList, mGotInventoryForItemListListener);
                                } else {
                                    mHelper.queryInventoryAsync(mGotInventoryForItemListListener);
                                }

                                Logger.i("[HiveIAP] PlayStore Setup successful. Querying inventory.");
                            } else {
                                Logger.i("[HiveIAP] PlayStore was isInitialized, skip.");
                                listener.onIAPV4MarketInfo(new ResultAPI(0, "[HiveIAP] PlayStore success (skip)"), iapTypeList);
                            }
                        }
                    });

                } catch (Exception e) {
                    Logger.w("[HiveIAP] PlayStore Setting Error : " + e.toString());
                    isInitialized = false;
                    listener.onIAPV4MarketInfo(new ResultAPI(-2, "PlayStore Start Setup Error: Billing service unavailable on device."), iapTypeList);
                }
            }
        });
    }

    /**
     * Delegates to the base class with the current product array. The array is still null if
     * marketConnect has not succeeded.
     */
    @Override
    public void getProductInfo(IAPV4.IAPV4ProductInfoListener listener) {
        Logger.v("[HiveIAP] PlayStore productInfo");

        internalProductInfo("PlayStore", playStoreProducts, listener);
    }

    /**
     * Checks the busy flag and product data, builds the developer payload, then starts
     * IAPActivity. The result comes back through internalOnPlayStorePurchaseFinishedListener and
     * finishPurchaseTransaction. Synchronized so that two callers cannot both pass the
     * isPurchasing check and both set it.
     */
    @Override
    public synchronized void purchase(final String marketPid, final String additionalInfo, final IAPV4.IAPV4PurchaseListener listener) {
        Logger.v("[HiveIAP] PlayStore purchase");

        // Main-looper handler, captured so that the result, whether delivered at once or after
        // resume, is always finished on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        {
            // Rejects the call with -3 while another purchase, restore or consume holds the busy
            // flag. The rejection goes through onPurchaseFinish with a null receipt.
            if ( isPurchasing ) {
                Logger.e("[HiveIAP] PlayStore purchase error: now Purchasing!");
                IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(-3, "[HiveIAP] PlayStore purchase error: now Purchasing!"), null, listener);
                return;
            }

            // Both products are needed: the game-side product from the base class supplies
            // currency and price, and the matching PlayStoreProduct supplies the market price. The
            // store list is searched only when the game product exists.
            IAPV4.IAPV4Product gameProduct = getProductInfo(marketPid);
            PlayStoreProduct marketProduct = null;

            if( gameProduct != null ) {
                Logger.i("[HiveIAP] PlayStore purchase marketPid: " + marketPid);
                for ( PlayStoreProduct playStoreProduct : playStoreProducts ) {
                    if( TextUtils.equals(marketPid, playStoreProduct.getProductId()) ) {
                        marketProduct = playStoreProduct;
                        break;
                    }
                }
            }

            // An empty pid, or a pid missing from either list, fails with -1 before the busy flag
            // is set.
            if( TextUtils.isEmpty(marketPid) || gameProduct == null || marketProduct == null ) {
                Logger.w("[HiveIAP] PlayStore purchase error: need product info for market pid: " + marketPid);
                IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(-1, "[HiveIAP] PlayStore purchase error: need product info for market pid"), null, listener);
                return;
            }

            Logger.i("[HiveIAP] PlayStore Purchasing");
            // Set before the listener and activity exist, so calls arriving meanwhile get -3.
            isPurchasing = true;

            // The new listener replaces any earlier one. It captures this call's additionalInfo
            // and listener, so the result is reported to whoever started this purchase.
            internalOnPlayStorePurchaseFinishedListener = new com.galvivo.impl.iap.google.PlayStore.OnPlayStorePurchaseFinishedListener() {
                @Override
                public void onPurchaseFinishedListener(final ResultAPI result, final String pid, final String marketPid, final PlayStorePurchase purchase) {
                    // While paused, the result is held until onResume sends message 0
                    if(isPause == true) {
                        purchaseHandler = new PurchaseHandler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // Only message 0, sent by onResume, releases the held result. It
                                // is then posted to the captured main-thread handler.
                                if( msg.what == 0 ) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            finishPurchaseTransaction(result, marketPid, additionalInfo, purchase, listener);
                                        }
                                    });
                                }
                                super.handleMessage(msg);
                            }
                        };
                    }
                    else {
                        // Not paused: the result is finished on the main thread right away.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                finishPurchaseTransaction(result, marketPid, additionalInfo, purchase, listener);
                            }
                        });
                    }
                }
            };

            // Empty or missing values are stored as JSONObject.NULL so each key is still present.
            // For example, a signed-in account with an empty vid produces "vid":null, and no
            // account sets vid, vid_type and uid all to null.
            JSONObject jsonObject = new JSONObject();
            try {
                if( Property.getInstance().isLoaded() == false ) {
                    Property.getInstance().loadProperties(context);
                }
                String uid = null;

                AuthV4Impl.AccountV4 accountV4 = AuthV4Impl.getAccountV4();
                if( accountV4 != null ) {
                    uid = accountV4.uid;
                }

                jsonObject.put(JSONTOKEN_VID, accountV4 == null ? JSONObject.NULL : TextUtils.isEmpty(accountV4.vid) ? JSONObject.NULL : accountV4.vid);
                jsonObject.put(JSONTOKEN_VID_TYPE, accountV4 == null ? JSONObject.NULL : TextUtils.isEmpty(accountV4.vidType) ? JSONObject.NULL : accountV4.vidType);
                jsonObject.put(JSONTOKEN_UID, TextUtils.isEmpty(uid) ? JSONObject.NULL : uid);
                // The market price comes from the store product in micros; the game currency and
                // price come from the game-side product.
                jsonObject.put(JSONTOKEN_MARKET_CURRENCY, marketProduct.getPriceCurrencyCode());
                jsonObject.put(JSONTOKEN_MARKET_PRICE, marketProduct.getPriceAmountMicros());
                jsonObject.put(JSONTOKEN_GAME_CURRENCY, gameProduct.currency);
                jsonObject.put(JSONTOKEN_GAME_PRICE, gameProduct.price);
                String serverId = ConfigurationImpl.getInstance().getServerId();
                jsonObject.put(JSONTOKEN_SERVER_ID, TextUtils.isEmpty(serverId) ? JSONObject.NULL : serverId);
                jsonObject.put(JSONTOKEN_ADDITIONAL_INFO, TextUtils.isEmpty(additionalInfo) ? JSONObject.NULL : additionalInfo);
            } catch (Exception exception){
                Logger.w("[HiveIAP] PlayStore developer payload exception: " + exception.toString());
            }

            Logger.i("[HiveIAP] PlayStore developer payload " + jsonObject.toString());

            // FLAG_ACTIVITY_NEW_TASK is required by Android when starting an activity from a
            // context that is not an Activity.
            Intent playStoreActivityIntent = new Intent(this.context, IAPActivity.class);
            playStoreActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            playStoreActivityIntent.setAction(IAPConstants.Action.ACTIVITY_ACTION_NAME.PLAYSTORE_V4_ACTION.getValue());
            // Both the pid and marketPid extras carry the same marketPid value.
            playStoreActivityIntent.putExtra("hiveiap_pid", marketPid);
            playStoreActivityIntent.putExtra("hiveiap_marketPid", marketPid);
            playStoreActivityIntent.putExtra("hiveiap_developer_payload", jsonObject.toString());

            context.startActivity(playStoreActivityIntent);
        }
    }

    /**
     * Queries the full inventory on the main looper and turns every owned purchase into a Google
     * receipt. The result goes to onRestoreFinish: 0 with receipts, 10 when nothing is owned, -3
     * when busy, and -8 on a query failure or exception.
     */
    @Override
    public void restore(final IAPV4.IAPV4RestoreListener listener) {
        Logger.v("[HiveIAP] PlayStore restore");

        if( isPurchasing == true ) {
            Logger.e("[HiveIAP] PlayStore restore error: now Purchasing!");

            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(-3, "[HiveIAP] PlayStore restore error: now Purchasing!"), null, listener);
            return;
        }

        // The busy flag is held for the whole query, and each branch of the listener and the
        // posted runnable clears it before reporting.
        isPurchasing = true;

        PlayStoreHelper.QueryInventoryFinishedListener mGotInventoryForRestoreListener
                = new PlayStoreHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(PlayStoreResult result, PlayStoreInventory inventory) {
                Logger.d("[HiveIAP] PlayStore Query inventory for Restore finished.");

                if (result.isFailure()) {
                    Logger.w("[HiveIAP] PlayStore Restore Inventory Error : Failed to query inventory: " + result);
                    isPurchasing = false;
                    IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(-8,"[HiveIAP] PlayStore inventory error. code-" + result.getResponse() + ", " + result.toString()), null, listener);
                    return;
                }

                Logger.i("[HiveIAP] PlayStore Restore Query inventory was successful.");
                // The restored inventory replaces the stored one, so a later transactionFinish can
                // consume the purchases it found.
                playStoreInventory = inventory;
                try {
                    List<PlayStorePurchase> purchasedItemList = inventory.getAllPurchases();

                    // A null or empty purchase list gives code 10 and no receipts, which is
                    // different from an error.
                    if (purchasedItemList == null || purchasedItemList.isEmpty()) {
                        Logger.i("[HiveIAP] PlayStore restore not owned.");
                        isPurchasing = false;
                        IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(10, "[HiveIAP] PlayStore restore not owned"), null, listener);
                        return;
                    }

                    Logger.i("[HiveIAP] PlayStore Restore owned. : " + purchasedItemList.size());

                    List<IAPV4.IAPV4Receipt> iapv4ReceiptGoogleList = new ArrayList<IAPV4.IAPV4Receipt>();
                    for (PlayStorePurchase playStorePurchase : purchasedItemList) {
                        // The receipt pairs the product info looked up by the purchase SKU with
                        // the additional info carried in the purchase.
                        IAPV4.IAPV4ReceiptGoogle iapv4ReceiptGoogle = new IAPV4.IAPV4ReceiptGoogle(getProductInfo(playStorePurchase.getSku()), playStorePurchase.getAdditionalInfo(), playStorePurchase);
                        iapv4ReceiptGoogleList.add(iapv4ReceiptGoogle);
                    }

                    isPurchasing = false;
                    IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(), iapv4ReceiptGoogleList, listener);

                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.w("[HiveIAP] PlayStore Restore Inventory Exception : Failed to query inventory: " + e.toString());
                    isPurchasing = false;
                    IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(-8, "[HiveIAP] PlayStore restore inventory exception. " + e.toString()), null, listener);
                    return;
                }
            }
        };
        // An exception thrown synchronously by queryInventoryAsync is reported as -8 and clears
        // the busy flag.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    mHelper.queryInventoryAsync(mGotInventoryForRestoreListener);
                } catch (Exception e) {
                    Logger.w("[HiveIAP] PlayStore Restore queryInventoryAsync Exception : Failed to query inventory: " + e.toString());
                    isPurchasing = false;
                    IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(-8, "[HiveIAP] PlayStore restore queryInventoryAsync exception. " + e.toString()), null, listener);
                }
            }
        });
    }


    /**
     * Consumes the stored purchase for marketPid and reports through onTransactionFinish. The
     * result is 0 with a receipt on success, and -8 when the pid is not owned, consumption fails,
     * or anything throws. All the work runs on the main looper.
     */
    @Override
    public synchronized void transactionFinish(final String marketPid, final IAPV4.IAPV4TransactionFinishListener listener) {
        Logger.v("[HiveIAP] PlayStore transactionFinish : " + marketPid);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    ResultAPI resultAPI = null;
                    IAPV4.IAPV4ReceiptGoogle iapv4Receipt = null;

                    // A pid with no purchase in the stored inventory fails with -8 without
                    // contacting the store.
                    if ( playStoreInventory.hasPurchase(marketPid) ) {
                        PlayStorePurchase playStorePurchase = playStoreInventory.getPurchase(marketPid);
                        // The return skips the shared tail below, because the consume callback
                        // clears the busy flag and reports the result itself.
                        mHelper.consumeAsync(playStorePurchase, new PlayStoreHelper.OnConsumeFinishedListener() {
                            @Override
                            public void onConsumeFinished(PlayStorePurchase purchase, PlayStoreResult result) {
                                ResultAPI resultAPI = null;
                                IAPV4.IAPV4ReceiptGoogle iapv4Receipt = null;

                                if (result.isSuccess()) {
                                    Logger.i("[HiveIAP] PlayStore transactionFinish successful");
                                    resultAPI = new ResultAPI(0, "[HiveIAP] PlayStore transactionFinish successful");
                                    // A receipt is built only when consumption succeeds; a failure
                                    // reports -8 with a null receipt.
                                    iapv4Receipt = new IAPV4.IAPV4ReceiptGoogle(getProductInfo(purchase.getSku()), purchase.getAdditionalInfo(), purchase);
                                } else {
                                    Logger.w("[HiveIAP] PlayStore transactionFinish consume error");
                                    resultAPI = new ResultAPI(-8, "[HiveIAP] PlayStore finish purchase transaction consume error : \n" + result);
                                }

                                isPurchasing = false;

                                IAPV4Impl.getInstance().onTransactionFinish(resultAPI, marketPid, iapv4Receipt, listener);
                            }
                        });
                        return;
                    } else {
                        Logger.w("[HiveIAP] PlayStore transactionFinish consume - not owned purchase item : " + marketPid);
                        resultAPI = new ResultAPI(-8, "[HiveIAP] PlayStore transactionFinish - not owned purchase item : " + marketPid);
                    }

                    isPurchasing = false;
                    IAPV4Impl.getInstance().onTransactionFinish(resultAPI, marketPid, iapv4Receipt, listener);
                } catch (Exception e) {
                    Logger.w("[HiveIAP] PlayStore transactionFinish consume exception : " + e.toString());
                    isPurchasing = false;
                    IAPV4Impl.getInstance().onTransactionFinish(new ResultAPI(-8, "[HiveIAP] PlayStore transactionFinish consume exception : " + e.toString()), marketPid, null, listener);
                }
            }
        });
    }


    /**
     * Results and receipts are lists parallel to marketPidList. For example, with ["a","b","c"]
     * where "b" is not owned, results start as [null, -1, null] and the consume list holds the
     * purchases for "a" and "c". The null slots are filled when consumption finishes.
     */
    @Override
    public synchronized void transactionMultiFinish(final List<String> marketPidList, final IAPV4.IAPV4TransactionMultiFinishListener listener) {
        final List<ResultAPI> resultAPIList = new ArrayList<ResultAPI>();
        final List<IAPV4.IAPV4Receipt> iapv4ReceiptList = new ArrayList<IAPV4.IAPV4Receipt>();
        final List<PlayStorePurchase> playStorePurchases = new ArrayList<PlayStorePurchase>();


        // Owned pids get a null placeholder that is filled in once consumption finishes
        for(int i = 0; i < marketPidList.size(); i++) {
            if(playStoreInventory.hasPurchase(marketPidList.get(i))) {
                playStorePurchases.add(playStoreInventory.getPurchase(marketPidList.get(i)));
                resultAPIList.add(null);
                iapv4ReceiptList.add(null);
            }
            else {
                resultAPIList.add(new ResultAPI(-1, "[HiveIAP] PlayStore transactionMultiFinish - invalid market pid. (not owned market pid)"));
                iapv4ReceiptList.add(null);
            }
        }


        PlayStoreHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new PlayStoreHelper.OnConsumeMultiFinishedListener() {
            @Override
            public void onConsumeMultiFinished(List<PlayStorePurchase> purchases, List<PlayStoreResult> results) {
                PlayStoreResult playStoreResult;
                PlayStorePurchase playStorePurchase;
                int pos = -1;

                Logger.d("[HiveIAP] PlayStore Multi Consumption finished. Purchases: " + purchases + ", results: " + results);
                Logger.i("[HiveIAP] PlayStore Restore End consumption flow.");
                // Each consumed purchase is mapped back to its position by comparing its SKU with
                // marketPidList. If a pid appears twice, the first occurrence receives the result.
                for(int i = 0; i < purchases.size(); i++) {
                    playStoreResult = results.get(i);
                    playStorePurchase = purchases.get(i);
                    pos = -1;

                    if(playStorePurchase != null) {
                        for(int j = 0; j < marketPidList.size(); j++) {
                            if(TextUtils.equals(marketPidList.get(j), playStorePurchase.getSku())) {
                                pos = j;
                                break;
                            }
                        }
                    }

                    if(pos == -1) {
                        break;
                    }
                    else {
                        // Success stores a default ResultAPI and a receipt. Failure stores -8 with
                        // the helper result text and a null receipt.
                        if(results.get(i).isSuccess()) {
                            resultAPIList.set(pos, new ResultAPI());
                            iapv4ReceiptList.set(pos, new IAPV4.IAPV4ReceiptGoogle(getProductInfo(playStorePurchase.getSku()), playStorePurchase.getAdditionalInfo(), playStorePurchase));
                        }
                        else {
                            resultAPIList.set(pos, new ResultAPI(-8, playStoreResult.toString()));
                            iapv4ReceiptList.set(pos, null);
                        }
                    }
                }

                Logger.i("[HiveIAP] PlayStore restore consume end: " + purchases.size());

                isPurchasing = false;
                IAPV4Impl.getInstance().onTransactionMultiFinish(resultAPIList, marketPidList, iapv4ReceiptList, listener);
            }
        };

        // If consumeAsync throws, every slot still null becomes -8 and the -1 entries for pids not
        // owned are kept. The caller is still notified with the full parallel lists.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Logger.i("[HiveIAP] PlayStore transactionMultiFinish Starting Multi consumption.");
                try {
                    mHelper.consumeAsync(playStorePurchases, mConsumeMultiFinishedListener);
                } catch (Exception e) {
                    Logger.w("[HiveIAP] PlayStore transactionMultiFinish consumeAsync Exception : " + e.toString());
                    for(int i = 0; i < resultAPIList.size(); i++) {
                        if(resultAPIList.get(i) == null) {
                            resultAPIList.set(i, new ResultAPI(-8, "[HiveIAP] PlayStore transactionMultiFinish consumeAsync Exception : " + e.toString()));
                            iapv4ReceiptList.set(i, null);
                        }
                    }
                    isPurchasing = false;
                    IAPV4Impl.getInstance().onTransactionMultiFinish(resultAPIList, marketPidList, iapv4ReceiptList, listener);
                }
            }
        });
    }

    /**
     * Not supported on this market: always reports -2 with a balance of 0.
     */
    @Override
    public void getBalanceInfo(IAPV4.IAPV4BalanceInfoListener listener) {
        Logger.v("[HiveIAP] PlayStore balance");

        Logger.w("[HiveIAP] PlayStore balance not supported api");
        listener.onIAPV4Balance(new ResultAPI(-2, "[HiveIAP] PlayStore balance not supported api"), 0);
    }


    /**
     * Not supported on this market: always reports -2 with a null market list.
     */
    @Override
    public void showMarketSelection(IAPV4.IAPV4MarketInfoListener listener) {
        Logger.v("[HiveIAP] PlayStore showPayment");

        Logger.w("[HiveIAP] PlayStore showPayment not supported api");
        listener.onIAPV4MarketInfo(new ResultAPI(-2, "[HiveIAP] PlayStore showPayment not supported api"), null);
    }

    /**
     * Not supported on this market: always reports -2 with a balance of 0.
     */
    @Override
    public void showCharge(IAPV4.IAPV4BalanceInfoListener listener) {
        Logger.v("[HiveIAP] PlayStore showCharge");

        Logger.w("[HiveIAP] PlayStore showCharge not supported api");
        listener.onIAPV4Balance(new ResultAPI(-2, "[HiveIAP] PlayStore showCharge not supported api"), 0);
    }

    /**
     * Clears isPause first, so callbacks arriving afterwards are delivered directly. It then
     * replays any update broadcast held during the pause and releases any purchase result held in
     * purchaseHandler.
     */
    @Override
    public void onResume(final Activity activity) {
        super.onResume(activity);
        Logger.v("[HiveIAP] PlayStore resume");
        isPause = false;

        if(isPurchaseUpdated == true) {
            Logger.i("[HiveIAP] PlayStore savedPurchaseUpdatedIntent : " + savedPurchaseUpdatedIntent.toString());

            UserEngagement.EngagementListener engagementListener = UserEngagementImpl.getInstance().getEngagementListener();
            if(engagementListener != null) {
                engagementListener.onEngagement(new ResultAPI(), UserEngagement.EngagementEventType.IAP_UPDATED, null);
            }

            isPurchaseUpdated = false;
            savedPurchaseUpdatedIntent = null;
        }

        // If a purchase is in progress but no result was held, the busy flag is cleared so new
        // calls are accepted. A result that arrives later is still delivered, because isPause is
        // now false.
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

    /**
     * Setting the flag before calling super makes results arriving from this point on be held for
     * onResume.
     */
    @Override
    public void onPause(Activity activity) {
        Logger.v("[HiveIAP] PlayStore pause");
        isPause = true;
        super.onPause(activity);
    }

    /**
     * Clears isInitialized so the next marketConnect sets up billing again, and clears the busy
     * flag. The receiver is unregistered later on the main looper, while the helper is disposed
     * and nulled right away. A pending setup callback therefore reports the helper as disposed.
     */
    @Override
    public void onDestroy(Activity activity) {
        Logger.v("[HiveIAP] PlayStore destroy");
        this.isInitialized = false;
        this.isPurchasing = false;
        if (mBroadcastReceiver != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        context.unregisterReceiver(mBroadcastReceiver);
                    } catch ( Exception e ) {
                        Logger.w("[HiveIAP] PlayStore destroy unregisterReceiver error: " + e.toString());
                    }
                    finally {
                        mBroadcastReceiver = null;
                    }
                }
            });
        }
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
        super.onDestroy(activity);

    }

    /**
     * Returns null before marketConnect and after onDestroy.
     */
    public PlayStoreHelper getGooglePlayHelper() {
        return mHelper;
    }

    /**
     * Returns the listener installed by the latest purchase call, or null if no purchase has
     * started.
     */
    public com.galvivo.impl.iap.google.PlayStore.OnPlayStorePurchaseFinishedListener getOnPurchaseFinishedListener() {
        return internalOnPlayStorePurchaseFinishedListener;
    }

    /**
     * On success, adds the purchase to the stored inventory so that transactionFinish can find and
     * consume it, then builds the receipt. On failure the receipt stays null. Either way it clears
     * the busy flag and reports through onPurchaseFinish.
     */
    private synchronized void finishPurchaseTransaction(ResultAPI resultAPI, String marketPid, String additionalInfo, PlayStorePurchase playStorePurchase, IAPV4.IAPV4PurchaseListener listener) {
        Logger.d("[HiveIAP] PlayStore finish purchase transaction: " + resultAPI + "\n    PlayStorePurchase : " + playStorePurchase);

        // new IAPV4Receipt
        IAPV4.IAPV4ReceiptGoogle receipt = null;
        if(resultAPI.isSuccess() == true) {
            playStoreInventory.addPurchase(playStorePurchase);
            receipt = new IAPV4.IAPV4ReceiptGoogle(getProductInfo(marketPid), additionalInfo, playStorePurchase);
        }

        isPurchasing = false;
        IAPV4Impl.getInstance().onPurchaseFinish(resultAPI, receipt, listener);
    }


    /**
     * Adds nothing to Handler. The instance created in purchase overrides handleMessage to react
     * to message 0.
     */
    static class PurchaseHandler extends Handler{}


}
