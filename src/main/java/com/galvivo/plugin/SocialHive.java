/*
 * Bridges engine requests for Hive social features to the com.galvivo.SocialHive SDK class.
 * executeNative posts each recognized method to the UI thread of the recent HiveActivity. Every
 * method then decodes its arguments from jsonParam, calls the SDK with a listener, and returns ""
 * right away. Each listener merges the ResultAPI with jsonParam through HivePlugin.createResponse,
 * adds a payload such as profileList or socialBadge, and sends the string to callEngine with
 * targetObject. getFriends and showHiveDialog first validate an enum argument and stop before the
 * SDK call when it does not parse.
 */
package com.galvivo.plugin;

import android.util.Log;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK {@link com.galvivo.SocialHive} 클래스의 인터페이스 정의
 */
public class SocialHive {

    /**
     * Shared by every listener in this class. It is set once in the constructor and receives all
     * asynchronous replies.
     */
    private ICallEngine callEngine;

    public SocialHive(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * The profile calls here share one listener shape: a null list becomes an empty profileList
     * array, and each entry is written by its toJSON in list order.
     */
    public String getMyProfile(final String targetObject, final JSONObject jsonParam) {

        com.galvivo.SocialHive.getMyProfile(new com.galvivo.SocialHive.ProfileListener() {
            @Override
            public void onProfile(ResultAPI result, List<com.galvivo.SocialHive.ProfileHive> profileList) {

                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                JSONArray profileArray = new JSONArray();
                if (profileList != null) {
                    for (com.galvivo.SocialHive.ProfileHive profileHive : profileList) {
                        profileArray.put(profileHive.toJSON());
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

    public String setMyProfile(final String targetObject, final JSONObject jsonParam) {

        // optString returns "" when comment is absent, so the SDK is then called with an empty
        // comment rather than null.
        String comment = jsonParam.optString("comment");

        com.galvivo.SocialHive.setMyProfile(comment, new com.galvivo.SocialHive.ProfileListener() {
            @Override
            public void onProfile(ResultAPI result, List<com.galvivo.SocialHive.ProfileHive> profileList) {

                // The SDK answers setMyProfile with a profile list, which is reported the same way
                // as in getMyProfile.
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                JSONArray profileArray = new JSONArray();
                if (profileList != null) {
                    for (com.galvivo.SocialHive.ProfileHive profileHive : profileList) {
                        profileArray.put(profileHive.toJSON());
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

    public String getProfiles(final String targetObject, final JSONObject jsonParam) {

        JSONArray profileArray = new JSONArray();
        String[] vidList = null;

        try {
            // getJSONArray throws when vidList is missing or is not an array. The exception is
            // only printed, vidList stays null, and the SDK is still called with null.
            JSONArray vidListJsonArray = jsonParam.getJSONArray("vidList");
            // If getString throws partway through, the array keeps its full length with the later
            // slots left null. For example, three entries that fail at index 1 give [v0, null,
            // null], and that partial array reaches the SDK.
            vidList = new String[vidListJsonArray.length()];
            for (int i = 0; i < vidListJsonArray.length(); i++) {
                vidList[i] = vidListJsonArray.getString(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The SDK receives vidList exactly as parsed, whether complete, partial or null.
        com.galvivo.SocialHive.getProfiles(vidList, new com.galvivo.SocialHive.ProfileListener() {
            @Override
            public void onProfile(ResultAPI result, List<com.galvivo.SocialHive.ProfileHive> profileList) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                JSONArray profileArray = new JSONArray();
                if (profileList != null) {
                    for (com.galvivo.SocialHive.ProfileHive profileHive : profileList) {
                        profileArray.put(profileHive.toJSON());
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

    public String getFriends(final String targetObject, final JSONObject jsonParam) {

        String friendTypeString = jsonParam.optString("friendType");

        // Locale.US keeps the upper-casing independent of the device locale; under Turkish rules,
        // for example, "i" becomes a dotted capital. Enum valueOf throws IllegalArgumentException
        // for an empty or unknown name. It is caught here, and the engine gets -1 without an SDK
        // call.
        com.galvivo.SocialHive.FriendType friendType = HivePlugin.enumOrInvalid(com.galvivo.SocialHive.FriendType.class, friendTypeString.toUpperCase(Locale.US), callEngine, targetObject, jsonParam);
        // A null is the failure signal from enumOrInvalid. Returning here keeps getFriends from
        // reaching the SDK without a friend type.
        if (friendType == null) return "";

        com.galvivo.SocialHive.getFriends(friendType, new com.galvivo.SocialHive.ProfileListener() {
            @Override
            public void onProfile(ResultAPI result, List<com.galvivo.SocialHive.ProfileHive> profileList) {

                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

                JSONArray profileArray = new JSONArray();
                if (profileList != null) {
                    for (com.galvivo.SocialHive.ProfileHive profileHive : profileList) {
                        profileArray.put(profileHive.toJSON());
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

    public String sendMessage(final String targetObject, final JSONObject jsonParam) {

        // Stays null when messageContent is absent or is not a JSON object. The conversion is then
        // skipped and the SDK receives null directly.
        com.galvivo.SocialHive.MessageContent messageContent = null;

        JSONObject messageContentJson = jsonParam.optJSONObject("messageContent");
        if (messageContentJson != null) {
            messageContent = Android.fromJSON(messageContentJson, com.galvivo.SocialHive.MessageContent.class);
        }

        com.galvivo.SocialHive.sendMessage(messageContent, new com.galvivo.SocialHive.SendMessageListener() {
            @Override
            public void onSendMessage(ResultAPI result) {

                // Only the status is sent back, because sendMessage has no payload.
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

                final String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });
        return "";
    }


    public String sendInvitationMessage(final String targetObject, final JSONObject jsonParam) {

        // Invitations reuse the MessageContent type, read from inviteContents with the same null
        // rule as sendMessage.
        com.galvivo.SocialHive.MessageContent inviteContents = null;

        JSONObject inviteContentsJson = jsonParam.optJSONObject("inviteContents");
        if (inviteContentsJson != null) {
            inviteContents = Android.fromJSON(inviteContentsJson, com.galvivo.SocialHive.MessageContent.class);
        }

        com.galvivo.SocialHive.sendInvitationMessage(inviteContents, new com.galvivo.SocialHive.SendMessageListener() {
            @Override
            public void onSendMessage(ResultAPI result) {

                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

                final String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    public String showHiveDialog(final String targetObject, final JSONObject jsonParam) {

        // The same enum rule as in getFriends applies: a missing or unknown hiveDialogType is
        // caught, and the engine gets -1 without an SDK call. A missing vid becomes "".
        String hiveDialogTypeString = jsonParam.optString("hiveDialogType").toUpperCase(Locale.US);
        com.galvivo.SocialHive.HiveDialogType hiveDialogType = HivePlugin.enumOrInvalid(com.galvivo.SocialHive.HiveDialogType.class, hiveDialogTypeString, callEngine, targetObject, jsonParam);
        if (hiveDialogType == null) return "";
        String vid = jsonParam.optString("vid");

        // The listener reports only the status of the dialog, with no extra keys.
        com.galvivo.SocialHive.showHiveDialog(hiveDialogType, vid, new com.galvivo.SocialHive.ShowHiveDialogListener() {
            @Override
            public void onShowHiveDialog(ResultAPI result) {

                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

                final String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });
        return "";
    }

    public String getBadgeInfo(final String targetObject, final JSONObject jsonParam) {

        com.galvivo.SocialHive.getBadgeInfo(new com.galvivo.SocialHive.SocialBadgeListener() {
            @Override
            public void onSocialBadge(ResultAPI result, com.galvivo.SocialHive.SocialBadge socialBadge) {

                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                // A null badge leaves the socialBadge key out entirely rather than writing an
                // empty object, so readers must check whether the key exists.
                if (socialBadge != null) {
                    try {
                        resJsonParam.put("socialBadge", socialBadge.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    /**
     * Unlike SocialFacebook, this class has no synchronous method. Every recognized call is posted
     * to the UI thread, and the return value is always "".
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // Without a recent activity the request is only logged, and the engine never receives a
        // reply for it.
        if (HiveActivity.getRecentActivity() == null) {
            Log.e("Plugin", "HiveActivity.getRecentActivity() == null");
            com.galvivo.base.Logger.log("Plugin", "HiveActivity.getRecentActivity() == null");
        } else {
            HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Names must match exactly. Unknown names are dropped without a reply inside
                    // the posted Runnable.
                    if ("getMyProfile".equals(method)) {
                        getMyProfile(targetObject, jsonParam);
                    } else if ("setMyProfile".equals(method)) {
                        setMyProfile(targetObject, jsonParam);
                    } else if ("getProfiles".equals(method)) {
                        getProfiles(targetObject, jsonParam);
                    } else if ("getFriends".equals(method)) {
                        getFriends(targetObject, jsonParam);
                    } else if ("sendMessage".equals(method)) {
                        sendMessage(targetObject, jsonParam);
                    } else if ("sendInvitationMessage".equals(method)) {
                        sendInvitationMessage(targetObject, jsonParam);
                    } else if ("showHiveDialog".equals(method)) {
                        showHiveDialog(targetObject, jsonParam);
                    } else if ("getBadgeInfo".equals(method)) {
                        getBadgeInfo(targetObject, jsonParam);
                    }
                }
            });
        }
        return "";
    }
}
