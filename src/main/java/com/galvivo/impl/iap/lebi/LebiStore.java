/*
 * Connects the in-app purchase layer to the Lebi store through LebiStoreHelper. initialize loads
 * the store's product list. purchase checks the Lebi balance and either opens a charge dialog or
 * calls the helper's purchase directly, then sends the receipt to the IAP server through
 * IAPNetwork. Each successful store purchase is saved in TransactionInfo and removed only when the
 * server reports the transaction finished; restore replays any saved Lebi entries on a worker
 * thread. The shared isPurchasing flag keeps purchase and restore from overlapping, and store
 * callbacks are posted to the main thread before listeners see them.
 */
package com.galvivo.impl.iap.lebi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.galvivo.IAP.IAPBadgeInfoListener;
import com.galvivo.IAP.IAPBalanceInfoListener;
import com.galvivo.IAP.IAPMarketInfoListener;
import com.galvivo.IAP.IAPProduct;
import com.galvivo.IAP.IAPShopInfoListener;
import com.galvivo.IAP.IAPType;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.AuthV4Impl.AccountV4;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.IAPImpl.IAPMarket;
import com.galvivo.impl.IAPImpl.InternalPurchaseListener;
import com.galvivo.impl.IAPImpl.InternalRestoreListener;
import com.galvivo.impl.IAPImpl.TransactionInfo;
import com.galvivo.impl.iap.BaseMarketAPI;
import com.galvivo.impl.iap.IAPActivity;
import com.galvivo.impl.iap.IAPConstants.Action.ACTIVITY_ACTION_NAME;
import com.galvivo.impl.iap.IAPNetwork;
import com.galvivo.impl.iap.IAPNetwork.Gateway.REQUEST_NETWORK_API;
import com.galvivo.impl.iap.IAPNetwork.OnRequestNetworkTaskListener;
import com.galvivo.impl.iap.IAPNetwork.Response;
import com.galvivo.impl.iap.IAPNetwork.ResponsePurchase;
import com.galvivo.impl.iap.MarketProduct;
import com.galvivo.impl.iap.lebi.LebiStoreHelper.OnLebiStoreBalanceListener;
import com.galvivo.impl.iap.lebi.LebiStoreHelper.OnLebiStoreInitializeListener;
import com.galvivo.impl.iap.lebi.LebiStoreHelper.OnLebiStorePurchaseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LebiStore extends BaseMarketAPI {
    /**
     * Single shared instance created by getInstance; the context and market given on the first
     * call are kept for the life of the process.
     */
    private static LebiStore mLebiStore = null;
    /**
     * Store catalogue filled only by a successful initialize; it stays null until then, and later
     * purchase and restore completions search it by market pid.
     */
    LebiStoreProduct[] lebiStoreProducts;
    /**
     * Created in initialize, so initialize must run before balance, purchase or charge calls,
     * which all go through this helper.
     */
    LebiStoreHelper mHelper = null;
    boolean isPause = false;
    /**
     * Spans the whole asynchronous purchase or restore flow, unlike the synchronized lock on
     * purchase, which only covers the check-and-set; it is cleared on every completion path and in
     * onDestroy.
     */
    boolean isPurchasing = false;
    /**
     * Set by showCharge and consumed once by onResume, which uses it to refresh the balance after
     * the charge screen closes.
     */
    ShowChargeHandler showChargeHandler = null;
    
    private LebiStore(Context context, IAPMarket market) {
        super();
        Logger.v("[HiveIAP] create LebiStore");
        this.context = context;
        this.market = market;
    }

    /**
     * Later calls return the existing instance and ignore their arguments, so a different context
     * or market passed after the first call has no effect.
     */
    public static LebiStore getInstance(Context context, IAPMarket market) {
        Logger.v("[HiveIAP] LebiStore getInstance");
        if(mLebiStore == null) {
            mLebiStore = new LebiStore(context, market);
        }
        
        return mLebiStore;
    }
    
    @Override
    public void initialize(final IAPMarketInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore initialize");
        
        // Created on a handler bound to the main looper so the helper's callback, whatever thread
        // it runs on, reaches the listener on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        mHelper = new LebiStoreHelper(context);
        
        // The reported type list always holds only HIVE_LEBI, on both the failure and the success
        // path.
        final List<IAPType> iapTypeList = new ArrayList<IAPType>();
        iapTypeList.add(IAPType.HIVE_LEBI);
        
        // A missing market fails at once with -5; this early callback is invoked directly on the
        // caller's thread rather than posted.
        if(market == null) {
            Logger.e("[HiveIAP] LebiStore market data is nothing.");
            isInitialized = false;
            listener.onIAPMarketInfo(new ResultAPI(-5, "[HiveIAP] LebiStore market data is nothing."), iapTypeList);
            return;
        } else {
            for(String pid : market.marketPidList) {
                Logger.i("[HiveIAP] LebiStore pid : "+pid);
            }
        }
        
        mHelper.initialize(new OnLebiStoreInitializeListener() {
            @Override
            public void onLebiStoreInitializeListener(final ResultAPI result, LebiStoreItemList itemList) {
                Logger.i("[HiveIAP] LebiStore onLebiStoreInitializeListener: "+result+", itemList: "+itemList);
                // On failure lebiStoreProducts keeps its previous value, which is null if no
                // earlier initialize succeeded.
                if (result.isFailure()) {
                    Logger.w("[HiveIAP] LebiStore initialize failed");
                    isInitialized = false;
                } else {
                    Logger.i("[HiveIAP] LebiStore initialize success");
                    lebiStoreProducts = itemList.getLebiStoreProductList();
                    isInitialized = true;
                }
                
                // The result is passed through unchanged, so listeners see the helper's own error
                // code on failure.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIAPMarketInfo(result, iapTypeList);
                    }
                });
            }
        });
    }
    
    @Override
    public void getShopInfo(String locationCode, IAPShopInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore shopInfo");
        // Hands the stored catalogue to the base class's shared shop-info logic; before a
        // successful initialize this array is null.
        internalShopInfo("LebiStore", lebiStoreProducts, locationCode, listener);
    }
    
    @Override
    //synchronized를 걸어 한번의 purchase처리만 가능하도록 한다.
    public synchronized void purchase(final String pid, final InternalPurchaseListener listener) {
        Logger.v("[HiveIAP] LebiStore purchase");
        
        // Shared by both purchase branches below so the store's purchase result is always handled
        // on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        // A second purchase, or a purchase during a restore, is rejected with -3 and leaves the
        // running flow and its flag untouched.
        if (isPurchasing) {
            Logger.e("[HiveIAP] LebiStore purchase error: now Purchasing!");
            IAPImpl.getInstance().onPurchaseFinish(new ResultAPI(-3, "[HiveIAP] LebiStore purchase error: now Purchasing!"), null, listener);
            return;
        }
        isPurchasing = true;
        
        // The balance is fetched first so the price can be compared against it; a failed balance
        // query arrives here as a balance of 0.
        getBalanceInfo(new IAPBalanceInfoListener() {
            @Override
            public void onIAPBalance(ResultAPI result, final int balance) {
                //make purchase data
                String marketPid = null;
                // The price stays 0.0 and the market pid stays null when getProductInfo finds no
                // product for this game pid.
                double productPrice = 0.0;
                IAPProduct product = getProductInfo(pid); 
                if(product != null) {
                    marketPid = product.marketPid;
                    productPrice = product.price;
                }

                Logger.i("[HiveIAP] LebiStore purchase marketPid: "+marketPid);
                // An unknown pid ends the purchase with -1 and clears the flag, because no store
                // item can be bought without a market pid.
                if (TextUtils.isEmpty(marketPid)) {
                    Logger.w("[HiveIAP] LebiStore purchase error: need shop info for market pid: "+marketPid);
                    IAPImpl.getInstance().onPurchaseFinish(new ResultAPI(-1, "[HiveIAP] LebiStore purchase error: need shop info for market pid"), null, listener);
                    isPurchasing = false;
                    return;
                }
                // Copied to a final local so the anonymous listeners below can capture it.
                final String finalMarketPid = marketPid;
                
                //check balance
                Logger.i("[HiveIAP] LebiStore purchase - productPrice : "+productPrice+", balance : "+balance);
                // Example: a price of 3.0 against a balance of 2 opens the charge dialog, while a
                // price of 2.0 against a balance of 2 goes straight to the purchase view. A failed
                // balance query gives 0, so any positive price opens the dialog.
                if(productPrice > balance) { // balance is not enough, show charge popup before purchase
                    LebiStoreChargeDialog lebiChargePopup = new LebiStoreChargeDialog(context, balance, new LebiStoreChargeDialog.LebiChargeListener() {
                        @Override
                        public void onCharge() {
                            // After the charge screen closes, showCharge reports a refreshed
                            // balance. This callback ignores that balance and its result and opens
                            // the purchase view directly.
                            showCharge(new IAPBalanceInfoListener() {
                                @Override
                                public void onIAPBalance(ResultAPI result, int balance) {
                                    mHelper.purchase(pid, finalMarketPid, listener.additionalInfo, new OnLebiStorePurchaseListener() {
                                        @Override
                                        public void onLebiStorePurchaseListener(final ResultAPI result, final String pid, final String marketPid, final String additionalInfo, final LebiStorePurchaseInfo purchaseInfo) {
                                            // Posted to the main thread so recording the
                                            // transaction and reporting the result happen there.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Only a successful store purchase is recorded. The
                                                    // entry stays in TransactionInfo until the server
                                                    // confirms it, so restore can resend it if
                                                    // verification does not complete.
                                                    if (result.isSuccess()) {
                                                        TransactionInfo.Transaction transaction = new TransactionInfo.Transaction();
                                                        transaction.marketId = IAPType.HIVE_LEBI.getValue();
                                                        transaction.marketPid = marketPid;
                                                        transaction.gamePid = pid;
                                                        transaction.serverId = ConfigurationImpl.getInstance().getServerId();
                                                        transaction.additionalInfo = additionalInfo;
                                                        // The raw store JSON is kept so restore can rebuild
                                                        // a LebiStorePurchaseInfo from it later.
                                                        transaction.receipt = purchaseInfo.getOriginalJson();
                                                        TransactionInfo.add(transaction);
                                                    }
                                                    // Called on both success and failure. It owns
                                                    // clearing isPurchasing and reporting to the
                                                    // listener from here on.
                                                    finishPurchaseTransaction(result, pid, marketPid, purchaseInfo, listener);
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
                            // Cancelling the charge dialog ends the purchase with -6 and frees the
                            // flag; no store purchase is attempted.
                            IAPImpl.getInstance().onPurchaseFinish(new ResultAPI(-6, "[HiveIAP] LebiStore purchase error: lebi charge popup user canceled."), null, listener);
                            isPurchasing = false;
                        }
                    });

                    // The dialog is shown from the main thread, because this balance callback's
                    // thread is not guaranteed to be the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            lebiChargePopup.show();
                        }
                    });
                } else {
                    //call purchase view
                    mHelper.purchase(pid, finalMarketPid, listener.additionalInfo, new OnLebiStorePurchaseListener() {
                        // Same completion handling as the charge branch: record on success, then
                        // finish the transaction on the main thread.
                        @Override
                        public void onLebiStorePurchaseListener(final ResultAPI result, final String pid, final String marketPid, final String additionalInfo, final LebiStorePurchaseInfo purchaseInfo) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.isSuccess()) {
                                        TransactionInfo.Transaction transaction = new TransactionInfo.Transaction();
                                        transaction.marketId = IAPType.HIVE_LEBI.getValue();
                                        transaction.marketPid = marketPid;
                                        transaction.gamePid = pid;
                                        transaction.serverId = ConfigurationImpl.getInstance().getServerId();
                                        transaction.additionalInfo = additionalInfo;
                                        transaction.receipt = purchaseInfo.getOriginalJson();
                                        TransactionInfo.add(transaction);
                                    }
                                    
                                    // Verification with the server, clearing of isPurchasing and
                                    // the final callback all happen inside
                                    // finishPurchaseTransaction.
                                    finishPurchaseTransaction(result, pid, marketPid, purchaseInfo, listener);
                                }
                            });
                        }
                    });
                }
            }
        });
    }
    
    @Override
    public void restore(InternalRestoreListener listener) {
        Logger.v("[HiveIAP] LebiStore restore");
        
        final Handler handler = new Handler(Looper.getMainLooper());
        // A restore requested while a purchase is running is rejected with -3.
        if (isPurchasing) {
            Logger.e("[HiveIAP] LebiStore restore error: now Purchasing!");
            IAPImpl.getInstance().onRestoreFinish(new ResultAPI(-3, "[HiveIAP] LebiStore restore error: now Purchasing!"), null, listener);
            return;
        }
        
        // Any stored Lebi transaction marks the store busy, so purchase calls are refused until
        // finishRestoreTransaction clears the flag.
        for (TransactionInfo.Transaction transaction : TransactionInfo.get()) {
            if (transaction.marketId == IAPType.HIVE_LEBI.getValue()) {
                isPurchasing = true; // detected invalid pending transaction
            }
        }
        // With no stored Lebi transaction, the result is code 10 (not owned), reported directly
        // without touching the flag or the network.
        if (isPurchasing) {
            finishRestoreTransaction(listener);
        } else {
            Logger.i("[HiveIAP] LebiStore restore transaction is nothing");
            IAPImpl.getInstance().onRestoreFinish(new ResultAPI(10, "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED"), null, listener);
        }
    }
    
    @Override
    public void getBalanceInfo(final IAPBalanceInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore balance");
        final Handler handler = new Handler(Looper.getMainLooper());
        
        // On failure the helper's balance object is not read, so a null lebiBalance is only
        // dereferenced on success.
        mHelper.balance(new OnLebiStoreBalanceListener() {
            @Override
            public void onLebiStoreBalanceListener(final ResultAPI result, final LebiStoreBalance lebiBalance) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed query is reported as a balance of 0, alongside the failure
                        // result, on the main thread.
                        listener.onIAPBalance(result, (result.isSuccess() ? lebiBalance.getTotal() : 0));
                    }
                });
            }
        });
    }
    
    @Override
    public void getBadgeInfo(String locationCode, IAPBadgeInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore badge");
        // Delegates to the base class's shared badge logic under the store name.
        internalBadge("LebiStore", locationCode, listener);
    }
    
    @Override
    public void showMarketSelection(IAPMarketInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore showPayment");
        Logger.w("[HiveIAP] LebiStore showPayment not supported api");
        // This store offers no market selection. The listener gets -2 and a null type list,
        // synchronously.
        listener.onIAPMarketInfo(new ResultAPI(-2, "[HiveIAP] LebiStore showPayment not supported api"), null);
    }
    
    @Override
    public void showCharge(final IAPBalanceInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore showCharge");
        // Properties are loaded on demand so the device id under auth.did can be read below.
        if(!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }
        
        // Without a signed-in account, every account field falls back to an empty string, so the
        // request still carries all its keys.
        AccountV4 accountV4 = AuthV4Impl.getAccountV4();
        String vid = (accountV4 != null ? accountV4.vid : "");
        String vidType = (accountV4 != null ? accountV4.vidType : "");
        String vidSessionkey = (accountV4 != null ? accountV4.accessToken : "");
        String uid = (accountV4 != null ? accountV4.uid : "");
        String uidSession = (accountV4 != null ? accountV4.uidSession : "");
        String appid = ConfigurationImpl.getInstance().getAppId();
        String did = Property.getInstance().getValue("auth.did");
        
        //send charge ajax data
        Map<String, String> params = new HashMap<String, String>();
        // Empty or null values are sent as empty strings. appid is the only value put in without
        // this fallback.
        params.put("uid", TextUtils.isEmpty(uid) ? "" : uid);
        params.put("sessionKey_hive", TextUtils.isEmpty(uidSession) ? "" : uidSession);
        params.put("vid", TextUtils.isEmpty(vid) ? "" : vid);
        params.put("vid_type", TextUtils.isEmpty(vidType) ? "" : vidType);
        params.put("sessionKey_lc", TextUtils.isEmpty(vidSessionkey) ? "" : vidSessionkey);
        params.put("appid", appid);
        params.put("did", TextUtils.isEmpty(did) ? "" : did);
        
        // Joins the pairs as key=value separated by '&', with none after the last pair. The order
        // follows HashMap iteration, so for a=1 and b=2 the body may be a=1&b=2 or b=2&a=1.
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        
        final String body = bodyBuilder.toString();
        
        // The handler is built with Handler's no-argument constructor, which binds it to the
        // calling thread's Looper, so showCharge must be called on a thread that has one.
        showChargeHandler = new ShowChargeHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 0 comes from onResume. It refreshes the balance for the listener and
                // drops the handler, so each showCharge produces one refresh through this path.
                if (msg.what == 0) {
                    getBalanceInfo(listener);
                    showChargeHandler = null;
                }
                super.handleMessage(msg);
            }
        };
        
        Intent lebiStoreActivityIntent = new Intent(context, IAPActivity.class);
        // Required because the stored context may not be an Activity, and Android refuses to start
        // an activity from a non-Activity context without a new task.
        lebiStoreActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The action tells IAPActivity to show the Lebi charge page, posting the body built above
        // to the helper's charge url.
        lebiStoreActivityIntent.setAction(ACTIVITY_ACTION_NAME.LEBISTORE_ACTION.getValue());
        lebiStoreActivityIntent.putExtra("show_charge_url", mHelper.getChargeUrl());
        lebiStoreActivityIntent.putExtra("show_charge_body_data", body);
        context.startActivity(lebiStoreActivityIntent);
    }

    @Override
    public void onResume(Activity activity) {
        Logger.v("[HiveIAP] LebiStore resume");
        super.onResume(activity);
        isPause = true;
        
        // Returning to the game after the charge screen triggers the pending balance refresh; with
        // no charge in progress this does nothing.
        if(showChargeHandler != null) {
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
        // Resets both flags, so after an activity is destroyed a new initialize is expected and a
        // new purchase or restore is not blocked.
        isInitialized = false;
        isPurchasing = false;
        super.onDestroy(activity);
    }
    
    /**
     * Sends the purchase outcome to the IAP server with request_type 1. On store failure it logs
     * the failure and reports at once. On store success it waits for the server's verdict before
     * reporting.
     */
    private void finishPurchaseTransaction(ResultAPI result, String pid, String marketPid, LebiStorePurchaseInfo purchaseInfo, final InternalPurchaseListener purchaseListener) {
        Logger.d("[HiveIAP] LebiStore finish purchase transaction: "+result);
        
        ResultAPI finishPurchaseTransactionResult = null;
        final JSONObject jsonPurchaseData = new JSONObject();
        
        // Failure path: the server gets a log entry with a null receipt, status 0 and the store's
        // error message. Its reply is only logged, and the original store result is what the
        // listener receives.
        if (result.isFailure()) {
            finishPurchaseTransactionResult = result;
            try {
                jsonPurchaseData.put("receipt", JSONObject.NULL);
                jsonPurchaseData.put("pid", pid);
                jsonPurchaseData.put("market_pid", marketPid);
                jsonPurchaseData.put("market_purchase_status", 0);
                jsonPurchaseData.put("market_fail_msg", result.errorMessage);
                jsonPurchaseData.put("request_type", 1);
                jsonPurchaseData.put("additionalinfo", IAPNetwork.checkNull(purchaseListener.additionalInfo));
                    
                IAPNetwork.getInstance().purchase(jsonPurchaseData, new OnRequestNetworkTaskListener() {
                    @Override
                    public void onRequestNetworkTaskListener(REQUEST_NETWORK_API requestCmd, Response response) {
                        Logger.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): "+response);
                    }
                });
            } catch (JSONException e) {
                Logger.w("[HiveIAP] LebiStore REQUEST_PURCHASE(Fail log) error: "+e.toString());
            }
        } else {
            try {
                // Builds the receipt the server verifies from the store's purchase info.
                JSONObject jsonLebiStoreReceipt = new JSONObject();
                
                jsonLebiStoreReceipt.put("uid", purchaseInfo.getUid());
                jsonLebiStoreReceipt.put("vid", purchaseInfo.getVid());
                // vid_type is added only when the receipt's vid matches the signed-in account's
                // vid, since the type is known only for that account.
                String vid = String.valueOf(purchaseInfo.getVid());
                if(vid != null) {
                    AccountV4 accountV4 = AuthV4Impl.getAccountV4();
                    if (accountV4 != null && vid.equals(accountV4.vid)) {
                        jsonLebiStoreReceipt.put("vid_type", accountV4.vidType);
                    }
                }
                jsonLebiStoreReceipt.put("tradeno", purchaseInfo.getTradeNo());
                // A missing bill item id is sent as JSON null rather than an empty string, and the
                // same value is reused as market_pid below.
                jsonLebiStoreReceipt.put("billitemid", TextUtils.isEmpty(purchaseInfo.getBillItemId())? JSONObject.NULL : purchaseInfo.getBillItemId());
                jsonPurchaseData.put("receipt", jsonLebiStoreReceipt);
                
                jsonPurchaseData.put("pid", pid);
                jsonPurchaseData.put("market_pid", TextUtils.isEmpty(purchaseInfo.getBillItemId())? JSONObject.NULL : purchaseInfo.getBillItemId());
                jsonPurchaseData.put("market_purchase_status", 1);
                jsonPurchaseData.put("request_type", 1);
                jsonPurchaseData.put("additionalinfo", IAPNetwork.checkNull(purchaseListener.additionalInfo));
                    
                // Captured as a final copy so the network callback can attach this receipt to the
                // returned product.
                final JSONObject jsonLebiStoreReceipt2 = jsonLebiStoreReceipt;
                IAPNetwork.getInstance().purchase(jsonPurchaseData, new OnRequestNetworkTaskListener() {
                    @Override
                    public void onRequestNetworkTaskListener(REQUEST_NETWORK_API requestCmd, Response response) {
                        Logger.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE: "+response);
                        
                        ResponsePurchase responsePurchase = null;
                        
                        ResultAPI requestPurchaseResult = null;
                        // A null response or one of the wrong type becomes -10. In both cases the
                        // stored transaction is kept so restore can retry it.
                        if (response == null) {
                            Logger.w("[HiveIAP] LebiStore purchase onRequestNetworkTaskListener response null");
                            requestPurchaseResult = new ResultAPI(-10, "[HiveIAP] LebiStore purchase response error");
                        } else if (response instanceof ResponsePurchase) {
                            responsePurchase = (ResponsePurchase)response;
                            Logger.d("[HiveIAP] LebiStore purchase REQUEST_PURCHASE was : " + responsePurchase.mResult);

                            // Network에서 트랜잭션을 종료시켰는지 확인...
                            if(responsePurchase.isTransactionFinish) {
                                // Removed by store type, market pid and game pid only when the
                                // server says the transaction is finished, whatever result code it
                                // returns.
                                TransactionInfo.remove(IAPType.HIVE_LEBI.getValue(), marketPid, pid);
                            }
                            requestPurchaseResult = responsePurchase.mResult;
                        } else {
                            Logger.w("[HiveIAP] LebiStore REQUEST_PURCHASE ResponsePurchase instance error");
                            requestPurchaseResult = new ResultAPI(-10, "[HiveIAP] LebiStore ResponsePurchase instance error");
                        }

                        MarketProduct productResult = null;
                        // The product is looked up by the market pid from the store callback, not
                        // by the bill item id sent to the server. With no match, the listener gets
                        // a null product alongside a success result.
                        if (requestPurchaseResult.isSuccess()) {
                            for(LebiStoreProduct lebiStoreProduct : lebiStoreProducts) {
                                if(TextUtils.equals(marketPid, lebiStoreProduct.getMarketPid()) ) {
                                    productResult = lebiStoreProduct;
                                    // Sets the receipt on the shared catalogue object itself, so
                                    // it carries the latest receipt until it is set again.
                                    productResult.setReceipt(jsonLebiStoreReceipt2.toString());
                                    break;
                                }
                            }
                        }

                        // Cleared just before reporting, so a listener that starts a new purchase
                        // from its callback is not rejected.
                        isPurchasing = false;
                        IAPImpl.getInstance().onPurchaseFinish(requestPurchaseResult, productResult, responsePurchase, purchaseListener);
                    }
                });
            } catch (JSONException e) {
                Logger.e("[HiveIAP] LebiStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: "+e.toString());
                
                // A JSON error on the success path reports -10 at once. No network request was
                // made, and the stored transaction is left for restore.
                finishPurchaseTransactionResult = new ResultAPI(-10, "[HiveIAP] LebiStore purchase Error : "+e.toString());
            }
        }
        
        // Non-null only on the failure path or a JSON error. The success path reports from the
        // network callback instead.
        if (finishPurchaseTransactionResult != null) {
            // Clearing the flag here covers the failure path and the JSON error path; the success
            // path clears it in the network callback.
            isPurchasing = false;
            IAPImpl.getInstance().onPurchaseFinish(finishPurchaseTransactionResult, null, purchaseListener);
        }
    }

    /**
     * Resends every stored Lebi transaction to the server with request_type 2 on a new thread,
     * because purchaseSync blocks until the server answers. It then reports one combined result,
     * and every branch clears isPurchasing.
     */
    private void finishRestoreTransaction(final InternalRestoreListener restoreListener) {
        Logger.d("[HiveIAP] LebiStore finish restore transaction");
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResultAPI finishRestoreTransactionResult = null;
                List<ResponsePurchase> responsePurchaseList = null;
                List<TransactionInfo.Transaction> transactionList = null;
                
                // Walks a copy of the list because TransactionInfo.remove is called inside the
                // loop.
                for (TransactionInfo.Transaction transaction : new ArrayList<TransactionInfo.Transaction>(TransactionInfo.get())) {
                    if (transaction.marketId == IAPType.HIVE_LEBI.getValue()) {
                        LebiStorePurchaseInfo purchaseInfo = null;
                        try {
                            // Rebuilds the purchase info from the receipt saved at purchase time.
                            // Receipt data that cannot be parsed sets -5 and the entry is skipped
                            // but stays stored.
                            purchaseInfo = new LebiStorePurchaseInfo(transaction.receipt);
                        } catch(Exception e) {
                            Logger.w("[HiveIAP] LebiStore invalid response data: "+e.toString());
                            finishRestoreTransactionResult = new ResultAPI(-5, "[HiveIAP] LebiStore create LebiStorePurchaseInfo, invalid response data: "+e.toString());
                        }
                        
                        if (purchaseInfo == null) {
                            Logger.w("[HiveIAP] LebiStore invalid response data");
                            finishRestoreTransactionResult = new ResultAPI(-5, "[HiveIAP] LebiStore create LebiStorePurchaseInfo, invalid response data");
                            continue;
                        }

                        // The request mirrors the purchase-time receipt, but also sends the server
                        // id and additional info saved with the transaction, because no live
                        // listener holds them now.
                        JSONObject jsonPurchaseData = new JSONObject();
                        try {
                            JSONObject jsonLebiStoreReceipt = new JSONObject();
                            jsonLebiStoreReceipt.put("uid", purchaseInfo.getUid());
                            jsonLebiStoreReceipt.put("vid", purchaseInfo.getVid());
                            String vid = String.valueOf(purchaseInfo.getVid());
                            if(vid != null) {
                                AccountV4 accountV4 = AuthV4Impl.getAccountV4();
                                if (accountV4 != null && vid.equals(accountV4.vid)) {
                                    jsonLebiStoreReceipt.put("vid_type", accountV4.vidType);
                                }
                            }
                            jsonLebiStoreReceipt.put("tradeno", purchaseInfo.getTradeNo());
                            jsonLebiStoreReceipt.put("billitemid", TextUtils.isEmpty(purchaseInfo.getBillItemId()) ? JSONObject.NULL : purchaseInfo.getBillItemId());
                            jsonPurchaseData.put("receipt", jsonLebiStoreReceipt);

                            jsonPurchaseData.put("pid", transaction.gamePid);    
                            jsonPurchaseData.put("market_pid", TextUtils.isEmpty(purchaseInfo.getBillItemId()) ? JSONObject.NULL : purchaseInfo.getBillItemId());                        
                            jsonPurchaseData.put("market_purchase_status", 1);
                            jsonPurchaseData.put("request_type", 2);
                            jsonPurchaseData.put("server_id", IAPNetwork.checkNull(transaction.serverId));
                            jsonPurchaseData.put("additionalinfo", IAPNetwork.checkNull(transaction.additionalInfo));

                            ResponsePurchase responsePurchase = IAPNetwork.getInstance().purchaseSync(jsonPurchaseData);                            
                            Logger.i("[HiveIAP] LebiStore restore REQUEST_PURCHASE was: "+responsePurchase);
                            // Network에서 트랜잭션을 종료시켰는지 확인...
                            if(responsePurchase.isTransactionFinish) {
                                // Only transactions the server finished are removed and kept for
                                // the result. The response and transaction lists grow together, so
                                // index i refers to the same transaction in both.
                                TransactionInfo.remove(transaction);

                                if (responsePurchaseList == null) {
                                    responsePurchaseList = new ArrayList<IAPNetwork.ResponsePurchase>();
                                    transactionList = new ArrayList<TransactionInfo.Transaction>();
                                }
                                responsePurchaseList.add(responsePurchase);
                                // The signature field carries this receipt JSON to the matching
                                // catalogue product when the result is assembled.
                                transaction.signature = jsonLebiStoreReceipt.toString();
                                transactionList.add(transaction);
                            }

                            // Keeps the result with the larger error code, whatever the order.
                            // Example: an earlier -5 followed by a response with code 0 leaves 0,
                            // since -5 < 0; an earlier 0 followed by -1 keeps 0.
                            if (finishRestoreTransactionResult == null) {
                                finishRestoreTransactionResult = responsePurchase.mResult;
                            } else if (finishRestoreTransactionResult.errorCode < responsePurchase.mResult.errorCode) {
                                finishRestoreTransactionResult = responsePurchase.mResult;
                            }
                            Logger.i("[HiveIAP] LebiStore restore finishRestoreTransactionResult : "+finishRestoreTransactionResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                            String log = "[HiveIAP] LebiStore restore HIVEIAP_PURCHASE_TRANSACTION_ERROR: "+e.toString();
                            Logger.e(log);

                            // An exception overwrites the combined result with -8 regardless of
                            // what came before.
                            finishRestoreTransactionResult = new ResultAPI(-8, log);
                        }
                    }
                }
                // If at least one transaction was finished by the server, the restore reports
                // success (code 0), even when other entries failed.
                if (responsePurchaseList != null) {
                    List<MarketProduct> marketProductList = new ArrayList<MarketProduct>();
                    List<IAPProduct> iapProductList = new ArrayList<IAPProduct>();
                    List<String> iapTransactionIdList = new ArrayList<String>();
                    List<String> iapAdditionalInfoList = new ArrayList<String>();
                    
                    for(int i=0; i<responsePurchaseList.size(); i++) {
                        for(LebiStoreProduct lebiStoreProduct : lebiStoreProducts) {
                            // Matches by the stored market pid. A finished transaction with no
                            // matching catalogue product is left out of all four result arrays, so
                            // the arrays stay the same length.
                            if(TextUtils.equals(transactionList.get(i).marketPid, lebiStoreProduct.getMarketPid())) {
                                lebiStoreProduct.setReceipt(transactionList.get(i).signature);
                                marketProductList.add(lebiStoreProduct);
                                iapProductList.add(responsePurchaseList.get(i).mProduct);
                                iapTransactionIdList.add(responsePurchaseList.get(i).mIapTransactionId);
                                iapAdditionalInfoList.add(transactionList.get(i).additionalInfo);
                                break;
                            }
                        }
                    }
                    
                    isPurchasing = false;
                    Logger.i("[HiveIAP] LebiStore restore success: "+responsePurchaseList.size());
                    // The success message counts matched products, while the log line above counts
                    // all finished transactions; the two differ when a product is unmatched.
                    IAPImpl.getInstance().onRestoreFinish(new ResultAPI(0, "[HiveIAP] LebiStore restore success: "+marketProductList.size()), 
                        marketProductList.toArray(new MarketProduct[marketProductList.size()]),
                        iapProductList.toArray(new IAPProduct[iapProductList.size()]),
                        iapTransactionIdList.toArray(new String[iapTransactionIdList.size()]),
                        iapAdditionalInfoList.toArray(new String[iapAdditionalInfoList.size()]),
                        restoreListener);
                } else if (finishRestoreTransactionResult != null) {
                    // No transaction finished, but at least one produced a result, so the combined
                    // result is reported with no products.
                    isPurchasing = false;
                    Logger.w("[HiveIAP] LebiStore restore error: "+ finishRestoreTransactionResult);
                    IAPImpl.getInstance().onRestoreFinish(finishRestoreTransactionResult, null, restoreListener);
                } else {
                    // Reached only when no Lebi entry produced any result. This is reported as
                    // code 10, not owned, like the early exit in restore.
                    isPurchasing = false;
                    Logger.i("[HiveIAP] LebiStore restore transaction is nothing.");
                    finishRestoreTransactionResult = new ResultAPI(10, "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED");
                    IAPImpl.getInstance().onRestoreFinish(finishRestoreTransactionResult, null, restoreListener);
                }
            }
        }).start();
        
    }

    /**
     * Gives the showChargeHandler field a named type for the anonymous handler made in showCharge.
     * It inherits Handler's no-argument constructor, which binds it to the current thread's
     * Looper.
     */
    static class ShowChargeHandler extends Handler {};
}
