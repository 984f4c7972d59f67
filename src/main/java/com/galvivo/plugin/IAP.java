/*
 * Bridges engine requests to the com.galvivo.IAP in-app purchase API and sends each outcome back
 * as JSON text. A request enters through executeNative, which moves onto the UI thread of the most
 * recent HiveActivity and dispatches by method name to one handler. Each handler reads its
 * arguments from jsonParam, calls the matching static IAP operation with a listener, and returns
 * "" at once, so the real result comes only when that listener fires. The listener builds a
 * response with HivePlugin.createResponse, adds the fields for that operation and passes the
 * serialized text to targetObject through the shared ICallEngine. When a JSON step throws, the
 * stack trace is printed and the response is still sent with whatever fields were added before the
 * failure.
 */
package com.galvivo.plugin;

import android.util.Log;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <div class="ko">
 * <p>
 * 인앱 결제 플러그인 클래스.
 * </p>
 * </div>
 */
public class IAP {
	/**
	 * Every handler's response string goes out through this one engine, which is set once by the
	 * constructor.
	 */
	private ICallEngine callEngine;

	public IAP( ICallEngine callEngine ) {
		this.callEngine = callEngine;
	}


	/**
	 * Takes no arguments from jsonParam; jsonParam is kept only so the listener can pass it to
	 * createResponse.
	 */
	public String initialize( final String targetObject, final JSONObject jsonParam ) {
		com.galvivo.IAP.initialize( new com.galvivo.IAP.IAPMarketInfoListener() {
			@Override
			public void onIAPMarketInfo( ResultAPI result, List<com.galvivo.IAP.IAPType> iapTypeList ) {
				// The response starts from the result and the request's class and method, and the
				// fields of this call are added to it.
				JSONObject resJsonParam = HivePlugin.createResponse( result, jsonParam );

				// The array is built even when the list is null, so "iapTypeList" is always
				// present. An empty array then means no market types were reported. A list of two
				// IAPType constants becomes an array of their two constant names, in list order.
				JSONArray iapTypeArray = new JSONArray();
				if ( iapTypeList != null ) {
					for ( com.galvivo.IAP.IAPType item : iapTypeList ) {
						iapTypeArray.put( item.name() );
					}
				}

				try {
					resJsonParam.put( "iapTypeList", iapTypeArray );
				}
				catch ( JSONException e ) {
					e.printStackTrace();
				}

				// The response is delivered only from inside the listener, so the caller gets
				// nothing about the outcome from the return value.
				String resJsonParamString = resJsonParam.toString();
	            callEngine.callEngine( targetObject, resJsonParamString );
			}
		} );

		// The empty string is only an acknowledgement that the request was made; the same pattern
		// holds for every handler below.
		return "";
	}


