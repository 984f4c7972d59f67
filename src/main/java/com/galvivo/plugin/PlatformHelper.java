/*
 * Lets the engine share text or media files through com.galvivo.PlatformHelper. executeNative runs
 * the chosen share on the UI thread of the most recent HiveActivity. The share's Boolean outcome
 * is turned into a ResultAPI, wrapped by HivePlugin.createResponse together with isSuccess, and
 * sent to callEngine under targetObject. Both share methods return "" at once, and the reply
 * arrives only through the listener.
 */
package com.galvivo.plugin;

import android.util.Log;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformHelper {

    private ICallEngine callEngine;

    public PlatformHelper(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    public String shareText(final String targetObject, final JSONObject jsonParam) {
        String text = jsonParam.optString("text");
        com.galvivo.PlatformHelper.shareText(text, new com.galvivo.PlatformHelper.PlatformHelperListener() {
            @Override
            public void onShare(Boolean isSuccess) {
                ResultAPI result;
                // The listener reports only a Boolean, so a ResultAPI is made up for
                // createResponse: the default constructor on success, and code -99 with an empty
                // message on failure.
                if (isSuccess) {
                    result = new ResultAPI();  // 예외처리용 더미 코드
                } else {
                    result = new ResultAPI(-99, "");  // 예외처리용 더미 코드
                }
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                try {
                    resJsonParam.put("isSuccess", isSuccess);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });
        return "";
    }

    public String shareMedia(final String targetObject, final JSONObject jsonParam) {
        JSONArray path = new JSONArray();
        // Stays null if paths is missing or not an array, and shareMedia then receives null.
        String[] pathList = null;

        try {
            JSONArray pathListJsonArray = jsonParam.getJSONArray("paths");

            // The array is sized to the whole JSON array first, so if reading stops at some
            // element, that slot and every later one stay null.
            pathList = new String[pathListJsonArray.length()];
            for (int i = 0; i < pathListJsonArray.length(); i++) {
                pathList[i] = pathListJsonArray.getString(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String text = jsonParam.optString("text");
        com.galvivo.PlatformHelper.shareMedia(pathList, text, new com.galvivo.PlatformHelper.PlatformHelperListener() {
            @Override
            public void onShare(Boolean isSuccess) {
                ResultAPI result;
                // Same mapping as in shareText: true gives a default ResultAPI and false gives
                // code -99.
                if (isSuccess) {
                    result = new ResultAPI();  // 예외처리용 더미 코드
                } else {
                    result = new ResultAPI(-99, "");  // 예외처리용 더미 코드
                }
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                try {
                    resJsonParam.put("isSuccess", isSuccess);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });
        return "";
    }

    /**
     * Works like the IAPV4 bridge: unknown names are ignored, and with no recent activity the call
     * is only logged and no reply is sent.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        if (HiveActivity.getRecentActivity() == null) {
            Log.e("Plugin", "HiveActivity.getRecentActivity() == null");
            com.galvivo.base.Logger.log("Plugin", "HiveActivity.getRecentActivity() == null");
        } else {
            HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("shareText".equals(method)) {
                        shareText(targetObject, jsonParam);
                    } else if ("shareMedia".equals(method)) {
                        shareMedia(targetObject, jsonParam);
                    }
                }
            });
        }

        return "";
    }
}
