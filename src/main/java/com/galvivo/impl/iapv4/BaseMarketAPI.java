/*
 * Base class for each v4 market back end. Subclasses implement the abstract store operations. This
 * class holds the market, the context, an initialized flag, and the cached product list that
 * getProductInfo(String) searches. internalProductInfo is the shared path for fetching products.
 * It turns the store's MarketProduct array into a JSON request, sends it to the IAPV4Network
 * product endpoint, caches the returned list, then asks IAPV4Impl for the balance before
 * answering. onDestroy clears the initialized flag but keeps the cached list.
 */
package com.galvivo.impl.iapv4;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.iap.MarketProduct;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state and helpers for each v4 market implementation. The product list is cached once
 * fetched.
 */
public abstract class BaseMarketAPI {

    protected IAPV4Impl.IAPV4Market market;
    protected Context context;

    /**
     * Null until a product request succeeds. It stays set after onDestroy.
     */
    protected List<IAPV4.IAPV4Product> productList = null;

    /**
     * This class only ever clears it, in onDestroy.
     */
    protected boolean isInitialized = false;

    public abstract void marketConnect(IAPV4.IAPV4MarketInfoListener listener);
    public abstract void getProductInfo(IAPV4.IAPV4ProductInfoListener listener);
    public abstract void purchase(String marketPid, String additionalInfo, IAPV4.IAPV4PurchaseListener listener);
    public abstract void restore(IAPV4.IAPV4RestoreListener listener);
    public abstract void transactionFinish(String marketPid, IAPV4.IAPV4TransactionFinishListener listener);
    public abstract void transactionMultiFinish(List<String> marketPidList, IAPV4.IAPV4TransactionMultiFinishListener listener);
    public abstract void getBalanceInfo(IAPV4.IAPV4BalanceInfoListener listener);
    public abstract void showMarketSelection(IAPV4.IAPV4MarketInfoListener listener);
    public abstract void showCharge(IAPV4.IAPV4BalanceInfoListener listener);

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onDestroy(Activity activity) {
        isInitialized = false;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * True once any product list has been cached, even an empty one, because it tests for null
     * rather than size.
     */
    public boolean isGetProductList() {
        return productList != null;
    }

    /**
     * The cached product with this market pid, or null.
     */
    public IAPV4.IAPV4Product getProductInfo(String marketPid) {
        Logger.v("[HiveIAP] getProductInfo (marketPid) :" + marketPid);
        // Until a product request has succeeded there is nothing to search, so every pid misses.
        if (productList == null) {
            return null;
        }
        for (IAPV4.IAPV4Product product : productList) {
            // TextUtils.equals handles nulls, so a null marketPid matches a product whose
            // marketPid is also null. Null entries are skipped.
            if (product != null && TextUtils.equals(product.marketPid, marketPid)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Every listener call here is posted to the main looper. On success the product list is cached,
     * then the balance is fetched, and the list is reported with that balance.
     */
    protected void internalProductInfo(final String subLogTag, final MarketProduct[] marketProducts, final IAPV4.IAPV4ProductInfoListener listener) {
        Logger.v("[HiveIAP] internal " + subLogTag + " productInfo");

        // Because the Handler is bound to the main looper rather than the current one, this method
        // can be called from any thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        JSONObject jsonProductInfoData = new JSONObject();
        JSONArray jsonMarketProductList = new JSONArray();
        try {
            // A null array sends an empty market_product_list instead of failing.
            if (marketProducts != null) {
                for (MarketProduct marketProduct : marketProducts) {
                    jsonMarketProductList.put(marketProduct.toJSONObject());
                }
            }
            jsonProductInfoData.put("market_product_list", jsonMarketProductList);
        } catch (final JSONException e) {
            Logger.w("[HiveIAP] " + subLogTag + " productInfo Error : " + e.toString());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIAPV4ProductInfo(new ResultAPI(-1, "[HiveIAP] " + subLogTag + " productInfo Error : " + e.toString()), null, 0);
                }
            });
            return;
        }

        IAPV4Network.getInstance().product(jsonProductInfoData, new IAPV4Network.OnRequestNetworkTaskListener() {
            @Override
            public void onRequestNetworkTaskListener(IAPV4Network.Gateway.REQUEST_NETWORK_API requestApi, final IAPV4Network.Response response) {
                Logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PRODUCT: " + response);

                // Each of the three failure cases is answered with a null list and a balance of 0:
                // no response gives -5, a failed response gives its own result, and a response of
                // the wrong type gives -5.
                if (response == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIAPV4ProductInfo(new ResultAPI(-5, "[HiveIAP] " + subLogTag + " productInfo response error"), null, 0);
                        }
                    });
                } else if (!response.isSuccess()) {
                    Logger.w("[HiveIAP] " + subLogTag + " REQUEST_PRODUCT error: " + response.mResult);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIAPV4ProductInfo(response.mResult, null, 0);
                        }
                    });
                } else if (!(response instanceof IAPV4Network.ResponseProduct)) {
                    Logger.w("[HiveIAP] " + subLogTag + " REQUEST_PRODUCT ResponseProduct instance error");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIAPV4ProductInfo(new ResultAPI(-5, "[HiveIAP] " + subLogTag + " ResponseProduct instance error"), null, 0);
                        }
                    });
                } else {
                    final IAPV4Network.ResponseProduct responseProduct = (IAPV4Network.ResponseProduct) response;
                    Logger.d("[HiveIAP] " + subLogTag + " productInfo REQUEST_PRODUCT was successful. " + responseProduct.mResult);
                    // The list is cached before the balance call, so getProductInfo(String) can
                    // already find products before the listener is called.
                    productList = responseProduct.productList;
                    // The balance result is ignored; the product result is reported with the balance value.
                    IAPV4Impl.getInstance().getBalanceInfo(new IAPV4.IAPV4BalanceInfoListener() {
                        @Override
                        public void onIAPV4Balance(ResultAPI result, final int balance) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // This is the same list object that was just cached, so any
                                    // change the listener makes shows up in the cache.
                                    listener.onIAPV4ProductInfo(responseProduct.mResult, responseProduct.productList, balance);
                                }
                            });
                        }
                    });
                }
            }
        });
    }
}
