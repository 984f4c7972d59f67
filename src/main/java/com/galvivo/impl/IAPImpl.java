/*
 * Puts several in-app purchase stores behind one lazily created singleton. It first asks the
 * network layer which stores apply, starts each one with a shared counting listener, and then
 * sends shop, purchase, restore, badge, balance and charge calls to the store named by the static
 * selectedMarket. A selectedMarket of 0 means no store is chosen: shop info then opens the
 * selection activity, while purchase, restore, badge, balance and charge fail with -8. The choice
 * is saved in the iap.selected_market property and reused by the next initialize when the server
 * still lists that store. Purchase and restore results go through onPurchaseFinish and
 * onRestoreFinish, which log revenue and post the caller's listener to the main thread, and a
 * persisted transaction list can turn a new purchase into a -10 restore request.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.galvivo.Configuration;
import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.iap.BaseMarketAPI;
import com.galvivo.impl.iap.IAPActivity;
import com.galvivo.impl.iap.IAPConstants;
import com.galvivo.impl.iap.IAPDialog;
import com.galvivo.impl.iap.IAPNetwork;
import com.galvivo.impl.iap.MarketProduct;
import com.galvivo.impl.iap.NotSupportMarket;
import com.galvivo.impl.iap.google.PlayStore;
import com.galvivo.impl.iap.lebi.LebiStore;
import com.galvivo.impl.iap.onestore.OneStore;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseMarketAPI so the facade and each concrete store expose the same methods. This class
 * checks preconditions, runs the server purchase check and dispatches, while the subclasses held
 * in markets do the store work.
 */
public class IAPImpl extends BaseMarketAPI {
    /**
     * Store id of the chosen market, 0 meaning none. It is static, so getSelectedMarket and
     * TransactionInfo lookups read the same value as the instance methods. Values come from
     * IAPType.getValue() and are turned back into types with IAPMarket.marketIdToIAPType.
     */
    static int selectedMarket = 0;
    /**
     * Keyed by IAPType.getValue(). The constructor fills every key with the NotSupportMarket
     * placeholder, so markets.get for any IAPType value returns an object rather than null.
     * initialize later overwrites listed keys with real stores.
     */
    SparseArray<BaseMarketAPI> markets = new SparseArray<BaseMarketAPI>();
    /**
     * Non-null only while a selection result waits for the app to resume. onResume sends it
     * message 0, which posts the held result and clears this field.
     */
    ShowPaymentHandler showPaymentHandler = null;
    /**
     * Selection page URL from the market response. A non-empty value makes showMarketSelection
     * open the selection activity even when a market is already chosen.
     */
    String marketSelectUrl = null;
    /**
     * Set by onPause and cleared by onResume. It decides whether a market-selection result is
     * posted at once or held in showPaymentHandler.
     */
    boolean isPause = false;

    /**
     * Private so that getInstance is the only way to build one. Its context comes from
     * Configuration.getContext().
     */
    private IAPImpl(Context context) {
        Logger.v("[HiveIAP] create HiveIAP");
        this.context = context;

        // Seeding every type with the placeholder means dispatch to a type the server never listed
        // reaches NotSupportMarket instead of failing on a null lookup.
        for (IAP.IAPType type : IAP.IAPType.values()) {
            markets.put(type.getValue(), NotSupportMarket.getInstance());
        }
    }

    /**
     * volatile so the double-checked locking in getInstance shows other threads a fully
     * constructed instance.
     */
    private volatile static IAPImpl mHiveIAP = null;

    /**
     * The unlocked null check skips locking once the instance exists. The recheck inside the lock
     * stops two threads that both saw null from each building one.
     */
    public static IAPImpl getInstance() {
        if (mHiveIAP == null) {
            synchronized (IAPImpl.class) {
                if (mHiveIAP == null) {
                    mHiveIAP = new IAPImpl(Configuration.getContext());
                }
            }
        }
        return mHiveIAP;
    }

