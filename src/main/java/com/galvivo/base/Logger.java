/*
 * Every public method funnels into print, which checks ConfigurationImpl's use-log flag, replaces
 * a null tag with Const.TAG and a null message with "null", then picks the android.util.Log call
 * by level. The LOG level and any unknown level go out as info. print drops every Throwable, so
 * logging never throws to its caller. The api*Log helpers use getCallMethodName to put the calling
 * method's name into the line.
 */
package com.galvivo.base;

import android.util.Log;

import com.galvivo.Const;
import com.galvivo.impl.ConfigurationImpl;

/**
 * SDK log output. Every line goes to android.util.Log only while Configuration.getUseLog() is
 * true. The log user id and the remote-logging flags are only held here.
 */
public class Logger {
    private static volatile String logUserId = "";
    private static volatile boolean isRemoteLogging = false;
    private static volatile boolean isRemoteDetailLogging = false;

    /**
     * Matches none of the Log level constants, so print sends it to the default branch, Log.i.
     */
    private static final int LOG = 0;

    private static void print(int level, String tag, String msg) {
        try {
            // A null flag counts as off.
            if (!Boolean.TRUE.equals(ConfigurationImpl.getInstance().getUseLog())) {
                return;
            }
            if (tag == null) tag = Const.TAG;
            if (msg == null) msg = "null";
            switch (level) {
                case Log.VERBOSE: Log.v(tag, msg); break;
                case Log.DEBUG: Log.d(tag, msg); break;
                case Log.WARN: Log.w(tag, msg); break;
                case Log.ERROR: Log.e(tag, msg); break;
                default: Log.i(tag, msg); break;
            }
        } catch (Throwable ignore) {
        }
    }

    public static void v(String msg) { print(Log.VERBOSE, Const.TAG, msg); }
    public static void d(String msg) { print(Log.DEBUG, Const.TAG, msg); }
    public static void d(String tag, String msg) { print(Log.DEBUG, tag, msg); }
    public static void i(String msg) { print(Log.INFO, Const.TAG, msg); }
    public static void i(String tag, String msg) { print(Log.INFO, tag, msg); }
    public static void w(String msg) { print(Log.WARN, Const.TAG, msg); }
    public static void w(String tag, String msg) { print(Log.WARN, tag, msg); }
    public static void e(String msg) { print(Log.ERROR, Const.TAG, msg); }
    public static void e(String tag, String msg) { print(Log.ERROR, tag, msg); }
    public static void log(String msg) { print(LOG, Const.TAG, msg); }
    public static void log(String tag, String msg) { print(LOG, tag, msg); }

    public static void apiCalledLog(String tag, String msg) {
        // Depth 2 skips apiCalledLog itself, so a method signIn that calls apiCalledLog("AuthV4",
        // "x") logs "[AuthV4.signIn] called: x".
        print(LOG, tag, "[" + tag + "." + getCallMethodName(2) + "] called: " + msg);
    }

    public static void apiReturnLog(String tag, String msg) {
        print(LOG, tag, "[" + tag + "." + getCallMethodName(2) + "] return: " + msg);
    }

    public static void apiCallbackLog(String tag, String apiName, String msg) {
        print(LOG, tag, "[" + tag + "." + apiName + "] callback: " + msg);
    }

    /** depth 1 is the method that calls this one, 2 its caller, and so on; "" past the stack. */
    public static String getCallMethodName(int depth) {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Starts past the end so that, if the frame is not found, the method returns "".
            int index = stack.length;
            for (int i = 0; i < stack.length; i++) {
                // How many runtime frames sit above this method varies, so its frame is searched
                // for rather than taken at a fixed index.
                if (stack[i].getClassName().equals(Logger.class.getName()) && stack[i].getMethodName().equals("getCallMethodName")) {
                    index = i + depth;
                    break;
                }
            }
            return index < stack.length ? stack[index].getMethodName() : "";
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getLogUserId() {
        return logUserId;
    }

    public static void setLogUserId(String id) {
        // Null is stored as "" so getLogUserId never returns null.
        logUserId = id == null ? "" : id;
    }

    public static Boolean setIsRemoteLogging(Boolean use) {
        // Null counts as false; the stored value is returned.
        isRemoteLogging = Boolean.TRUE.equals(use);
        return isRemoteLogging;
    }

    public static Boolean isRemoteLogging() {
        return isRemoteLogging;
    }

    public static void setIsRemoteDetailLogging(Boolean on) {
        isRemoteDetailLogging = Boolean.TRUE.equals(on);
    }

    public static Boolean isRemoteDetailLogging() {
        return isRemoteDetailLogging;
    }
}
