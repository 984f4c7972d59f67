/*
 * Forwards engine push requests to com.galvivo.Push. executeNative posts every method to the UI
 * thread of the most recent activity and always returns an empty string. The register, get and set
 * methods reply through listeners: each builds a response with createResponse from the ResultAPI
 * and jsonParam, and attaches the push object the SDK hands back when it is non-null.
 * unregisterLocalPush sends nothing back. callEngine, fixed at construction, is the only shared
 * state.
 */
package com.galvivo.plugin;

import android.app.Activity;
import android.util.Log;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.Push.LocalPush;
import com.galvivo.Push.LocalPushListener;
import com.galvivo.Push.RemotePush;
import com.galvivo.Push.RemotePushListener;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards engine push requests to com.galvivo.Push. Results go back as JSON strings to targetObject
 * through callEngine.
 */
public class Push {
    private ICallEngine callEngine;

    //----------------------------------------------------------------------------------------------
    // constructor 생성자
    //----------------------------------------------------------------------------------------------
    public Push(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    //----------------------------------------------------------------------------------------------
    // function 함수
    //----------------------------------------------------------------------------------------------

    // 네이티브 메서드 호출 분기
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        String jsonResult = "";

        Activity activity = HiveActivity.getRecentActivity();
        // With no activity, no SDK call is made and no listener is registered, so targetObject
        // gets no reply.
        if (activity == null) {
            Log.e("Plugin", "HiveActivity.getRecentActivity() == null");
            Logger.log("Plugin", "HiveActivity.getRecentActivity() == null");
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Names other than these four post a block that does nothing.
                    if ("registerLocalPush".equals(method)) {
                        registerLocalPush(targetObject, jsonParam);
                    }
                    else if ("unregisterLocalPush".equals(method)) {
                        unregisterLocalPush(targetObject, jsonParam);
                    }
                    else if ("getRemotePush".equals(method)) {
                        getRemotePush(targetObject, jsonParam);
                    }
                    else if ("setRemotePush".equals(method)) {
                        setRemotePush(targetObject, jsonParam);
                    }
                }
            });
        }

        return jsonResult;
    }

    // 로컬 푸시 등록
    public String registerLocalPush(final String targetObject, final JSONObject jsonParam) {
        LocalPush localPush = null;
        // optJSONObject returns null for a missing or non-object value, so the SDK then receives a
        // null LocalPush.
        JSONObject localPushJson = jsonParam.optJSONObject("localPush");
        if (localPushJson != null) {
            localPush = Android.fromJSON(localPushJson, LocalPush.class);
        }

        // The listener's own localPush parameter shadows the local variable above, so the response
        // carries the object the SDK reports, not the one parsed here.
        com.galvivo.Push.registerLocalPush(localPush, new LocalPushListener() {
            @Override
            public void onRegisterLocalPush(ResultAPI result, LocalPush localPush) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

                if (localPush != null) {
                    try {
                        resJsonParam.put("localPush", localPush.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });
        return "";
    }

    // 등록한 로컬 푸시 취소
    public String unregisterLocalPush(final String targetObject, final JSONObject jsonParam) {
        // optInt gives 0 when noticeID is missing or not numeric, and 0 is then passed to the SDK;
        // this call sends no callback.
        Integer noticeId = jsonParam.optInt("noticeID");
        com.galvivo.Push.unregisterLocalPush(noticeId);
        return "";
    }

    // 원격 푸시 설정 조회
    public String getRemotePush(final String targetObject, final JSONObject jsonParam) {

        // getRemotePush and setRemotePush produce the same reply shape: a remotePush key appears
        // only when the SDK returns a non-null object.
        com.galvivo.Push.getRemotePush(new RemotePushListener() {
            @Override
            public void onPushToken(ResultAPI result, RemotePush remotePush) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

                if (remotePush != null) {
                    try {
                        resJsonParam.put("remotePush", remotePush.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    // 원격 푸시 설정 지정
    public String setRemotePush(final String targetObject, final JSONObject jsonParam) {
        RemotePush remotePush = null;
        // A missing or non-object remotePush value leaves remotePush null, and null is what the
        // SDK receives.
        JSONObject remotePushJson = jsonParam.optJSONObject("remotePush");
        if (remotePushJson != null) {
            remotePush = Android.fromJSON(remotePushJson, RemotePush.class);
        }

        // As in registerLocalPush, the callback parameter shadows the parsed remotePush, so the
        // reply reflects the settings the SDK reports back.
        com.galvivo.Push.setRemotePush(remotePush, new RemotePushListener() {
            @Override
            public void onPushToken(ResultAPI result, RemotePush remotePush) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

                if (remotePush != null) {
                    try {
                        resJsonParam.put("remotePush", remotePush.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });
        return "";
    }
}