    /**
     * Needs a non-null listener; with a null one it only logs. After a successful market response
     * it starts every listed store and calls the listener once, after the last store reports.
     * Failures set isInitialized to false and report -7, -5 or the server's own result.
     */
    @Override
    public void initialize(final IAP.IAPMarketInfoListener listener) {
        Logger.v("[HiveIAP] initialize");
        // Every listener call in this method goes through this main-looper handler, so the caller
        // gets results on the UI thread whatever thread the network callback uses.
        final Handler handler = new Handler(Looper.getMainLooper());

        if (listener == null) {
            Logger.e("[HiveIAP] OnMarketListener is null");
        } else if (!AuthImpl.getInstance().getIsInitialize() && !AuthV4Impl.getInstance().isSetup()) {
            // Either auth system being ready is enough. With neither ready, initialize fails with
            // -7 and no network request is sent.
            isInitialized = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.e("[HiveIAP] initialize : need auth initialize");
                    listener.onIAPMarketInfo(new ResultAPI(-7, "[HiveIAP] initialize : need auth initialize"), null);
                }
            });
        } else {
            // The market request is asynchronous. Each outcome below (null response, failed
            // result, wrong response type, or success) ends in exactly one listener call, except
            // the success path, whose call waits for the stores.
            IAPNetwork.getInstance().market(new IAPNetwork.OnRequestNetworkTaskListener() {
                @Override
                public void onRequestNetworkTaskListener(final IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, final IAPNetwork.Response response) {
                    Logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET: " + response);

                    if (response == null) {
                        isInitialized = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.w("[HiveIAP] onMarketListener: initialize response error");
                                listener.onIAPMarketInfo(new ResultAPI(-5, "[HiveIAP] initialize response error"), null);
                            }
                        });
                    } else if (response.isSuccess()) {
                        if (response instanceof IAPNetwork.ResponseMarket) {
                            final IAPNetwork.ResponseMarket responseMarket = (IAPNetwork.ResponseMarket) response;

                            /**
                             *  마켓이 하나만 존재할 경우 해당 마켓을 기본 마켓으로 설정
                             */
                            if (responseMarket.mMarket_list.length == 1) {
                                Logger.i("[HiveIAP] Market list length: 1");
                                selectedMarket = responseMarket.mMarket_list[0].iapType.getValue();
                            }
                            /**
                             * 마켓이 하나가 아닐경우 이전 선택된 마켓이 response에 포함되어있다면 기본 마켓으로 설정, 그렇지 않으면 0을 설정
                             */
                            else {
                                // Starts at 0, so a missing or non-numeric saved value picks no
                                // market.
                                int integerSelectedMarket = 0;

                                // Property is loaded on demand before the saved choice is read.
                                if (!Property.getInstance().isLoaded()) {
                                    Property.getInstance().loadProperties(context);
                                }

                                String selectedMarketProperty = Property.getInstance().getValue("iap.selected_market");

                                if (!TextUtils.isEmpty(selectedMarketProperty)) {
                                    // A saved value that is not a number is ignored and leaves 0.
                                    try {
                                        integerSelectedMarket = Integer.parseInt(selectedMarketProperty);
                                    } catch (NumberFormatException e) {
                                    }
                                }

                                // Each non-matching entry resets selectedMarket to 0, and a match
                                // breaks out, so for a non-empty list the saved id survives only
                                // if the response lists it. Example: saved 4 with listed ids [2,
                                // 4] gives 4; with [2, 3] it gives 0.
                                for (IAPMarket market : responseMarket.mMarket_list) {
                                    if (market.iapType.getValue() == integerSelectedMarket) {
                                        selectedMarket = integerSelectedMarket;
                                        Logger.d("[HiveIAP] match with selected market property.");
                                        break;
                                    } else {
                                        selectedMarket = 0;
                                    }
                                }

                                if (selectedMarket == 0) {
                                    Logger.d("[HiveIAP] mismatch between response market ids and selected market property.");
                                }
                            }

                            Logger.i("[HiveIAP] selectedMarket: " + selectedMarket);

                            // Kept for showMarketSelection, where a non-empty URL forces the
                            // selection activity.
                            marketSelectUrl = responseMarket.mMarketSelectUrl;

                            Logger.i("[HiveIAP] marketSelectUrl: " + marketSelectUrl);

                            // One listener is shared by all listed stores. It is synchronized so
                            // callbacks on different threads don't lose a count, and it acts only
                            // when the count reaches the list length, so each store must report
                            // exactly once.
                            IAP.IAPMarketInfoListener innerMarketListener = new IAP.IAPMarketInfoListener() {
                                ArrayList<IAP.IAPType> marketIds = new ArrayList<IAP.IAPType>();
                                int initializedMarketCount = 0;

                                @Override
                                public synchronized void onIAPMarketInfo(ResultAPI result, List<IAP.IAPType> marketId) {
                                    Logger.i("[HiveIAP] onMarketListener: " + result + ", market: " + marketId);

                                    initializedMarketCount++;
                                    // Only successes are recorded, and only the first id of each
                                    // callback's list is taken.
                                    if (result.isSuccess())
                                        marketIds.add(marketId.get(0));
                                    // Fires once, when the last listed store has reported, whether
                                    // it succeeded or failed.
                                    if (initializedMarketCount == responseMarket.mMarket_list.length) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A fresh list sized to the successes is handed to
                                                // the caller, so the caller never holds the
                                                // listener's own marketIds list.
                                                final List<IAP.IAPType> successMarketIds = new ArrayList<IAP.IAPType>(marketIds.size());
                                                // Zero successes fail initialize with -5. One
                                                // success overrides any earlier choice with that
                                                // market. With several, selectedMarket stays as set
                                                // above if that market connected, else 0, which
                                                // leaves the choice to showMarketSelection.
                                                switch (marketIds.size()) {
                                                    case 0:
                                                        isInitialized = false;
                                                        Logger.d("[HiveIAP] onMarketListener: initialize response: market initialize error");
                                                        listener.onIAPMarketInfo(new ResultAPI(-5, "[HiveIAP] ResponseMarket market initialize error"), null);
                                                        break;

                                                    case 1:
                                                        selectedMarket = marketIds.get(0).getValue();
                                                        successMarketIds.add(0, marketIds.get(0));
                                                        isInitialized = true;
                                                        Logger.d("[HiveIAP] onMarketListener: initialize response: success, market: " + selectedMarket);
                                                        listener.onIAPMarketInfo(new ResultAPI(0, "success"), successMarketIds);
                                                        break;

                                                    default:
                                                        int index = 0;
                                                        for (IAP.IAPType id : marketIds)
                                                            successMarketIds.add(index++, id);
                                                        // Example: selectedMarket 3 with successes [2, 4]
                                                        // resets to 0, while selectedMarket 4 with the same
                                                        // successes stays 4.
                                                        if (!marketIds.contains(IAPMarket.marketIdToIAPType(selectedMarket)))
                                                            selectedMarket = 0;
                                                        isInitialized = true;
                                                        Logger.d("[HiveIAP] onMarketListener: initialize response: success");
                                                        listener.onIAPMarketInfo(new ResultAPI(0, "success"), successMarketIds);
                                                        break;
                                                }
                                            }
                                        });
                                    }
                                }
                            };

                            // Each real store is put into markets before its initialize runs.
                            // Later calls through markets.get(selectedMarket) therefore reach that
                            // store even if it is still initializing.
                            for (IAPMarket market_element : responseMarket.mMarket_list) {
                                Logger.i("[HiveIAP] Market: " + market_element);
                                switch (market_element.iapType) {
                                    case HIVE_LEBI:
                                        // 레비스토어
                                        LebiStore lebi = LebiStore.getInstance(context, market_element);
                                        markets.put(IAP.IAPType.HIVE_LEBI.getValue(), lebi);
                                        lebi.initialize(innerMarketListener);
                                        break;

                                    case GOOGLE_PLAYSTORE:
                                        // 구글 플레이스토어
                                        PlayStore playStore = PlayStore.getInstance(context, market_element);
                                        markets.put(IAP.IAPType.GOOGLE_PLAYSTORE.getValue(), playStore);
                                        playStore.initialize(innerMarketListener);
                                        break;

                                    case ONESTORE:
                                        // 원스토어
                                        OneStore oneStore = OneStore.getInstance(context, market_element);
                                        markets.put(IAP.IAPType.ONESTORE.getValue(), oneStore);
                                        oneStore.initialize(innerMarketListener);
                                        break;

                                    default:
                                        // 지원하지 않는 스토어는 기본 형태 초기화
                                        markets.put(market_element.iapType.getValue(), NotSupportMarket.getInstance());
                                        // Unsupported types answer the shared listener at once
                                        // with -2, so the count still reaches the list length.
                                        // Because -2 is not a success, such a type never joins the
                                        // success list.
                                        List<IAP.IAPType> successMarketIds = new ArrayList<IAP.IAPType>();
                                        successMarketIds.add(market_element.iapType);
                                        innerMarketListener.onIAPMarketInfo(new ResultAPI(-2, "[HiveIAP] initialize not supported market"), successMarketIds);
                                        break;
                                }
                            }
                        } else {
                            // A successful response of the wrong type is treated as a failed
                            // initialize with -5.
                            isInitialized = false;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.w("[HiveIAP] onMarketListener: ResponseMarket instance error");
                                    listener.onIAPMarketInfo(new ResultAPI(-5, "[HiveIAP] ResponseMarket instance error"), null);
                                }
                            });
                        }
                    } else {
                        // A failed response passes the server's own ResultAPI to the caller
                        // unchanged.
                        isInitialized = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.w("[HiveIAP] onMarketListener: ResponseMarket instance error " + response.mResult);
                                listener.onIAPMarketInfo(response.mResult, null);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Checks run in order: checkParams, then a non-empty locationCode (-1). With no market chosen,
     * the selection flow runs first. Failures are posted to the main thread, and a null listener
     * gets nothing.
     */
    @Override
    public void getShopInfo(String locationCode, final IAP.IAPShopInfoListener listener) {
        Logger.v("[HiveIAP] shopInfo locationCode: " + locationCode);
        final Handler handler = new Handler(Looper.getMainLooper());

        final ResultAPI checkParamResult = checkParams("shopInfo", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIAPShopInfo(checkParamResult, null, 0);
                    }
                });
        } else if (TextUtils.isEmpty(locationCode)) {
            Logger.e("[HiveIAP] shopInfo locationCode is empty");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIAPShopInfo(new ResultAPI(-1, "[HiveIAP] shopInfo need locationCode"), null, 0);
                }
            });
        } else {
            // Upper-cased with Locale.US so the device locale can't change the letters, for
            // example the Turkish dotted i.
            final String fLocationCode = locationCode.toUpperCase(Locale.US);

            // With no market chosen, the selection flow runs first. On success the posted runnable
            // reads selectedMarket after the selection listener has set it, so the new store is
            // asked. On failure the selection result goes to the shop listener with null products.
            if (selectedMarket == 0) {
                Logger.v("[HiveIAP] no selected market");
                showMarketSelection(new IAP.IAPMarketInfoListener() {
                    @Override
                    public void onIAPMarketInfo(final ResultAPI result, final List<IAP.IAPType> iapTypeList) {
                        if (result.isSuccess()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    markets.get(selectedMarket).getShopInfo(fLocationCode, listener);
                                }
                            });
                        } else {
                            Logger.e("[HiveIAP] shopInfo showPayment failed");

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onIAPShopInfo(result, null, 0);
                                }
                            });
                        }
                    }
                });
            } else {
                // A chosen market answers directly, on the calling thread, with no posting by this
                // class.
                markets.get(selectedMarket).getShopInfo(fLocationCode, listener);
            }
        }
    }

    /**
     * Wraps the plain listener so the shared purchase path can call back either listener shape
     * through one type.
     */
    public synchronized void purchase(String pid, IAP.IAPPurchaseListener listener) {
        InternalPurchaseListener internalListener = new InternalPurchaseListener(listener);
        purchase(pid, internalListener);
    }

    /**
     * additionalInfo travels inside the wrapper and comes back in the IAPReceipt built by
     * InternalPurchaseListener.
     */
    public synchronized void purchase(String pid, String additionalInfo, IAP.IAPPurchaseReceiptListener listener) {
        InternalPurchaseListener internalListener = new InternalPurchaseListener(additionalInfo, listener);
        purchase(pid, internalListener);
    }

    /**
     * Checks run in order: params, non-empty pid (-1), a chosen market (-8), and product info for
     * the pid in the selected store (-1). Then the server purchase check runs before the store's
     * own purchase starts. Each failure goes through onPurchaseFinish, so the callback is posted
     * to the main thread.
     */
    @Override
    public synchronized void purchase(final String pid, final InternalPurchaseListener listener) {
        Logger.v("[HiveIAP] purchase pid: " + pid + ", additionalInfo: " + ((listener != null) ? listener.additionalInfo : null));

        final ResultAPI checkParamResult = checkParams("purchase", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null)
                onPurchaseFinish(checkParamResult, null, listener);
        } else if (TextUtils.isEmpty(pid)) {
            Logger.e("[HiveIAP] purchase pid is empty");
            onPurchaseFinish(new ResultAPI(-1, "[HiveIAP] purchase need pid"), null, listener);
        } else if (selectedMarket == 0) {
            Logger.w("[HiveIAP] purchase no selected market");
            onPurchaseFinish(new ResultAPI(-8, "[HiveIAP] purchase need initialize, shop or showPayment API"), null, listener);
        } else {
            // A null product stops the purchase with a message asking for shop info. Until
            // getShopInfo has loaded this pid for the selected store, purchase can't proceed.
            IAP.IAPProduct gameProduct = markets.get(selectedMarket).getProductInfo(pid);

            if (gameProduct == null) {
                Logger.e("[HiveIAP] purchase check error: need shop info for pid: " + pid);
                onPurchaseFinish(new ResultAPI(-1, "[HiveIAP] purchase check error: need shop info for pid: " + pid), null, listener);
            } else {
                // The purchase check payload holds the pid plus the price and currency from the
                // store's product info.
                JSONObject jsonPurchaseCheckData = new JSONObject();

                try {
                    jsonPurchaseCheckData.put("pid", pid);
                    jsonPurchaseCheckData.put("price", gameProduct.price);
                    jsonPurchaseCheckData.put("currency", gameProduct.currency);
                } catch (JSONException e) {
                    Logger.e("[HiveIAP] purchase pid error");
                    onPurchaseFinish(new ResultAPI(-1, "[HiveIAP] purchase pid error: " + pid), null, listener);
                    // Returning after the report means no purchase check is sent with a partial
                    // payload.
                    return;
                }

                IAPNetwork.getInstance().purchaseCheck(jsonPurchaseCheckData, new IAPNetwork.OnRequestNetworkTaskListener() {
                    @Override
                    public void onRequestNetworkTaskListener(final IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, final IAPNetwork.Response response) {
                        Logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PURCHASE_CHECK: " + response);
                        if (response == null) {
                            onPurchaseFinish(new ResultAPI(-5, "[HiveIAP] purchase state response error"), null, listener);
                        } else if (response.isSuccess()) {
                            if (response instanceof IAPNetwork.ResponsePurchaseCheck) {
                                IAPNetwork.ResponsePurchaseCheck responsePurchaseCheck = (IAPNetwork.ResponsePurchaseCheck) response;
                                Logger.d("[HiveIAP] purchase REQUEST_PURCHASE_CHECK was successful. " + responsePurchaseCheck.mResult);

                                // 이전 구매 내역 확인
                                if (IAPImpl.TransactionInfo.isContains(IAPImpl.selectedMarket, null, pid)) {
                                    Logger.i("[HiveIAP] purchase transaction market id: " + IAPMarket.marketIdToIAPType(IAPImpl.selectedMarket));
                                    // The probe has a null marketPid, so it matches a stored
                                    // transaction of this store with the same game pid, or one
                                    // whose marketPid is also null. Such a match fails with -10,
                                    // asking the caller to restore first.
                                    onPurchaseFinish(new ResultAPI(-10,
                                            "[HiveIAP] purchase need restore, market id: " + IAPMarket.marketIdToIAPType(IAPImpl.selectedMarket)), null, listener);
                                } else {
                                    // Runs in the network callback, so the store purchase starts
                                    // only after the server check passed and no pending
                                    // transaction matched.
                                    markets.get(selectedMarket).purchase(pid, listener);
                                }
                            } else {
                                Logger.w("[HiveIAP] REQUEST_PURCHASE_CHECK ResponsePurchaseCheck instance error");
                                onPurchaseFinish(new ResultAPI(-5, "[HiveIAP] ResponsePurchaseCheck instance error"), null, listener);
                            }
                        } else {
                            Logger.w("[HiveIAP] REQUEST_PURCHASE_CHECK error: " + response.mResult);
                            onPurchaseFinish(response.mResult, null, listener);
                        }
                    }
                });
            }
        }
    }

    /**
     * Wraps the plain restore listener so both listener shapes share one restore path.
     */
    public synchronized void restore(IAP.IAPRestoreListener listener) {
        InternalRestoreListener internalListener = new InternalRestoreListener(listener);
        restore(internalListener);
    }

    /**
     * Uses the receipt listener form; InternalRestoreListener then builds IAPReceipt entries from
     * the restored arrays.
     */
    public synchronized void restoreRecipt(IAP.IAPRestoreReceiptListener listener) {
        InternalRestoreListener internalListener = new InternalRestoreListener(listener);
        restore(internalListener);
    }

    /**
     * Needs passing params and a chosen market (-8). It then hands the wrapper to the selected
     * store, and failures here go through onRestoreFinish to the main thread.
     */
    @Override
    public synchronized void restore(InternalRestoreListener listener) {
        Logger.v("[HiveIAP] restore");

        final ResultAPI checkParamResult = checkParams("restore", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null)
                onRestoreFinish(checkParamResult, null, listener);
        } else if (selectedMarket == 0) {
            Logger.w("[HiveIAP] purchase no selected market");
            onRestoreFinish(new ResultAPI(-8, "[HiveIAP] restore need initialize, shop or showPayment API"), null, listener);
        } else {
            markets.get(selectedMarket).restore(listener);
        }
    }

    /**
     * Same guard order as getShopInfo, but a missing market fails with -8 instead of opening
     * selection. These errors call the listener directly on the calling thread, without posting.
     */
    @Override
    public void getBadgeInfo(String locationCode, IAP.IAPBadgeInfoListener listener) {
        Logger.v("[HiveIAP] badge locationCode: " + locationCode);

        ResultAPI checkParamResult = checkParams("badge", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null)
                listener.onIAPBadge(checkParamResult, null);
        } else if (TextUtils.isEmpty(locationCode)) {
            Logger.e("[HiveIAP] badge locationCode is empty");
            listener.onIAPBadge(new ResultAPI(-1, "[HiveIAP] badge need locationCode"), null);
        } else if (selectedMarket == 0) {
            Logger.w("[HiveIAP] badge no selected market");
            listener.onIAPBadge(new ResultAPI(-8, "[HiveIAP] badge need initialize, shop or showPayment API"), null);
        } else {
            markets.get(selectedMarket).getBadgeInfo(locationCode, listener);
        }
    }

    @Override
    public void showMarketSelection(final IAP.IAPMarketInfoListener listener) {
        Logger.v("[HiveIAP] showMarketSelection");

        if (listener == null) {
            Logger.e("[HiveIAP] showMarketSelection listener is null");
        } else if (!isInitialized()) {
            Logger.e("[HiveIAP] showMarketSelection need initialize");
            listener.onIAPMarketInfo(new ResultAPI(-7, "[HiveIAP] showPayment need initialize"), null);
        } else if (selectedMarket == 0 || !TextUtils.isEmpty(marketSelectUrl)) { // 마켓 선택 다이얼로그가 출력되는 경우
            // The activity gets the game language and the device language as a JSON body. Missing
            // values are sent as empty strings rather than left out.
            String gameLanguage = ConfigurationImpl.getInstance().getHiveLanguage();
            String language = Android.getLanguage();
            JSONObject params = new JSONObject();

            try {
                params.put("game_language", (TextUtils.isEmpty(gameLanguage)) ? "" : gameLanguage);
                params.put("language", (TextUtils.isEmpty(language)) ? "" : language);
            } catch (JSONException e) {
                // A JSON failure only logs, and the body then holds whatever fields were added
                // before it.
                Logger.w("[HiveIAP] showPayment create param failed, json exception. : " + e.toString());
            }

            String body = params.toString();
            final Handler handler = new Handler(Looper.getMainLooper());

            // The wrapper is kept in internalOnShowPaymentListener, while the Intent carries only
            // the URL and body. Each call replaces the previous wrapper, so only the latest
            // caller's listener is reachable.
            internalOnShowPaymentListener = new IAP.IAPMarketInfoListener() {
                @Override
                public void onIAPMarketInfo(final ResultAPI result, final List<IAP.IAPType> marketIds) {
                    Logger.i("[HiveIAP] showMarketSelection internal onMarketListener: " + result);
                    if (result.isSuccess()) {
                        // On success the first listed type becomes the choice and is saved under
                        // iap.selected_market, which the next initialize reads back.
                        // writeProperties runs only when Property is not autosaving.
                        selectedMarket = marketIds.get(0).getValue();

                        if (!Property.getInstance().isLoaded()) {
                            Property.getInstance().loadProperties(Configuration.getContext());
                        }

                        Property.getInstance().setValue("iap.selected_market", String.valueOf(selectedMarket));

                        if (!Property.getInstance().isAutosave()) {
                            Property.getInstance().writeProperties(Configuration.getContext());
                        }

                        Logger.i("[HiveIAP] showMarketSelection selectedMarket: " + selectedMarket);
                    }

                    // If the app is paused when the result arrives, delivery waits: the handler
                    // acts on message 0 from onResume, posts the result to the main thread and
                    // clears itself.
                    if (isPause) {
                        showPaymentHandler = new ShowPaymentHandler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.what == 0) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onIAPMarketInfo(result, marketIds);
                                        }
                                    });

                                    showPaymentHandler = null;
                                }
                                super.handleMessage(msg);
                            }
                        };
                    } else {
                        // Not paused: the result is posted to the main thread right away.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onIAPMarketInfo(result, marketIds);
                            }
                        });
                    }
                }
            };


            // FLAG_ACTIVITY_NEW_TASK is needed because the context here may not be an Activity,
            // and Android requires the flag to start an activity from such a context.
            Intent paymentActivityIntent = new Intent(context, IAPActivity.class);

            paymentActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            paymentActivityIntent.setAction(IAPConstants.Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION.getValue());
            paymentActivityIntent.putExtra("market_select_url", marketSelectUrl);
            paymentActivityIntent.putExtra("market_select_body_data", body);
            context.startActivity(paymentActivityIntent);
        } else { // 구매 시작전 마켓이 선택되서, 마켓 선택 다이어로그가 출력되지 않는경우
            // A chosen market with no selection URL succeeds at once, on the calling thread, with
            // that market as the only entry.
            Logger.i("[HiveIAP] showPayment auto selected: " + selectedMarket);
            List<IAP.IAPType> iapTypeList = new ArrayList<IAP.IAPType>();
            iapTypeList.add(IAPMarket.marketIdToIAPType(selectedMarket));
            listener.onIAPMarketInfo(new ResultAPI(0, "success"), iapTypeList);
        }
    }

    /**
     * Guard order as in getBadgeInfo without the locationCode check. Failures report a balance of
     * 0 directly on the calling thread.
     */
    @Override
    public void getBalanceInfo(final IAP.IAPBalanceInfoListener listener) {
        Logger.v("[HiveIAP] getBalanceInfo");

        final ResultAPI checkParamResult = checkParams("balance", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null)
                listener.onIAPBalance(checkParamResult, 0);
        } else if (selectedMarket == 0) {
            Logger.w("[HiveIAP] balance no selected market");
            listener.onIAPBalance(new ResultAPI(-8, "[HiveIAP] badge need initialize, shop or showPayment API"), 0);
        } else {
            markets.get(selectedMarket).getBalanceInfo(listener);
        }
    }

    /**
     * Same guards and error shape as getBalanceInfo; only the store method called differs.
     */
    @Override
    public void showCharge(final IAP.IAPBalanceInfoListener listener) {
        Logger.v("[HiveIAP] showCharge");

        final ResultAPI checkParamResult = checkParams("showCharge", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null)
                listener.onIAPBalance(checkParamResult, 0);
        } else if (selectedMarket == 0) {
            Logger.w("[HiveIAP] showCharge no selected market");
            listener.onIAPBalance(new ResultAPI(-8, "[HiveIAP] showCharge need initialize, shop or showPayment API"), 0);
        } else {
            markets.get(selectedMarket).showCharge(listener);
        }
    }

    /**
     * Sends one revenue event per product. No chosen market ends logging for the whole batch; a
     * product with no matching game pid is skipped.
     */
    private void sendIapAnalyticsLog(MarketProduct... marketProducts) {
        for (MarketProduct marketProduct : marketProducts) {
            if (marketProduct != null) {
                String marketPid = marketProduct.getMarketPid();

                if (selectedMarket == 0) {
                    Logger.e("[HiveIAP] sendIapAnalyticsLog no selected market");
                    return;
                }

                // Revenue is logged under the game pid, found by looking up the market pid in the
                // selected store's product info.
                IAP.IAPProduct product = markets.get(selectedMarket).getProductInfoByMarketPid(marketPid);

                if (product == null || TextUtils.isEmpty(product.gamePid)) {
                    Logger.e("[HiveIAP] Not found game pid for market pid:" + marketPid);
                    continue;
                }

                String gamePid = product.gamePid;

                AnalyticsImpl.AnalyticsRevenue analyticsRevenue = new AnalyticsImpl.AnalyticsRevenue();

                // Converts the price to micros by multiplying by 1,000,000; the cast drops any
                // fraction below one micro. Example: 2.5 gives 2500000.
                analyticsRevenue.amountMicros = (long) (marketProduct.getMarketPrice() * 1000000L);
                analyticsRevenue.currency = marketProduct.getMarketCurrency();
                analyticsRevenue.description = marketProduct.getMarketDescription();
                // Formatted with the default locale's NumberFormat, so 1234.5 becomes "1,234.5" in
                // an English locale, and formattedString then reads "USD 1,234.5" for currency
                // USD.
                analyticsRevenue.price = NumberFormat.getInstance().format(marketProduct.getMarketPrice());
                analyticsRevenue.formattedString = String.format("%s %s", analyticsRevenue.currency, analyticsRevenue.price);
                analyticsRevenue.itemCount = 1;
                analyticsRevenue.pid = gamePid;
                analyticsRevenue.title = marketProduct.getMarketTitle();

                try {
                    // refId is the first of orderId, purchaseToken or txid found in the receipt
                    // JSON. A receipt that isn't JSON only prints the exception, leaves refId as
                    // created, and the event is still sent.
                    JSONObject jsonObject = new JSONObject(marketProduct.getReceipt());

                    if (jsonObject.has("orderId")) {
                        analyticsRevenue.refId = jsonObject.optString("orderId");
                    } else if (jsonObject.has("purchaseToken")) {
                        analyticsRevenue.refId = jsonObject.optString("purchaseToken");
                    } else if (jsonObject.has("txid")) {
                        analyticsRevenue.refId = jsonObject.optString("txid");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AnalyticsImpl.getInstance().sendRevenueEvent(analyticsRevenue);
            }
        }
    }

    /**
     * Overload for results without a server purchase response; no dialog is shown and product and
     * transaction id reach the listener as null.
     */
    public void onPurchaseFinish(ResultAPI result, MarketProduct marketProduct, InternalPurchaseListener listener) {
        onPurchaseFinish(result, marketProduct, null, listener);
    }

    /**
     * Revenue is logged on the calling thread, only for a successful result with a product. The
     * listener call itself is always posted to the main thread.
     */
    public void onPurchaseFinish(final ResultAPI result, final MarketProduct marketProduct, final IAPNetwork.ResponsePurchase response, final InternalPurchaseListener listener) {
        Logger.v("[HiveIAP] onPurchaseFinish "
                + "\nResultAPI: " + result
                + "\nMarketProduct: " + marketProduct
                + "\nResponsePurchase: " + response
                + "\n");

        if (result.isSuccess() && marketProduct != null)
            sendIapAnalyticsLog(marketProduct);

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                // When the server response asks for a dialog, the listener fires only after the
                // user dismisses it, with the server's product and transaction id.
                if (response != null && response.isShowDialog) {
                    IAPDialog dialog = new IAPDialog(context, response, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (listener != null)
                                listener.onIAPPurchase(result, response.mProduct, response.mIapTransactionId);
                        }
                    });
                    dialog.show();
                } else {
                    if (listener != null) {
                        // Without a response, the listener gets null for both product and
                        // transaction id.
                        IAP.IAPProduct purchasedProduct = (response != null) ? response.mProduct : null;
                        String iapTransactionId = (response != null) ? response.mIapTransactionId : null;
                        listener.onIAPPurchase(result, purchasedProduct, iapTransactionId);
                    }
                }
            }
        });
    }

    /**
     * Overload for results with only market products; the three IAP arrays reach the listener as
     * null.
     */
    public void onRestoreFinish(ResultAPI result, MarketProduct[] marketProductList, InternalRestoreListener listener) {
        onRestoreFinish(result, marketProductList, null, null, null, listener);
    }

    /**
     * Logs revenue for every market product on a successful result, then posts the listener call
     * to the main thread with all arrays passed through unchanged.
     */
    public void onRestoreFinish(final ResultAPI result, final MarketProduct[] marketProductList, final IAP.IAPProduct[] iapProductList, final String[] iapTransactionIdList, final String[] additionalInfoList, final InternalRestoreListener listener) {
        Logger.v("[HiveIAP] onRestoreFinish: " + result);

        if (result.isSuccess() && marketProductList != null)
            sendIapAnalyticsLog(marketProductList);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onIAPRestore(result, marketProductList, iapProductList, iapTransactionIdList, additionalInfoList);
            }
        });
    }

    /**
     * isPause clears first, so later selection results go out at once. A held result is released
     * by message 0 only after the stores have resumed, and only when initialized.
     */
    @Override
    public void onResume(final Activity activity) {
        super.onResume(activity);

        Logger.v("[HiveIAP] resume");

        isPause = false;

        if (isInitialized()) {
            for (int i = 0; i < markets.size(); i++) {
                BaseMarketAPI market = markets.valueAt(i);

                if (market != null) {
                    market.onResume(activity);
                }
            }

            if (showPaymentHandler != null) {
                showPaymentHandler.sendEmptyMessage(0);
            }
        } else {
            Logger.w("[HiveIAP] resume, not initialized");
        }
    }

    /**
     * isPause is set before the stores pause, and super.onPause runs last, the reverse of
     * onResume's order.
     */
    @Override
    public void onPause(final Activity activity) {
        Logger.v("[HiveIAP] pause");

        isPause = true;

        if (isInitialized()) {
            for (int i = 0; i < markets.size(); i++) {
                BaseMarketAPI market = markets.valueAt(i);

                if (market != null) {
                    market.onPause(activity);
                }
            }
        } else {
            Logger.w("[HiveIAP] pause, not initialized");
        }

        super.onPause(activity);
    }

    /**
     * Every registered store, placeholders included, is destroyed even when not initialized. The
     * market choice and init flag are then reset, so later calls need initialize again.
     */
    @Override
    public void onDestroy(final Activity activity) {
        Logger.v("[HiveIAP] destroy");

        for (int i = 0; i < markets.size(); i++) {
            BaseMarketAPI market = markets.valueAt(i);

            if (market != null) {
                market.onDestroy(activity);
            }
        }

        selectedMarket = 0;
        isInitialized = false;
        super.onDestroy(activity);
    }

    /**
     * Wrapper built by showMarketSelection that records the chosen market and then reaches the
     * caller's listener, directly or through showPaymentHandler.
     */
    public IAP.IAPMarketInfoListener internalOnShowPaymentListener = null;

    /**
     * Static access to the current choice; 0 means no market is chosen.
     */
    public static int getSelectedMarket() {
        return selectedMarket;
    }

    /**
     * Checks in order: a listener (-1), an initialized facade (-7), a logged-in account (-9), and,
     * only when a market is chosen, that its store exists and is initialized (-7). With no market
     * chosen it passes, so each caller handles selectedMarket 0 itself.
     */
    private ResultAPI checkParams(String apiName, Object listener) {
        Logger.i("[HiveIAP] checkParams: " + apiName);

        ResultAPI result;

        if (listener == null) {
            Logger.e("[HiveIAP] " + apiName + " listener is null");
            result = new ResultAPI(-1, "[HiveIAP] " + apiName + " listener is null");
        } else if (!isInitialized()) {
            Logger.e("[HiveIAP] " + apiName + " need initialize");
            result = new ResultAPI(-7, "[HiveIAP] " + apiName + " need initialize");
        } else if (AuthImpl.getInstance().getAccount() == null) {
            Logger.e("[HiveIAP] " + apiName + " need login");
            result = new ResultAPI(-9, "[HiveIAP] " + apiName + " need login");
        } else if (selectedMarket != 0) {
            BaseMarketAPI baseMarketAPI = markets.get(selectedMarket);

            if (baseMarketAPI == null || !baseMarketAPI.isInitialized()) {
                Logger.e("[HiveIAP] " + apiName + " need market initialize");
                result = new ResultAPI(-7, "[HiveIAP] " + apiName + " need initialize");
            } else {
                result = new ResultAPI(0, "[HiveIAP] success");
            }
        } else {
            result = new ResultAPI(0, "[HiveIAP] success");
        }

        return result;
    }

    /**
     * The private constructors set exactly one of the two listeners. onIAPPurchase calls the plain
     * one, or wraps product, transaction id and additionalInfo in an IAPReceipt for the receipt
     * one.
     */
    public class InternalPurchaseListener {
        public final IAP.IAPPurchaseListener iapPurchaseListener;
        public final IAP.IAPPurchaseReceiptListener iapPurchaseReceiptListener;
        public final String additionalInfo;

        private InternalPurchaseListener(IAP.IAPPurchaseListener listener) {
            this.iapPurchaseListener = listener;
            this.iapPurchaseReceiptListener = null;
            this.additionalInfo = null;
        }

        private InternalPurchaseListener(String additionalInfo, IAP.IAPPurchaseReceiptListener listener) {
            this.iapPurchaseListener = null;
            this.iapPurchaseReceiptListener = listener;
            this.additionalInfo = additionalInfo;
        }

        public void onIAPPurchase(final ResultAPI result, final IAP.IAPProduct product, String iapTransactionId) {
            if (this.iapPurchaseListener != null) {
                iapPurchaseListener.onIAPPurchase(result, product, iapTransactionId);
            } else if (this.iapPurchaseReceiptListener != null) {
                IAP.IAPReceipt purchasedReceipt = new IAP.IAPReceipt(product, iapTransactionId, this.additionalInfo);
                iapPurchaseReceiptListener.onIAPPurchaseReceipt(result, purchasedReceipt);
            }
        }
    }

    /**
     * The receipt form pairs the three arrays index by index, so iapTransactionIdList and
     * additionalInfoList must have at least as many entries as iapProductList. A null product list
     * gives the receipt listener a null array.
     */
    public class InternalRestoreListener {
        public final IAP.IAPRestoreListener iapRestoreListener;
        public final IAP.IAPRestoreReceiptListener iapRestoreReceiptListener;

        private InternalRestoreListener(IAP.IAPRestoreListener listener) {
            this.iapRestoreListener = listener;
            this.iapRestoreReceiptListener = null;
        }

        private InternalRestoreListener(IAP.IAPRestoreReceiptListener listener) {
            this.iapRestoreListener = null;
            this.iapRestoreReceiptListener = listener;
        }

        public void onIAPRestore(final ResultAPI result, MarketProduct[] marketProductList, final IAP.IAPProduct[] iapProductList, final String[] iapTransactionIdList, final String[] additionalInfoList) {
            if (iapRestoreListener != null) {
                iapRestoreListener.onIAPRestore(result, iapProductList, iapTransactionIdList);
            } else if (iapRestoreReceiptListener != null) {
                IAP.IAPReceipt[] purchasedReceiptList = null;
                if (iapProductList != null) {
                    purchasedReceiptList = new IAP.IAPReceipt[iapProductList.length];
                    for (int i = 0; i < purchasedReceiptList.length; i++) {
                        purchasedReceiptList[i] = new IAP.IAPReceipt(iapProductList[i], iapTransactionIdList[i], additionalInfoList[i]);
                    }
                }

                iapRestoreReceiptListener.onIAPRestoreReceipt(result, purchasedReceiptList);
            }
        }
    }

    /**
     * Keeps a static list of purchase transactions. It is loaded from the
     * iap.purchase_transaction_info property on first use by any method and written back after add
     * and after each successful remove.
     */
    public static class TransactionInfo extends DataModel {
        static ArrayList<Transaction> transactions = null;

        public static class Transaction extends DataModel implements Serializable {
            /**
             * Fixed, so stored lists keep deserializing as long as the field layout stays
             * compatible.
             */
            private static final long serialVersionUID = 324897349L;
            public int marketId;
            public String marketPid;
            public String gamePid;
            public String receipt;
            public String signature;
            public String additionalInfo;
            public String serverId;

            /**
             * contains and remove rely on this equals. With equal marketId, two transactions match
             * on marketPid or on gamePid, and TextUtils.equals treats two nulls as equal. Example:
             * {2, null, "a"} matches a stored {2, "x", "a"}.
             */
            @Override
            public boolean equals(Object o) {
                boolean isEqual = false;

                if (o instanceof Transaction) {
                    Transaction compareTransaction = (Transaction) o;

                    if (marketId == compareTransaction.marketId && (TextUtils.equals(marketPid, compareTransaction.marketPid) || TextUtils.equals(gamePid, compareTransaction.gamePid))) {
                        // marketId 값이 일치하고, marketPid 또는 gamePid 가 일치하면 같은 것으로 처리
                        isEqual = true;
                    }
                }

                return isEqual;
            }
        }

        /**
         * Returns the live static list, so changes through it skip save.
         */
        public static ArrayList<Transaction> get() {
            if (transactions == null) {
                load();
            }

            return transactions;
        }


        /**
         * A null transaction isn't added but still triggers a save.
         */
        public static void add(Transaction transaction) {
            if (transactions == null) {
                load();
            }

            if (transaction != null)
                transactions.add(transaction);

            save();
        }

        /**
         * Builds a probe from the given ids and tests it through Transaction.equals, so a null
         * marketPid or gamePid takes part in matching.
         */
        public static boolean isContains(int marketId, String marketPid, String gamePid) {
            Transaction transaction = new Transaction();

            transaction.marketId = marketId;
            transaction.marketPid = marketPid;
            transaction.gamePid = gamePid;

            if (transactions == null) {
                load();
            }

            return transactions.contains(transaction);
        }

        /**
         * ArrayList.remove drops only the first equal entry. The property is rewritten only when
         * something was removed.
         */
        public static void remove(Transaction transaction) {
            if (transactions == null) {
                load();
            }

            if (transactions.remove(transaction)) {
                save();
            }
        }

        /**
         * Same as remove(Transaction), with a probe built from the ids, so the same loose matching
         * decides which stored entry goes.
         */
        public static void remove(int marketId, String marketPid, String gamePid) {
            Transaction transaction = new Transaction();

            transaction.marketId = marketId;
            transaction.marketPid = marketPid;
            transaction.gamePid = gamePid;

            if (transactions == null) {
                load();
            }

            if (transactions.remove(transaction)) {
                save();
            }
        }

        /**
         * An empty serialization result leaves the stored property unchanged. The serialized
         * string is also returned to the caller.
         */
        private static String save() {
            String serializedData = Android.serialize(transactions);

            if (!TextUtils.isEmpty(serializedData)) {
                Property.getInstance().setValue("iap.purchase_transaction_info", serializedData);
                Property.getInstance().writeProperties();
            }

            return serializedData;
        }

        /**
         * A missing property or a deserialization exception starts an empty list, so a stored
         * value that can't be read doesn't block later calls.
         */
        private static ArrayList<Transaction> load() {
            String serializedData = Property.getInstance().getValue("iap.purchase_transaction_info");

            if (TextUtils.isEmpty(serializedData)) {
                transactions = new ArrayList<Transaction>();
            } else {
                try {
                    transactions = (ArrayList<Transaction>) Android.deserialize(serializedData);
                } catch (Exception e) {
                    transactions = new ArrayList<Transaction>();
                }
            }

            return transactions;
        }
    }

    /**
     * Gives showPaymentHandler its type. Built with the no-argument Handler constructor, the
     * instance in showMarketSelection binds to the looper of the thread running that callback.
     */
    static class ShowPaymentHandler extends Handler {
    }

    /**
     * One store entry from the market response: its type, store app id, store product ids and the
     * raw JSON it was parsed from.
     */
    public static class IAPMarket {
        public IAP.IAPType iapType;
        public String marketAppId;
        public List<String> marketPidList;
        public String originalJson;

        public IAPMarket() {

        }

        public IAPMarket(IAP.IAPType iapType, String marketAppId, List<String> marketPidList, String originalJson) {
            this.iapType = iapType;
            this.marketAppId = marketAppId;
            this.marketPidList = marketPidList;
            this.originalJson = originalJson;
        }

        /**
         * Needs a non-empty string, a market_id that marketIdToIAPType recognizes and a
         * market_pid_list array, otherwise it throws JSONException. A missing market_app_id
         * becomes an empty string.
         */
        public IAPMarket(String jsonMarketInfo) throws JSONException {
            if (TextUtils.isEmpty(jsonMarketInfo)) {
                throw new JSONException("jsonMarketInfo is null");
            } else {
                originalJson = jsonMarketInfo;
            }

            JSONObject json = new JSONObject(originalJson);
            int market_id = json.getInt("market_id");

            iapType = marketIdToIAPType(market_id);
            if (iapType == null) {
                throw new JSONException("jsonMarketInfo - market_id is not IAPType");
            }

            marketAppId = json.optString("market_app_id");
            JSONArray pidArray = json.optJSONArray("market_pid_list");
            marketPidList = createMarketPidList(pidArray);
        }

        /**
         * A missing array throws rather than giving an empty list. Each entry is read with
         * getString, so non-string entries are converted to text.
         */
        List<String> createMarketPidList(JSONArray jsonArray) throws JSONException {
            if (jsonArray == null) {
                throw new JSONException("Invalid market pid list");
            }
            int length = jsonArray.length();
            List<String> list = new ArrayList<String>(length);
            for (int i = 0; i < length; i++) {
                list.add(new String(jsonArray.getString(i)));
            }

            return list;
        }

        /**
         * Used by toString for logging. A put failure is ignored and leaves only the fields added
         * before it.
         */
        public JSONObject toJson() {
            JSONObject resJsonObject = new JSONObject();
            try {
                resJsonObject.put("marketId", iapType);
                resJsonObject.put("marketAppId", marketAppId);
                resJsonObject.put("marketPidList", marketPidList);
                resJsonObject.put("originalJson", originalJson);
            } catch (JSONException e) {
            }
            return resJsonObject;
        }

        /**
         * Turns the server's numeric market id into a type. Ids 1 to 4 map to the four named
         * types; any other id returns null, which the JSON constructor rejects.
         */
        public static IAP.IAPType marketIdToIAPType(int marketId) {
            IAP.IAPType iapType = null;

            switch (marketId) {
                case 1:
                    iapType = IAP.IAPType.APPLE_APPSTORE;
                    break;
                case 2:
                    iapType = IAP.IAPType.GOOGLE_PLAYSTORE;
                    break;
                case 3:
                    iapType = IAP.IAPType.HIVE_LEBI;
                    break;
                case 4:
                    iapType = IAP.IAPType.ONESTORE;
                    break;
                default:
                    break;
            }
            return iapType;
        }

        /**
         * Prefixes the JSON form with the class name and ends with a newline, for the log lines in
         * initialize.
         */
        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("IAPMarket ");
            sb.append(this.toJson().toString());
            sb.append("\n");
            return sb.toString();
        }
    }
}
