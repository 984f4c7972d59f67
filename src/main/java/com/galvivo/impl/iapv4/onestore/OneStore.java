/*
 * Connects the OneStore market to the IAPV4 purchase flow by starting IAPActivity with intents for
 * product info and purchase, and receiving the outcome through listener objects kept in fields and
 * exposed through getters. Successful purchase results are stored as transactions in
 * IAPV4Impl.TransactionInfo, and transactionFinish, transactionMultiFinish and restore later turn
 * those stored receipt JSON strings into Response objects. The isPurchasing flag keeps purchase
 * and restore from overlapping and is cleared when a purchase, restore or transaction finish
 * completes. When a purchase result arrives while the app is paused, delivery waits in a
 * PurchaseHandler until onResume sends it message 0. Listener results from the async callbacks are
 * posted to the main looper.
 */
package com.galvivo.impl.iapv4.onestore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.iap.IAPActivity;
import com.galvivo.impl.iap.IAPConstants;
import com.galvivo.impl.iap.onestore.OneStoreProduct;
import com.galvivo.impl.iapv4.BaseMarketAPI;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Market adapter kept as a process-wide singleton, so its flags and cached products persist across
 * calls and activity lifecycles.
 */
public class OneStore extends BaseMarketAPI {
    /**
     * Created only on the first getInstance call; later calls ignore their context and market
     * arguments.
     */
    private static OneStore mOneStore = null;
    /**
     * Filled by the product-info callback and handed to internalProductInfo; it stays null until a
     * successful connect that returns a non-null product list.
     */
    OneStoreProduct[] oneStoreProducts;
    /**
     * Set by onPause and cleared by onResume; the purchase callback reads it to decide whether to
     * deliver now or defer until resume.
     */
    boolean isPause = false;
    /**
     * True only for the TEST and SANDBOX zones, and sent to IAPActivity as the isdevelop extra.
     */
    boolean isSdkDevelop = false;
    /**
     * Guard against starting a purchase or restore while another is running; restore also uses it
     * as a marker that OneStore transactions were found.
     */
    boolean isPurchasing = false;
    /**
     * Non-null only while a purchase result is waiting for the app to resume; the handler clears
     * this field itself once it has run.
     */
    OneStore.PurchaseHandler purchaseHandler = null;
    /**
     * Replaced on every marketConnect and returned by getOnProductInfoFinishedListener; it is null
     * until the first connect.
     */
    com.galvivo.impl.iap.onestore.OneStore.OnOneStoreProductInfoFinishiedListener internalOnOneStoreProductInfoFinishiedListener = null;
    /**
     * Replaced on every purchase and returned by getOnPurchaseFinishedListener; it is null until
     * the first purchase.
     */
    com.galvivo.impl.iap.onestore.OneStore.OnOneStorePurchaseFinishedListener internalOnOneStorePurchaseFinishedListener = null;

    private OneStore(Context context, IAPV4Impl.IAPV4Market market) {
        super();
        Logger.v("[HiveIAP] create OneStore");
        this.context = context;
        this.market = market;
    }

    /**
     * The null check is not synchronized, so the instance is only guaranteed to be single when
     * this is called from one thread.
     */
    public static OneStore getInstance(Context context, IAPV4Impl.IAPV4Market market) {
        Logger.v("[HiveIAP] OneStore getInstance");
        if (mOneStore == null) {
            mOneStore = new OneStore(context, market);
        }

        return mOneStore;
    }

