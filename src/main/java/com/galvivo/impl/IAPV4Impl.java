/*
 * Routes in-app purchase calls from the game to one of several store back ends and keeps track of
 * which store is in use. marketConnect asks the server for the market list, connects each listed
 * store, and fills the markets table keyed by market id. The static selectedMarket then picks
 * which entry receives purchase, restore, transaction-finish, balance and product calls. When no
 * market is chosen, showMarketSelection opens a selection screen and stores the choice as a
 * property. Store results come back through the on...Finish methods, which report receipts to the
 * server and analytics before posting the result to the main thread, while TransactionInfo
 * persists pending purchases so a repeated purchase is refused until restored.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.galvivo.Configuration;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.iap.IAPActivity;
import com.galvivo.impl.iap.IAPConstants;
import com.galvivo.impl.iapv4.BaseMarketAPI;
import com.galvivo.impl.iapv4.IAPV4LogSender;
import com.galvivo.impl.iapv4.IAPV4Network;
import com.galvivo.impl.iapv4.NotSupportMarket;
import com.galvivo.impl.iapv4.google.PlayStore;
import com.galvivo.impl.iapv4.lebi.LebiStore;
import com.galvivo.impl.iapv4.onestore.OneStore;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per process, built by getInstance. It extends the same base type as the store
 * classes, so it takes part in the same lifecycle hooks, and the isInitialized field and
 * isInitialized() check used here come from that base type.
 */
public class IAPV4Impl extends BaseMarketAPI {

    /**
     * Volatile so that the double-checked locking in getInstance sees a fully constructed object
     * from any thread.
     */
    private volatile static IAPV4Impl mHiveIAP = null;

    /**
     * Numeric id of the store in use, with 0 meaning none. It is static, so getSelectedMarket can
     * read it without the instance, and onDestroy resets it to 0. Its values come from
     * IAPV4Type.getValue, and the code treats them as the ids that marketIdToIAPType maps.
     */
    static int selectedMarket = 0;
    /**
     * Store back end per market id. The constructor seeds every IAPV4Type value with
     * NotSupportMarket, and marketConnect replaces the entries for stores it connects, so a lookup
     * by a known type's value returns an object rather than null.
     */
    SparseArray<BaseMarketAPI> markets = new SparseArray<>();

    /**
     * Set only while a selection result is waiting for the app to resume. onResume sends it
     * message 0 to deliver that result, and the handler then clears this field itself.
     */
    ShowPaymentHandler showPaymentHandler = null;
    /**
     * Selection page address taken from the market response. When a market is selected and this is
     * empty, showMarketSelection answers at once without opening a screen.
     */
    String marketSelectUrl = null;
    /**
     * True between onPause and onResume. A selection result that arrives while this is true is
     * held back in showPaymentHandler.
     */
    boolean isPause = false;
    /**
     * Receives the outcome of the selection screen that showMarketSelection opens. It is public
     * and replaced on each call, so only the most recent caller's listener is kept.
     */
    public IAPV4.IAPV4MarketInfoListener internalOnShowPaymentListener = null;

    /**
     * Called only from getInstance. Because every type is seeded with NotSupportMarket, the
     * lifecycle loops and lookups by type work before marketConnect has run.
     */
    private IAPV4Impl(Context context) {
        Logger.v("[HiveIAP] create HiveIAP");
        this.context = context;

        IAPV4.IAPV4Type[] types = IAPV4.IAPV4Type.values();
        for (IAPV4.IAPV4Type iapType : types) {
            markets.put(iapType.getValue(), NotSupportMarket.getInstance());
        }
    }

    /**
     * The unsynchronized first check keeps later calls lock-free. The second check inside the lock
     * stops two threads that both saw null from creating two instances. The instance keeps
     * whatever Configuration.getContext returns at the time of the first call.
     */
    public static IAPV4Impl getInstance() {

        if (mHiveIAP == null) {
            synchronized (IAPV4Impl.class) {
                if (mHiveIAP == null) {
                    mHiveIAP = new IAPV4Impl(Configuration.getContext());
                }
            }
        }

        return mHiveIAP;
    }