	/**
	 * Shared by getShopInfo, purchaseReceipt and restoreReceipt, so a key renamed here changes all
	 * three responses. A null product gives an empty object rather than null, so callers can
	 * always put the result.
	 */
	private JSONObject IAPProductToJson( com.galvivo.IAP.IAPProduct iapProduct ) {
		JSONObject jsonIapProduct = new JSONObject();

		if ( iapProduct != null ) {
			// org.json's put removes a key when its value is null, so null string fields are left
			// out of the object instead of being written as null. Because Exception is caught
			// around the whole block, a failure partway keeps the keys written before it.
			try {
				jsonIapProduct.put( "gamePid", iapProduct.gamePid );
				jsonIapProduct.put( "marketPid", iapProduct.marketPid );
				jsonIapProduct.put( "currency", iapProduct.currency );
				jsonIapProduct.put( "price", iapProduct.price );
				jsonIapProduct.put( "displayPrice", iapProduct.displayPrice );
				jsonIapProduct.put( "title", iapProduct.title );
				jsonIapProduct.put( "productDescription", iapProduct.productDescription );
				jsonIapProduct.put( "productImageUrl", iapProduct.productImageUrl );
				jsonIapProduct.put( "badgeImageUrl", iapProduct.badgeImageUrl );
				jsonIapProduct.put( "titleLandscapeImageUrl", iapProduct.titleLandscapeImageUrl );
				jsonIapProduct.put( "titlePortraitImageUrl", iapProduct.titlePortraitImageUrl );
				jsonIapProduct.put( "descLandscapeImageUrl", iapProduct.descLandscapeImageUrl );
				jsonIapProduct.put( "descPortraitImageUrl", iapProduct.descPortraitImageUrl );
				jsonIapProduct.put( "salesStartUTC", iapProduct.salesStartUTC );
				jsonIapProduct.put( "salesExpireUTC", iapProduct.salesExpireUTC );
				jsonIapProduct.put( "productType", iapProduct.productType );
				// seriesInfo is optional: without it the key is absent, not null.
				if ( iapProduct.seriesInfo != null ) {
					jsonIapProduct.put( "seriesInfo", iapProduct.seriesInfo.toJSON() );
				}
				jsonIapProduct.put( "originalJson", iapProduct.originalJson );
			}
	        catch ( Exception e ) {
	            e.printStackTrace();
	        }
		}

		return jsonIapProduct;
	}


	public String getShopInfo( final String targetObject, final JSONObject jsonParam ) {
		// optString gives "" when "locationCode" is missing, so the IAP call always receives a
		// non-null string.
		String locationCode = jsonParam.optString( "locationCode" );

		com.galvivo.IAP.getShopInfo( locationCode, new com.galvivo.IAP.IAPShopInfoListener() {
            public void onIAPShopInfo( ResultAPI result, com.galvivo.IAP.IAPShop iapShop, int balance ) {
            	JSONObject resJsonParam = HivePlugin.createResponse( result, jsonParam );

            	try {
            		// With a null shop the response carries no "iapShop" key, but "balance" is
            		// still added below.
            		if ( iapShop != null ) {
            			JSONObject jsonIapShop = new JSONObject();
            			jsonIapShop.put( "locationCode", iapShop.locationCode );
            			jsonIapShop.put( "shopId", iapShop.shopId );
            			jsonIapShop.put( "shopType", iapShop.shopType );
            			jsonIapShop.put( "badgeExist", iapShop.badgeExist );
            			jsonIapShop.put( "badgeImageUrl", iapShop.badgeImageUrl );
            			jsonIapShop.put( "originalJson", iapShop.originalJson );
				    	
				    	// Each product goes through IAPProductToJson, so null entries become empty
				    	// objects and the array keeps the same length and order as productList.
				    	JSONArray jsonIapProductArray = new JSONArray();
				    	for ( com.galvivo.IAP.IAPProduct iapProduct : iapShop.productList ) {
				    		JSONObject jsonIapProduct = IAPProductToJson( iapProduct );
				    		jsonIapProductArray.put( jsonIapProduct );
						}
				    	jsonIapShop.put( "productList", jsonIapProductArray );

            			if ( jsonIapShop != null ) {
            				resJsonParam.put( "iapShop", jsonIapShop );
            			}
            		}

            		// Written whether or not a shop came back, so a balance of 0 still appears as
            		// "balance": 0.
            		resJsonParam.put( "balance", balance );
            	}
            	catch ( JSONException e ) {
		            e.printStackTrace();
		        }
            	
	            String resJsonParamString = resJsonParam.toString();
	            callEngine.callEngine( targetObject, resJsonParamString );
            } 
        } );

		return "";
	}


