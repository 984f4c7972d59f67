/*
 * Passes engine calls through to the static com.galvivo.Analytics API. Each method reads its
 * arguments from jsonParam by key, calls the matching static method, and returns "" at once. None
 * of them sends a reply through the engine.
 */
package com.galvivo.plugin;

import org.json.JSONObject;

public class Analytics {
	private ICallEngine callEngine;

	public Analytics(ICallEngine callEngine) {
		this.callEngine = callEngine;
	}

	public String sendAnalyticsLog(String targetObject, JSONObject jsonParam) {
    	// optJSONObject gives null when "logData" is missing or is not an object.
    	JSONObject logData = jsonParam.optJSONObject("logData");//logData
		
		com.galvivo.Analytics.sendAnalyticsLog(logData);
		
        return "";
    }

	public String setEnableTracker(String targetObject, JSONObject jsonParam) {
    	String trackingTypeParam = jsonParam.optString("trackingType");//trackingType
		// valueOf needs an exact, case-sensitive constant name. An empty or unknown trackingType
		// throws IllegalArgumentException out of this method.
		com.galvivo.Analytics.TrackingType trackingType = com.galvivo.Analytics.TrackingType.valueOf(trackingTypeParam);
    	// A missing "isEnable" reads as false.
    	Boolean isEnable = jsonParam.optBoolean("isEnable");//isEnable
		
		com.galvivo.Analytics.setEnableTracker(trackingType, isEnable);
		
        return "";
    }

	public String sendEvent(String targetObject, JSONObject jsonParam) {
    	String eventName = jsonParam.optString("eventName");//eventName
		
		com.galvivo.Analytics.sendEvent(eventName);
		
        return "";
    }
}