    public void marketConnect(final IAPV4.IAPV4MarketInfoListener listener) {
        Logger.v("[HiveIAP] OneStore marketConnect");
        // The zone is read again on each connect, so a zone change takes effect at the next
        // marketConnect.
        switch (ConfigurationImpl.getInstance().getZone()) {
            case TEST:
            case SANDBOX:
                this.isSdkDevelop = true;
                break;
            default:
                this.isSdkDevelop = false;
        }

        // The product-info callback may arrive on any thread, so the listener is posted to the
        // main looper to run on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // The list always holds only ONESTORE, and it is reported on both the failure and success
        // paths.
        final List<IAPV4.IAPV4Type> iapTypeList = new ArrayList<IAPV4.IAPV4Type>();
        iapTypeList.add(IAPV4.IAPV4Type.ONESTORE);

        // With no market data the connect fails at once with -5, and no activity is started.
        if (this.market == null) {
            Logger.e("[HiveIAP] OneStore market data is nothing.");
            this.isInitialized = false;
            listener.onIAPV4MarketInfo(new ResultAPI(-5, "[HiveIAP] OneStore market data is nothing."), iapTypeList);
        } else {
            for (String pid : this.market.marketPidList) {
                Logger.i("[HiveIAP] OneStore pid : " + pid);
            }

            // On success this marks the market initialized and rebuilds the product cache; on
            // failure the previous cache is left untouched. The result is forwarded to the
            // listener in either case.
            this.internalOnOneStoreProductInfoFinishiedListener = new com.galvivo.impl.iap.onestore.OneStore.OnOneStoreProductInfoFinishiedListener() {
                public void onOneStoreProductInfoFinishiedListener(final ResultAPI result, Response response) {
                    if (result.isSuccess()) {
                        OneStore.this.isInitialized = true;
                        List<Response.Product> productList = response.result.product;
                        // A null product list still leaves isInitialized true but keeps any
                        // products cached by an earlier connect.
                        if (productList != null) {
                            OneStore.this.oneStoreProducts = new OneStoreProduct[productList.size()];
                            int i = 0;

                            // The array is sized to the list, so three products fill indices 0, 1
                            // and 2 in list order.
                            for (Response.Product product : productList) {
                                OneStore.this.oneStoreProducts[i++] = new OneStoreProduct(product);
                            }
                        }
                    }

                    handler.post(new Runnable() {
                        public void run() {
                            listener.onIAPV4MarketInfo(result, iapTypeList);
                        }
                    });
                }
            };
            Logger.i("[HiveIAP] OneStore requestProductInfo");
            // FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an Activity,
            // and Android requires the flag to start an activity from outside one.
            Intent oneStoreActivityIntent = new Intent(OneStore.this.context, IAPActivity.class);
            oneStoreActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            oneStoreActivityIntent.setAction(IAPConstants.Action.ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_V4_ACTION.getValue());
            oneStoreActivityIntent.putExtra("hiveiap_onestore_marketappid", market.marketAppId);
            oneStoreActivityIntent.putExtra("hiveiap_onestore_isdevelop", isSdkDevelop);
            OneStore.this.context.startActivity(oneStoreActivityIntent);
        }

    }

    public void getProductInfo(IAPV4.IAPV4ProductInfoListener listener) {
        Logger.v("[HiveIAP] OneStore shopInfo");
        this.internalProductInfo("OneStore", this.oneStoreProducts, listener);
    }

