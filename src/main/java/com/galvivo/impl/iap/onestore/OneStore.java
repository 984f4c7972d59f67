/*
 * Connects the common in-app purchase API to one store market, and keeps a single instance of the
 * adapter. initialize and purchase each launch IAPActivity with intent extras and store a
 * completion callback in a field that a public getter exposes. On success, the product-info
 * callback rebuilds oneStoreProducts. The purchase callback records a pending transaction and
 * hands it to finishPurchaseTransaction, which posts the receipt or a failure log to IAPNetwork
 * and reports to IAPImpl on the main thread. restore replays this market's stored transactions on
 * a background thread. isPurchasing blocks overlapping purchase and restore, and isPause holds a
 * finished purchase back until onResume.
 */
package com.galvivo.impl.iap.onestore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.iap.BaseMarketAPI;
import com.galvivo.impl.iap.IAPActivity;
import com.galvivo.impl.iap.IAPConstants;
import com.galvivo.impl.iap.IAPNetwork;
import com.galvivo.impl.iap.MarketProduct;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton adapter. The private constructor forces every caller through getInstance, so all
 * lifecycle callbacks and market callbacks act on the same flags and product array.
 */
public class OneStore extends BaseMarketAPI {
    /**
     * Created on the first getInstance call. Later calls return it unchanged and ignore their
     * context and market arguments.
     */
    private static OneStore mOneStore = null;
    /**
     * Null until a successful product-info callback with a non-null product list. It is replaced
     * as a whole, never edited, and is read by shop info, by purchase completion and by restore.
     */
    OneStoreProduct[] oneStoreProducts;

    /**
     * Set by onPause and cleared by onResume. The purchase callback reads it to decide whether
     * completion can run now or must wait.
     */
    boolean isPause = false;

    /**
     * Recomputed on each initialize from the configured zone and passed to IAPActivity as the
     * develop extra of both requests.
     */
    boolean isSdkDevelop = false;
    /**
     * Acts as a lock over purchase and restore. It is set before launching the purchase activity
     * or while scanning for restorable transactions, and cleared when a result is reported, by
     * onResume when no deferred handler exists, or by onDestroy.
     */
    boolean isPurchasing = false;

    /**
     * Empty subclass, used only as an anonymous override of handleMessage. Its no-argument Handler
     * constructor binds it to the looper of the thread that creates it, so the purchase callback
     * must run on a looper thread.
     */
    static class PurchaseHandler extends Handler {
    }

    /**
     * Non-null only while a finished purchase waits for onResume to send message 0. The handler
     * then clears this field itself.
     */
    PurchaseHandler purchaseHandler = null;

    /**
     * The most recent product-info callback, created by initialize and returned by
     * getOnProductInfoFinishedListener.
     */
    OnOneStoreProductInfoFinishiedListener internalOnOneStoreProductInfoFinishiedListener = null;
    /**
     * The most recent purchase callback, replaced on every purchase that passes the guards, and
     * returned by getOnPurchaseFinishedListener.
     */
    OnOneStorePurchaseFinishedListener internalOnOneStorePurchaseFinishedListener = null;

    private OneStore(Context context, IAPImpl.IAPMarket market) {
        Logger.v("[HiveIAP] create OneStore");
        this.context = context;
        this.market = market;
    }

    /**
     * Creates the instance lazily, so the context and market stored in the inherited fields come
     * from the very first call.
     */
    public static OneStore getInstance(Context context, IAPImpl.IAPMarket market) {
        Logger.v("[HiveIAP] OneStore getInstance");
        if (mOneStore == null) {
            mOneStore = new OneStore(context, market);
        }

        return mOneStore;
    }