    @Override
    public void marketConnect(final IAPV4.IAPV4MarketInfoListener listener) {
        Logger.v("[HiveIAP] initialize");
        final Handler handler = new Handler(Looper.getMainLooper());

        if (null == listener) {
            Logger.e("[HiveIAP] OnMarketListener is null");
            return;
        }

        // Either the older auth module being initialized or the newer one being set up is enough.
        // With neither, the result is -7 and isInitialized is cleared.
        if (!AuthImpl.getInstance().getIsInitialize() && !AuthV4Impl.getInstance().isSetup()) {
            isInitialized = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.e("[HiveIAP] initialize : need auth initialize");
                    listener.onIAPV4MarketInfo(new ResultAPI(-7, "[HiveIAP] initialize : need auth initialize"), null);
                }
            });
            return;
        }

        IAPV4Network.getInstance().market(new IAPV4Network.OnRequestNetworkTaskListener() {
            @Override
            public void onRequestNetworkTaskListener(IAPV4Network.Gateway.REQUEST_NETWORK_API requestCmd, final IAPV4Network.Response response) {
                Logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET: " + response);
                // Three failure checks run in order: no response gives -5, a failed response
                // passes the server's own ResultAPI through, and a successful response of the
                // wrong class gives -5. Each one clears isInitialized, so later calls fail with
                // need-initialize.
                if (response == null) {
                    isInitialized = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.w("[HiveIAP] onMarketListener: initialize response error");
                            listener.onIAPV4MarketInfo(new ResultAPI(-5, "[HiveIAP] initialize response error"), null);
                        }
                    });
                    return;
                }

                if (false == response.isSuccess()) {
                    isInitialized = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.w("[HiveIAP] onMarketListener: ResponseMarket instance error " + response.mResult);
                            listener.onIAPV4MarketInfo(response.mResult, null);
                        }
                    });
                    return;
                }

                if (!(response instanceof IAPV4Network.ResponseMarket)) {
                    isInitialized = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.w("[HiveIAP] onMarketListener: ResponseMarket instance error");
                            listener.onIAPV4MarketInfo(new ResultAPI(-5, "[HiveIAP] ResponseMarket instance error"), null);
                        }
                    });
                    return;
                }

                final IAPV4Network.ResponseMarket responseMarket = (IAPV4Network.ResponseMarket) response;

                if (1 == responseMarket.mMarket_list.length) {      // a single market is selected without reading the stored selected_market property
                    Logger.i("[HiveIAP] Market list length: 1");
                    // Example: a list holding only the market with value 4 sets selectedMarket to
                    // 4 even if the stored property names 2.
                    selectedMarket = responseMarket.mMarket_list[0].iapType.getValue();
                } else {
                    // Properties are loaded lazily here because the choice stored by an earlier
                    // showMarketSelection is needed to pick among several markets.
                    if (!Property.getInstance().isLoaded()) {
                        Property.getInstance().loadProperties(context);
                    }

                    String selectedMarketProperty = Property.getInstance().getValue("iapv4.selected_market");
                    // A missing property, or text that is not an integer (a parse failure is
                    // caught below), leaves this at 0, the same value used for no market.
                    int integerSelectedMarketProperty = 0;
                    if (!TextUtils.isEmpty(selectedMarketProperty)) {
                        try {
                            integerSelectedMarketProperty = Integer.parseInt(selectedMarketProperty);
                        } catch (NumberFormatException nfe) {
                        }
                    }

                    // Scans for the stored id. Example: list [2, 4] and property "4". Element 2
                    // mismatches and sets selectedMarket to 0, then element 4 matches, sets 4 and
                    // breaks. With property "3" both elements mismatch, selectedMarket ends at 0,
                    // and the game must choose later.
                    for (IAPV4Market market_element : responseMarket.mMarket_list) {
                        if (market_element.iapType.getValue() == integerSelectedMarketProperty) {
                            selectedMarket = integerSelectedMarketProperty;
                            Logger.d("[HiveIAP] match with selected market property.");
                            break;
                        } else {
                            selectedMarket = 0;
                        }
                    }

                    if (0 == selectedMarket) {
                        Logger.d("[HiveIAP] mismatch between response market ids and selected market property.");
                    }
                }

                Logger.i("[HiveIAP] selectedMarket: " + selectedMarket);
                // Kept for showMarketSelection, which uses it to decide whether a selection screen
                // is needed.
                marketSelectUrl = responseMarket.mMarketSelectUrl;
                Logger.i("[HiveIAP] marketSelectUrl: " + marketSelectUrl);

                // Collects one callback per listed market. The combined result is posted only when
                // the count equals the list length, so a store that never calls back leaves the
                // caller without a result.
                IAPV4.IAPV4MarketInfoListener innerMarketListener = new IAPV4.IAPV4MarketInfoListener() {

                    int initializedMarketCount = 0;
                    ArrayList<IAPV4.IAPV4Type> marketIds = new ArrayList<>();

                    @Override
                    synchronized public void onIAPV4MarketInfo(ResultAPI result, List<IAPV4.IAPV4Type> marketId) {
                        Logger.i("[HiveIAP] onMarketListener: " + result + ", market: " + marketId);
                        initializedMarketCount++;
                        if (result.isSuccess()) {
                            marketIds.add(marketId.get(0));
                        }

                        // Example: three markets are listed, two connect (values 2 and 4) and one
                        // is unsupported. The third callback makes the count 3, the list holds two
                        // ids, and the default branch below runs.
                        if (initializedMarketCount == responseMarket.mMarket_list.length) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    List<IAPV4.IAPV4Type> successMarketIds = new ArrayList<>(marketIds.size());
                                    // With no success the result is -5 and isInitialized is false.
                                    // With one success that market is selected, whatever the
                                    // property said. With two or more, selectedMarket keeps the
                                    // value from the property step if that market connected, else
                                    // 0, so calls stay blocked until a market is chosen.
                                    switch (marketIds.size()) {
                                        case 0: {
                                            isInitialized = false;
                                            Logger.d("[HiveIAP] onMarketListener: initialize response: market initialize error");
                                            listener.onIAPV4MarketInfo(new ResultAPI(-5, "[HiveIAP] ResponseMarket market initialize error"), null);
                                        }
                                        break;

                                        case 1: {
                                            selectedMarket = marketIds.get(0).getValue();
                                            successMarketIds.add(0, marketIds.get(0));
                                            isInitialized = true;
                                            Logger.d("[HiveIAP] onMarketListener: initialize response: success, market: " + selectedMarket);
                                            listener.onIAPV4MarketInfo(new ResultAPI(0, "success"), successMarketIds);
                                            // The log sender starts only after a successful
                                            // initialization, the same condition onStart checks.
                                            IAPV4LogSender.getInstance().doWork();
                                        }
                                        break;

                                        default: {
                                            int index = 0;
                                            for (IAPV4.IAPV4Type id : marketIds) {
                                                successMarketIds.add(index++, id);
                                            }
                                            // marketIdToIAPType returns null for 0 or an unknown
                                            // id, and contains(null) is false, so an unmatched or
                                            // absent choice is forced to 0 here.
                                            if (!marketIds.contains(IAPV4Market.marketIdToIAPType(selectedMarket))) {
                                                selectedMarket = 0;
                                            }
                                            isInitialized = true;
                                            Logger.d("[HiveIAP] onMarketListener: initialize response: success");
                                            listener.onIAPV4MarketInfo(new ResultAPI(0, "success"), successMarketIds);
                                            IAPV4LogSender.getInstance().doWork();
                                        }
                                        break;
                                    }
                                }
                            });
                        }
                    }
                };

                // Each store is put into markets before it connects, so lookups by selectedMarket
                // find it even while its connection is still in progress.
                for (IAPV4Market market_element : responseMarket.mMarket_list) {
                    Logger.i("[HiveIAP] Market: " + market_element);

                    Context context = IAPV4Impl.this.context;

                    switch (market_element.iapType) {
                        case GOOGLE_PLAYSTORE: {
                            PlayStore playStore = PlayStore.getInstance(context, market_element);
                            markets.put(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE.getValue(), playStore);
                            playStore.marketConnect(innerMarketListener);
                        }
                        break;

                        case ONESTORE: {
                            OneStore oneStore = OneStore.getInstance(context, market_element);
                            markets.put(IAPV4.IAPV4Type.ONESTORE.getValue(), oneStore);
                            oneStore.marketConnect(innerMarketListener);
                        }
                        break;

                        case HIVE_LEBI: {
                            LebiStore lebiStore = LebiStore.getInstance(context, market_element);
                            markets.put(IAPV4.IAPV4Type.HIVE_LEBI.getValue(), lebiStore);
                            lebiStore.marketConnect(innerMarketListener);
                        }
                        break;

                        // Types without a store class map to NotSupportMarket and are counted
                        // straight away, on this thread, as a -2 failure, so the count can still
                        // reach the list length.
                        default: {
                            markets.put(market_element.iapType.getValue(), NotSupportMarket.getInstance());
                            List<IAPV4.IAPV4Type> marketType = new ArrayList<>();
                            marketType.add(market_element.iapType);

                            innerMarketListener.onIAPV4MarketInfo(new ResultAPI(-2, "[HiveIAP] initialize not supported market"), marketType);
                        }
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void getProductInfo(final IAPV4.IAPV4ProductInfoListener listener) {
        Logger.v("[HiveIAP] getProductInfo");
        final Handler handler = new Handler(Looper.getMainLooper());

        final ResultAPI checkParamResult = checkParams("getProductInfo", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIAPV4ProductInfo(checkParamResult, null, 0);
                    }
                });
            }
            return;
        }

        // With no market chosen, this opens the selection first and asks the chosen store for
        // products only after success. The screen is always launched on this path, because
        // showMarketSelection answers at once only when selectedMarket is non-zero.
        if (selectedMarket == 0) {
            Logger.v("[HiveIAP] no selected market");
            IAPV4.IAPV4MarketInfoListener innerMarketListener = new IAPV4.IAPV4MarketInfoListener() {
                @Override
                public void onIAPV4MarketInfo(ResultAPI result, List<IAPV4.IAPV4Type> iapTypeList) {
                    if (result.isSuccess()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // internalOnShowPaymentListener sets selectedMarket before it
                                // forwards the success, so this reads the store that was just
                                // chosen.
                                markets.get(selectedMarket).getProductInfo(listener);
                            }
                        });
                    }
                    else
                    {
                        Logger.e("[HiveIAP] getProductInfo showPayment failed");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onIAPV4ProductInfo(result, null, 0);
                            }
                        });
                    }
                }
            };

            showMarketSelection(innerMarketListener);
        }
        else {
            markets.get(selectedMarket).getProductInfo(listener);
        }
    }

    @Override
    synchronized public void purchase(String marketPid, String additionalInfo, final IAPV4.IAPV4PurchaseListener listener)
    {

        Logger.v("[HiveIAP] purchase marketPid: " + marketPid + ", additionalInfo: " + additionalInfo);

        final ResultAPI checkParamResult = checkParams("purchase", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                onPurchaseFinish(checkParamResult, null, listener);
            }

            return;
        }

        if (TextUtils.isEmpty(marketPid)) {
            Logger.e("[HiveIAP] purchase marketPid is empty");
            onPurchaseFinish(new ResultAPI(-1, "[HiveIAP] purchase need marketPid"), null, listener);
            return;
        }

        if (selectedMarket == 0)
        {
            Logger.w("[HiveIAP] purchase no selected market");

            onPurchaseFinish(new ResultAPI(-8, "[HiveIAP] purchase need initialize, shop or showPayment API"), null, listener);
            return;
        }

        // The store must already have this product's info; the error text ties that to a prior
        // product info call. A null answer refuses the purchase with -1.
        IAPV4.IAPV4Product gameProduct = markets.get(selectedMarket).getProductInfo(marketPid);

        if (gameProduct == null)
        {
            Logger.e("[HiveIAP] purchase check error: need product info for marketPid: " + marketPid);
            onPurchaseFinish(new ResultAPI(-1, "[HiveIAP] purchase check error: need product info for marketPid: " + marketPid), null, listener);
            return;
        }

        // Pre-purchase report holding the product id, the price and currency from the store's
        // product, and the request time in milliseconds.
        JSONObject jsonPrePurchaseData = new JSONObject();

        try {
            jsonPrePurchaseData.put("market_pid", marketPid);
            jsonPrePurchaseData.put("price", gameProduct.price);
            jsonPrePurchaseData.put("currency", gameProduct.currency);
            jsonPrePurchaseData.put("request_time_ms", System.currentTimeMillis());
        } catch (JSONException e) {
            Logger.e("[HiveIAP] purchase marketPid error");
            onPurchaseFinish(new ResultAPI(-1, "[HiveIAP] purchase marketPid error: " + marketPid), null, listener);
            return;
        }

        // Transaction.equals matches only market id and product id, so any saved entry for this
        // product in this market counts. The caller gets -10 and is told to restore instead of
        // buying again.
        if (TransactionInfo.isContains(selectedMarket, marketPid)) {
            Logger.i("[HiveIAP] purchase transaction market id: " + IAPV4Market.marketIdToIAPType(selectedMarket));
            onPurchaseFinish(new ResultAPI(-10, "[HiveIAP] purchase need restore, market id: " + IAPV4Market.marketIdToIAPType(selectedMarket)), null, listener);
        }
        else {
            // The pre-purchase report is sent and the store purchase is started right after it,
            // without waiting for the report's answer.
            IAPV4Network.getInstance().purchase(IAPV4Network.Gateway.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, jsonPrePurchaseData);
            markets.get(selectedMarket).purchase(marketPid, additionalInfo, listener);
        }
    }

    @Override
    synchronized public void restore(final IAPV4.IAPV4RestoreListener listener)
    {
        Logger.v("[HiveIAP] restore");

        final ResultAPI checkParamResult = checkParams("restore", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                onRestoreFinish(checkParamResult, null, listener);
            }

            return;
        }

        if (selectedMarket == 0)
        {
            Logger.w("[HiveIAP] restore no selected market");

            onRestoreFinish(new ResultAPI(-8, "[HiveIAP] restore need initialize, shop or showPayment API"), null, listener);
            return;
        }

        if (!markets.get(selectedMarket).isGetProductList()) {
            // Taking this path means a caller may call restore without first calling
            // getProductInfo.
            Logger.w("[HiveIAP] restore product list is empty. try internal getProductInfo().");
            markets.get(selectedMarket).getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                @Override
                public void onIAPV4ProductInfo(ResultAPI resultAPI, List<IAPV4.IAPV4Product> iapV4ProductList, int balance) {
                    if (resultAPI.isSuccess()) {
                        Logger.w("[HiveIAP] restore internal getProductInfo() success. try restore.");
                        markets.get(selectedMarket).restore(listener);
                    }
                    else {
                        Logger.w("[HiveIAP] restore product list is empty. plz try getProductInfo() first. : " + resultAPI);
                        onRestoreFinish(new ResultAPI(-8, "[HiveIAP] restore product list is empty. plz try getProductInfo() first. : " + resultAPI), null, listener);
                    }
                }
            });
        } else {
            markets.get(selectedMarket).restore(listener);
        }
    }

    @Override
    synchronized public void transactionFinish(String marketPid, final IAPV4.IAPV4TransactionFinishListener listener) {
        Logger.v("[HiveIAP] transactionFinish marketPid: " + marketPid);

        final ResultAPI checkParamResult = checkParams("transactionFinish", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                listener.onIAPV4TransacionFinish(checkParamResult, marketPid);
            }

            return;
        }

        if (TextUtils.isEmpty(marketPid)) {
            Logger.e("[HiveIAP] transactionFinish marketPid is empty");
            listener.onIAPV4TransacionFinish(new ResultAPI(-1, "[HiveIAP] transactionFinish need marketPid"), marketPid);
            return;
        }

        if (selectedMarket == 0)
        {
            Logger.w("[HiveIAP] transactionFinish no selected market");
            listener.onIAPV4TransacionFinish(new ResultAPI(-8, "[HiveIAP] transactionFinish need initialize, productInfo or showPayment API"), marketPid);
            return;
        }

        markets.get(selectedMarket).transactionFinish(marketPid, listener);
    }

    @Override
    synchronized public void transactionMultiFinish(List<String> marketPidList, final IAPV4.IAPV4TransactionMultiFinishListener listener) {
        Logger.v("[HiveIAP] transactionMultiFinish");

        final ResultAPI checkParamResult = checkParams("transactionMultiFinish", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                List<ResultAPI> resultAPIList = new ArrayList<>();
                resultAPIList.add(checkParamResult);
                listener.onIAPV4TransacionMultiFinish(resultAPIList, marketPidList);
            }

            return;
        }

        // A null or empty list is rejected with -1 before the market check, so -8 is reported only
        // for a non-empty list.
        if (marketPidList == null || marketPidList.size() <= 0) {
            Logger.e("[HiveIAP] transactionMultiFinish marketPid is empty");
            List<ResultAPI> resultAPIList = new ArrayList<>();
            resultAPIList.add(new ResultAPI(-1, "[HiveIAP] transactionMultiFinish need marketPid"));
            listener.onIAPV4TransacionMultiFinish(resultAPIList, marketPidList);
            return;
        }

        if (selectedMarket == 0)
        {
            Logger.w("[HiveIAP] transactionMultiFinish no selected market");
            List<ResultAPI> resultAPIList = new ArrayList<>();
            resultAPIList.add(new ResultAPI(-8, "[HiveIAP] transactionMultiFinish need initialize, productInfo or showPayment API"));
            listener.onIAPV4TransacionMultiFinish(resultAPIList, marketPidList);
            return;
        }

        markets.get(selectedMarket).transactionMultiFinish(marketPidList, listener);
    }

    @Override
    public void showMarketSelection(final IAPV4.IAPV4MarketInfoListener listener) {
        Logger.v("[HiveIAP] showMarketSelection");

        if (listener == null) {
            Logger.e("[HiveIAP] showMarketSelection listener is null");
            return;
        }

        if (!isInitialized()) {
            Logger.e("[HiveIAP] showMarketSelection need initialize");
            listener.onIAPV4MarketInfo(new ResultAPI(-7, "[HiveIAP] showMarketSelection need initialize"), null);
            return;
        }

        // Example: selectedMarket 2 with an empty URL returns a list holding only GOOGLE_PLAYSTORE
        // with result 0, and no screen is opened.
        if (selectedMarket != 0 && TextUtils.isEmpty(marketSelectUrl)) {
            Logger.i("[HiveIAP] showMarketSelection auto selected: " + selectedMarket);
            List<IAPV4.IAPV4Type> iapTypeList = new ArrayList<>();
            iapTypeList.add(IAPV4Market.marketIdToIAPType(selectedMarket));
            listener.onIAPV4MarketInfo(new ResultAPI(0, "success"), iapTypeList);

        } else {

            // Both languages go into the request body, and missing values are replaced by empty
            // strings so that each key is present.
            String gameLanguage, language;
            gameLanguage = ConfigurationImpl.getInstance().getHiveLanguage();
            language = Android.getLanguage();

            JSONObject params = new JSONObject();
            try {
                if (TextUtils.isEmpty(gameLanguage))
                    gameLanguage = "";

                if (TextUtils.isEmpty(language))
                    language = "";

                params.put("game_language", gameLanguage);
                params.put("language", language);
            } catch (JSONException e) {
                Logger.w("[HiveIAP] showPayment create param failed, json exception. : " + e.toString());
            }

            String body = params.toString();
            final Handler handler = new Handler(Looper.getMainLooper());

            // Replaced on every launch, so a screen opened earlier reports to the newest listener.
            // On success the choice is written to selectedMarket and saved as
            // iapv4.selected_market, which marketConnect reads next time to pick among several
            // markets. A failure leaves both unchanged.
            internalOnShowPaymentListener = new IAPV4.IAPV4MarketInfoListener() {
                @Override
                public void onIAPV4MarketInfo(ResultAPI result, List<IAPV4.IAPV4Type> marketIds) {
                    Logger.i("[HiveIAP] showMarketSelection internal onIAPV4MarketInfo: " + result);
                    if (result.isSuccess()) {
                        selectedMarket = marketIds.get(0).getValue();

                        if (!Property.getInstance().isLoaded()) {
                            Property.getInstance().loadProperties(Configuration.getContext());
                        }

                        Property.getInstance().setValue("iapv4.selected_market", String.valueOf(selectedMarket));

                        // Written explicitly only when the property store does not save on its
                        // own.
                        if (!Property.getInstance().isAutosave()) {
                            Property.getInstance().writeProperties(Configuration.getContext());
                        }

                        Logger.i("[HiveIAP] showMarketSelection selectedMarket: " + selectedMarket);
                    }

                    // If the app is paused, delivery waits for onResume. A newer deferred result
                    // replaces any older waiting one, because showPaymentHandler holds only one
                    // handler.
                    if (isPause) {
                        // deliver the result once the app has resumed
                        showPaymentHandler = new ShowPaymentHandler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // Only message 0, which onResume sends, delivers the result. The
                                // field is then cleared, so a later resume does nothing.
                                if (0 == msg.what) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onIAPV4MarketInfo(result, marketIds);
                                        }
                                    });

                                    showPaymentHandler = null;
                                }
                                super.handleMessage(msg);
                            }
                        };
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onIAPV4MarketInfo(result, marketIds);
                            }
                        });
                    }
                }
            };

            Intent paymentActivityIntent = new Intent(context, IAPActivity.class);
            // The context may not be an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK to
            // start an activity from a non-Activity context.
            paymentActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            paymentActivityIntent.setAction(IAPConstants.Action.ACTIVITY_ACTION_NAME.PAYMENT_V4_ACTION.getValue());
            // The screen receives the selection URL and the language body built above as string
            // extras.
            paymentActivityIntent.putExtra("market_select_url", marketSelectUrl);
            paymentActivityIntent.putExtra("market_select_body_data", body);
            context.startActivity(paymentActivityIntent);
        }
    }

    @Override
    public void getBalanceInfo(final IAPV4.IAPV4BalanceInfoListener listener) {
        Logger.v("[HiveIAP] getBalanceInfo");

        final ResultAPI checkParamResult = checkParams("balance", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                listener.onIAPV4Balance(checkParamResult, 0);
            }

            return;
        }

        if (selectedMarket == 0)
        {
            Logger.w("[HiveIAP] balance no selected market");
            listener.onIAPV4Balance(new ResultAPI(-8, "[HiveIAP] badge need initialize, shop or showPayment API"), 0);
            return;
        }

        markets.get(selectedMarket).getBalanceInfo(listener);
    }

    @Override
    public void showCharge(final IAPV4.IAPV4BalanceInfoListener listener) {
        Logger.v("[HiveIAP] showCharge");

        final ResultAPI checkParamResult = checkParams("showCharge", listener);
        if (checkParamResult.isFailure()) {
            if (listener != null) {
                listener.onIAPV4Balance(checkParamResult, 0);
            }

            return;
        }

        if (selectedMarket == 0)
        {
            Logger.w("[HiveIAP] showCharge no selected market");
            listener.onIAPV4Balance(new ResultAPI(-8, "[HiveIAP] showCharge need initialize, shop or showPayment API"), 0);
            return;
        }

        markets.get(selectedMarket).showCharge(listener);

    }
    /**
     * Sends one revenue event per receipt and skips receipts that are null or have no product.
     * Example: price 4.99 gives Math.round(4990000), which absorbs floating-point drift such as
     * 4989999.9999. The price text follows the device locale through NumberFormat, for example
     * "4.99" or "4,99", so formattedString reads like "USD 4.99".
     */
    private void sendIapAnalyticsLog(IAPV4.IAPV4Receipt... iapv4Receipts) {
        for (IAPV4.IAPV4Receipt iapv4Receipt : iapv4Receipts) {

            if (iapv4Receipt == null || iapv4Receipt.product == null) {
                continue;
            }
            // Returns rather than continuing, so when no market is selected none of the remaining
            // receipts are sent either.
            if (selectedMarket == 0)
            {
                Logger.e("[HiveIAP] sendIapAnalyticsLog no selected market");
                return;
            }

            AnalyticsImpl.AnalyticsRevenue analyticsRevenue = new AnalyticsImpl.AnalyticsRevenue();
            analyticsRevenue.amountMicros = Math.round(iapv4Receipt.product.price * 1000000);
            analyticsRevenue.currency = iapv4Receipt.product.currency;
            analyticsRevenue.description = iapv4Receipt.product.description;
            analyticsRevenue.price = NumberFormat.getInstance().format(iapv4Receipt.product.price);
            analyticsRevenue.formattedString = String.format("%s %s", analyticsRevenue.currency, analyticsRevenue.price);
            analyticsRevenue.itemCount = 1; // 1 purchase per transaction

            analyticsRevenue.pid = iapv4Receipt.product.marketPid;
            analyticsRevenue.title = iapv4Receipt.product.title;

            // refId takes the store's transaction reference: the order id, or else the token, for
            // GOOGLE_PLAYSTORE; txid for ONESTORE; tradeno for HIVE_LEBI. Other types leave it
            // unset. Exceptions here are only printed, so the event is still sent.
            try {
                switch (iapv4Receipt.type) {

                    case GOOGLE_PLAYSTORE: {
                        if (iapv4Receipt instanceof IAPV4.IAPV4ReceiptGoogle) {
                            IAPV4.IAPV4ReceiptGoogle google = (IAPV4.IAPV4ReceiptGoogle) iapv4Receipt;
                            if (!TextUtils.isEmpty(google.orderId)) {
                                analyticsRevenue.refId = google.orderId;
                            } else if (!TextUtils.isEmpty(google.token)) {
                                analyticsRevenue.refId = google.token;
                            }
                        }
                    }
                    break;

                    case ONESTORE: {
                        if (iapv4Receipt instanceof IAPV4.IAPV4ReceiptOneStore) {
                            IAPV4.IAPV4ReceiptOneStore onestore = (IAPV4.IAPV4ReceiptOneStore) iapv4Receipt;
                            analyticsRevenue.refId = String.valueOf(onestore.txid);
                        }
                    }
                    break;

                    case HIVE_LEBI: {
                        if (iapv4Receipt instanceof IAPV4.IAPV4ReceiptLebi) {
                            IAPV4.IAPV4ReceiptLebi lebi = (IAPV4.IAPV4ReceiptLebi) iapv4Receipt;
                            analyticsRevenue.refId = String.valueOf(lebi.tradeno);
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            AnalyticsImpl.getInstance().sendRevenueEvent(analyticsRevenue);
        }
    }

    /**
     * Builds one JSON report per receipt and sends it with the given api. request_type is 2 for
     * restore and 1 otherwise, and it is left out for REQUEST_POST_PURCHASE. Store-specific fields
     * are added by receipt type.
     */
    private void sendPurchaseLog(boolean isRestore, IAPV4Network.Gateway.REQUEST_NETWORK_API api, IAPV4.IAPV4Receipt... iapv4Receipts) {
        Logger.v("[HiveIAP] sendPurchaseLog");

        for (IAPV4.IAPV4Receipt iapv4Receipt : iapv4Receipts) {
            try {
                JSONObject jsonPurchaseData = new JSONObject();
                jsonPurchaseData.put("hiveiap_receipt", IAPV4Network.checkNull(iapv4Receipt.hiveiapReceipt));
                // price and currency fall back to JSON null when the receipt has no product. The
                // GOOGLE_PLAYSTORE branch below then overwrites both with the receipt's game price
                // and currency.
                jsonPurchaseData.put("price", iapv4Receipt.product != null ? iapv4Receipt.product.price : JSONObject.NULL);
                jsonPurchaseData.put("currency", iapv4Receipt.product != null ? IAPV4Network.checkNull(iapv4Receipt.product.currency) : JSONObject.NULL);
                jsonPurchaseData.put("request_time_ms", System.currentTimeMillis());
                if (IAPV4Network.Gateway.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE != api) {
                    jsonPurchaseData.put("request_type", (isRestore ? 2 : 1));
                }

                switch (iapv4Receipt.type) {
                    case GOOGLE_PLAYSTORE: {
                        if (iapv4Receipt instanceof IAPV4.IAPV4ReceiptGoogle) {
                            IAPV4.IAPV4ReceiptGoogle playstore = (IAPV4.IAPV4ReceiptGoogle) iapv4Receipt;
                            try {
                                jsonPurchaseData.put("price", playstore.gamePrice);
                                jsonPurchaseData.put("currency", IAPV4Network.checkNull(playstore.gameCurrency));
                                jsonPurchaseData.put("purchase_vid", IAPV4Network.checkNull(playstore.vid));
                            } catch (JSONException e) {
                                Logger.w("[HiveIAP] PlayStore HIVEIAP_PURCHASE error: " + e.toString());
                            }
                        }
                    }
                    break;

                    case HIVE_LEBI: {
                        if (iapv4Receipt instanceof IAPV4.IAPV4ReceiptLebi) {
                            IAPV4.IAPV4ReceiptLebi lebiReceipt = (IAPV4.IAPV4ReceiptLebi) iapv4Receipt;

                            try {
                                jsonPurchaseData.put("purchase_vid", IAPV4Network.checkNull(String.valueOf(lebiReceipt.vid)));
                            } catch (Exception e) {
                                Logger.w("[HiveIAP] LebiStore HIVEIAP_PURCHASE error: " + e.toString());
                            }
                        }
                    }
                    break;

                    case ONESTORE: {
                        if (iapv4Receipt instanceof IAPV4.IAPV4ReceiptOneStore) {
                            IAPV4.IAPV4ReceiptOneStore oneStoreReceipt = (IAPV4.IAPV4ReceiptOneStore) iapv4Receipt;
                            try {
                                jsonPurchaseData.put("purchase_vid", IAPV4Network.checkNull(oneStoreReceipt.purchaseVid));
                            } catch (Exception e) {
                                Logger.w("[HiveIAP] OneStore HIVEIAP_PURCHASE error: " + e.toString());
                            }
                        }
                    }
                    break;

                    default:
                        // Jumps to the outer catch, so the network call is skipped for this
                        // receipt only and the loop moves on to the next.
                        throw new Exception("Invalid market : " + iapv4Receipt.type);
                }

                IAPV4Network.getInstance().purchase(api, jsonPurchaseData);
            } catch (Exception e) {
                Logger.w("[HiveIAP] PlayStore HIVEIAP_PURCHASE error: " + e.toString());
            }
        }

        // Revenue analytics are sent only when a transaction is finished, not at purchase or
        // restore time.
        if (api == IAPV4Network.Gateway.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE) {
            if (iapv4Receipts != null) {
                sendIapAnalyticsLog(iapv4Receipts);
            }
        }
    }


    /**
     * On success with a receipt, the purchase is reported with request_type 1 on the calling
     * thread before the listener is posted to the main looper. Failures or a null receipt only
     * post the result.
     */
    public void onPurchaseFinish(final ResultAPI result, final IAPV4.IAPV4Receipt iapv4Receipt, final IAPV4.IAPV4PurchaseListener listener) {
        Logger.v("[HiveIAP] onPurchaseFinish \nResultAPI: " + result + "\nIAPV4Receipt: " + iapv4Receipt);

        if (result.isSuccess() && iapv4Receipt != null) {
            sendPurchaseLog(false, IAPV4Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE, iapv4Receipt);
        }

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIAPV4Purchase(result, iapv4Receipt);
                }
            }
        });
    }

    /**
     * Works like onPurchaseFinish but for a list. The receipts are reported with request_type 2
     * through one sendPurchaseLog call, then the listener is posted to the main looper.
     */
    public void onRestoreFinish(final ResultAPI result, final List<IAPV4.IAPV4Receipt> iapv4ReceiptList, final IAPV4.IAPV4RestoreListener listener) {
        Logger.v("[HiveIAP] onRestoreFinish: " + result);

        if (result.isSuccess() && iapv4ReceiptList != null) {
            sendPurchaseLog(true, IAPV4Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE, iapv4ReceiptList.toArray(new IAPV4.IAPV4Receipt[iapv4ReceiptList.size()]));
        }

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIAPV4Restore(result, iapv4ReceiptList);
                }
            }
        });
    }

    /**
     * A successful finish with a receipt reports REQUEST_POST_PURCHASE, which also sends revenue
     * analytics, before the result is posted to the main looper.
     */
    public void onTransactionFinish(final ResultAPI result, final String marketPid, final IAPV4.IAPV4Receipt iapv4Receipt, final IAPV4.IAPV4TransactionFinishListener listener) {
        Logger.v("[HiveIAP] onTransactionFinish : " + result + "\nmarketPid : " + marketPid + "\niapv4Receipt : " + iapv4Receipt);

        if (result.isSuccess() && iapv4Receipt != null) {
            sendPurchaseLog(false, IAPV4Network.Gateway.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, iapv4Receipt);
        }

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIAPV4TransacionFinish(result, marketPid);
                }
            }
        });
    }

    /**
     * The three lists are read by index for resultList.size() entries. If marketPidList or the
     * receipt list is shorter, that index throws inside the try and is logged and skipped. The
     * listener still gets the same lists that were passed in.
     */
    public void onTransactionMultiFinish(final List<ResultAPI> resultList, final List<String> marketPidList, final List<IAPV4.IAPV4Receipt> iapv4ReceiptList, final IAPV4.IAPV4TransactionMultiFinishListener listener) {
        Logger.v("[HiveIAP] onTransactionMultiFinish");

        for (int i = 0; i < resultList.size(); i++) {
            try {
                final ResultAPI result = resultList.get(i);
                final String marketPid = marketPidList.get(i);
                final IAPV4.IAPV4Receipt iapv4Receipt = iapv4ReceiptList.get(i);
                Logger.v("\n[HiveIAP] onTransactionMultiFinish [" + i + "] : " + "\nresult : " + result + "\nmarketPid : " + marketPid + "\niapv4Receipt : " + iapv4Receipt);

                if (result.isSuccess() && iapv4Receipt != null) {
                    sendPurchaseLog(false, IAPV4Network.Gateway.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, iapv4Receipt);
                }
            } catch (Exception e) {
                Logger.w("[HiveIAP] onTransactionMultiFinish exception : " + e.toString());
                e.printStackTrace();
            }
        }

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIAPV4TransacionMultiFinish(resultList, marketPidList);
                }
            }
        });
    }

    /**
     * Restarts the log sender on each start, but only once initialization has succeeded.
     */
    public void onStart(Activity activity) {
        if (isInitialized()) {
            IAPV4LogSender.getInstance().doWork();
        }
    }

    @Override
    public void onResume(Activity activity) {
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

    @Override
    public void onPause(Activity activity) {
        Logger.v("[HiveIAP] pause");
        // Set before the initialized check, so even an uninitialized instance records the pause
        // for showMarketSelection.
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

    @Override
    public void onDestroy(Activity activity) {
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
     * Static so that other code can read the current market id without the instance; 0 means none
     * has been chosen.
     */
    public static int getSelectedMarket() {
        return selectedMarket;
    }

    /**
     * Checks run in order and the first failure is returned: null listener -1, not initialized -7,
     * no account -9, selected store missing or not initialized -7; otherwise 0. With
     * selectedMarket 0 the store check is skipped, so callers handle that case themselves, most of
     * them with -8.
     */
    private ResultAPI checkParams(String apiName, Object listener) {
        Logger.i("[HiveIAP] checkParams: " + apiName);

        if (listener == null) {
            Logger.e("[HiveIAP] " + apiName + " listener is null");
            return new ResultAPI(-1, "[HiveIAP] " + apiName + " listener is null");
        }

        if (!isInitialized()) {
            Logger.e("[HiveIAP] " + apiName + " need initialize");
            return new ResultAPI(-7, "[HiveIAP] " + apiName + " need initialize");
        }

        if (AuthImpl.getInstance().getAccount() == null) {
            Logger.e("[HiveIAP] " + apiName + " need login");
            return new ResultAPI(-9, "[HiveIAP] " + apiName + " need login");
        }

        if (selectedMarket != 0 && (null == markets.get(selectedMarket) || false == markets.get(selectedMarket).isInitialized()) ) {
            Logger.e("[HiveIAP] " + apiName + " need market initialize");
            return new ResultAPI(-7, "[HiveIAP] " + apiName + " need initialize");
        }

        return new ResultAPI(0, "[HiveIAP] success");
    }

    /**
     * One entry from the server's market list: the store type, app id, product ids and the JSON it
     * came from.
     */
    public static class IAPV4Market {
        public IAPV4.IAPV4Type iapType;
        public String marketAppId;
        public List<String> marketPidList;
        public String originalJson;

        public IAPV4Market() {
        }

        public IAPV4Market(IAPV4.IAPV4Type iapType, String marketAppId, List<String> marketPidList,
                           String originalJson) {
            this.iapType = iapType;
            this.marketAppId = marketAppId;
            this.marketPidList = marketPidList;
            this.originalJson = originalJson;
        }

        /**
         * Parsing marketProductInfo to IAPMarket.
         *
         * @param jsonMarketInfo Market Info Json
         * @throws JSONException
         */
        public IAPV4Market(String jsonMarketInfo) throws JSONException {
            // market_id must map through marketIdToIAPType and market_pid_list must be present, or
            // a JSONException is thrown. market_app_id is optional and becomes an empty string
            // when absent. Example: market_id 5 maps to null and is rejected.
            if (TextUtils.isEmpty(jsonMarketInfo))
                throw new JSONException("jsonMarketInfo is null");

            originalJson = jsonMarketInfo;

            JSONObject json = new JSONObject(originalJson);

            int marketId = json.getInt("market_id");
            iapType = marketIdToIAPType(marketId);
            if (iapType == null) {
                throw new JSONException("jsonMarketInfo - market_id is not IAPType");
            }
            marketAppId = json.optString("market_app_id");

            JSONArray pidArray = json.optJSONArray("market_pid_list");
            marketPidList = createMarketPidList(pidArray);
        }

        /**
         * An empty array gives an empty list, while a missing array is an error. Each element is
         * read with getString.
         */
        List<String> createMarketPidList(JSONArray array) throws JSONException {
            if (array == null)
                throw new JSONException("Invalid market pid list");

            int length = array.length();
            List<String> pList = new ArrayList<>(length);
            for (int index = 0; index < length; ++index) {
                pList.add(new String(array.getString(index)));
            }

            return pList;
        }

        /**
         * Its keys differ from the parsing keys (marketId, not market_id), and marketId holds the
         * enum rather than the number, so this output cannot be fed back into the JSON
         * constructor. toString prints it.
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
         * Maps the server ids 1 to 4 to types. Any other id, including 0, gives null, which
         * callers treat as no match.
         */
        public static IAPV4.IAPV4Type marketIdToIAPType(int marketId) {
            IAPV4.IAPV4Type iapType = null;
            switch (marketId) {
                case 1: {
                    iapType = IAPV4.IAPV4Type.APPLE_APPSTORE;
                }
                break;

                case 2: {
                    iapType = IAPV4.IAPV4Type.GOOGLE_PLAYSTORE;
                }
                break;

                case 3: {
                    iapType = IAPV4.IAPV4Type.HIVE_LEBI;
                }
                break;

                case 4: {
                    iapType = IAPV4.IAPV4Type.ONESTORE;
                }
                break;
            }

            return iapType;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("IAPMarket ");
            sb.append(toJson().toString());
            sb.append("\n");
            return sb.toString();
        }
    }

    /**
     * Pending purchases kept in a static list. The list is loaded lazily from the property
     * iapv4.purchase_transaction_info on first use and saved back after each change. Lookups match
     * on market id and product id only, through Transaction.equals.
     */
    public static class TransactionInfo extends DataModel {

        static ArrayList<Transaction> transactions = null;

        /**
         * Get All transactions.
         *
         * @return All transaction pending information stored in the device.
         * This list can contain information for several markets.
         */
        public static ArrayList<Transaction> get() {
            if (transactions == null)
                load();

            return transactions;
        }

        /**
         * Get transaction.
         *
         * @param marketId  Market identifier through which transaction was proceeded.
         * @param marketPid Market id which is registered with the market.
         * @return The matching transaction, or null if there is none.
         */
        public static Transaction get(int marketId, String marketPid) {
            Transaction input = new Transaction();
            input.marketId = marketId;
            input.marketPid = marketPid;

            if (transactions == null)
                load();

            // indexOf uses Transaction.equals, so the other fields of input do not matter. With
            // duplicates, the first match is returned.
            int index = transactions.indexOf(input);
            return index < 0 ? null : transactions.get(index);
        }

        /**
         * There is no duplicate check: adding the same market id and product id twice stores two
         * entries, and a remove by those keys takes out only the first. A null transaction is not
         * stored, but the list is still saved.
         */
        public static void add(Transaction transaction) {
            if (transactions == null)
                load();

            if (transaction != null)
                transactions.add(transaction);

            save();
        }

        public static boolean isContains(int marketId, String marketPid) {
            Transaction input = new Transaction();
            input.marketId = marketId;
            input.marketPid = marketPid;

            if (transactions == null)
                load();

            return transactions.contains(input);
        }

        public static void remove(Transaction transaction) {
            if (transactions == null)
                load();

            // Saves only if something was actually removed.
            if (transactions.remove(transaction))
                save();
        }

        public static void remove(int marketId, String marketPid) {
            Transaction input = new Transaction();
            input.marketId = marketId;
            input.marketPid = marketPid;

            if (transactions == null)
                load();

            if (transactions.remove(input))
                save();
        }

        /**
         * Replaces all pending transactions with an empty list and saves it.
         */
        public static void reset() {
            transactions = null;
            transactions = new ArrayList<>();
            save();
        }

        /**
         * Save the transaction information in the property.
         */
        private static String save() {
            // Serializes the whole list through Android.serialize. If that yields an empty string,
            // nothing is written and the stored value stays as it was.
            String hexString = Android.serialize(transactions);
            if (!TextUtils.isEmpty(hexString)) {
                Property.getInstance().setValue("iapv4.purchase_transaction_info", hexString);
                Property.getInstance().writeProperties();
            }

            return hexString;
        }

        /**
         * Read transaction information from the property and store it in a {@link #transactions}.
         *
         * @return Return the reference of {@link #transactions} after storing.
         * An empty list is stored if nothing is saved or an error occurs while reading.
         */
        private static ArrayList<Transaction> load() {
            // A missing property, or any exception from Android.deserialize, leaves an empty list,
            // so previously stored pending transactions are then not seen.
            String hexString = Property.getInstance().getValue("iapv4.purchase_transaction_info");
            if (TextUtils.isEmpty(hexString)) {
                transactions = new ArrayList<>();
            } else {
                try {
                    transactions = (ArrayList<Transaction>) Android.deserialize(hexString);
                } catch (Exception e) {
                    transactions = new ArrayList<>();
                }
            }

            return transactions;
        }

        public static class Transaction extends DataModel implements Serializable {
            /**
             * Java serialization checks this value when reading an object back, so changing it
             * would make transactions serialized before the change unreadable to it.
             */
            private static final long serialVersionUID = 324897349L;

            public int marketId;
            public String marketPid;
            public String additionalInfo;
            public String signature;
            public String purchaseVid;
            public String receipt;
            public String serverId;

            @Override
            public boolean equals(Object obj) {
                if (obj instanceof Transaction) {
                    Transaction input = (Transaction) obj;
                    return this.marketId == input.marketId
                            && TextUtils.equals(this.marketPid, input.marketPid);
                }

                return false;
            }
        }
    }

    /**
     * Named Handler type for the deferred selection result, whose handleMessage
     * showMarketSelection overrides in an anonymous subclass. Built without a looper argument, it
     * is bound to the looper of the thread that creates it.
     */
    static class ShowPaymentHandler extends Handler {
    }
}
