/*
 * Connects the app's IAPV4 purchase layer to the Lebi store through a LebiStoreHelper, turning its
 * asynchronous callbacks into IAPV4 results posted on the main thread. marketConnect creates the
 * helper and caches the product list, and purchase, getBalanceInfo and showCharge use that helper,
 * so marketConnect must run first. A purchase checks the balance, may show a charge dialog, calls
 * the helper, and on success stores a Transaction in TransactionInfo. transactionFinish,
 * transactionMultiFinish and restore later read those stored transactions and turn them into
 * receipts. The isPurchasing flag is shared by purchase, restore and every finish path, and
 * showChargeHandler links showCharge to the next onResume.
 */
package com.galvivo.impl.iapv4.lebi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.galvivo.IAPV4.IAPV4BalanceInfoListener;
import com.galvivo.IAPV4.IAPV4MarketInfoListener;
import com.galvivo.IAPV4.IAPV4Product;
import com.galvivo.IAPV4.IAPV4ProductInfoListener;
import com.galvivo.IAPV4.IAPV4PurchaseListener;
import com.galvivo.IAPV4.IAPV4Receipt;
import com.galvivo.IAPV4.IAPV4ReceiptLebi;
import com.galvivo.IAPV4.IAPV4RestoreListener;
import com.galvivo.IAPV4.IAPV4TransactionFinishListener;
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener;
import com.galvivo.IAPV4.IAPV4Type;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.IAPV4Impl.IAPV4Market;
import com.galvivo.impl.IAPV4Impl.TransactionInfo;
import com.galvivo.impl.IAPV4Impl.TransactionInfo.Transaction;
import com.galvivo.impl.iap.IAPActivity;
import com.galvivo.impl.iap.IAPConstants;
import com.galvivo.impl.iap.lebi.LebiStoreBalance;
import com.galvivo.impl.iap.lebi.LebiStoreChargeDialog;
import com.galvivo.impl.iap.lebi.LebiStoreHelper;
import com.galvivo.impl.iap.lebi.LebiStoreItemList;
import com.galvivo.impl.iap.lebi.LebiStoreProduct;
import com.galvivo.impl.iap.lebi.LebiStorePurchaseInfo;
import com.galvivo.impl.iapv4.BaseMarketAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static com.galvivo.IAPV4.IAPV4Type.HIVE_LEBI;

/**
 * One instance serves the process; the context and market given on the first getInstance call are
 * the ones it keeps.
 */
public class LebiStore extends BaseMarketAPI {

    /**
     * Created lazily by getInstance and then reused, so later calls ignore their arguments.
     */
    private static LebiStore mLebiStore                  = null;
    /**
     * Stays null until marketConnect runs, and each marketConnect call replaces it with a new
     * helper.
     */
    LebiStoreHelper                          mHelper              = null;
    boolean                                  isPause              = false;
    /**
     * Busy flag: a purchase or restore started while it is set ends at once with code -3. It is
     * cleared by every purchase end path, by the finish methods, by finishRestoreTransaction and
     * by onDestroy.
     */
    boolean                                  isPurchasing         = false;
    /**
     * Holds the product list only after a successful initialize; before that it is null, and a
     * failed initialize leaves the previous value unchanged.
     */
    LebiStoreProduct[]                       lebiStoreProducts;
    /**
     * Non-null only between a showCharge call and the first onResume that fires it.
     */
    ShowChargeHandler showChargeHandler = null;

    private LebiStore(Context context, IAPV4Market market) {
        Logger.v("[HiveIAP] create LebiStore");
        this.context = context;
        this.market = market;
    }

    public static LebiStore getInstance(Context context, IAPV4Market market) {
        Logger.v("[HiveIAP] LebiStore getInstance");
        if (mLebiStore == null) {
            mLebiStore = new LebiStore(context, market);
        }
        return mLebiStore;
    }