    @Override
    public void initialize(final IAP.IAPMarketInfoListener listener) {
        Logger.v("[HiveIAP] OneStore initialize");

        // TEST and SANDBOX zones select develop mode. Every other zone runs against production.
        switch (ConfigurationImpl.getInstance().getZone()) {
            case TEST:
            case SANDBOX:
                isSdkDevelop = true;
                break;
            default:
                isSdkDevelop = false;
                break;
        }

        // Main-looper handler, so the caller's listener runs on the UI thread even though the
        // product-info callback may arrive on another thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        final List<IAP.IAPType> iapTypeList = new ArrayList<IAP.IAPType>();
        iapTypeList.add(IAP.IAPType.ONESTORE);

        // Without market data nothing is launched. The listener is called synchronously on the
        // current thread with -5, and the instance is marked uninitialized.
        if (market == null) {
            Logger.e("[HiveIAP] OneStore market data is nothing.");
            this.isInitialized = false;
            listener.onIAPMarketInfo(new ResultAPI(-5, "[HiveIAP] OneStore market data is nothing."), iapTypeList);
        } else {
            for (String pid : market.marketPidList) {
                Logger.i("[HiveIAP] OneStore pid : " + pid);
            }
            // On success, marks the instance initialized and rebuilds the product array in the
            // order the market returned. On failure, it leaves isInitialized and any earlier array
            // as they were. In both cases the same result is posted to the listener.
            internalOnOneStoreProductInfoFinishiedListener = new OnOneStoreProductInfoFinishiedListener() {
                @Override
                public void onOneStoreProductInfoFinishiedListener(ResultAPI result, Response response) {
                    if (result.isSuccess() == true) {
                        isInitialized = true;
                        List<Response.Product> productList = response.result.product;
                        if (productList != null) {
                            int index = 0;
                            // The array is sized exactly to the list. For example, three products
                            // fill indices 0 to 2 through the post-incremented index.
                            oneStoreProducts = new OneStoreProduct[productList.size()];
                            for (Response.Product product : productList) {
                                oneStoreProducts[index++] = new OneStoreProduct(product);
                            }
                        }
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIAPMarketInfo(result, iapTypeList);
                        }
                    });
                }
            };
            Logger.i("[HiveIAP] OneStore requestProductInfo");
            // The request itself runs inside IAPActivity. FLAG_ACTIVITY_NEW_TASK is required
            // because context may not be an Activity, and Android refuses to start an activity
            // from a non-Activity context without it.
            Intent oneStoreActivityIntent = new Intent(context, IAPActivity.class);
            oneStoreActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            oneStoreActivityIntent.setAction(IAPConstants.Action.ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_ACTION.getValue());
            oneStoreActivityIntent.putExtra("hiveiap_onestore_marketappid", market.marketAppId);
            oneStoreActivityIntent.putExtra("hiveiap_onestore_isdevelop", isSdkDevelop);
            context.startActivity(oneStoreActivityIntent);
        }
    }

    @Override
    public void getShopInfo(String locationCode, IAP.IAPShopInfoListener listener) {
        Logger.v("[HiveIAP] OneStore shopInfo");
        // Passes the current array to the shared helper. Before a successful initialize the array
        // is still null.
        internalShopInfo("OneStore", oneStoreProducts, locationCode, listener);
    }

    @Override
    public void purchase(final String pid, final IAPImpl.InternalPurchaseListener listener) {
        Logger.v("[HiveIAP] OneStore purchase");
        final Handler handler = new Handler(Looper.getMainLooper());

        // Rejects a second purchase with -3 while one is in flight. The rejection goes through
        // IAPImpl.onPurchaseFinish with no product.
        if (isPurchasing == true) {
            Logger.e("[HiveIAP] OneStore purchase error: now Purchasing!");
            IAPImpl.getInstance().onPurchaseFinish(new ResultAPI(-3, "[HiveIAP] OneStore purchase error: now Purchasing!"), null, listener);
        } else {
            String marketPid = null;
            // Maps the game pid to its shop product to find the market pid. An unknown pid, or a
            // product with a null or empty market pid, fails with -1 before any activity starts.
            IAP.IAPProduct product = getProductInfo(pid);
            if (product != null) {
                marketPid = product.marketPid;
            }

            Logger.i("[HiveIAP] OneStore purchase marketPid: " + marketPid);
            if (TextUtils.isEmpty(marketPid) == true) {
                Logger.w("[HiveIAP] OneStore purchase error: need shop info for market pid: " + marketPid);
                IAPImpl.getInstance().onPurchaseFinish(new ResultAPI(-1, "[HiveIAP] OneStore purchase error: need shop info for market pid"), null, listener);
            } else {

                Logger.i("[HiveIAP] OneStore purchase");
                // Set before the activity launches, so a restore or purchase call made while the
                // market UI is open gets -3.
                isPurchasing = true;

                // Builds a Transaction from the callback arguments. On success it is stored in
                // TransactionInfo before server verification, so restore can replay it if
                // verification never finishes. Failed results are not stored.
                internalOnOneStorePurchaseFinishedListener = new OnOneStorePurchaseFinishedListener() {
                    @Override
                    public void onOneStorePurchaseFinishedListener(ResultAPI result, String pid, final String marketPid, String additionalInfo, String data) {
                        final IAPImpl.TransactionInfo.Transaction transaction = new IAPImpl.TransactionInfo.Transaction();
                        transaction.marketId = IAP.IAPType.ONESTORE.getValue();
                        transaction.marketPid = marketPid;
                        transaction.gamePid = pid;
                        transaction.serverId = ConfigurationImpl.getInstance().getServerId();
                        transaction.additionalInfo = additionalInfo;
                        transaction.receipt = data;

                        if (result.isSuccess() == true) {
                            IAPImpl.TransactionInfo.add(transaction);
                        }

                        // While paused, defer finishing until onResume signals the handler
                        if (isPause == true) {
                            // The handler acts only on message 0, which onResume sends. It then
                            // posts completion to the main thread and clears purchaseHandler, so a
                            // later resume finds no stale handler.
                            purchaseHandler = new PurchaseHandler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    if (msg.what == 0) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                finishPurchaseTransaction(result, transaction, listener);
                                            }
                                        });
                                        purchaseHandler = null;
                                    }
                                    super.handleMessage(msg);
                                }
                            };
                        } else {
                            // Not paused: completion is posted to the main thread at once. No
                            // handler is kept.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    finishPurchaseTransaction(result, transaction, listener);
                                }
                            });
                        }
                    }
                };
                Intent oneStoreActivityIntent = new Intent(context, IAPActivity.class);
                oneStoreActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                oneStoreActivityIntent.setAction(IAPConstants.Action.ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_ACTION.getValue());
                oneStoreActivityIntent.putExtra("hiveiap_onestore_marketappid", market.marketAppId);
                oneStoreActivityIntent.putExtra("hiveiap_onestore_pid", pid);
                oneStoreActivityIntent.putExtra("hiveiap_onestore_market_pid", marketPid);
                // The caller's additionalInfo travels through the activity and comes back as the
                // callback's additionalInfo argument, which ends up in the Transaction.
                oneStoreActivityIntent.putExtra("hiveiap_onestore_additionalInfo", listener.additionalInfo);
                oneStoreActivityIntent.putExtra("hiveiap_onestore_isdevelop", isSdkDevelop);
                context.startActivity(oneStoreActivityIntent);
            }
        }
    }

    @Override
    public void restore(IAPImpl.InternalRestoreListener listener) {
        Logger.v("[HiveIAP] OneStore restore");

        // A purchase in flight blocks restore with -3, mirroring the guard in purchase.
        if (isPurchasing == true) {
            Logger.e("[HiveIAP] OneStore restore error: now Purchasing!");
            IAPImpl.getInstance().onRestoreFinish(new ResultAPI(-3, "[HiveIAP] OneStore restore error: now Purchasing!"), null, listener);
        } else {
            // Any stored transaction of this market sets isPurchasing. The flag then serves both
            // as the found marker and as the lock held until finishRestoreTransaction reports.
            for (IAPImpl.TransactionInfo.Transaction transaction : IAPImpl.TransactionInfo.get()) {
                if (transaction.marketId == IAP.IAPType.ONESTORE.getValue()) {
                    isPurchasing = true;
                }
            }
            if (isPurchasing == true) {
                finishRestoreTransaction(listener);
            } else {
                Logger.i("[HiveIAP] OneStore restore transaction is nothing");
                // With nothing of this market stored, the listener gets result 10 synchronously
                // and no thread is started.
                IAPImpl.getInstance().onRestoreFinish(
                        new ResultAPI(10, "[HiveIAP] OneStore restore HIVEIAP_RESTORE_NOT_OWNED"),
                        null,
                        listener);
            }
        }
    }

    @Override
    public void getBalanceInfo(IAP.IAPBalanceInfoListener listener) {
        Logger.v("[HiveIAP] OneStore balance");
        Logger.w("[HiveIAP] OneStore balance not supported api");
        // Balance is not offered by this market: the listener gets -2 and a balance of 0
        // synchronously.
        listener.onIAPBalance(new ResultAPI(-2, "[HiveIAP] OneStore balance not supported api"), 0);
    }

    @Override
    public void getBadgeInfo(String locationCode, IAP.IAPBadgeInfoListener listener) {
        Logger.v("[HiveIAP] OneStore badge");
        // Badge lookup is entirely the shared base-class logic, tagged with this market's name.
        internalBadge("OneStore", locationCode, listener);
    }

    @Override
    public void showMarketSelection(IAP.IAPMarketInfoListener listener) {
        Logger.v("[HiveIAP] OneStore showPayment");
        Logger.w("[HiveIAP] OneStore showPayment not supported api");
        listener.onIAPMarketInfo(new ResultAPI(-2, "[HiveIAP] OneStore showPayment not supported api"), null);
    }

    @Override
    public void showCharge(IAP.IAPBalanceInfoListener listener) {
        Logger.v("[HiveIAP] OneStore showCharge");
        Logger.w("[HiveIAP] OneStore showCharge not supported api");
        listener.onIAPBalance(new ResultAPI(-2, "[HiveIAP] OneStore showCharge not supported api"), 0);
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        Logger.v("[HiveIAP] OneStore resume");
        // Cleared before the purchasing check, so a purchase callback arriving after this point
        // completes immediately instead of building a deferred handler.
        isPause = false;

        if (isPurchasing == true) {
            Logger.i("[HiveIAP] OneStore isPurchasing, finish market transaction");
            // A waiting handler is released with message 0. Without one, the purchase either
            // completed while not paused or never called back, so the flag is dropped to let later
            // purchase and restore calls through.
            if (purchaseHandler != null) {
                purchaseHandler.sendEmptyMessage(0);
            } else {
                Logger.e("[HiveIAP] OneStore purchaseHandler error");
                isPurchasing = false;
            }
        }
    }

    @Override
    public void onPause(Activity activity) {
        Logger.v("[HiveIAP] OneStore pause");
        // Set before the base-class pause so a purchase callback arriving during pause sees it.
        isPause = true;
        super.onPause(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        Logger.v("[HiveIAP] OneStore destroy");
        // Resets both flags so a stuck purchase cannot block a fresh session. The product array,
        // the stored callbacks and any pending handler are kept.
        isInitialized = false;
        isPurchasing = false;
        super.onDestroy(activity);
    }

    /**
     * Returns null until initialize has run at least once with market data.
     */
    public OnOneStoreProductInfoFinishiedListener getOnProductInfoFinishedListener() {
        return internalOnOneStoreProductInfoFinishiedListener;
    }

    /**
     * Returns null until a purchase has passed both guards. Otherwise it returns the callback of
     * the latest such purchase.
     */
    public OnOneStorePurchaseFinishedListener getOnPurchaseFinishedListener() {
        return internalOnOneStorePurchaseFinishedListener;
    }

    /**
     * Reports each purchase exactly once through IAPImpl on the main thread. Failure, an
     * unparseable receipt and a JSON error report here with no product. A parsed receipt reports
     * later from the IAPNetwork purchase callback, which also clears isPurchasing.
     */
    private void finishPurchaseTransaction(ResultAPI result, final IAPImpl.TransactionInfo.Transaction transaction, final IAPImpl.InternalPurchaseListener purchaseListener) {
        Logger.d("[HiveIAP] OneStore finish purchase transaction: " + result);

        final Handler handler = new Handler(Looper.getMainLooper());

        ResultAPI finishPurchaseTransactionResult = null;

        // Market failure: a fire-and-forget failure log goes to the server, and the market's own
        // result is what the caller receives.
        if (result.isFailure() == true) {
            finishPurchaseTransactionResult = result;

            try {
                JSONObject jsonPurchaseData = new JSONObject();
                // JSONObject.NULL keeps the receipt key present with a JSON null. Putting a Java
                // null would remove the key instead.
                jsonPurchaseData.put("receipt", JSONObject.NULL);
                jsonPurchaseData.put("pid", transaction.gamePid);
                jsonPurchaseData.put("market_pid", transaction.marketPid);
                jsonPurchaseData.put("market_purchase_status", 0);
                jsonPurchaseData.put("market_fail_msg", result.errorMessage);
                // request_type is 1 on both purchase paths and 2 in restore.
                jsonPurchaseData.put("request_type", 1);
                jsonPurchaseData.put("additionalinfo", IAPNetwork.checkNull(transaction.additionalInfo));
                // The server reply is only logged. The caller's result has already been set from
                // the market failure and is reported by the block at the end.
                IAPNetwork.getInstance().purchase(jsonPurchaseData,
                        new IAPNetwork.OnRequestNetworkTaskListener() {
                            @Override
                            public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, IAPNetwork.Response response) {
                                Logger.i("[HiveIAP] OneStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + response);
                            }
                        });
            } catch (JSONException e) {
                Logger.w("[HiveIAP] OneStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
            }
        } else {
            // The stored receipt is the raw market response string, parsed back into the SDK
            // Response so its fields can be copied into the server payload.
            Response response = ConverterFactory.getConverter().fromJson(transaction.receipt);
            if (response == null) {
                Logger.w("[HiveIAP] OneStore invalid response data");
                finishPurchaseTransactionResult = new ResultAPI(-5, "[HiveIAP] OneStore onResponse() invalid response data");
            } else {
                JSONObject jsonPurchaseData = new JSONObject();
                try {
                    final JSONObject jsonOneStoreReceipt = new JSONObject();
                    jsonOneStoreReceipt.put("api_version", response.api_version);
                    jsonOneStoreReceipt.put("identifier", response.identifier);
                    jsonOneStoreReceipt.put("method", response.method);

                    final JSONObject jsonOneStoreResult = new JSONObject();
                    jsonOneStoreResult.put("code", response.result.code);
                    jsonOneStoreResult.put("message", response.result.message);
                    jsonOneStoreResult.put("txid", response.result.txid);
                    jsonOneStoreResult.put("receipt", response.result.receipt);
                    jsonOneStoreResult.put("count", response.result.count);
                    // Only the first product of the market result is used, so the receipt is
                    // expected to carry at least one product.
                    jsonOneStoreResult.put("product", (new OneStoreProduct(response.result.product.get(0))).toJSONObject());

                    jsonOneStoreReceipt.put("result", jsonOneStoreResult);

                    jsonPurchaseData.put("receipt", jsonOneStoreReceipt);
                    jsonPurchaseData.put("pid", transaction.gamePid);
                    // market_pid comes from the receipt's own first product, not from the
                    // transaction's recorded market pid.
                    jsonPurchaseData.put("market_pid", response.result.product.get(0).id);
                    jsonPurchaseData.put("market_purchase_status", 1);
                    jsonPurchaseData.put("request_type", 1);
                    jsonPurchaseData.put("additionalinfo", IAPNetwork.checkNull(transaction.additionalInfo));

                    IAPNetwork.getInstance().purchase(jsonPurchaseData,
                            new IAPNetwork.OnRequestNetworkTaskListener() {
                                @Override
                                public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, IAPNetwork.Response response) {
                                    Logger.i("[HiveIAP] OneStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + response);
                                    ResultAPI result = null;
                                    IAPNetwork.ResponsePurchase purchase = null;
                                    // A null reply or an unexpected reply type both become -10,
                                    // with no product and no purchase response.
                                    if (response == null) {
                                        Logger.w("[HiveIAP] OneStore purchase onRequestNetworkTaskListener response null");
                                        result = new ResultAPI(-10, "[HiveIAP] OneStore purchase response error");
                                    } else if (response instanceof IAPNetwork.ResponsePurchase) {
                                        purchase = (IAPNetwork.ResponsePurchase) response;
                                        Logger.d("[HiveIAP] OneStore purchase REQUEST_PURCHASE was : " + purchase.mResult);
                                        // Only a reply marked finished removes the stored
                                        // transaction. Otherwise it stays in TransactionInfo for a
                                        // later restore.
                                        if (purchase.isTransactionFinish) {
                                            IAPImpl.TransactionInfo.remove(IAP.IAPType.ONESTORE.getValue(), transaction.marketPid, transaction.gamePid);
                                        }
                                        result = purchase.mResult;
                                    } else {
                                        Logger.w("[HiveIAP] OneStore REQUEST_PURCHASE ResponsePurchase instance error");
                                        result = new ResultAPI(-10, "[HiveIAP] OneStore ResponsePurchase instance error");
                                    }

                                    final ResultAPI finalResult = result;
                                    final IAPNetwork.ResponsePurchase purchaseResult = purchase;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            MarketProduct productResult = null;
                                            // On success the product is found by market pid in
                                            // oneStoreProducts, and its receipt is set to the
                                            // market result JSON. With no match, the caller gets a
                                            // null product alongside the success result.
                                            if (finalResult.isSuccess() == true) {
                                                for (OneStoreProduct oneStoreProduct : oneStoreProducts) {
                                                    if (TextUtils.equals(transaction.marketPid, oneStoreProduct.getMarketPid())) {
                                                        productResult = oneStoreProduct;
                                                        productResult.setReceipt(jsonOneStoreResult.toString());
                                                        break;
                                                    }
                                                }
                                            }

                                            // Cleared on the main thread just before reporting, so
                                            // the lock covers the whole network round trip.
                                            isPurchasing = false;
                                            IAPImpl.getInstance().onPurchaseFinish(finalResult, productResult, purchaseResult, purchaseListener);
                                        }
                                    });
                                }
                            });

                } catch (JSONException e) {
                    Logger.e("[HiveIAP] OneStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString());
                    finishPurchaseTransactionResult = new ResultAPI(-10, "[HiveIAP] OneStore purchase Error : " + e.toString());
                }
            }
        }

        // Non-null only on the failure, invalid-receipt and JSON-error paths. The network path
        // leaves it null because its callback reports instead.
        if (finishPurchaseTransactionResult != null) {
            isPurchasing = false;
            final ResultAPI handlerResult = finishPurchaseTransactionResult;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    IAPImpl.getInstance().onPurchaseFinish(handlerResult, null, purchaseListener);
                }
            });
        }
    }

    /**
     * Runs on a new thread because purchaseSync blocks. Stored transactions are verified one after
     * another, and the caller is told once with the combined outcome.
     */
    private void finishRestoreTransaction(final IAPImpl.InternalRestoreListener restoreListener) {
        Logger.d("[HiveIAP] OneStore finish restore transaction");

        new Thread(new Runnable() {
            @Override
            public void run() {
                ResultAPI finishRestoreTransactionResult = null;
                List<IAPNetwork.ResponsePurchase> responsePurchaseList = null;
                List<IAPImpl.TransactionInfo.Transaction> transactionList = null;
                // Iterates over a copy because transactions are removed from TransactionInfo
                // inside the loop.
                for (IAPImpl.TransactionInfo.Transaction transaction : new ArrayList<IAPImpl.TransactionInfo.Transaction>(IAPImpl.TransactionInfo.get())) {
                    if (transaction.marketId == IAP.IAPType.ONESTORE.getValue()) {
                        Response response = ConverterFactory.getConverter().fromJson(transaction.receipt);
                        if (response == null) {
                            Logger.w("[HiveIAP] OneStore invalid response data");
                            // Overwrites any earlier result unconditionally, so a later server
                            // reply can replace it. For example, a stored 0 becomes -5 here, and a
                            // following reply with code 0 replaces it again because -5 < 0.
                            finishRestoreTransactionResult = new ResultAPI(-5, "[HiveIAP] OneStore onResponse() invalid response data");
                        } else {
                            JSONObject jsonPurchaseData = new JSONObject();
                            try {
                                final JSONObject jsonOneStoreReceipt = new JSONObject();
                                jsonOneStoreReceipt.put("api_version", response.api_version);
                                jsonOneStoreReceipt.put("identifier", response.identifier);
                                jsonOneStoreReceipt.put("method", response.method);

                                final JSONObject jsonOneStoreResult = new JSONObject();
                                jsonOneStoreResult.put("code", response.result.code);
                                jsonOneStoreResult.put("message", response.result.message);
                                jsonOneStoreResult.put("txid", response.result.txid);
                                jsonOneStoreResult.put("receipt", response.result.receipt);
                                jsonOneStoreResult.put("count", response.result.count);
                                jsonOneStoreResult.put("product", (new OneStoreProduct(response.result.product.get(0))).toJSONObject());

                                jsonOneStoreReceipt.put("result", jsonOneStoreResult);

                                jsonPurchaseData.put("receipt", jsonOneStoreReceipt);
                                jsonPurchaseData.put("pid", transaction.gamePid);
                                jsonPurchaseData.put("market_pid", response.result.product.get(0).id);
                                jsonPurchaseData.put("market_purchase_status", 1);
                                // Restore adds server_id from the stored transaction, which the
                                // purchase path does not send.
                                jsonPurchaseData.put("request_type", 2);
                                jsonPurchaseData.put("server_id", IAPNetwork.checkNull(transaction.serverId));
                                jsonPurchaseData.put("additionalinfo", IAPNetwork.checkNull(transaction.additionalInfo));

                                IAPNetwork.ResponsePurchase responsePurchase = IAPNetwork.getInstance().purchaseSync(jsonPurchaseData);
                                Logger.i("[HiveIAP] OneStore restore REQUEST_PURCHASE was: " + responsePurchase);

                                // Unfinished transactions stay stored and are left out of the
                                // lists, so only server-finished ones are delivered as restored.
                                if (responsePurchase.isTransactionFinish) {
                                    IAPImpl.TransactionInfo.remove(transaction);
                                    if (responsePurchaseList == null) {
                                        responsePurchaseList = new ArrayList<IAPNetwork.ResponsePurchase>();
                                        transactionList = new ArrayList<IAPImpl.TransactionInfo.Transaction>();
                                    }

                                    responsePurchaseList.add(responsePurchase);
                                    // signature is reused to carry the market result JSON to the
                                    // product-matching loop below.
                                    transaction.signature = jsonOneStoreResult.toString();
                                    transactionList.add(transaction);
                                }

                                // Keep the result with the highest error code
                                if (finishRestoreTransactionResult == null) {
                                    finishRestoreTransactionResult = responsePurchase.mResult;
                                } else if (finishRestoreTransactionResult.errorCode < responsePurchase.mResult.errorCode) {
                                    finishRestoreTransactionResult = responsePurchase.mResult;
                                }
                                Logger.i("[HiveIAP] OneStore restore finishRestoreTransactionResult : " + finishRestoreTransactionResult);
                            } catch (Exception e) {
                                e.printStackTrace();
                                String log = "[HiveIAP] OneStore restore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString();
                                Logger.e(log);
                                // Any exception, including one from the network call or an empty
                                // product list, yields -8 and overwrites the running result.
                                finishRestoreTransactionResult = new ResultAPI(-8, log);
                            }
                        }
                    }
                }

                // Even one finished transaction selects the success report, using the highest code
                // seen, even if other transactions failed.
                if (responsePurchaseList != null) {
                    List<MarketProduct> iapMarketProductList = new ArrayList<MarketProduct>();
                    List<IAP.IAPProduct> iapProductList = new ArrayList<IAP.IAPProduct>();
                    List<String> iapTransactionIdList = new ArrayList<String>();
                    List<String> iapAdditionalInfoList = new ArrayList<String>();

                    // Both lists share index i. A transaction whose market pid matches no known
                    // product is skipped in all four output lists, which keeps those lists aligned
                    // with one another.
                    for (int i = 0; i < responsePurchaseList.size(); i++) {
                        for (OneStoreProduct oneStoreProduct : oneStoreProducts) {
                            if (TextUtils.equals(transactionList.get(i).marketPid, oneStoreProduct.getMarketPid())) {
                                oneStoreProduct.setReceipt(transactionList.get(i).signature);
                                iapMarketProductList.add(oneStoreProduct);
                                iapProductList.add(responsePurchaseList.get(i).mProduct);
                                iapTransactionIdList.add(responsePurchaseList.get(i).mIapTransactionId);
                                iapAdditionalInfoList.add(transactionList.get(i).additionalInfo);
                                break;
                            }
                        }
                    }

                    isPurchasing = false;
                    Logger.i("[HiveIAP] OneStore restore success: " + responsePurchaseList.size());
                    // Appends the matched product count to the message. For example, two matches
                    // turn "...X" into "...X 2".
                    finishRestoreTransactionResult.errorMessage = finishRestoreTransactionResult.errorMessage + " " + iapMarketProductList.size();

                    // Called directly on the restore thread, not posted to the main looper as
                    // purchase results are.
                    IAPImpl.getInstance().onRestoreFinish(
                            finishRestoreTransactionResult,
                            iapMarketProductList.toArray(new MarketProduct[iapMarketProductList.size()]),
                            iapProductList.toArray(new IAP.IAPProduct[iapProductList.size()]),
                            iapTransactionIdList.toArray(new String[iapTransactionIdList.size()]),
                            iapAdditionalInfoList.toArray(new String[iapAdditionalInfoList.size()]),
                            restoreListener);
                } else if (finishRestoreTransactionResult != null) {
                    // Every stored transaction failed or stayed unfinished, and the last stored
                    // result is reported with no products.
                    isPurchasing = false;
                    Logger.w("[HiveIAP] OneStore restore error: " + finishRestoreTransactionResult);
                    IAPImpl.getInstance().onRestoreFinish(finishRestoreTransactionResult, null, restoreListener);
                } else {
                    // Reached only when no transaction of this market was found when the thread
                    // ran its loop. It reports the same not-owned result 10 as restore.
                    isPurchasing = false;
                    Logger.i("[HiveIAP] OneStore restore transaction is nothing.");
                    ResultAPI notOwnedResult = new ResultAPI(10, "[HiveIAP] OneStore restore HIVEIAP_RESTORE_NOT_OWNED");
                    IAPImpl.getInstance().onRestoreFinish(notOwnedResult, null, restoreListener);
                }
            }
        }).start();
    }

    /**
     * Callback that completes initialize. The result decides success, and the response supplies
     * the product list.
     */
    public interface OnOneStoreProductInfoFinishiedListener {
        void onOneStoreProductInfoFinishiedListener(ResultAPI result, Response response);
    }


    /**
     * Callback that completes a purchase. data is the raw market response string, later parsed as
     * the receipt.
     */
    public interface OnOneStorePurchaseFinishedListener {
        void onOneStorePurchaseFinishedListener(ResultAPI result, String pid, String marketPid, String additionalInfo, String data);
    }
}
