/*
 * Connects the game engine's string calls to com.galvivo.Auth. executeNative picks the method by
 * name. getLoginType, getAccount and setEngagementReady run on the caller's thread and return
 * their JSON response string directly. All other calls run on the most recent HiveActivity's UI
 * thread and return "" at once; their result arrives later as callEngine.callEngine(targetObject,
 * json) from the listener. Every response starts from HivePlugin.createResponse, built from the
 * ResultAPI and the original jsonParam, and then gets call-specific fields. With no recent
 * activity, the asynchronous calls are logged and dropped with no reply.
 */
package com.galvivo.plugin;

import android.util.Log;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Auth {
	/**
	 * Receives every asynchronous reply, addressed by the targetObject of the original call.
	 */
	private ICallEngine callEngine;

	public Auth(ICallEngine callEngine) {
		this.callEngine = callEngine;
	}

	public String initialize(final String targetObject, final JSONObject jsonParam) {

		// initialize registers two listeners that answer to the same targetObject. The engagement
		// replies carry method "setEngagementHandler", so the engine can tell them apart from the
		// initialize reply.
		com.galvivo.Auth.initialize(new com.galvivo.Auth.AuthInitializeListener() {
			@Override
			public void onAuthInitialize(ResultAPI result, com.galvivo.Auth.AuthInitResult authInitResult) {
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
				try {
					// A null result is replaced by a default AuthInitResult, so the reply always
					// has an authInitResult field.
					if(authInitResult == null) {
						authInitResult = new com.galvivo.Auth.AuthInitResult();
					}
					resJsonParam.put("authInitResult", authInitResult.toJSON());
				} catch (JSONException e) {
					// On a JSONException the reply is still sent, just without that field.
					e.printStackTrace();
				}
				String resJsonParamString = resJsonParam.toString();
				callEngine.callEngine(targetObject, resJsonParamString);

			}
		}, new com.galvivo.UserEngagement.EngagementListener() {
			@Override
			public void onEngagement(ResultAPI result, com.galvivo.UserEngagement.EngagementEventType engagementEventType, JSONObject param) {
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
				try {
					resJsonParam.put("method", "setEngagementHandler");
					resJsonParam.put("engagementEventType", engagementEventType.name());
					resJsonParam.put("param", param);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String resJsonParamString = resJsonParam.toString();
				callEngine.callEngine(targetObject, resJsonParamString);
			}
		});

		return "";
	}

	public String getLoginType(String targetObject, JSONObject jsonParam) {
		// A null ResultAPI is passed because synchronous getters have no result object; the
		// response goes back as the return value, not through callEngine.
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			// Any exception, including a null login type, leaves the "getLoginType" key out, and
			// the caller gets the bare response.
			String loginType = com.galvivo.Auth.getLoginType().name();
			resJsonParam.put("getLoginType", loginType);
		} catch (Exception e) {
			
		}

		return resJsonParam.toString();
	}

	public String login(final String targetObject, final JSONObject jsonParam) {
		
    	// Locale.US keeps the upper-casing independent of the device locale. A missing loginType
    	// becomes "", and valueOf throws for it or for any unknown name; the engine then gets -1.
    	String loginTypeString = jsonParam.optString("loginType").toUpperCase(Locale.US);//loginType
		
		// For a null result, the failure reply is left to enumOrInvalid, and Auth.login is never
		// called.
		com.galvivo.Auth.LoginType loginType = HivePlugin.enumOrInvalid(com.galvivo.Auth.LoginType.class, loginTypeString, callEngine, targetObject, jsonParam);
		if (loginType == null) return "";
		
		com.galvivo.Auth.login(loginType, new com.galvivo.Auth.AuthLoginListener() {
			@Override
			public void onAuthLogin(ResultAPI result, com.galvivo.Auth.LoginType loginType, com.galvivo.Auth.Account currentAccount, com.galvivo.Auth.Account usedAccount) {
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
				try {
					// This loginType is the listener's parameter, which shadows the local
					// variable. It is the type that login reports, not the requested string.
					resJsonParam.put("loginType", loginType.name());
					// The account keys are added only when present, so the engine must treat both
					// as optional.
					if(currentAccount != null) resJsonParam.put("currentAccount", currentAccount.toJSON());
					if(usedAccount != null) resJsonParam.put("usedAccount", usedAccount.toJSON());
				} catch (Exception e) {
					
				}
				// Errors while adding fields are swallowed, and the reply still goes out with
				// whatever was added before the error.
				String resJsonParamString = resJsonParam.toString();
				callEngine.callEngine(targetObject, resJsonParamString);
			}
		});
		
        return "";
    }

	public String showLoginSelection(final String targetObject, final JSONObject jsonParam) {
    	// optJSONObject gives null for a missing or non-object value before the conversion to
    	// maps.
    	JSONObject currentDataJson = jsonParam.optJSONObject("currentData");//currentData
    	JSONObject selectDataJson = jsonParam.optJSONObject("selectData");//selectData
		
		Map<String, Object> currentDataMap = Android.jsonToMap(currentDataJson);
		Map<String, Object> selectDataMap = Android.jsonToMap(selectDataJson);
		
		com.galvivo.Auth.showLoginSelection(currentDataMap, selectDataMap, new com.galvivo.Auth.AuthLoginListener() {
			@Override
			public void onAuthLogin(ResultAPI result, com.galvivo.Auth.LoginType loginType, com.galvivo.Auth.Account currentAccount, com.galvivo.Auth.Account usedAccount) {
				// The reply has the same shape as the login reply: loginType plus the optional
				// currentAccount and usedAccount.
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
				try {
					resJsonParam.put("loginType", loginType.name());
					if(currentAccount != null) resJsonParam.put("currentAccount", currentAccount.toJSON());
					if(usedAccount != null) resJsonParam.put("usedAccount", usedAccount.toJSON());
				} catch (Exception e) {
					
				}
				String resJsonParamString = resJsonParam.toString();
				callEngine.callEngine(targetObject, resJsonParamString);
			}
		});
		
        return "";
    }

	public String bindLogin(final String targetObject, final JSONObject jsonParam) {
    	// A missing "selectedVid" becomes "", not null.
    	String selectedVid = jsonParam.optString("selectedVid");//selectedVid
		
		com.galvivo.Auth.bindLogin(selectedVid, new com.galvivo.Auth.AuthLoginListener() {
			@Override
			public void onAuthLogin(ResultAPI result, com.galvivo.Auth.LoginType loginType, com.galvivo.Auth.Account currentAccount, com.galvivo.Auth.Account usedAccount) {
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
				try {
					resJsonParam.put("loginType", loginType.name());
					if(currentAccount != null) resJsonParam.put("currentAccount", currentAccount.toJSON());
					if(usedAccount != null) resJsonParam.put("usedAccount", usedAccount.toJSON());
				} catch (Exception e) {
					
				}
				String resJsonParamString = resJsonParam.toString();
				callEngine.callEngine(targetObject, resJsonParamString);
			}
		});
		
        return "";
    }

	public String logout(final String targetObject, final JSONObject jsonParam) {
		com.galvivo.Auth.logout(new com.galvivo.Auth.AuthLogoutListener() {
			@Override
			public void onAuthLogout(ResultAPI result) {
				// The logout reply carries only the base fields from createResponse.
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
				String resJsonParamString = resJsonParam.toString();
				callEngine.callEngine(targetObject, resJsonParamString);
			}
		});

		return "";
	}

	public String getAccount(String targetObject, JSONObject jsonParam) {
		// The account is read synchronously. The "getAccount" key is left out when there is no
		// account.
		com.galvivo.Auth.Account account = com.galvivo.Auth.getAccount();
		
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			if(account != null) {
				resJsonParam.put("getAccount", account.toJSON());
			}
		} catch (Exception e) {
			
		}
		return resJsonParam.toString();
	}

	public String setEngagementReady(String targetObject, JSONObject jsonParam) {
    	// A missing "isReady" reads as false.
    	Boolean isReady = jsonParam.optBoolean("isReady");//isReady
		
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			boolean isReadyResult = com.galvivo.Auth.setEngagementReady(isReady);
			// The engine gets whatever setEngagementReady returned, under "isReadyResult".
			resJsonParam.put("isReadyResult", isReadyResult);
		} catch (Exception e) {
			
		}
		return resJsonParam.toString();
	}

	public String showTerms(final String targetObject, final JSONObject jsonParam) {

		com.galvivo.Auth.showTerms(new com.galvivo.Auth.AuthShowTermsListener() {
			@Override
			public void onAuthShowTerms(ResultAPI result) {
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
				String resJsonParamString = resJsonParam.toString();
				callEngine.callEngine(targetObject, resJsonParamString);
			}
		});

		return "";
	}

	public String showAdultConfirm(final String targetObject, final JSONObject jsonParam) {

		com.galvivo.Auth.showAdultConfirm(new com.galvivo.Auth.AuthAdultConfirmListener() {
			@Override
			public void onAuthAdultConfirm(ResultAPI result) {
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
				String resJsonParamString = resJsonParam.toString();
				callEngine.callEngine(targetObject, resJsonParamString);
			}
		});

		return "";
	}

	public String checkMaintenance(final String targetObject, final JSONObject jsonParam) {
    	// A missing "isShow" reads as false.
    	Boolean isShow = jsonParam.optBoolean("isShow");//isShow
		
		com.galvivo.Auth.checkMaintenance(isShow, new com.galvivo.Auth.AuthMaintenanceListener() {
			@Override
			public void onAuthMaintenance(ResultAPI result, com.galvivo.Auth.AuthMaintenanceInfo authMaintenanceInfo) {
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
				// Maintenance details are added only when the listener supplies them.
				if(authMaintenanceInfo != null) {
					try {
						resJsonParam.put("authMaintenanceInfo", authMaintenanceInfo.toJSON());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				String resJsonParamString = resJsonParam.toString();
				callEngine.callEngine(targetObject, resJsonParamString);
			}
		});
		
        return "";
    }

	public String reset(String targetObject, JSONObject jsonParam) {
		// No reply is sent, either to the engine or as a result value.
		com.galvivo.Auth.reset();
		
		return "";
	}

	public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
		// These three are answered on the calling thread and need no activity.
		if ("getLoginType".equals(method)) {
			return getLoginType(targetObject, jsonParam);
		}

		if ("getAccount".equals(method)) {
			return getAccount(targetObject, jsonParam);
		}

		if ("setEngagementReady".equals(method)) {
			return setEngagementReady(targetObject, jsonParam);
		}

		// Without a recent activity, every asynchronous call is logged and skipped, and the engine
		// never gets a callback for it.
		if(HiveActivity.getRecentActivity() == null) {
			Log.e("Plugin", "HiveActivity.getRecentActivity() == null");
			com.galvivo.base.Logger.log("Plugin", "HiveActivity.getRecentActivity() == null");
			return "";
		}

		// runOnUiThread runs the block at once when already on the UI thread, and otherwise posts
		// it. Either way the engine learns the outcome only through callEngine.
		HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An unknown method name matches no branch and is silently ignored.
				if ("initialize".equals(method)) {
					Auth.this.initialize(targetObject, jsonParam);
				} else if ("login".equals(method)) {
					Auth.this.login(targetObject, jsonParam);
				} else if ("showLoginSelection".equals(method)) {
					Auth.this.showLoginSelection(targetObject, jsonParam);
				} else if ("bindLogin".equals(method)) {
					Auth.this.bindLogin(targetObject, jsonParam);
				} else if ("logout".equals(method)) {
					Auth.this.logout(targetObject, jsonParam);
				} else if ("showTerms".equals(method)) {
					Auth.this.showTerms(targetObject, jsonParam);
				} else if ("showAdultConfirm".equals(method)) {
					Auth.this.showAdultConfirm(targetObject, jsonParam);
				} else if ("checkMaintenance".equals(method)) {
					Auth.this.checkMaintenance(targetObject, jsonParam);
				} else if ("reset".equals(method)) {
					Auth.this.reset(targetObject, jsonParam);
				}
			}
		});

		// Asynchronous results arrive through callEngine, so the direct return here is always "".
		return "";
	}
}
