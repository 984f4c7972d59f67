/*
 * Exposes the base logger's settings and log calls to the engine. The getters put one value into a
 * HivePlugin.createResponse reply keyed by the getter's own name and return it as a string. Each
 * setter reads a key named after itself from jsonParam and passes the value to
 * com.galvivo.base.Logger. The log methods write each message twice, once to the base logger and
 * once to Android's Log.
 */
package com.galvivo.plugin;

import android.util.Log;

import org.json.JSONObject;

/**
 * Engine-facing wrapper for com.galvivo.base.Logger. Unlike the IAPV4 bridge, getters answer
 * synchronously through the return value and never use callEngine.
 */
public class Logger {

    private ICallEngine callEngine;

    public Logger(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    public String getLogUserId(final String targetObject, final JSONObject jsonParam) {
        // null is passed as the result because no call was made that could fail. The put is
        // guarded, so a failure still returns the reply, just without the key.
        JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
        try {
            resJsonParam.put("getLogUserId", com.galvivo.base.Logger.getLogUserId());
        } catch (Exception e) {
            // nothing
        }
        return resJsonParam.toString();
    }

    public String setLogUserId(final String targetObject, final JSONObject jsonParam) {
        // A missing key yields "", which is stored as the user id rather than being ignored.
        String logUserId = jsonParam.optString("setLogUserId");
        com.galvivo.base.Logger.setLogUserId(logUserId);
        return "";
    }

    public String isRemoteLogging(final String targetObject, final JSONObject jsonParam) {
        JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
        try {
            resJsonParam.put("isRemoteLogging", com.galvivo.base.Logger.isRemoteLogging());
        } catch (Exception e) {
            // nothing
        }
        return resJsonParam.toString();
    }

    public String setIsRemoteLogging(final String targetObject, final JSONObject jsonParam) {
        // With the default false, a missing or non-boolean value turns remote logging off, so
        // callers must always send the value they want.
        Boolean isRemoteLogging = jsonParam.optBoolean("setIsRemoteLogging", false);
        com.galvivo.base.Logger.setIsRemoteLogging(isRemoteLogging);
        return "";
    }

    public String isRemoteDetailLogging(final String targetObject, final JSONObject jsonParam) {
        JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
        try {
            resJsonParam.put("isRemoteDetailLogging", com.galvivo.base.Logger.isRemoteDetailLogging());
        } catch (Exception e) {
            // nothing
        }
        return resJsonParam.toString();
    }

    public String setIsRemoteDetailLogging(final String targetObject, final JSONObject jsonParam) {
        // The same rule applies here: an absent key switches detail logging off.
        Boolean isRemoteDetailLogging = jsonParam.optBoolean("setIsRemoteDetailLogging", false);
        com.galvivo.base.Logger.setIsRemoteDetailLogging(isRemoteDetailLogging);
        return "";
    }

    public String isToast(final String targetObject, final JSONObject jsonParam) {
        JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
        try {
            resJsonParam.put("isToast", false);
        } catch (Exception e) {
            // nothing
        }
        return resJsonParam.toString();
    }

    public String setIsToast(final String targetObject, final JSONObject jsonParam) {
        Boolean isToast = jsonParam.optBoolean("setIsToast", false);
        return "";
    }

    /**
     * log and d both copy the message to Log.d locally; they differ only in which base Logger
     * method receives it.
     */
    public String log(final String targetObject, final JSONObject jsonParam) {
        String tag = jsonParam.optString("tag");
        String msg = jsonParam.optString("msg");
        com.galvivo.base.Logger.log(tag, msg);
        Log.d(tag, msg);
        return "";
    }

    public String d(final String targetObject, final JSONObject jsonParam) {
        String tag = jsonParam.optString("tag");
        String msg = jsonParam.optString("msg");
        com.galvivo.base.Logger.d(tag, msg);
        Log.d(tag, msg);
        return "";
    }

    public String i(final String targetObject, final JSONObject jsonParam) {
        String tag = jsonParam.optString("tag");
        String msg = jsonParam.optString("msg");
        com.galvivo.base.Logger.i(tag, msg);
        Log.i(tag, msg);
        return "";
    }

    public String w(final String targetObject, final JSONObject jsonParam) {
        String tag = jsonParam.optString("tag");
        String msg = jsonParam.optString("msg");
        com.galvivo.base.Logger.w(tag, msg);
        Log.w(tag, msg);
        return "";
    }

    /**
     * Missing tag or msg keys become "", and that value goes to both loggers.
     */
    public String e(final String targetObject, final JSONObject jsonParam) {
        String tag = jsonParam.optString("tag");
        String msg = jsonParam.optString("msg");
        com.galvivo.base.Logger.e(tag, msg);
        Log.e(tag, msg);
        return "";
    }
}