    @Override
    public void marketConnect(final IAPV4MarketInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore marketConnect");
        // Made on the main looper so the listener gets the initialize result on the main thread,
        // whatever thread the helper calls back on.
        final Handler handler = new Handler(Looper.getMainLooper());
        mHelper = new LebiStoreHelper(context);
        final List<IAPV4Type> iapTypeList = new ArrayList<IAPV4Type>();
        // The type list sent back holds HIVE_LEBI alone, on both the failure and the success path.
        iapTypeList.add(HIVE_LEBI);
        // With no market data the listener is called right away with -5 on the calling thread, not
        // posted, and no initialize is attempted.
        if (market == null) {
            Logger.e("[HiveIAP] LebiStore market data is nothing.");
            isInitialized = false;
            listener.onIAPV4MarketInfo(new ResultAPI(-5,
                    "[HiveIAP] LebiStore market data is nothing."), iapTypeList);
        } else {
            for(String pid : market.marketPidList) {
                Logger.i("[HiveIAP] LebiStore pid : " + pid);
            }

            mHelper.initialize(new LebiStoreHelper.OnLebiStoreInitializeListener() {
                @Override
                public void onLebiStoreInitializeListener(final ResultAPI result, LebiStoreItemList itemList) {
                    Logger.i("[HiveIAP] LebiStore onLebiStoreInitializeListener: " + result + ", itemList: " + itemList);
                    // On failure the cached products are left as they were and only isInitialized
                    // changes; the failing result still goes to the listener.
                    if (result.isFailure()) {
                        Logger.w("[HiveIAP] LebiStore initialize failed");
                        isInitialized = false;
                    } else {
                        Logger.i("[HiveIAP] LebiStore initialize success");
                        lebiStoreProducts = itemList.getLebiStoreProductList();
                        isInitialized = true;
                    }

                    handler.post(new Runnable() {
                        public void run() {
                            listener.onIAPV4MarketInfo(result, iapTypeList);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void getProductInfo(IAPV4ProductInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore shopInfo");
        // Passes the list cached by marketConnect, which is still null if initialize has not yet
        // succeeded.
        internalProductInfo("LebiStore", lebiStoreProducts, listener);
    }

    @Override
    public synchronized void purchase(final String marketPid, final String additionalInfo, final IAPV4PurchaseListener listener) {
        Logger.v("[HiveIAP] LebiStore purchase");
        final Handler handler = new Handler(Looper.getMainLooper());

        // A second call while one is pending gets -3 and leaves the flag set for the purchase
        // already running.
        if (isPurchasing) {
            Logger.e("[HiveIAP] LebiStore purchase error: now Purchasing!");
            IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(-3, "[HiveIAP] LebiStore purchase error: now Purchasing!"), null, listener);
            return;
        }
        isPurchasing = true;

        // Reads the balance first. getBalanceInfo posts to the main thread, so the whole decision
        // below runs there. A failed balance query reports 0, so any product with a positive price
        // then goes to the charge dialog.
        getBalanceInfo(new IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI result, final int balance) {
                double productPrice = 0;
                // The price stays 0 when the pid is unknown, but that case is rejected just below
                // before the price is used.
                IAPV4Product product = getProductInfo(marketPid);
                if (product != null) {
                    productPrice = product.price;
                }

                Logger.i("[HiveIAP] LebiStore purchase marketPid: " + marketPid);
                // An empty pid or a pid with no cached product ends with -1 and releases the busy
                // flag so another purchase can start.
                if (TextUtils.isEmpty(marketPid)|| product == null) {
                    Logger.w("[HiveIAP] LebiStore purchase error: need product info for market pid: " + marketPid);
                    IAPV4Impl.getInstance().onPurchaseFinish(new ResultAPI(-1, "[HiveIAP] LebiStore purchase error: need product info for market pid"), null, listener);
                    isPurchasing = false;
                } else {
                    Logger.i("[HiveIAP] LebiStore purchase - productPrice : " + productPrice + ", balance : " + balance);
                    // The double price is compared with the integer balance. With price 500 and
                    // balance 300 the charge dialog opens. With price 300 and balance 300 the
                    // purchase goes straight to the helper.
                    if(productPrice > balance) {
                        // The dialog gets the current balance. Charging opens the charge screen
                        // through showCharge, and cancelling ends the purchase with -6.
                        final LebiStoreChargeDialog lebiChargePopup = new LebiStoreChargeDialog(context, balance,
                                new LebiStoreChargeDialog.LebiChargeListener() {
                                    @Override
                                    public void onCharge() {
                                        // The callback fires after the charge screen closes and
                                        // the host resumes. The helper purchase then starts once
                                        // the refreshed balance arrives; its result and amount are
                                        // not checked here.
                                        showCharge(new IAPV4BalanceInfoListener() {
                                            @Override
                                            public void onIAPV4Balance(ResultAPI apiResult, int balance) {
                                                // The same marketPid is sent as both the pid and the
                                                // market pid arguments.
                                                mHelper.purchase(marketPid, marketPid, additionalInfo, new LebiStoreHelper.OnLebiStorePurchaseListener() {
                                                    @Override
                                                    public void onLebiStorePurchaseListener(final ResultAPI result, final String pid,
                                                                                            final String marketPid, final String additionalInfo,
                                                                                            final LebiStorePurchaseInfo purchaseInfo) {
                                                        handler.post(new Runnable() {
                                                            public void run() {
                                                                if (result.isSuccess()) {
                                                                    // A successful purchase is stored as a pending
                                                                    // Transaction with the raw JSON receipt and vid.
                                                                    // This lets transactionFinish and restore find it
                                                                    // later, even after a restart if TransactionInfo
                                                                    // keeps it.
                                                                    TransactionInfo.Transaction transaction = new TransactionInfo.Transaction();
                                                                    transaction.marketId = HIVE_LEBI.getValue();
                                                                    transaction.marketPid = marketPid;
                                                                    transaction.serverId = ConfigurationImpl.getInstance().getServerId();
                                                                    transaction.additionalInfo = additionalInfo;
                                                                    transaction.purchaseVid = String.valueOf(purchaseInfo.getVid());
                                                                    transaction.receipt = purchaseInfo.getOriginalJson();
                                                                    TransactionInfo.add(transaction);
                                                                }
                                                                // Runs on success and on failure alike, so the busy
                                                                // flag is always released and the listener always
                                                                // hears back.
                                                                finishPurchaseTransaction(result, marketPid, additionalInfo, purchaseInfo, listener);
                                                            }
                                                        });

                                                    }
                                                });
                                            }
                                        });
                                    }

                                    @Override
                                    public void onCancel() {
                                        Logger.w("[HiveIAP] LebiStore purchase error: lebi charge popup user canceled.");
                                        IAPV4Impl.getInstance().
                                                onPurchaseFinish(
                                                        new ResultAPI(-6, "[HiveIAP] LebiStore purchase error: lebi charge popup user canceled.")
                                                        , null, listener);
                                        // Released after the listener is told of the cancel.
                                        isPurchasing = false;
                                    }
                                });
                        // Posted to the main looper because a dialog must be shown on the UI
                        // thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                lebiChargePopup.show();
                            }
                        });
                    } else {
                        // The balance covers the price, so no dialog is shown and the same
                        // record-then-finish steps follow as in the charge path.
                        mHelper.purchase(marketPid, marketPid, additionalInfo, new LebiStoreHelper.OnLebiStorePurchaseListener() {
                            @Override
                            public void onLebiStorePurchaseListener(final ResultAPI result, final String pid,
                                                                    final String marketPid, final String additionalInfo,
                                                                    final LebiStorePurchaseInfo purchaseInfo) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        if(result.isSuccess()) {
                                            TransactionInfo.Transaction transaction = new TransactionInfo.Transaction();
                                            transaction.marketId   = HIVE_LEBI.getValue();
                                            transaction.marketPid  = marketPid;
                                            transaction.serverId   = ConfigurationImpl.getInstance().getServerId();
                                            transaction.additionalInfo = additionalInfo;
                                            transaction.purchaseVid = String.valueOf(purchaseInfo.getVid());
                                            transaction.receipt = purchaseInfo.getOriginalJson();
                                            TransactionInfo.add(transaction);
                                        }
                                        finishPurchaseTransaction(result, marketPid, additionalInfo, purchaseInfo, listener);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });

    }

    @Override
    public void restore(IAPV4RestoreListener listener) {
        Logger.v("[HiveIAP] LebiStore restore");
        // Restore shares the purchase busy flag, so it is refused with -3 while a purchase waits
        // for its result.
        if (isPurchasing) {
            Logger.e("[HiveIAP] LebiStore restore error: now Purchasing!");
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(-3, "[HiveIAP] LebiStore restore error: now Purchasing!"), null, listener);
            return;
        }

        // Any stored transaction whose marketId is HIVE_LEBI sets the flag. The flag then marks
        // that something was found and also blocks new purchases until finishRestoreTransaction
        // clears it.
        List<Transaction> transactions = TransactionInfo.get();

        for (Transaction transaction : transactions) {
            if (transaction.marketId == HIVE_LEBI.getValue()) {
                isPurchasing = true;
            }
        }

        if(isPurchasing) {
            finishRestoreTransaction(listener);
        } else {
            Logger.i("[HiveIAP] LebiStore restore transaction is nothing");
            // Code 10 means not owned; the flag was never set on this path, so nothing needs
            // clearing.
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(10,
                            "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED"),
                    null, listener);
        }
    }

    @Override
    public void transactionFinish(String marketPid, IAPV4TransactionFinishListener listener) {
        Logger.v("[HiveIAP] LebiStore transactionFinish : " + marketPid);

        ResultAPI result = null;
        IAPV4ReceiptLebi receipt = null;

        // Finds the pending transaction recorded for this market and pid by a successful purchase.
        Transaction transaction = TransactionInfo.get(HIVE_LEBI.getValue(), marketPid);
        if (transaction != null) {
            LebiStorePurchaseInfo purchaseInfo = null;
            // A receipt that cannot be parsed is logged and treated like a null result, giving -8
            // below.
            try {
                purchaseInfo = new LebiStorePurchaseInfo(transaction.receipt);
            } catch (Exception e) {
                Logger.w("[HiveIAP] LebiStore invalid transaction data: " + e.toString());
            }

            if (purchaseInfo == null) {
                Logger.w("[HiveIAP] LebiStore invalid transaction data");
                result = new ResultAPI(-8, "[HiveIAP] LebiStore invalid response data");
            } else {
                Logger.d("[HiveIAP] LebiStore transaction consume : " + transaction);

                result = new ResultAPI();
                receipt = new IAPV4ReceiptLebi(getProductInfo(transaction.marketPid), transaction.additionalInfo, purchaseInfo);
            }
            // The record is removed whether or not its receipt parsed, so a corrupt one is not
            // returned again by a later restore or finish.
            TransactionInfo.remove(transaction);
        } else {
            Logger.w("[HiveIAP] LebiStore transactionFinish consume - not owned purchase item : " + marketPid);
            result = new ResultAPI(-8, "[HiveIAP] LebiStore transactionFinish - not owned purchase item : " + marketPid);
        }
        // Cleared on every path, including the not-owned one, before the listener is called.
        isPurchasing = false;
        IAPV4Impl.getInstance().onTransactionFinish(result, marketPid, receipt, listener);
    }

    @Override
    public void transactionMultiFinish(List<String> marketPidList, IAPV4TransactionMultiFinishListener listener) {
        Logger.v("[HiveIAP] LebiStore transactionMultiFinish");
        List<ResultAPI> resultList = new ArrayList<>();;
        List<IAPV4Receipt> receiptList = new ArrayList<>();

        // An empty pid list yields two empty lists; the busy flag is still cleared and the
        // listener still called.
        for (String marketPid : marketPidList) {
            Logger.v("[HiveIAP] LebiStore transactionMultiFinish : " + marketPid);

            ResultAPI result = null;
            IAPV4ReceiptLebi receipt = null;

            Transaction transaction = TransactionInfo.get(HIVE_LEBI.getValue(), marketPid);
            if (transaction != null) {
                LebiStorePurchaseInfo purchaseInfo = null;
                try {
                    purchaseInfo = new LebiStorePurchaseInfo(transaction.receipt);
                } catch (Exception e) {
                    Logger.w("[HiveIAP] LebiStore invalid transaction data: " + e.toString());
                }

                if (purchaseInfo == null) {
                    Logger.w("[HiveIAP] LebiStore invalid transaction data");
                    result = new ResultAPI(-8, "[HiveIAP] LebiStore invalid response data");
                } else {
                    Logger.d("[HiveIAP] LebiStore transaction consume : " + transaction);

                    result = new ResultAPI();
                    receipt = new IAPV4ReceiptLebi(getProductInfo(transaction.marketPid), transaction.additionalInfo, purchaseInfo);
                }
                TransactionInfo.remove(transaction);
            } else {
                Logger.w("[HiveIAP] LebiStore transactionFinish consume - not owned purchase item : " + marketPid);
                result = new ResultAPI(-8, "[HiveIAP] LebiStore transactionFinish - not owned purchase item : " + marketPid);
            }
            resultList.add(result);
            receiptList.add(receipt);
        }
        isPurchasing = false;
        IAPV4Impl.getInstance().onTransactionMultiFinish(resultList, marketPidList, receiptList, listener);
    }

    @Override
    public void getBalanceInfo(final IAPV4BalanceInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore balance");
        final Handler handler = new Handler(Looper.getMainLooper());
        mHelper.balance(new LebiStoreHelper.OnLebiStoreBalanceListener() {
            @Override
            public void onLebiStoreBalanceListener(final ResultAPI result, final LebiStoreBalance lebiBalance) {
                handler.post(new Runnable() {
                    public void run() {
                        // On failure the balance is reported as 0 and lebiBalance is not touched.
                        listener.onIAPV4Balance(result, result.isSuccess() ? lebiBalance.getTotal() : 0);
                    }
                });
            }
        });
    }

    @Override
    public void showMarketSelection(final IAPV4MarketInfoListener listener) {
        // not supported
        Logger.v("[HiveIAP] LebiStore showPayment");
        Logger.w("[HiveIAP] LebiStore showPayment not supported api");
        listener.onIAPV4MarketInfo(new ResultAPI(-2, "[HiveIAP] LebiStore showPayment not supported api"), null);
    }

    @Override
    public void showCharge(final IAPV4BalanceInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore showCharge");

        // Properties are loaded first because the device id below is read from them.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }

        // With no signed-in account, every account field is sent as an empty string.
        AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
        String vid = (account != null) ? account.vid : "";
        String vidType = (account != null) ? account.vidType : "";
        String vidSessionkey = (account != null) ? account.accessToken : "";
        String uid = (account != null) ? account.uid : "";
        String uidSession = (account != null) ? account.uidSession : "";
        String appid = ConfigurationImpl.getInstance().getAppId();
        String did = Property.getInstance().getValue("auth.did");
        String body = null;

        // A HashMap does not fix its iteration order, so the order of fields in the body can vary.
        Map<String, String> params = new HashMap<>();
        params.put("uid", ((uid != null && !TextUtils.isEmpty(uid)) ? uid : ""));
        params.put("sessionKey_hive", ((uidSession != null && !TextUtils.isEmpty(uidSession)) ? uidSession : ""));
        params.put("vid", ((vid != null && !TextUtils.isEmpty(vid)) ? vid : ""));
        params.put("vid_type", ((vidType != null && !TextUtils.isEmpty(vidType)) ? vidType : ""));
        params.put("sessionKey_lc", ((vidSessionkey != null && !TextUtils.isEmpty(vidSessionkey)) ? vidSessionkey : ""));
        params.put("appid", appid);
        params.put("did", ((did != null && !TextUtils.isEmpty(did)) ? did : ""));
        StringBuilder strBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();

        // Joins entries as key=value with '&' only between entries. Three entries give
        // "a=1&b=2&c=3", with no trailing '&'.
        while (it.hasNext()) {
            Map.Entry<String, String> param = it.next();
            strBuilder.append(param.getKey()).append('=').append(param.getValue());
            if (it.hasNext()) {
                strBuilder.append('&');
            }
        }
        body = strBuilder.toString();

        // The no-argument Handler constructor binds to the calling thread's looper. Message 0
        // triggers a balance refresh and then clears the field, so it fires for one resume only.
        showChargeHandler = new ShowChargeHandler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 0) {
                    getBalanceInfo(listener);
                    showChargeHandler = null;
                }
                super.handleMessage(msg);
            }
        };

        Intent lebiStoreActivityIntent = new Intent(context, IAPActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Context that may not be an
        // Activity.
        lebiStoreActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        lebiStoreActivityIntent.setAction(IAPConstants.Action.ACTIVITY_ACTION_NAME.LEBISTORE_ACTION.getValue());
        lebiStoreActivityIntent.putExtra("show_charge_url", mHelper.getChargeUrl());
        lebiStoreActivityIntent.putExtra("show_charge_body_data", body);

        context.startActivity(lebiStoreActivityIntent);
    }

    @Override
    public void onResume(Activity activity) {
        Logger.v("[HiveIAP] LebiStore resume");
        super.onResume(activity);
        isPause = true;
        if (showChargeHandler != null) {
            showChargeHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onPause(Activity activity) {
        Logger.v("[HiveIAP] LebiStore pause");
        isPause = true;
        super.onPause(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        Logger.v("[HiveIAP] LebiStore destroy");
        isInitialized = false;
        isPurchasing = false;
        super.onDestroy(activity);
    }

    /**
     * Builds a receipt only on success; a failure reaches the listener with a null receipt. The
     * flag is cleared before onPurchaseFinish, so the listener may start a new purchase.
     */
    private void finishPurchaseTransaction(ResultAPI result, String marketPid, String additionalInfo, LebiStorePurchaseInfo purchaseInfo, IAPV4PurchaseListener listener) {
        Logger.d("[HiveIAP] LebiStore finish purchase transaction: " + result);

        IAPV4ReceiptLebi receipt = null;
        if(result.isSuccess()) {
            receipt = new IAPV4ReceiptLebi(getProductInfo(marketPid), additionalInfo, purchaseInfo);
        }
        isPurchasing = false;
        IAPV4Impl.getInstance().onPurchaseFinish(result, receipt, listener);
    }

    /**
     * Makes a receipt for every stored HIVE_LEBI transaction whose receipt parses, skipping the
     * rest with a warning. Stored transactions are not removed here; they stay until
     * transactionFinish or transactionMultiFinish removes them.
     */
    private void finishRestoreTransaction(IAPV4RestoreListener listener) {
        Logger.d("[HiveIAP] LebiStore finish restore transaction");

        List<IAPV4Receipt> restoreReceiptList = new ArrayList<IAPV4Receipt>();

        List<Transaction> transactions = TransactionInfo.get();
        for (Transaction transaction : transactions) {
            if (transaction.marketId == HIVE_LEBI.getValue()) {
                LebiStorePurchaseInfo purchaseInfo = null;
                try {
                    purchaseInfo = new LebiStorePurchaseInfo(transaction.receipt);
                } catch (Exception e) {
                    Logger.w("[HiveIAP] LebiStore invalid response data: " + e.toString());
                }

                if (purchaseInfo == null) {
                    Logger.w("[HiveIAP] LebiStore invalid response data");
                } else {
                    IAPV4ReceiptLebi receipt = new IAPV4ReceiptLebi(getProductInfo(transaction.marketPid), transaction.additionalInfo, purchaseInfo);
                    restoreReceiptList.add(receipt);
                }
            }
        }

        // If none parse, restore reports code 10, as when none were found; otherwise it reports
        // code 0 with the count in the message.
        if (restoreReceiptList == null || restoreReceiptList.isEmpty()) {
            Logger.i("[HiveIAP] LebiStore restore not owned.");
            isPurchasing = false;
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(10, "[HiveIAP] LebiStore restore not owned"), null, listener);
        } else {
            isPurchasing = false;
            Logger.i("[HiveIAP] LebiStore restore success: " + restoreReceiptList.size());
            IAPV4Impl.getInstance().onRestoreFinish(new ResultAPI(0, "[HiveIAP] LebiStore restore success: " + restoreReceiptList.size()), restoreReceiptList, listener);
        }
    }

    /**
     * Gives the field a named type; showCharge makes an anonymous subclass that overrides
     * handleMessage.
     */
    static class ShowChargeHandler extends Handler {
    }
}
