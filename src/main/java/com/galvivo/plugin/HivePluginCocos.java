/*
 * Cocos2d-x binding of HivePlugin. One instance, created as the class initializes, passes native
 * requests to executeNative and returns engine callbacks through JNI on the Cocos GL thread.
 * setCocos2dxActivity must run before callEngine or showAlertDialog, because both rely on the
 * stored activity.
 */
package com.galvivo.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

public class HivePluginCocos extends HivePlugin {

	/**
	 * This instance is built during class initialization, and its constructor calls a native
	 * method. The JNI library must therefore be loaded before the class is first used, or an
	 * UnsatisfiedLinkError follows.
	 */
	private static HivePluginCocos hivePluginCocosImpl = new HivePluginCocos();
	private Object cocos2dxActivity;

	public static HivePluginCocos getInstance() {
		return hivePluginCocosImpl;
	}

	public void setCocos2dxActivity(Object cocos2dxActivity) {
		this.cocos2dxActivity = cocos2dxActivity;
	}

	private HivePluginCocos() {
		jniInitEngine();
	}

	public static String callNative(final String jsonParamString) {
		return getInstance().executeNative(jsonParamString);

	}

	@Override
	public void callEngine(final String targetObject, final String jsonParamString) {

		Runnable runOnGLThread = new Runnable() {
			public void run() {
				jniCallEngine(targetObject, jsonParamString);
			}
		};

		// The runnable is handed to the activity's runOnGLThread through HivePlugin.invokeMethod,
		// so jniCallEngine runs on the renderer thread rather than on the caller's thread.
		HivePlugin.invokeMethod(cocos2dxActivity, "runOnGLThread", new Object[] { runOnGLThread });
	}

	public static void showAlertDialog(final String logMessage) {
		final String fMsg = logMessage == null ? "(null)" : logMessage;
		final HivePluginCocos instance = HivePluginCocos.getInstance();
		final Activity activity = (Activity) instance.cocos2dxActivity;
		// The dialog is posted to the main looper because Android views must be built on the UI
		// thread. A null message is shown as the text "(null)".
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setTitle("HIVE SDK Log Dialog").setMessage(fMsg).create().show();
			}
		});

		return;
	}

	private native void jniInitEngine();

	private native void jniCallEngine(String targetObject, String jsonParamString);

}