	public String purchase( final String targetObject, final JSONObject jsonParam ) {
		// A missing "pid" becomes "", which is passed to the purchase call unchanged.
		String pid = jsonParam.optString( "pid" );

		com.galvivo.IAP.purchase( pid, new com.galvivo.IAP.IAPPurchaseListener() {
            public void onIAPPurchase( ResultAPI result, com.galvivo.IAP.IAPProduct iapProduct, String iapTransactionId ) {
            	JSONObject resJsonParam = HivePlugin.createResponse( result, jsonParam );

            	try {
            		// This path serializes the product with its own toJSON, while the receipt
            		// handlers use IAPProductToJson, so the product keys can differ between the
            		// two kinds of response.
            		if ( iapProduct != null ) {
            			resJsonParam.put( "iapProduct", iapProduct.toJSON() );
            		}

            		// Each field is optional: a failed purchase may send the response with neither
            		// key.
            		if ( iapTransactionId != null ) {
            			resJsonParam.put( "iapTransactionId", iapTransactionId );
            		}
            	}
            	catch ( JSONException e ) {
		            e.printStackTrace();
		        }

	            String resJsonParamString = resJsonParam.toString();
	            callEngine.callEngine( targetObject, resJsonParamString );
            } 
        } );
		
		return "";
	}


	/**
	 * Uses the purchase overload that takes additionalInfo, and returns a receipt rather than a
	 * product and transaction id. A missing "additionalInfo" is sent as "".
	 */
	public String purchaseReceipt( final String targetObject, final JSONObject jsonParam ) {
		String pid = jsonParam.optString( "pid" );
		String additionalInfo = jsonParam.optString( "additionalInfo" );

		com.galvivo.IAP.purchase( pid, additionalInfo, new com.galvivo.IAP.IAPPurchaseReceiptListener() {
            public void onIAPPurchaseReceipt( ResultAPI result, com.galvivo.IAP.IAPReceipt iapReceipt ) {
            	JSONObject resJsonParam = HivePlugin.createResponse( result, jsonParam );

            	try {
            		JSONObject jsonIapReceipt = new JSONObject();
            		// The receipt object is attached only when a receipt exists, so with a null
            		// receipt the response has no "iapReceipt" key at all.
            		if ( iapReceipt != null ) {
			    		JSONObject jsonIapProduct = IAPProductToJson( iapReceipt.product );

			    		jsonIapReceipt.put( "product", jsonIapProduct );
			    		jsonIapReceipt.put( "iapTransactionId", iapReceipt.iapTransactionId );
			    		jsonIapReceipt.put( "additionalInfo", iapReceipt.additionalInfo );

		            	resJsonParam.put( "iapReceipt", jsonIapReceipt );
            		}
            	}
            	catch ( JSONException e ) {
		            e.printStackTrace();
		        }

	            String resJsonParamString = resJsonParam.toString();
	            callEngine.callEngine( targetObject, resJsonParamString );
            } 
        } );
		
		return "";
	}


	/**
	 * productList and iapTransactionIdList are added independently, each only when its array is
	 * non-null. Nothing ties their lengths together here.
	 */
	public String restore( final String targetObject, final JSONObject jsonParam ) {
		com.galvivo.IAP.restore( new com.galvivo.IAP.IAPRestoreListener() {
            public void onIAPRestore( ResultAPI result, com.galvivo.IAP.IAPProduct[] productList, String[] iapTransactionIdList ) {
            	JSONObject resJsonParam = HivePlugin.createResponse( result, jsonParam );

            	try {
            		if ( productList != null ) {
		                JSONArray productListJson = new JSONArray();

		                for ( int i = 0; i < productList.length; i++ ) {
		                    com.galvivo.IAP.IAPProduct product = productList[i];
		                    JSONObject productJson = product.toJSON();
		                    productListJson.put( productJson );
		                }

		                resJsonParam.put( "productList", productListJson );
            		}

            		// Transaction ids are copied in order; a null element is passed to put as it
            		// stands.
            		if ( iapTransactionIdList != null ) {
		                JSONArray iapTransactionIdListJson = new JSONArray();

		                for ( String iapTransactionId : iapTransactionIdList ) {
		                    iapTransactionIdListJson.put( iapTransactionId );
		                }

		                resJsonParam.put( "iapTransactionIdList", iapTransactionIdListJson );
		            }
            	}
            	catch ( JSONException e ) {
		            e.printStackTrace();
		        }

	            String resJsonParamString = resJsonParam.toString();
	            callEngine.callEngine( targetObject, resJsonParamString );
            } 
        } );

		return "";
	}


