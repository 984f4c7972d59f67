/*
 * Holds constant strings shared by the SDK: a log tag and version.
 */
package com.galvivo;

public class Const {

	public static final String TAG = "HIVE";


	/**
	 * Configuration.getHiveSDKVersion returns this value unchanged.
	 */
	public static final String HIVE_SDK_VERSION 					= "4.4.1";

}
