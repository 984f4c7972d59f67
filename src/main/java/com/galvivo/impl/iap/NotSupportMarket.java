/*
 * Fallback market that turns down every operation. Each method logs a warning and at once calls
 * the listener on the caller's thread with code -2 "HIVEIAP_NOT_SUPPORTED", and null or 0 in the
 * payload. It never touches the network or the shop cache, so isInitialized stays false.
 */
package com.galvivo.impl.iap;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.IAPImpl;

public class NotSupportMarket extends BaseMarketAPI {
	
	/**
	 * Created on first use; the null check is not synchronized.
	 */
	private static NotSupportMarket mInstance = null;
	
	public static NotSupportMarket getInstance() {
		if(mInstance == null) {
			mInstance = new NotSupportMarket();
		}
		
		return mInstance;
	}

	private NotSupportMarket() {
	}

	@Override
	public void initialize(IAP.IAPMarketInfoListener listener) {
		Logger.w("[HiveIAP] NotSupportMarket initialize");
		listener.onIAPMarketInfo(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
	}

	@Override
	public void getShopInfo(String locationCode, IAP.IAPShopInfoListener listener) {
		Logger.w("[HiveIAP] NotSupportMarket shopInfo");
		listener.onIAPShopInfo(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, 0);
	}

	@Override
	public void purchase(String pid, IAPImpl.InternalPurchaseListener listener) {
		Logger.w("[HiveIAP] NotSupportMarket purchase");
		// Both payload arguments are null, so a listener has to check the result before using
		// them.
		listener.onIAPPurchase(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, null);
	}

	@Override
	public void restore(IAPImpl.InternalRestoreListener listener) {
		Logger.w("[HiveIAP] NotSupportMarket restore");
		listener.onIAPRestore(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, null, null, null);
	}

	@Override
	public void getBalanceInfo(IAP.IAPBalanceInfoListener listener) {
		Logger.w("[HiveIAP] NotSupportMarket balance");
		listener.onIAPBalance(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
	}

	@Override
	public void getBadgeInfo(String locationCode, IAP.IAPBadgeInfoListener listener) {
		Logger.w("[HiveIAP] NotSupportMarket badge");
		listener.onIAPBadge(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
	}

	@Override
	public void showMarketSelection(IAP.IAPMarketInfoListener listener) {
		Logger.w("[HiveIAP] NotSupportMarket showPayment");
		listener.onIAPMarketInfo(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
	}

	@Override
	public void showCharge(IAP.IAPBalanceInfoListener listener) {
		Logger.w("[HiveIAP] NotSupportMarket showCharge");
		listener.onIAPBalance(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
	}

}
