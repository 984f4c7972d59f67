/*
 * Unreal Engine binding of HivePlugin. A single instance, with each step logged under the UE4 tag,
 * sends native requests to executeNative through callNativeApi and returns engine callbacks
 * through JNI.
 */
package com.galvivo.plugin;

import android.util.Log;

public class HivePluginUnreal extends HivePlugin {

	private static HivePluginUnreal hivePluginUnrealImpl = new HivePluginUnreal();

	public static HivePluginUnreal getInstance() {
		Log.d("UE4", "HIVE SDK UE get instance");
		return hivePluginUnrealImpl;
	}

	private HivePluginUnreal() {
		Log.d("UE4", "HIVE SDK UE Constructor");
	}

	public static String callNativeApi(final String jsonParamString) {
		Log.d("UE4", "HIVE SDK callNativeApi Success");
		return getInstance().executeNative(jsonParamString);
	}

	@Override
	public void callEngine(final String targetObject, final String jsonParamString) {
		// The full payload is logged before being passed to JNI on the calling thread, so every
		// callback body appears in the debug log.
		Log.d("UE4", "HIVE SDK callEngine target Obj : " + targetObject + " \n paramString :" + jsonParamString);
		jniCallEngine(targetObject, jsonParamString);
	}

	private native void jniInitEngine();

	private String _cbGameObject = "";
	private native void jniCallEngine(String targetObject, String jsonParamString);

}
