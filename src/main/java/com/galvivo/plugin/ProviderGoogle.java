/*
 * Forwards engine requests for achievements and leaderboards to com.galvivo.ProviderGoogle.
 * executeNative runs the reveal, unlock, increment and submit-score calls directly on the calling
 * thread; these return an empty string and send no callback. The two show calls are posted to the
 * UI thread of the most recent activity and answer later through callEngine with a response that
 * createResponse builds from the ResultAPI and jsonParam. callEngine, fixed at construction, is
 * the only state.
 */
package com.galvivo.plugin;

import android.app.Activity;
import android.util.Log;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.ProviderGoogle.GoogleAchievementsListener;
import com.galvivo.ProviderGoogle.GoogleLeaderboardsListener;
import com.galvivo.base.Logger;

import org.json.JSONObject;

/**
 * Forwards engine calls to com.galvivo.ProviderGoogle. Only the show methods report back through
 * callEngine.
 */
public class ProviderGoogle {
    private ICallEngine callEngine;

    //----------------------------------------------------------------------------------------------
    // constructor 생성자
    //----------------------------------------------------------------------------------------------
    public ProviderGoogle(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    //----------------------------------------------------------------------------------------------
    // function 함수
    //----------------------------------------------------------------------------------------------

    // 네이티브 메서드 호출 분기
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        String jsonResult = "";

        // Each of these four methods returns "", so jsonResult stays empty whichever branch runs.
        if ("achievementsReveal".equals(method)) {
            jsonResult = achievementsReveal(targetObject, jsonParam);
        }
        else if ("achievementsUnlock".equals(method)) {
            jsonResult = achievementsUnlock(targetObject, jsonParam);
        }
        else if ("achievementsIncrement".equals(method)) {
            jsonResult = achievementsIncrement(targetObject, jsonParam);
        }
        else if ("leaderboardsSubmitScore".equals(method)) {
            jsonResult = leaderboardsSubmitScore(targetObject, jsonParam);
        }
        else {
            // Only the show requests reach this point. With no recent activity they are logged and
            // dropped, and targetObject receives no reply.
            Activity activity = HiveActivity.getRecentActivity();
            if (activity == null) {
                Log.e("Plugin", "HiveActivity.getRecentActivity() == null");
                Logger.log("Plugin", "HiveActivity.getRecentActivity() == null");
            }
            else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any other name posts a block that does nothing.
                        if ("showAchievements".equals(method)) {
                            showAchievements(targetObject, jsonParam);
                        }
                        else if ("showLeaderboards".equals(method)) {
                            showLeaderboards(targetObject, jsonParam);
                        }
                    }
                });
            }

        }

        return jsonResult;
    }

    // background works
    public String achievementsReveal(final String targetObject, final JSONObject jsonParam) {
        // 업적 key
        String achievmentId = jsonParam.optString("achievmentId");
        // A missing achievmentId key gives an empty string, which is passed to the SDK unchanged.
        com.galvivo.ProviderGoogle.achievementsReveal(achievmentId);
        return "";
    }

    // background works
    public String achievementsUnlock(final String targetObject, final JSONObject jsonParam) {
        // 업적 key
        String achievmentId = jsonParam.optString("achievmentId");
        com.galvivo.ProviderGoogle.achievementsUnlock(achievmentId);
        return "";
    }

    // background works
    public String achievementsIncrement(final String targetObject, final JSONObject jsonParam) {
        // 업적 key
        String incrementalAchievmentId = jsonParam.optString("incrementalAchievmentId");
        // 올릴 업적 진행 숫자
        int value = jsonParam.optInt("value");

        // optInt yields 0 when value is missing or not numeric, so the SDK is then asked to
        // increment by 0.
        com.galvivo.ProviderGoogle.achievementsIncrement(incrementalAchievmentId, value);
        return "";
    }

    // foreground works
    public String showAchievements(final String targetObject, final JSONObject jsonParam) {

        com.galvivo.ProviderGoogle.showAchievements(new GoogleAchievementsListener() {
            @Override
            public void onAchievementsResult(ResultAPI result) {
                // Only the ResultAPI is reported; no achievement data is added to the response.
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    // background works
    public String leaderboardsSubmitScore(final String targetObject, final JSONObject jsonParam) {

        // 리더보드 key
        String leaderboardId = jsonParam.optString("leaderboardId");

        // 리더보드 key 에 해당하는 값
        Long score = jsonParam.optLong("score");

        // optLong gives 0 for a missing or non-numeric score, which is boxed into a Long before
        // the call.
        com.galvivo.ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score);
        return "";
    }

    // foreground works
    public String showLeaderboards(final String targetObject, final JSONObject jsonParam) {

        com.galvivo.ProviderGoogle.showLeaderboards(new GoogleLeaderboardsListener() {
            @Override
            public void onLeaderboardsResult(ResultAPI result) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }
}