	/**
	 * Unlike restore, each restored purchase is reported as a receipt built with the same keys
	 * purchaseReceipt uses.
	 */
	public String restoreReceipt( final String targetObject, final JSONObject jsonParam ) {
		com.galvivo.IAP.restoreRecipt( new com.galvivo.IAP.IAPRestoreReceiptListener() {
            public void onIAPRestoreReceipt( ResultAPI  result, com.galvivo.IAP.IAPReceipt[] receiptList ) {
            	JSONObject resJsonParam = HivePlugin.createResponse( result, jsonParam );

            	try {
            		if ( receiptList != null ) {
		                JSONArray receiptListJson = new JSONArray();

			    		for ( com.galvivo.IAP.IAPReceipt iapReceipt : receiptList ) {
	            			JSONObject jsonIapReceipt = new JSONObject();
	            			// A null receipt still adds an empty object to the array, so entry i
	            			// of "receiptList" always matches entry i of receiptList. For example,
	            			// three receipts with the middle one null give [ {...}, {}, {...} ].
	            			if ( iapReceipt != null ) {
			            		JSONObject jsonIapProduct = IAPProductToJson( iapReceipt.product );

					    		jsonIapReceipt.put( "product", jsonIapProduct );
					    		jsonIapReceipt.put( "iapTransactionId", iapReceipt.iapTransactionId );
					    		jsonIapReceipt.put( "additionalInfo", iapReceipt.additionalInfo );
	            			}
	            			receiptListJson.put( jsonIapReceipt );

			    		}

		            	resJsonParam.put( "receiptList", receiptListJson );
            		}
            	}
            	catch ( JSONException e ) {
		            e.printStackTrace();
		        }

	            String resJsonParamString = resJsonParam.toString();
	            callEngine.callEngine( targetObject, resJsonParamString );
            } 
        } );

		return "";
	}


	public String getBadgeInfo( final String targetObject, final JSONObject jsonParam ) {
		String locationCode = jsonParam.optString( "locationCode" );

		com.galvivo.IAP.getBadgeInfo( locationCode, new com.galvivo.IAP.IAPBadgeInfoListener() {
            public void onIAPBadge( ResultAPI result, com.galvivo.IAP.IAPBadge iapBadge ) {
            	JSONObject resJsonParam = HivePlugin.createResponse( result, jsonParam );

            	// With no badge the response is sent without an "iapBadge" key, and only the JSON
            	// step is guarded by the try.
            	if ( iapBadge != null ) {
            		try {
            			resJsonParam.put( "iapBadge", iapBadge.toJSON() );
            		}
	            	catch ( JSONException e ) {
			            e.printStackTrace();
			        }
            	}

	            String resJsonParamString = resJsonParam.toString();
	            callEngine.callEngine( targetObject, resJsonParamString );
            } 
        } );

		return "";
	}


	/**
	 * Returns the same response shape as initialize, so the engine can handle both with one
	 * parser.
	 */
	public String showMarketSelection( final String targetObject, final JSONObject jsonParam ) {
		com.galvivo.IAP.showMarketSelection( new com.galvivo.IAP.IAPMarketInfoListener() {
			@Override
			public void onIAPMarketInfo( ResultAPI result, List<com.galvivo.IAP.IAPType> iapTypeList ) {
				JSONObject resJsonParam = HivePlugin.createResponse( result, jsonParam );

				JSONArray iapTypeArray = new JSONArray();
				if ( iapTypeList != null ) {
					for ( com.galvivo.IAP.IAPType item : iapTypeList ) {
						iapTypeArray.put( item.name() );
					}
				}

				try {
					resJsonParam.put( "iapTypeList", iapTypeArray );
				}
				catch ( JSONException e ) {
					e.printStackTrace();
				}

				String resJsonParamString = resJsonParam.toString();
	            callEngine.callEngine( targetObject, resJsonParamString );
			}
		} );
		
		return "";
	}


