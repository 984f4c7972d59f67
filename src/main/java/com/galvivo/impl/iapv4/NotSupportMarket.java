/*
 * Answers every market call with failure -2 HIVEIAP_NOT_SUPPORTED, invoking the given listener at
 * once on the caller's thread. The other listener arguments are null, 0, or the pids that were
 * passed in. A single lazily created instance is handed out by getInstance().
 */
package com.galvivo.impl.iapv4;

import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;

import java.util.ArrayList;
import java.util.List;

public class NotSupportMarket extends BaseMarketAPI {
    private static NotSupportMarket mInstance = null;

    /**
     * Created on the first call. The check is not synchronized.
     */
    public static NotSupportMarket getInstance() {
        if (mInstance == null) {
            mInstance = new NotSupportMarket();
        }
        return mInstance;
    }

    private NotSupportMarket() {
    }

    @Override
    public void marketConnect(IAPV4.IAPV4MarketInfoListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket initialize");
        // Each method dereferences its listener without a null check, so a null listener throws
        // NullPointerException.
        listener.onIAPV4MarketInfo(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void getProductInfo(IAPV4.IAPV4ProductInfoListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket shopInfo");
        // The trailing 0 is passed as the third argument, alongside a null product list.
        listener.onIAPV4ProductInfo(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, 0);
    }

    @Override
    public void purchase(String marketPid, String additionalInfo, IAPV4.IAPV4PurchaseListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket purchase");
        listener.onIAPV4Purchase(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void restore(IAPV4.IAPV4RestoreListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket restore");
        listener.onIAPV4Restore(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void transactionFinish(String marketPid, IAPV4.IAPV4TransactionFinishListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket transactionFinish");
        // The pid is echoed back so the caller can match the failure to its transaction.
        listener.onIAPV4TransacionFinish(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), marketPid);
    }

    @Override
    public void transactionMultiFinish(List<String> marketPidList, IAPV4.IAPV4TransactionMultiFinishListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket transactionMultiFinish");
        List<ResultAPI> resultList = new ArrayList<>();
        // One failure per pid keeps the result list the same length as marketPidList. A null or
        // empty list still gets a single failure, and marketPidList is passed back as given, which
        // may be null.
        if (marketPidList != null && marketPidList.size() > 0) {
            for (int i = 0; i < marketPidList.size(); i++) {
                resultList.add(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"));
            }
        } else {
            resultList.add(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"));
        }
        listener.onIAPV4TransacionMultiFinish(resultList, marketPidList);
    }

    @Override
    public void getBalanceInfo(IAPV4.IAPV4BalanceInfoListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket balance");
        // A zero balance accompanies the failure, and showCharge answers the same way.
        listener.onIAPV4Balance(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
    }

    @Override
    public void showMarketSelection(IAPV4.IAPV4MarketInfoListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket showPayment");
        listener.onIAPV4MarketInfo(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void showCharge(IAPV4.IAPV4BalanceInfoListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket showCharge");
        listener.onIAPV4Balance(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
    }

}
