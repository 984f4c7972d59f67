/*
 * Turns JSON requests from the game engine into calls on the static com.galvivo.Configuration API
 * and turns its answers back into JSON strings. Getters build their reply on
 * HivePlugin.createResponse and serialize it. Most setters read one value with org.json's opt
 * accessors, pass it on and return an empty string. setGameLanguage and setIsRemoteLogging instead
 * echo the library's returned value in a fresh object. Permissions and trackers are converted
 * between typed collections and JSON in both directions. Each call reads or writes the library's
 * configuration directly, and nothing is cached here between calls.
 */
package com.galvivo.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges engine-side JSON calls to com.galvivo.Configuration. Each getter answers with the
 * createResponse object plus one key named after the method. Each setter reads its value from the
 * key named after the method and returns an empty string.
 */
public class Configuration {
	private ICallEngine callEngine;

	public Configuration(ICallEngine callEngine) {
		this.callEngine = callEngine;
	}

	/**
	 * Copies fourteen entries of the library's configuration map, plus the SDK version, into one
	 * nested object stored under getConfiguration. Each value goes in exactly as the map holds it.
	 * Because org.json's put with a null value removes the key, any entry missing from the map is
	 * simply absent from the nested object.
	 */
	public String getConfiguration(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			JSONObject jsonConfiguration = new JSONObject();
			Map<String, Object> configurationMap = com.galvivo.Configuration.getConfiguration();
			String hiveSDKVersion = com.galvivo.Configuration.getHiveSDKVersion();
			jsonConfiguration.put("hiveSDKVersion", hiveSDKVersion);
			jsonConfiguration.put("appId", configurationMap.get("appId"));
			jsonConfiguration.put("serverId", configurationMap.get("serverId"));
			jsonConfiguration.put("zone", configurationMap.get("zone"));
			jsonConfiguration.put("useLog", configurationMap.get("useLog"));
			jsonConfiguration.put("usePush", configurationMap.get("usePush"));
			jsonConfiguration.put("gameLanguage", configurationMap.get("gameLanguage"));
			jsonConfiguration.put("permissions", configurationMap.get("permissions"));
			jsonConfiguration.put("company", configurationMap.get("company"));
			jsonConfiguration.put("channel", configurationMap.get("channel"));
			jsonConfiguration.put("market", configurationMap.get("market"));
			jsonConfiguration.put("httpConnectTimeout", configurationMap.get("httpConnectTimeout"));
			jsonConfiguration.put("httpReadTimeout", configurationMap.get("httpReadTimeout"));
			jsonConfiguration.put("maxGameLogSize", configurationMap.get("maxGameLogSize"));
			jsonConfiguration.put("trackers", configurationMap.get("trackers"));
			resJsonParam.put("getConfiguration", jsonConfiguration);

		} catch (Exception e) {
		}
		// If any step above throws, the reply is still returned, but it lacks the getConfiguration
		// key, so callers must allow for a reply that carries no result key.
		return resJsonParam.toString();

	}

	public String getHiveSDKVersion(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			String hiveSDKVersion = com.galvivo.Configuration.getHiveSDKVersion();
			resJsonParam.put("getHiveSDKVersion", hiveSDKVersion);

		} catch (Exception e) {
		}
		return resJsonParam.toString();

	}

	public String getReferenceSDKVersion(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			String referenceSDKVersion = com.galvivo.Configuration.getReferenceSDKVersion();
			resJsonParam.put("getReferenceSDKVersion", referenceSDKVersion);

		} catch (Exception e) {
		}
		return resJsonParam.toString();

	}

	public String getAppId(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			String appId = com.galvivo.Configuration.getAppId();
			resJsonParam.put("getAppId", appId);

		} catch (Exception e) {
		}
		return resJsonParam.toString();

	}

	public String setAppId(String targetObject, JSONObject jsonParam) {
		// optString returns an empty string when the key is absent, so a request without setAppId
		// still calls the library setter.
		String appId = jsonParam.optString("setAppId");
		com.galvivo.Configuration.setAppId(appId);
		return "";
	}

	public String getZone(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			// Sends the enum constant's name(), which is the form setZone accepts after
			// upper-casing, so a value read here can be written back unchanged.
			resJsonParam.put("getZone", com.galvivo.Configuration.getZone().name());

		} catch (Exception e) {
		}
		return resJsonParam.toString();
	}

	public String setZone(String targetObject, JSONObject jsonParam) {
		// Upper-casing with Locale.US keeps the result independent of the device locale, so a
		// lowercase zone name maps to the same constant on every device.
		String zoneTypeString = jsonParam.optString("setZone").toUpperCase(Locale.US);
		// valueOf throws IllegalArgumentException for a name that matches no constant, including
		// the value produced when the key is missing. Nothing here catches it, so it reaches the
		// caller and the library setter is never called.
		com.galvivo.Configuration.ZoneType zoneType = com.galvivo.Configuration.ZoneType.valueOf(zoneTypeString);
		com.galvivo.Configuration.setZone(zoneType);
		return "";
	}

	public String getServerId(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			String serverId = com.galvivo.Configuration.getServerId();
			resJsonParam.put("getServerId", serverId);

		} catch (Exception e) {
		}
		return resJsonParam.toString();
	}

	public String setServerId(String targetObject, JSONObject jsonParam) {
		String serverId = jsonParam.optString("setServerId");
		com.galvivo.Configuration.setServerId(serverId);
		return "";

	}

	/**
	 * Unlike most setters, this one replies with whatever the library setter returns, in a bare
	 * JSONObject rather than a createResponse object. If the call throws, the reply is just an
	 * empty object.
	 */
	public String setGameLanguage(String targetObject, JSONObject jsonParam) {
		String gameLanguage = jsonParam.optString("setGameLanguage");
		JSONObject resJsonParam = new JSONObject();
		try {
			gameLanguage = com.galvivo.Configuration.setGameLanguage(gameLanguage);
			resJsonParam.put("setGameLanguage", gameLanguage);
		} catch (Exception e) {
		}
		return resJsonParam.toString();
	}

	public String getUseLog(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			Boolean useLog = com.galvivo.Configuration.getUseLog();
			resJsonParam.put("getUseLog", useLog);

		} catch (Exception e) {
		}
		return resJsonParam.toString();

	}

	public String setUseLog(String targetObject, JSONObject jsonParam) {
		// optBoolean yields false when the key is missing or its value is not boolean-like, so a
		// request without setUseLog turns the flag off.
		Boolean useLog = jsonParam.optBoolean("setUseLog");
		com.galvivo.Configuration.setUseLog(useLog);
		return "";
	}

	public String getLogUserId(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			String logUserId = com.galvivo.Configuration.getLogUserId();
			resJsonParam.put("getLogUserId", logUserId);

		} catch (Exception e) {
		}
		return resJsonParam.toString();

	}

	public String setLogUserId(String targetObject, JSONObject jsonParam) {
		String logUserId = jsonParam.optString("setLogUserId");
		com.galvivo.Configuration.setLogUserId(logUserId);
		return "";
	}

	public String isRemoteLogging(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			boolean bIsRemoteLogging = com.galvivo.Configuration.isRemoteLogging();
			resJsonParam.put("isRemoteLogging", bIsRemoteLogging);

		} catch (Exception e) {
		}
		return resJsonParam.toString();

	}

	/**
	 * Follows the same pattern as setGameLanguage: the reply is the library's returned flag, or an
	 * empty object if the call throws.
	 */
	public String setIsRemoteLogging(String targetObject, JSONObject jsonParam) {
		boolean bIsRemoteLogging = jsonParam.optBoolean("setIsRemoteLogging");
		JSONObject resJsonParam = new JSONObject();
		try {
			bIsRemoteLogging = com.galvivo.Configuration.setIsRemoteLogging(bIsRemoteLogging);
			resJsonParam.put("setIsRemoteLogging", bIsRemoteLogging);
		} catch (Exception e) {
		}
		return resJsonParam.toString();
	}

	public String isRemoteDetailLogging(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			boolean bIsRemoteDetailLogging = com.galvivo.Configuration.isRemoteDetailLogging();
			resJsonParam.put("isRemoteDetailLogging", bIsRemoteDetailLogging);
		} catch (Exception e) {
		}
		return resJsonParam.toString();
	}

	public String setIsRemoteDetailLogging(String targetObject, JSONObject jsonParam) {
		boolean bIsRemoteDetailLogging = jsonParam.optBoolean("setIsRemoteDetailLogging");
		com.galvivo.Configuration.setIsRemoteDetailLogging(bIsRemoteDetailLogging);
		return "";
	}

	public String getUsePush(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			Boolean usePush = com.galvivo.Configuration.getUsePush();
			resJsonParam.put("getUsePush", usePush);

		} catch (Exception e) {
		}
		return resJsonParam.toString();
	}

	public String setUsePush(String targetObject, JSONObject jsonParam) {
		Boolean usePush = jsonParam.optBoolean("setUsePush");
		com.galvivo.Configuration.setUsePush(usePush);
		return "";
	}

	public String getPermissions(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			Map<com.galvivo.Configuration.HIVEPermissionType, Object> permissions = com.galvivo.Configuration.getPermissions();
			JSONObject jsonPermissions = new JSONObject();
			// Each value is cast to Boolean. A value of any other type throws ClassCastException,
			// which the handler below swallows, so the reply then has no getPermissions key. Keys
			// are written using the enum's toString text.
			for (Iterator iterator = permissions.keySet().iterator(); iterator.hasNext();) {
				com.galvivo.Configuration.HIVEPermissionType key = (com.galvivo.Configuration.HIVEPermissionType) iterator.next();
				Boolean permission = (Boolean) permissions.get(key);
				jsonPermissions.put(key.toString(), permission);
			}
			resJsonParam.put("getPermissions", jsonPermissions);

		} catch (Exception e) {
		}
		return resJsonParam.toString();
	}

	public String setPermissions(String targetObject, JSONObject jsonParam) {
		Map<com.galvivo.Configuration.HIVEPermissionType, Object> permissions = new HashMap<com.galvivo.Configuration.HIVEPermissionType, Object>();
		try {
			// The setPermissions value must be a string that itself contains a JSON object,
			// because it is parsed a second time here. Each of its keys must be the name of a
			// HIVEPermissionType constant.
			JSONObject jsonPermissions = new JSONObject(jsonParam.getString("setPermissions"));
			Iterator i = jsonPermissions.keys();
			while (i.hasNext()) {
				String key = i.next().toString();
				// An unknown key makes valueOf throw IllegalArgumentException, which the
				// JSONException handler does not catch, so the library setter is then skipped. A
				// non-boolean value makes getBoolean throw JSONException, which is caught, and
				// entries added before it are kept.
				permissions.put(com.galvivo.Configuration.HIVEPermissionType.valueOf(key), jsonPermissions.getBoolean(key));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// This line runs even after a JSONException, so a malformed payload applies only the
		// entries parsed before the failure, or an empty map if none were.
		com.galvivo.Configuration.setPermissions(permissions);
		return "";

	}

	public String getCompany(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			String company = com.galvivo.Configuration.getCompany();
			resJsonParam.put("getCompany", company);

		} catch (Exception e) {
		}
		return resJsonParam.toString();

	}

	public String setCompany(String targetObject, JSONObject jsonParam) {
		String company = jsonParam.optString("setCompany");
		com.galvivo.Configuration.setCompnay(company);
		return "";
	}

	public String getChannel(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			String channel = com.galvivo.Configuration.getChannel();
			resJsonParam.put("getChannel", channel);

		} catch (Exception e) {
		}
		return resJsonParam.toString();
	}

	public String setChannel(String targetObject, JSONObject jsonParam) {
		String channel = jsonParam.optString("setChannel");
		com.galvivo.Configuration.setChannel(channel);
		return "";

	}

	public String getHttpConnectTimeout(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			int httpConnectTimeout = com.galvivo.Configuration.getHttpConnectTimeout();
			resJsonParam.put("getHttpConnectTimeout", httpConnectTimeout);

		} catch (Exception e) {
		}
		return resJsonParam.toString();

	}

	public String setHttpConnectTimeout(String targetObject, JSONObject jsonParam) {
		// optInt gives 0 for a missing or non-numeric value, so a request without
		// setHttpConnectTimeout sets the timeout to 0. The read-timeout and log-size setters below
		// behave the same way.
		int httpConnectTimeout = jsonParam.optInt("setHttpConnectTimeout");
		com.galvivo.Configuration.setHttpConnectTimeout(httpConnectTimeout);
		return "";

	}

	public String getHttpReadTimeout(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			int httpReadTimeout = com.galvivo.Configuration.getHttpReadTimeout();
			resJsonParam.put("getHttpReadTimeout", httpReadTimeout);

		} catch (Exception e) {
		}
		return resJsonParam.toString();

	}

	public String setHttpReadTimeout(String targetObject, JSONObject jsonParam) {
		int httpReadTimeout = jsonParam.optInt("setHttpReadTimeout");
		com.galvivo.Configuration.setHttpReadTimeout(httpReadTimeout);
		return "";
	}

	public String getMaxGameLogSize(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			int maxGameLogSize = com.galvivo.Configuration.getMaxGameLogSize();
			resJsonParam.put("getMaxGameLogSize", maxGameLogSize);

		} catch (Exception e) {
		}
		return resJsonParam.toString();

	}

	public String setMaxGameLogSize(String targetObject, JSONObject jsonParam) {
		int maxGameLogSize = jsonParam.optInt("setMaxGameLogSize");
		com.galvivo.Configuration.setMaxGameLogSize(maxGameLogSize);
		return "";
	}

	public String getMarket(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			String market = com.galvivo.Configuration.getMarket();
			resJsonParam.put("getMarket", market);

		} catch (Exception e) {
		}
		return resJsonParam.toString();

	}

	public String setMarket(String targetObject, JSONObject jsonParam) {
		String market = jsonParam.optString("setMarket");
		com.galvivo.Configuration.setMarket(market);
		return "";
	}

	public String getHiveCountry(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			String country = com.galvivo.Configuration.getHiveCountry();
			resJsonParam.put("getHiveCountry", country);
		} catch (Exception e) {
		}
		return resJsonParam.toString();

	}

	public String getTrackers(String targetObject, JSONObject jsonParam) {
		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			List<com.galvivo.Analytics.Tracker> trackers = com.galvivo.Configuration.getTrackers();
			JSONArray jsonArrayTrackers = new JSONArray();
			// Each tracker is serialized by its own toJSON, and the array keeps the list's order.
			for (com.galvivo.Analytics.Tracker tracker : trackers) {
				jsonArrayTrackers.put(tracker.toJSON());
			}
			resJsonParam.put("getTrackers", jsonArrayTrackers);

		} catch (Exception e) {
		}
		return resJsonParam.toString();

	}

	public String setTrackers(String targetObject, JSONObject jsonParam) {
		List<com.galvivo.Analytics.Tracker> trackers = new ArrayList<com.galvivo.Analytics.Tracker>();

		try {
			// getJSONArray throws JSONException unless the value is an actual JSON array. Each
			// element is turned into a Tracker by com.galvivo.base.Android.fromJSON.
			JSONArray jsonArrayParam = jsonParam.getJSONArray("setTrackers");
			for (int i = 0; i < jsonArrayParam.length(); i++) {
				trackers.add(com.galvivo.base.Android.fromJSON(jsonArrayParam.getJSONObject(i), com.galvivo.Analytics.Tracker.class));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// As with setPermissions, this still runs after a JSONException, so it applies the
		// trackers parsed before the failing element, or an empty list if none were parsed.
		com.galvivo.Configuration.setTrackers(trackers);
		return "";
	}

}