	/**
	 * The balance is always written, even when the result reports a failure, so the engine should
	 * check the result before trusting it.
	 */
	public String getBalanceInfo( final String targetObject, final JSONObject jsonParam ) {
		com.galvivo.IAP.getBalanceInfo( new com.galvivo.IAP.IAPBalanceInfoListener() {
            public void onIAPBalance( ResultAPI result, int balance ) {
            	JSONObject resJsonParam = HivePlugin.createResponse( result, jsonParam );

            	try {
            		resJsonParam.put( "balance", balance );
            	}
            	catch ( JSONException e ) {
		            e.printStackTrace();
		        }

	            String resJsonParamString = resJsonParam.toString();
	            callEngine.callEngine( targetObject, resJsonParamString );
            } 
        } );

		return "";
	}


	/**
	 * Same response as getBalanceInfo; only the IAP call differs.
	 */
	public String showCharge( final String targetObject, final JSONObject jsonParam ) {
		com.galvivo.IAP.showCharge( new com.galvivo.IAP.IAPBalanceInfoListener() {
            public void onIAPBalance( ResultAPI result, int balance ) {
            	JSONObject resJsonParam = HivePlugin.createResponse( result, jsonParam );

            	try {
            		resJsonParam.put( "balance", balance );
            	}
            	catch ( JSONException e ) {
		            e.printStackTrace();
		        }

	            String resJsonParamString = resJsonParam.toString();
	            callEngine.callEngine( targetObject, resJsonParamString );
            } 
        } );
		
		return "";
	}


	/**
	 * method picks the handler, targetObject is where the response goes, and jsonParam holds the
	 * handler's arguments. The method always returns "" whether or not anything was dispatched.
	 */
	public String executeNative( final String method, final String targetObject, final JSONObject jsonParam ) {
		// Without a recent activity the request is only logged, and no response is ever sent to
		// targetObject.
		if ( HiveActivity.getRecentActivity() == null ) {
			Log.e( "Plugin", "HiveActivity.getRecentActivity() == null" );
			com.galvivo.base.Logger.log( "Plugin", "HiveActivity.getRecentActivity() == null" );
		}
		else {
			// Handlers run on the UI thread, so executeNative returns before the handler runs and
			// the handler's own "" is discarded.
			HiveActivity.getRecentActivity().runOnUiThread( new Runnable() {
				@Override
				public void run() {
					// Names are matched exactly and case-sensitively. An unknown name falls
					// through every branch, so nothing is called and no response is sent.
					if ( "initialize".equals( method ) ) {
						initialize( targetObject, jsonParam );
					}
					else if ( "getShopInfo".equals( method ) ) {
						getShopInfo( targetObject, jsonParam );
					}
					else if ( "purchase".equals( method ) ) {
						purchase( targetObject, jsonParam );
					}
					else if ( "purchaseReceipt".equals( method ) ) {
						purchaseReceipt( targetObject, jsonParam );
					}
					else if ( "restore".equals( method ) ) {
						restore( targetObject, jsonParam );
					}
					else if ( "restoreReceipt".equals( method ) ) {
						restoreReceipt( targetObject, jsonParam );
					}
					else if ( "getBadgeInfo".equals( method ) ) {
						getBadgeInfo( targetObject, jsonParam );
					}
					else if ( "showMarketSelection".equals( method ) ) {
						showMarketSelection( targetObject, jsonParam );
					}
					else if ( "getBalanceInfo".equals( method ) ) {
						getBalanceInfo( targetObject, jsonParam );
					}
					else if ( "showCharge".equals( method ) ) {
						showCharge( targetObject, jsonParam );
					}
				}
			} );
		}

		return "";
	}
}
