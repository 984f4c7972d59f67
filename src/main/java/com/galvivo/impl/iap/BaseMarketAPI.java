/*
 * Abstract base for the market back ends of the in-app purchase module. Subclasses implement the
 * market calls and share a cache of shops keyed by location code. internalShopInfo fills the cache
 * from the shop API, and the product lookups search it. internalShopInfo and internalBadge run a
 * network request and post each result that arrives through the network callback to the main
 * thread. onDestroy clears the initialized flag so the market must be set up again.
 */
package com.galvivo.impl.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.IAPImpl;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMarketAPI {

	protected IAPImpl.IAPMarket market;
	protected Context context;
	
	/**
	 * Filled only by internalShopInfo; keys are upper-cased server location codes, or the caller's
	 * code when the server sent none.
	 */
	protected HashMap<String, IAP.IAPShop> shopHashMap = new HashMap<String, IAP.IAPShop>();
	
	/**
	 * Only onDestroy in this class resets it; setting it true is left to subclasses.
	 */
	protected boolean isInitialized = false;
	
	public abstract void 		initialize(final IAP.IAPMarketInfoListener listener);
	public abstract void 		purchase(final String pid, final IAPImpl.InternalPurchaseListener listener);
	public abstract void 		restore(final IAPImpl.InternalRestoreListener listener);
	
	public abstract void 		getShopInfo(final String locationCode, final IAP.IAPShopInfoListener listener);
	public abstract void 		getBadgeInfo(final String locationCode, final IAP.IAPBadgeInfoListener listener);
	
	public abstract void 		getBalanceInfo(final IAP.IAPBalanceInfoListener listener);
	public abstract void 		showMarketSelection(final IAP.IAPMarketInfoListener listener);
	public abstract void 		showCharge(final IAP.IAPBalanceInfoListener listener);
	
	public void onResume(Activity activity) {
	}
	public void onPause(Activity activity) {
	}

	public void onDestroy(Activity activity) {
		isInitialized = false;
	}

	/**
	 * 마켓 초기화 여부
	 * 
	 * @return
	 */
	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * shop 정보 반환
	 * 
	 * @return
	 */
	public HashMap<String, IAP.IAPShop> getShop() {
		// Returns the live map, so changes made by the caller alter the cache itself.
		return shopHashMap;
	}

	/**
	 * 로케이션 코드로부터 shop 정보 반환
	 * 
	 * @param locationCode
	 * @return
	 */
	public IAP.IAPShop getShop(String locationCode) {
		// The lookup is case-sensitive. A shop whose server code was "kr" is stored as "KR", so
		// getShop("kr") returns null for it.
		return (TextUtils.isEmpty(locationCode) ? null : shopHashMap.get(locationCode));
	}

	/**
	 * Game PID로부터 IAPPorduct 정보 반환
	 * 
	 * @param gamePid
	 * @return
	 */
	public IAP.IAPProduct getProductInfo(String gamePid) {
		Logger.v("[HiveIAP] getProductInfo (gamePid) :" + gamePid);
		
		// Searches every product of every cached shop and returns the first match. If two shops
		// list the same gamePid, which one wins depends on HashMap iteration order.
		// TextUtils.equals treats two nulls as equal, so a null gamePid matches a product whose
		// gamePid is null.
		for (IAP.IAPShop shop : shopHashMap.values()) {
			if (shop == null || shop.productList == null) {
				continue;
			}

			for (IAP.IAPProduct product : shop.productList) {
				if (product == null) {
					continue;
				}
				
				if (TextUtils.equals(product.gamePid, gamePid)) {
					return product;
				}
			}
		}
		return null;
	}

	/**
	 * 마켓 PID로부터 IAPPorduct 정보 반환
	 * 
	 * @param marketPid
	 * @return
	 */
	public IAP.IAPProduct getProductInfoByMarketPid(String marketPid) {
		Logger.v("[HiveIAP] getProductInfoByMarketPid (marketPid) :" + marketPid);
		
		// Same scan as getProductInfo, but matched on the store's own product id.
		for (IAP.IAPShop shop : shopHashMap.values()) {
			if (shop == null || shop.productList == null) {
				continue;
			}

			for (IAP.IAPProduct product : shop.productList) {
				if (product == null) {
					continue;
				}
				
				if (TextUtils.equals(product.marketPid, marketPid)) {
					return product;
				}
			}
		}
		return null;
	}

	/**
	 * Sends the locally known store products for a location to the shop API, caches the returned
	 * shop and reports it together with the current balance.
	 */
	protected void internalShopInfo(
			final String subLogTag,
			final MarketProduct[] baseStoreProducts,
			final String locationCode,
			final IAP.IAPShopInfoListener listener) {

		Logger.v("[HiveIAP] internal " + subLogTag + " shopInfo");

		// Created here so every later callback, which may run on a network thread, is delivered on
		// the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());

		final JSONObject jsonShopInfoData = new JSONObject();
		final JSONArray jsonMarketProductList = new JSONArray();
		
		try {
            // Sent as {location_code, market_product_list}; a null product array would throw a
            // NullPointerException, which this JSONException catch does not handle.
            for(MarketProduct storeProduct : baseStoreProducts) {
            	jsonMarketProductList.put(storeProduct.toJSONObject());
            }
			jsonShopInfoData.put("location_code", locationCode);
			jsonShopInfoData.put("market_product_list", jsonMarketProductList);
        } catch (JSONException e) {
        	Logger.w("[HiveIAP] " + subLogTag + " shopInfo Error : " + e.toString());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// -1 marks a failure while building the request; -5 below marks a null or
					// unexpected response.
					listener.onIAPShopInfo(new ResultAPI(-1, "[HiveIAP] " + subLogTag + " shopInfo Error : " + e.toString()), null, 0);
				}
			});
        	return;
        }

		IAPNetwork.getInstance().shop(jsonShopInfoData, new IAPNetwork.OnRequestNetworkTaskListener() {
			@Override
			public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, IAPNetwork.Response response) {
				Logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP: " + response);

				if(response == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onIAPShopInfo(new ResultAPI(-5, "[HiveIAP] " + subLogTag + " shopInfo response error"), null, 0);
						}
					});
					return;
				}

				if(response.isSuccess()) {
					if(!(response instanceof IAPNetwork.ResponseShop)) {
						Logger.w("[HiveIAP] " + subLogTag + " REQUEST_SHOP ResponseShop instance error");
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onIAPShopInfo(new ResultAPI(-5, "[HiveIAP] " + subLogTag + " ResponseShop instance error"), null, 0);
							}
						});
						return;
					}

					final IAPNetwork.ResponseShop responseShop = (IAPNetwork.ResponseShop)response;
					Logger.d("[HiveIAP] " + subLogTag + " ShopInfo REQUEST_SHOP was successful. " + responseShop.mResult);
					// Server codes are upper-cased with Locale.US so locale rules such as the
					// Turkish dotless i do not change the key; an empty server code falls back to
					// the caller's code unchanged.
					shopHashMap.put(TextUtils.isEmpty(responseShop.mShop.locationCode) ? locationCode : responseShop.mShop.locationCode.toUpperCase(Locale.US), responseShop.mShop);
					// The shop is reported only after a balance lookup. The shop's own result is
					// passed along with whatever balance comes back, and the balance call's
					// ResultAPI is not forwarded.
					IAPImpl.getInstance().getBalanceInfo(new IAP.IAPBalanceInfoListener() {
						@Override
						public void onIAPBalance(ResultAPI result, int balance) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onIAPShopInfo(responseShop.mResult, responseShop.mShop, balance);
								}
							});
						}
					});
				} else {
					Logger.w("[HiveIAP] " + subLogTag + " REQUEST_SHOP error: " + response.mResult);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onIAPShopInfo(response.mResult, null, 0);
						}
					});
				}
			}
		});
	}

	/**
	 * Asks the shop API for the badge of one location and hands it to the listener, without
	 * touching the shop cache.
	 */
	protected void internalBadge(
			final String subLogTag,
			final String locationCode,
			final IAP.IAPBadgeInfoListener listener) {

		Logger.v("[HiveIAP] internal " + subLogTag + " badge - locationCode: " + locationCode);

		final Handler handler = new Handler(Looper.getMainLooper());

		final JSONObject jsonBadgeData = new JSONObject();

		try {
			jsonBadgeData.put("location_code", locationCode);
		} catch (JSONException e) {
			Logger.w("[HiveIAP] " + subLogTag + " badge Error : " + e.toString());
			listener.onIAPBadge(new ResultAPI(-1, "[HiveIAP] " + subLogTag + " badge Error : " + e.toString()), null);
			return;
		}

		IAPNetwork.getInstance().shopBadge(jsonBadgeData, new IAPNetwork.OnRequestNetworkTaskListener() {
			@Override
			public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, IAPNetwork.Response response) {
				Logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP_BADGE: " + response);

				if(response == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onIAPBadge(new ResultAPI(-5, "[HiveIAP] " + subLogTag + " badge response error"), null);
						}
					});
					return;
				}

				if(response.isSuccess()) {
					if(!(response instanceof IAPNetwork.ResponseShopBadge)) {
						Logger.w("[HiveIAP] " + subLogTag + " REQUEST_SHOP_BADGE ResponseShopBadge instance error");
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onIAPBadge(new ResultAPI(-5, "[HiveIAP] " + subLogTag + " ResponseShopBadge instance error"), null);
							}
						});
						return;
					}

					final IAPNetwork.ResponseShopBadge responseShopBadge = (IAPNetwork.ResponseShopBadge)response;
					Logger.d("[HiveIAP] " + subLogTag + "badge REQUEST_SHOP_BADGE was successful. " + responseShopBadge.mResult);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onIAPBadge(responseShopBadge.mResult, responseShopBadge.mBadge);
						}
					});
				} else {
					Logger.w("[HiveIAP] " + subLogTag + " REQUEST_SHOP_BADGE error: " + response.mResult);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onIAPBadge(response.mResult, null);
						}
					});
				}
			}
		});
	}
}
