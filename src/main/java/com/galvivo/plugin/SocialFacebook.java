/*
 * Bridges engine requests for Facebook features to the com.galvivo.SocialFacebook SDK class and
 * returns results as JSON strings. executeNative is the entry point. It answers isLogin
 * synchronously on the caller's thread and posts every other recognized method to the UI thread of
 * the recent HiveActivity. Each posted method builds its SDK argument from jsonParam, calls the
 * SDK with a listener, and returns "" at once. Later the listener merges the ResultAPI with
 * jsonParam through HivePlugin.createResponse, adds any list payload, and hands the string to
 * callEngine along with the caller's targetObject.
 */
package com.galvivo.plugin;

import android.util.Log;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK {@link com.galvivo.SocialFacebook} 클래스의 인터페이스 정의
 */
public class SocialFacebook {

    /**
     * Receives every asynchronous reply from this class. It is set once in the constructor and
     * shared by all the listeners created here.
     */
    private ICallEngine callEngine;

    public SocialFacebook(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * The return value is always "" because the answer arrives later through callEngine, with the
     * profiles under profileList.
     */
    public String getMyProfile(final String targetObject, final JSONObject jsonParam) {

        com.galvivo.SocialFacebook.getMyProfile(new com.galvivo.SocialFacebook.ProfileListener() {
            @Override
            public void onProfile(ResultAPI result, List<com.galvivo.SocialFacebook.ProfileFacebook> profileList) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                JSONArray profileArray = new JSONArray();
                // A null list from the SDK still yields profileList as an empty array, so the key
                // is present whenever the put succeeds.
                if (profileList != null) {
                    for (com.galvivo.SocialFacebook.ProfileFacebook profile : profileList) {
                        // Each profile is serialized by its own toJSON, and the order of the SDK
                        // list is kept.
                        profileArray.put(profile.toJSON());
                    }
                }
                try {
                    resJsonParam.put("profileList", profileArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String resJsonParamString = resJsonParam.toString();
                // targetObject is passed back unchanged together with the reply string.
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });
        return "";
    }

    /**
     * Follows the same flow as getMyProfile but goes through the SDK getFriends call, and the
     * reply has the same profileList shape.
     */
    public String getFriends(final String targetObject, final JSONObject jsonParam) {

        com.galvivo.SocialFacebook.getFriends(new com.galvivo.SocialFacebook.ProfileListener() {
            @Override
            public void onProfile(ResultAPI result, List<com.galvivo.SocialFacebook.ProfileFacebook> profileList) {

                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                JSONArray profileArray = new JSONArray();
                if (profileList != null) {
                    for (com.galvivo.SocialFacebook.ProfileFacebook profileFacebook : profileList) {
                        profileArray.put(profileFacebook.toJSON());
                    }
                }
                try {
                    resJsonParam.put("profileList", profileArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String resJsonParamString = resJsonParam.toString();

                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });
        return "";
    }

    public String sendMessageFacebook(final String targetObject, final JSONObject jsonParam) {

        // optJSONObject yields null when messageContents is missing or is not a JSON object, and
        // that value is passed straight to Android.fromJSON.
        JSONObject jsonMessageContents = jsonParam.optJSONObject("messageContents");
        com.galvivo.SocialFacebook.SocialFacebookMessage socialFacebookMessage = Android.fromJSON(jsonMessageContents, com.galvivo.SocialFacebook.SocialFacebookMessage.class);

        com.galvivo.SocialFacebook.sendMessageFacebook(socialFacebookMessage, new com.galvivo.SocialFacebook.SendMessageFacebookListener() {
            @Override
            public void onSendMessageFacebook(ResultAPI result) {

                // Only the status built from the ResultAPI is reported, and no payload key is
                // added.
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                final String resJsonParamString = resJsonParam.toString();

                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });
        return "";
    }

    public String showInvitationDialog(final String targetObject, final JSONObject jsonParam) {

        // Invitation contents are read from inviteContents and converted to the same
        // SocialFacebookMessage type that the message path uses.
        JSONObject inviteContentsJson = jsonParam.optJSONObject("inviteContents");
        com.galvivo.SocialFacebook.SocialFacebookMessage socialFacebookMessage = Android.fromJSON(inviteContentsJson, com.galvivo.SocialFacebook.SocialFacebookMessage.class);

        com.galvivo.SocialFacebook.showInvitationDialog(socialFacebookMessage, new com.galvivo.SocialFacebook.ShowInvitationDialogListener() {
            @Override
            public void onShowInvitationDialog(ResultAPI result, List<String> invitedUserList) {

                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                JSONArray invitedUserArray = new JSONArray();
                // Invited user strings are copied as they are. A null list becomes an empty
                // invitedUserList array.
                if (invitedUserList != null) {
                    for (String invitedUser : invitedUserList) {
                        invitedUserArray.put(invitedUser);
                    }
                }
                try {
                    resJsonParam.put("invitedUserList", invitedUserArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String resJsonParamString = resJsonParam.toString();

                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });
        return "";
    }

    public String postFacebook(final String targetObject, final JSONObject jsonParam) {

        // Post contents come from postContents and map onto SocialFacebookPostContents. As in the
        // message path, a missing key hands null to the conversion.
        JSONObject postContentsJson = jsonParam.optJSONObject("postContents");
        com.galvivo.SocialFacebook.SocialFacebookPostContents socialFacebookPostContents = Android.fromJSON(postContentsJson, com.galvivo.SocialFacebook.SocialFacebookPostContents.class);
        com.galvivo.SocialFacebook.postFacebook(socialFacebookPostContents, new com.galvivo.SocialFacebook.PostFacebookListener() {
            @Override
            public void onPostFacebook(ResultAPI result) {

                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                final String resJsonParamString = resJsonParam.toString();

                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }


    /**
     * Answers synchronously, so the returned string itself carries the result and callEngine is
     * not used.
     */
    public String isLogin(final String targetObject, final JSONObject jsonParam) {

        // createResponse gets a null ResultAPI because no SDK callback produced one here.
        JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);

        try {
            // If isLogin throws, the exception is swallowed and the reply goes out without the
            // isLogin key. A missing key therefore means the check failed.
            boolean isLogin = com.galvivo.SocialFacebook.isLogin();
            resJsonParam.put("isLogin", isLogin);
        } catch (Exception ignored) {
        }
        return resJsonParam.toString();
    }

    /**
     * Returns the isLogin JSON for that method and "" for every other method, whose results come
     * later through callEngine.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        String response = "";
        if ("isLogin".equals(method)) {
            response = isLogin(targetObject, jsonParam);
        } else {
            // With no recent activity the request is only logged. The engine receives no reply,
            // and the request is not retried.
            if (HiveActivity.getRecentActivity() == null) {
                Log.e("Plugin", "HiveActivity.getRecentActivity() == null");
                com.galvivo.base.Logger.log("Plugin", "HiveActivity.getRecentActivity() == null");
            } else {
                // 나머지 호출은 UI 스레드에서 실행되고 결과는 callEngine으로 전달된다
                HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Method names match exactly and are case-sensitive. An unknown name falls
                        // through every branch and is ignored without a reply.
                        if ("getMyProfile".equals(method)) {
                            getMyProfile(targetObject, jsonParam);
                        } else if ("getFriends".equals(method)) {
                            getFriends(targetObject, jsonParam);
                        } else if ("sendMessageFacebook".equals(method)) {
                            sendMessageFacebook(targetObject, jsonParam);
                        } else if ("showInvitationDialog".equals(method)) {
                            showInvitationDialog(targetObject, jsonParam);
                        } else if ("postFacebook".equals(method)) {
                            postFacebook(targetObject, jsonParam);
                        }
                    }
                });
            }
        }
        return response;
    }

}