    public void purchase(final String marketPid, final String additionalInfo, final IAPV4.IAPV4PurchaseListener listener) {
        Logger.v("[HiveIAP] OneStore purchase");
        final Handler handler = new Handler(Looper.getMainLooper());
        // A purchase already in flight makes this call fail with -3 through onPurchaseFinish,
        // without touching the running purchase.
        if (this.isPurchasing) {
            Logger.e("[HiveIAP] OneStore purchase error: now Purchasing!");
            IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(-3, "[HiveIAP] OneStore purchase error: now Purchasing!"), null, listener);
        } else {
            // The product must be found in the cached market data, so a purchase before a
            // successful marketConnect fails with -1.
            IAPV4.IAPV4Product product = this.getProductInfo(marketPid);
            if (product == null) {
                Logger.w("[HiveIAP] OneStore purchase error: need product info for market pid: " + marketPid);
                IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(-1, "[HiveIAP] OneStore purchase error: need product info for market pid"), null, listener);
            } else {
                Logger.i("[HiveIAP] OneStore purchase");
                // Set before the activity starts. It is cleared by finishPurchaseTransaction,
                // transactionFinish, onDestroy, or onResume when no deferred result is waiting.
                this.isPurchasing = true;
                this.internalOnOneStorePurchaseFinishedListener = new com.galvivo.impl.iap.onestore.OneStore.OnOneStorePurchaseFinishedListener() {
                    // These parameters shadow the outer marketPid and additionalInfo, so the
                    // transaction records the values reported by the callback and not the ones
                    // passed to purchase.
                    public void onOneStorePurchaseFinishedListener(final ResultAPI result, String pid, String marketPid, String additionalInfo, String data) {
                        final IAPV4Impl.TransactionInfo.Transaction transaction = new IAPV4Impl.TransactionInfo.Transaction();
                        transaction.marketId = IAPV4.IAPV4Type.ONESTORE.getValue();
                        transaction.marketPid = marketPid;
                        transaction.serverId = ConfigurationImpl.getInstance().getServerId();
                        transaction.additionalInfo = additionalInfo;
                        AuthV4Impl.getInstance();
                        transaction.purchaseVid = AuthV4Impl.getAccountV4().vid;
                        transaction.receipt = data;
                        // Only successful purchases are stored, so transactionFinish and restore
                        // never see failed ones; a failure still reaches the listener through
                        // finishPurchaseTransaction.
                        if (result.isSuccess()) {
                            IAPV4Impl.TransactionInfo.add(transaction);
                        }

                        if (OneStore.this.isPause) {
                            // Finish the transaction once the app is resumed
                            OneStore.this.purchaseHandler = new OneStore.PurchaseHandler() {
                                public void handleMessage(Message msg) {
                                    // Only message 0, which onResume sends, releases the deferred
                                    // result; clearing the field stops a later resume from
                                    // delivering it twice.
                                    if (msg.what == 0) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                OneStore.this.finishPurchaseTransaction(result, transaction, listener);
                                            }
                                        });
                                        OneStore.this.purchaseHandler = null;
                                    }

                                    super.handleMessage(msg);
                                }
                            };
                        } else {
                            handler.post(new Runnable() {
                                public void run() {
                                    OneStore.this.finishPurchaseTransaction(result, transaction, listener);
                                }
                            });
                        }

                    }
                };
                // The same marketPid is sent as both the pid and market pid extras.
                Intent oneStoreActivityIntent = new Intent(OneStore.this.context, IAPActivity.class);
                oneStoreActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                oneStoreActivityIntent.setAction(IAPConstants.Action.ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_V4_ACTION.getValue());
                oneStoreActivityIntent.putExtra("hiveiap_onestore_marketappid", market.marketAppId);
                oneStoreActivityIntent.putExtra("hiveiap_onestore_pid", marketPid);
                oneStoreActivityIntent.putExtra("hiveiap_onestore_market_pid", marketPid);
                oneStoreActivityIntent.putExtra("hiveiap_onestore_additionalInfo", additionalInfo);
                oneStoreActivityIntent.putExtra("hiveiap_onestore_isdevelop", this.isSdkDevelop);
                OneStore.this.context.startActivity(oneStoreActivityIntent);
            }
        }

    }

    public void restore(final IAPV4.IAPV4RestoreListener listener) {
        Logger.v("[HiveIAP] OneStore restore");
        // Restore is refused with -3 while a purchase is running, because both flows share the
        // isPurchasing flag.
        if (this.isPurchasing) {
            Logger.e("[HiveIAP] OneStore restore error: now Purchasing!");
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(-3, "[HiveIAP] OneStore restore error: now Purchasing!"), null, listener);
        } else {
            // Any stored OneStore transaction sets isPurchasing, which then serves as the "found"
            // marker below and is cleared again in finishRestoreTransaction.
            for (IAPV4Impl.TransactionInfo.Transaction transaction : IAPV4Impl.TransactionInfo.get()) {
                if (transaction.marketId == IAPV4.IAPV4Type.ONESTORE.getValue()) {
                    this.isPurchasing = true;
                }
            }

            if (this.isPurchasing) {
                this.finishRestoreTransaction(listener);
            } else {
                Logger.i("[HiveIAP] OneStore restore transaction is nothing");
                // Result code 10 means no OneStore transaction is stored at all.
                IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(10, "[HiveIAP] OneStore restore HIVEIAP_RESTORE_NOT_OWNED"), null, listener);
            }
        }

    }

    public void transactionFinish(String marketPid, IAPV4.IAPV4TransactionFinishListener listener) {
        Logger.v("[HiveIAP] OneStore transactionFinish : " + marketPid);
        ResultAPI result;
        IAPV4.IAPV4ReceiptOneStore receipt = null;
        // The lookup uses both the market id and the pid, so a transaction stored for another
        // market with the same pid is not matched.
        IAPV4Impl.TransactionInfo.Transaction transaction = IAPV4Impl.TransactionInfo.get(IAPV4.IAPV4Type.ONESTORE.getValue(), marketPid);
        Response responseData = null;
        if (transaction != null) {
            try {
                // The converter can fail by throwing or by returning null, and both cases fall
                // into the -8 branch below.
                responseData = ConverterFactory.getConverter().fromJson(transaction.receipt);
            } catch (Exception e) {
                Logger.w("[HiveIAP] OneStore invalid transaction data: " + e.toString());
            }

            if (responseData == null) {
                Logger.w("[HiveIAP] OneStore invalid transaction data");
                result = new ResultAPI(-8, "[HiveIAP] OneStore invalid response data");
            } else {
                Logger.d("[HiveIAP] OneStore transaction consume : " + transaction);
                result = new ResultAPI();
                receipt = new IAPV4.IAPV4ReceiptOneStore(this.getProductInfo(transaction.marketPid), transaction.additionalInfo, transaction.purchaseVid, responseData);
            }

            // The transaction is removed even when its receipt cannot be parsed, so a bad receipt
            // is dropped and not offered again by restore.
            IAPV4Impl.TransactionInfo.remove(transaction);
        } else {
            Logger.w("[HiveIAP] OneStore transactionFinish consume - not owned purchase item : " + marketPid);
            result = new ResultAPI(-8, "[HiveIAP] OneStore transactionFinish - not owned purchase item : " + marketPid);
        }

        // Cleared on every path, including the not-owned case, so a finish call always unlocks new
        // purchases.
        this.isPurchasing = false;
        IAPV4Impl.getInstance().onTransactionFinish(result, marketPid, receipt, listener);
    }

    /**
     * Runs the same steps as transactionFinish for each pid. The result and receipt lists line up
     * by index with marketPidList: for pids a and b where only a is stored, the results are
     * success and -8, and the receipts are a's receipt and null.
     */
    public void transactionMultiFinish(List<String> marketPidList, IAPV4.IAPV4TransactionMultiFinishListener listener) {
        Logger.v("[HiveIAP] OneStore transactionMultiFinish");
        List<ResultAPI> resultList = new ArrayList();
        List<IAPV4.IAPV4Receipt> receiptList = new ArrayList();

        for (String marketPid : marketPidList) {
            Logger.v("[HiveIAP] OneStore transactionMultiFinish : " + marketPid);
            ResultAPI result;
            IAPV4.IAPV4ReceiptOneStore receipt = null;
            IAPV4Impl.TransactionInfo.Transaction transaction = IAPV4Impl.TransactionInfo.get(IAPV4.IAPV4Type.ONESTORE.getValue(), marketPid);
            Response responseData = null;
            if (transaction != null) {
                try {
                    responseData = ConverterFactory.getConverter().fromJson(transaction.receipt);
                } catch (Exception e) {
                    Logger.w("[HiveIAP] OneStore invalid transaction data: " + e.toString());
                }

                if (responseData == null) {
                    Logger.w("[HiveIAP] OneStore invalid transaction data");
                    result = new ResultAPI(-8, "[HiveIAP] OneStore invalid response data");
                } else {
                    Logger.d("[HiveIAP] OneStore transaction consume : " + transaction);
                    result = new ResultAPI();
                    receipt = new IAPV4.IAPV4ReceiptOneStore(this.getProductInfo(transaction.marketPid), transaction.additionalInfo, transaction.purchaseVid, responseData);
                }

                IAPV4Impl.TransactionInfo.remove(transaction);
            } else {
                Logger.w("[HiveIAP] OneStore transactionFinish consume - not owned purchase item : " + marketPid);
                result = new ResultAPI(-8, "[HiveIAP] OneStore transactionFinish - not owned purchase item : " + marketPid);
            }

            resultList.add(result);
            receiptList.add(receipt);
        }

        // The flag is cleared once after the whole batch, even if every pid failed.
        this.isPurchasing = false;
        IAPV4Impl.getInstance().onTransactionMultiFinish(resultList, marketPidList, receiptList, listener);
    }

    public void getBalanceInfo(final IAPV4.IAPV4BalanceInfoListener listener) {
        Logger.v("[HiveIAP] OneStore balance");
        Logger.w("[HiveIAP] OneStore balance not supported api");
        // Not supported on this market: the call fails at once with -2 and a balance of 0.
        listener.onIAPV4Balance(new ResultAPI(-2, "[HiveIAP] OneStore balance not supported api"), 0);
    }

    public void showMarketSelection(final IAPV4.IAPV4MarketInfoListener listener) {
        Logger.v("[HiveIAP] OneStore showPayment");
        Logger.w("[HiveIAP] OneStore showPayment not supported api");
        // Not supported: it fails at once with -2 and a null market type list, unlike
        // marketConnect, which always passes a list.
        listener.onIAPV4MarketInfo(new ResultAPI(-2, "[HiveIAP] OneStore showPayment not supported api"), null);
    }

    public void showCharge(IAPV4.IAPV4BalanceInfoListener listener) {
        Logger.v("[HiveIAP] OneStore showCharge");
        Logger.w("[HiveIAP] OneStore showCharge not supported api");
        // Not supported: it fails at once with -2 and a balance of 0.
        listener.onIAPV4Balance(new ResultAPI(-2, "[HiveIAP] OneStore showCharge not supported api"), 0);
    }

    public void onResume(Activity activity) {
        super.onResume(activity);
        Logger.v("[HiveIAP] OneStore resume");
        this.isPause = false;
        // A purchase in flight either has a deferred result waiting, which message 0 releases, or
        // has none, in which case the flag is cleared so new purchases are not blocked.
        if (this.isPurchasing) {
            Logger.i("[HiveIAP] OneStore isPurchasing, finish market transaction");
            if (this.purchaseHandler != null) {
                this.purchaseHandler.sendEmptyMessage(0);
            } else {
                Logger.e("[HiveIAP] OneStore purchaseHandler error");
                this.isPurchasing = false;
            }
        }

    }

    public void onPause(Activity activity) {
        Logger.v("[HiveIAP] OneStore pause");
        // The flag is set before the base class pause handling runs, while onResume clears it
        // after calling the base class.
        this.isPause = true;
        super.onPause(activity);
    }

    public void onDestroy(Activity activity) {
        Logger.v("[HiveIAP] OneStore destroy");
        // Only the flags are reset; the cached products and the singleton stay in place for the
        // next connect.
        this.isInitialized = false;
        this.isPurchasing = false;
        super.onDestroy(activity);
    }

    /**
     * Returns the listener from the latest marketConnect, or null if there has been none.
     */
    public com.galvivo.impl.iap.onestore.OneStore.OnOneStoreProductInfoFinishiedListener getOnProductInfoFinishedListener() {
        return this.internalOnOneStoreProductInfoFinishiedListener;
    }

    /**
     * Returns the listener from the latest purchase, or null if there has been none.
     */
    public com.galvivo.impl.iap.onestore.OneStore.OnOneStorePurchaseFinishedListener getOnPurchaseFinishedListener() {
        return this.internalOnOneStorePurchaseFinishedListener;
    }

    /**
     * A successful result gets a receipt built from the stored JSON, and a receipt that cannot be
     * parsed turns the result into -8 with a null receipt. A failed result is passed on unchanged
     * with a null receipt. The transaction stays in TransactionInfo until transactionFinish
     * removes it.
     */
    private void finishPurchaseTransaction(ResultAPI result, IAPV4Impl.TransactionInfo.Transaction transaction, IAPV4.IAPV4PurchaseListener purchaseListener) {
        Logger.d("[HiveIAP] OneStore finish purchase transaction: " + result);
        IAPV4.IAPV4ReceiptOneStore receipt = null;
        if (result.isSuccess()) {
            Response responseData = null;
            try {
                responseData = ConverterFactory.getConverter().fromJson(transaction.receipt);
            } catch (Exception e) {
                Logger.w("[HiveIAP] OneStore invalid response data: " + e.toString());
            }
            if (responseData == null) {
                Logger.w("[HiveIAP] OneStore invalid response data");
                result = new ResultAPI(-8, "[HiveIAP] OneStore onResponse() invalid response data");
            } else {
                receipt = new IAPV4.IAPV4ReceiptOneStore(this.getProductInfo(transaction.marketPid), transaction.additionalInfo, transaction.purchaseVid, responseData);
            }
        }

        this.isPurchasing = false;
        IAPV4Impl.getInstance().onPurchaseFinish(result, receipt, purchaseListener);
    }

    private void finishRestoreTransaction(IAPV4.IAPV4RestoreListener restoreListener) {
        Logger.d("[HiveIAP] OneStore finish restore transaction");
        List<IAPV4.IAPV4Receipt> receiptList = new ArrayList();

        // Every stored OneStore transaction is read, but none is removed, so the same receipts
        // come back on the next restore until they are finished.
        for (IAPV4Impl.TransactionInfo.Transaction transaction : IAPV4Impl.TransactionInfo.get()) {
            if (transaction.marketId == IAPV4.IAPV4Type.ONESTORE.getValue()) {
                Response responseData = null;

                try {
                    responseData = ConverterFactory.getConverter().fromJson(transaction.receipt);
                } catch (Exception e) {
                    Logger.w("[HiveIAP] OneStore invalid response data: " + e.toString());
                }

                // Unparsable receipts are skipped, so three stored transactions with one bad
                // receipt report success with a count of 2.
                if (responseData == null) {
                    Logger.w("[HiveIAP] OneStore invalid response data");
                } else {
                    IAPV4.IAPV4ReceiptOneStore receipt = new IAPV4.IAPV4ReceiptOneStore(this.getProductInfo(transaction.marketPid), transaction.additionalInfo, transaction.purchaseVid, responseData);
                    receiptList.add(receipt);
                }
            }
        }

        if (receiptList != null && !receiptList.isEmpty()) {
            this.isPurchasing = false;
            Logger.i("[HiveIAP] OneStore restore success: " + receiptList.size());
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(0, "[HiveIAP] OneStore restore success: " + receiptList.size()), receiptList, restoreListener);
        } else {
            Logger.i("[HiveIAP] OneStore restore not owned.");
            this.isPurchasing = false;
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(10, "[HiveIAP] OneStore restore not owned"), null, restoreListener);
        }

    }

    /**
     * Empty Handler subclass. The no-argument Handler constructor binds it to the calling thread's
     * Looper, and the anonymous subclass in purchase supplies handleMessage.
     */
    static class PurchaseHandler extends Handler {
        PurchaseHandler() {
        }
    }
}
