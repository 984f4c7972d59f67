/*
 * Static entry point for analytics. Each call logs its arguments, gets the AnalyticsImpl
 * singleton, forwards the call, and then writes an empty completion log entry. Tracker and
 * TrackingType are plain data types that describe a tracking provider, its keys and a
 * string-to-string event map.
 */
package com.galvivo;

import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.impl.AnalyticsImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Analytics {
    public static final String TAG = Analytics.class.getSimpleName();

    public static class Tracker extends DataModel {
        public TrackingType trackingType;
        public String name;
        public String id;
        public String key;
        public Boolean disableAdvertisementOptimize;
        /**
         * Starts as an empty map so callers can add entries without a null check. Neither
         * constructor replaces it.
         */
        public Map<String, String> trackerEvents = new HashMap<>();

        public Tracker() {
        }

        public Tracker(TrackingType trackingType, String name, String id, String key) {
            this.trackingType = trackingType;
            this.name = name;
            this.id = id;
            this.key = key;
        }
    }

    public enum TrackingType {
        PARTYTRACK("Partytrack"),
        ADJUST("Adjust"),
        TUNE("Tune");
        
        private String value;

        TrackingType(String value) {
            this.value = value;
        }

        /**
         * Returns the display label given to the constant, such as ADJUST giving "Adjust".
         * setEnableTracker uses this label in its log line.
         */
        public String getValue() {
            return this.value;
        }
    }

    public static void sendAnalyticsLog(Map<String, Object> logData) {
        Logger.apiCalledLog(TAG, String.format("logData = %s", logData));
        AnalyticsImpl analyticsImpl = AnalyticsImpl.getInstance();
        analyticsImpl.sendAnalyticsLog(logData);
        // Written after the implementation returns, so a missing completion entry means the
        // delegated call threw.
        Logger.apiCalledLog(TAG, "");
    }

    public static void sendAnalyticsLog(JSONObject joLogData) {
        Logger.apiCalledLog(TAG, String.format("logData = %s", joLogData));
        AnalyticsImpl analyticsImpl = AnalyticsImpl.getInstance();
        analyticsImpl.sendAnalyticsLog(joLogData);
        Logger.apiCalledLog(TAG, "");
    }

    public static void setEnableTracker(TrackingType trackingType, Boolean isEnable) {
        // getValue is called before anything is delegated, so a null trackingType throws
        // NullPointerException here and AnalyticsImpl is never reached.
        Logger.apiCalledLog(TAG, String.format("trackingType = %s, isEnable = %b", trackingType.getValue(), isEnable));
        AnalyticsImpl analyticsImpl = AnalyticsImpl.getInstance();
        analyticsImpl.setEnableTracker(trackingType, isEnable);
        Logger.apiCalledLog(TAG, "");
    }

    public static void sendEvent(String event) {
        Logger.apiCalledLog(TAG, String.format("event = %s", event));
        AnalyticsImpl analyticsImpl = AnalyticsImpl.getInstance();
        analyticsImpl.sendEvent(event);
        Logger.apiCalledLog(TAG, "");
    }

    /**
     * Sends the tutorial-complete event string through sendEvent, so it gets the same logging and
     * delegation as any other event.
     */
    public static void sendTutorialComplete() {
        sendEvent(AnalyticsImpl.AnalyticsDefineEvent.TUTORIAL_COMPLETE.getValue());
    }
}
