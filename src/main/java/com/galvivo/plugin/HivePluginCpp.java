/*
 * Plain C++ binding of HivePlugin. One instance, built as the class initializes, passes native
 * requests to executeNative and hands engine callbacks straight to JNI. The stored activity is
 * used only to anchor the log dialog.
 */
package com.galvivo.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

public class HivePluginCpp extends HivePlugin {

	/**
	 * The constructor's native call runs during class initialization, so the JNI library must
	 * already be loaded when this class is first touched.
	 */
	private static HivePluginCpp hivePluginCppImpl = new HivePluginCpp();

	private Object activity;

	public static HivePluginCpp getInstance() {
		return hivePluginCppImpl;
	}

	public void setActivity(Object activity){
		this.activity=activity;
	}

	private HivePluginCpp() {
		jniInitEngine();
	}

	public static String callNative(final String jsonParamString) {
		return getInstance().executeNative(jsonParamString);

	}

	@Override
	public void callEngine(final String targetObject, final String jsonParamString) {
		// There is no thread switch here, unlike the Cocos binding, so the JNI callback runs on
		// whichever thread calls callEngine.
		jniCallEngine(targetObject, jsonParamString);
	}

	public static void showAlertDialog(final String logMessage) {
		final String fMsg = logMessage == null ? "(null)" : logMessage;
		HivePluginCpp instance = HivePluginCpp.getInstance();
		final Activity activity = (Activity) instance.activity;
		// The dialog is posted to the main looper because dialogs must be shown on the UI thread,
		// and a null message appears as "(null)".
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
