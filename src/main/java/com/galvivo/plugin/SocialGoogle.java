/*
 * Bridges the engine's getMyProfile request to the com.galvivo.SocialGoogle SDK class.
 * executeNative posts the call to the UI thread of the recent HiveActivity and returns "". The SDK
 * listener then builds a JSON reply from the ResultAPI and jsonParam, adds the profiles under
 * profileList, and passes the string to callEngine with targetObject.
 */
package com.galvivo.plugin;

import android.util.Log;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK {@link com.galvivo.SocialGoogle} 클래스의 인터페이스 정의
 */
public class SocialGoogle {

    private ICallEngine callEngine;

    public SocialGoogle(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    public String getMyProfile(final String targetObject, final JSONObject jsonParam) {

        com.galvivo.SocialGoogle.getMyProfile(new com.galvivo.SocialGoogle.SocialProfileGoogleListener() {
            @Override
            public void onProfile(ResultAPI result, ArrayList<com.galvivo.SocialGoogle.ProfileGoogle> profileList) {

                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

                JSONArray jsonArray = new JSONArray();

                try {
                    // A null list gives an empty profileList. Null entries inside the list are
                    // skipped rather than serialized, so the array can be shorter than the SDK
                    // list: three entries with one null give two elements.
                    if (profileList != null) {
                        for (com.galvivo.SocialGoogle.ProfileGoogle profileGoogle : profileList) {
                            if (profileGoogle != null) {
                                jsonArray.put(profileGoogle.toJSON());
                            }
                        }
                    }

                    resJsonParam.put("profileList", jsonArray);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    /**
     * Only getMyProfile is recognized. Any other method, or a missing activity, produces no
     * callback, and the return value is always "".
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {

        if (HiveActivity.getRecentActivity() == null) {
            Log.e("Plugin", "HiveActivity.getRecentActivity() == null");
            com.galvivo.base.Logger.log("Plugin", "HiveActivity.getRecentActivity() == null");
        } else {
            HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if ("getMyProfile".equals(method)) {
                        getMyProfile(targetObject, jsonParam);
                    }
                }
            });
        }
        return "";
    }
}
