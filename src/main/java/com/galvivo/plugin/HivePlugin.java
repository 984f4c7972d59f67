package com.galvivo.plugin;

import android.util.Log;

import com.galvivo.ResultAPI;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the engine bridges. A request is one JSON object naming the bridge class ("class"), its
 * "method" and the engine's "targetObject"; the whole object is handed to the bridge as its
 * parameters. Async answers go back through callEngine.
 */
public abstract class HivePlugin implements ICallEngine {
	private static final List<String> MODULES = Arrays.asList("Auth", "AuthV4", "IAP", "IAPV4", "Promotion", "Push",
			"SocialHive", "SocialFacebook", "SocialGoogle", "ProviderGoogle", "Analytics", "Configuration", "Logger",
			"PlatformHelper");

	private final Map<String, Object> bridges = new HashMap<String, Object>();

	protected HivePlugin() {
	}

	public String executeNative(String jsonParamString) {
		try {
			JSONObject jsonParam = new JSONObject(jsonParamString);
			String module = jsonParam.optString("class");
			String method = jsonParam.optString("method");
			String targetObject = jsonParam.optString("targetObject");

			Object bridge = getBridge(module);
			if (bridge == null) {
				log("unknown class: " + module);
				return "";
			}
			Object res;
			try {
				Method executeNative = bridge.getClass().getMethod("executeNative", String.class, String.class, JSONObject.class);
				res = executeNative.invoke(bridge, method, targetObject, jsonParam);
			} catch (NoSuchMethodException e) {
				res = bridge.getClass().getMethod(method, String.class, JSONObject.class).invoke(bridge, targetObject, jsonParam);
			}
			return res == null ? "" : (String) res;
		} catch (Exception e) {
			log("executeNative failed: " + jsonParamString + " " + (e.getCause() != null ? e.getCause() : e));
			return "";
		}
	}

	private synchronized Object getBridge(String module) throws Exception {
		if (!MODULES.contains(module)) {
			return null;
		}
		Object bridge = bridges.get(module);
		if (bridge == null) {
			bridge = Class.forName("com.galvivo.plugin." + module).getConstructor(ICallEngine.class).newInstance(this);
			bridges.put(module, bridge);
		}
		return bridge;
	}

	/**
	 * A new object echoing the request's "class" and "method", plus "resultAPI" when result is
	 * given. The call's parameters are not copied.
	 */
	public static JSONObject createResponse(ResultAPI result, JSONObject jsonParam) {
		JSONObject resJsonParam = new JSONObject();
		try {
			if (jsonParam != null) {
				resJsonParam.put("class", jsonParam.opt("class"));
				resJsonParam.put("method", jsonParam.opt("method"));
			}
			if (result != null) {
				resJsonParam.put("resultAPI", result.toJson());
			}
		} catch (JSONException e) {
			log("createResponse failed: " + e);
		}
		return resJsonParam;
	}

	/**
	 * The constant of type with exactly this name. For an empty or unknown name the engine gets -1
	 * for the request, and null is returned.
	 */
	static <T extends Enum<T>> T enumOrInvalid(Class<T> type, String name, ICallEngine callEngine, String targetObject, JSONObject jsonParam) {
		try {
			return Enum.valueOf(type, name);
		} catch (IllegalArgumentException e) {
			callEngine.callEngine(targetObject, createResponse(new ResultAPI(-1, "invalid " + type.getSimpleName() + ": " + name), jsonParam).toString());
			return null;
		}
	}

	public static Object invokeMethod(Object target, String methodName, Object[] args) {
		if (target == null) {
			return null;
		}
		try {
			for (Method method : target.getClass().getMethods()) {
				Class<?>[] types = method.getParameterTypes();
				if (!method.getName().equals(methodName) || types.length != args.length) {
					continue;
				}
				boolean match = true;
				for (int i = 0; i < types.length; i++) {
					// a primitive parameter takes its boxed value: int[]'s element is an Integer
					Class<?> type = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0).getClass() : types[i];
					if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
						match = false;
					}
				}
				if (match) {
					method.setAccessible(true);
					return method.invoke(target, args);
				}
			}
			log("no method " + methodName + " in " + target.getClass().getName());
		} catch (Exception e) {
			log("invokeMethod " + methodName + " failed: " + e);
		}
		return null;
	}

	private static void log(String msg) {
		Log.e("Plugin", msg);
		com.galvivo.base.Logger.log("Plugin", msg);
	}
}
