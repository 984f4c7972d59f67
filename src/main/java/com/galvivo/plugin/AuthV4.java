/*
 * Bridges string-named calls from a game engine to the com.galvivo.AuthV4 library and returns
 * results as JSON text. executeNative is the entry point. isAutoSignIn and getPlayerInfo run at
 * once and return their JSON string. Every other method is posted to the UI thread of the current
 * HiveActivity and returns "" immediately. Those asynchronous methods each pass the library a
 * listener that starts a reply with HivePlugin.createResponse, using the library result and the
 * original request. The listener then adds converted payload fields and sends the string through
 * callEngine with the request's targetObject. The private helpers turn library objects into
 * JSONObjects and turn enums into int codes.
 */
package com.galvivo.plugin;

import android.util.Log;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthV4 {
    /**
     * The one outbound channel: every listener in this class delivers its JSON string through this
     * engine, addressed by the targetObject that came with the request.
     */
    private ICallEngine callEngine;

    /**
     * The engine is stored as given and used only inside listeners, so a null engine would surface
     * only when the first asynchronous reply is delivered.
     */
    public AuthV4(ICallEngine argCallEngine) {
        callEngine = argCallEngine;
    }

    /**
     * Returns "" at once; the outcome arrives later through callEngine, carrying isAutoSignIn, did
     * and providerTypeList next to the fields from createResponse.
     */
    public String setup(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.setup(new com.galvivo.AuthV4.AuthV4SetupListener() {
            @Override
            public void onAuthV4Setup(ResultAPI result, boolean isAutoSignIn, String did, ArrayList<com.galvivo.AuthV4.ProviderType> providerTypeList) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                // All three puts share one try block. If providerTypeList is null, the loop throws
                // and the exception is swallowed, so the reply still goes out with isAutoSignIn
                // and did but with no providerTypeList key.
                try {
                    resJsonParam.put("isAutoSignIn", isAutoSignIn);
                    resJsonParam.put("did", did);
                    JSONArray providerTypeListArray = new JSONArray();
                    for(com.galvivo.AuthV4.ProviderType providerType : providerTypeList) {
                        JSONObject providerTypeObject = new JSONObject();
                        // Each constant is stored as the enum object itself; org.json writes it
                        // with its string form when the array is serialized.
                        providerTypeListArray.put(providerType);
                    }
                    resJsonParam.put("providerTypeList", providerTypeListArray);
                }catch(Exception e){}

                // Serialization happens after the try, so a failed put above never stops the reply
                // from being delivered.
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    /**
     * Requires a providerType string in the request; for example, "google" selects GOOGLE. The
     * return value is always "", because the player info only ever arrives through the listener.
     */
    public String signIn(final String targetObject, final JSONObject jsonParam) {
        // ProviderType
        String providerTypeString = jsonParam.optString("providerType");
        // optString yields "" for a missing key, so this test turns an absent providerType into a
        // silent no-op, with no library call and no reply.
        if(!"".equals(providerTypeString) && providerTypeString != null) {
            // Locale.US keeps the case mapping independent of the device language. Under a Turkish
            // default locale, "weibo" would upper-case with a dotted İ and fail to match WEIBO.
            providerTypeString = providerTypeString.toUpperCase(Locale.US);
            if (!"".equals(providerTypeString) && providerTypeString != null) {
                // `valueOf` needs an exact constant name, so a lowercase name like "google" works
                // only after the upper-casing above. A name that matches no constant is skipped,
                // and no callback is sent.
                com.galvivo.AuthV4.ProviderType providerType = parseProviderType(providerTypeString);
                if (providerType == null) return "";
                // The listener is registered only after both checks and the parse succeed, so each
                // reply corresponds to a real sign-in attempt.
                com.galvivo.AuthV4.signIn(providerType, new com.galvivo.AuthV4.AuthV4SignInListener() {
                    @Override
                    public void onAuthV4SignIn(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                        JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                        // When the library passes a null playerInfo, playerInfoToJson yields an
                        // empty object, so the reply still has "playerInfo": {} rather than
                        // lacking the key.
                        JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                        try {
                            resJsonParam.put("playerInfo", playerInfoJson);
                        } catch (Exception e) {
                        }
                        String resJsonParamString = resJsonParam.toString();
                        callEngine.callEngine(targetObject, resJsonParamString);
                    }
                });
            }
        }

        return "";
    }

    public String signOut(final String targetObject, final JSONObject jsonParam) {
        // No request fields are read. The reply carries only what createResponse builds from the
        // result and the request.
        com.galvivo.AuthV4.signOut(new com.galvivo.AuthV4.AuthV4SignOutListener() {
            @Override
            public void onAuthV4SignOut(ResultAPI result) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    // ProviderType            String          Y
    public String connect(final String targetObject, final JSONObject jsonParam) {
        // ProviderType
        String providerTypeString = jsonParam.optString("providerType");
        // Same parsing rules as signIn: an absent key, or a name that matches no ProviderType
        // after upper-casing, ends the call with "" and registers no listener.
        if("".equals(providerTypeString) || providerTypeString == null) {}
        else {
            providerTypeString = providerTypeString.toUpperCase(Locale.US);
            if("".equals(providerTypeString) || providerTypeString == null) {}
            else {
                com.galvivo.AuthV4.ProviderType providerType = parseProviderType(providerTypeString);
                if (providerType == null) return "";
                com.galvivo.AuthV4.connect(providerType, new com.galvivo.AuthV4.AuthV4ConnectListener() {
                    @Override
                    public void onAuthV4Connect(ResultAPI result, com.galvivo.AuthV4.PlayerInfo conflictPlayer) {
                        JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                        // A null conflictPlayer still produces "conflictPlayer": {}, because the
                        // converter swallows the resulting NullPointerException.
                        JSONObject conflictPlayerJson = playerInfoToJson(conflictPlayer);
                        try {
                            resJsonParam.put("conflictPlayer", conflictPlayerJson);
                        } catch (Exception e) {
                        }

                        String resJsonParamString = resJsonParam.toString();
                        callEngine.callEngine(targetObject, resJsonParamString);
                    }
                });
            }
        }

        return "";
    }

    // ProviderType            String          Y
    public String disconnect(final String targetObject, final JSONObject jsonParam) {
        // ProviderType
        String providerTypeString = jsonParam.optString("providerType");
        // Validation matches connect. The reply carries only the createResponse fields, with no
        // payload of its own.
        if("".equals(providerTypeString) || providerTypeString == null) {}
        else {
            providerTypeString = providerTypeString.toUpperCase(Locale.US);
            if("".equals(providerTypeString) || providerTypeString == null) {}
            else {
                com.galvivo.AuthV4.ProviderType providerType = parseProviderType(providerTypeString);
                if (providerType == null) return "";
                com.galvivo.AuthV4.disconnect(providerType, new com.galvivo.AuthV4.AuthV4DisconnectListener() {
                    @Override
                    public void onAuthV4Disconnect(ResultAPI result) {
                        JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                        String resJsonParamString = resJsonParam.toString();
                        callEngine.callEngine(targetObject, resJsonParamString);
                    }
                });
            }
        }

        return "";
    }

    // SelectedPlayerId        long            Y
    public String selectConflict(final String targetObject, final JSONObject jsonParam) {
        // SelectedPlayerId
        long selectedPlayerId =  jsonParam.optLong("selectedPlayerId");
        // optLong gives 0 when selectedPlayerId is missing, and that 0 is passed to the library
        // unchanged. The reply uses the same playerInfo shape as signIn.
        com.galvivo.AuthV4.selectConflict(selectedPlayerId, new com.galvivo.AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                try {
                    resJsonParam.put("playerInfo", playerInfoJson);
                } catch (Exception e) {
                }

                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    public String isAutoSignIn(final String targetObject, final JSONObject jsonParam) {
        // Answered synchronously: the flag is read now and the JSON string is the return value, so
        // no engine callback follows.
        boolean isAutoSignIn = com.galvivo.AuthV4.isAutoSignIn();
        // No ResultAPI exists for this query, so createResponse receives null as the result.
        JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
        try {
            resJsonParam.put("isAutoSignIn", isAutoSignIn);
        } catch (Exception e) {}
        return resJsonParam.toString();
    }

    public String getPlayerInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.PlayerInfo playerInfo = com.galvivo.AuthV4.getPlayerInfo();
        JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
        // A null PlayerInfo from the library converts to {}, so the key is still present.
        JSONObject playerInfoJson = playerInfoToJson(playerInfo);
        try {
            // This synchronous reply stores the player under "getPlayerInfo", whereas the listener
            // replies use "playerInfo", so engine-side parsing must read this name here.
            resJsonParam.put("getPlayerInfo", playerInfoJson);
        }catch(Exception e){}
        return resJsonParam.toString();
    }

    // PlayerIdList List<Long>        Y
    public String getProfile(final String targetObject, final JSONObject jsonParam) {
        // PlayerIdList
        JSONArray playerIdListJsonArray = jsonParam.optJSONArray("playerIdList");
        // jsonToList turns the array into plain objects; the loop below needs each one to be a
        // String.
        List<Object> playerIdListObject = Android.jsonToList(playerIdListJsonArray);
        ArrayList<Long> playerIdList = new ArrayList<Long>();
        for(Object playerIdObject : playerIdListObject) {
            // Each id must arrive as decimal text; for example, "1024" becomes 1024L. A number
            // element fails the String cast, and text like "abc" throws NumberFormatException.
            // Either one leaves this method before the library is called.
            Long playerId = Long.parseLong((String)playerIdObject);
            playerIdList.add(playerId);
        }
        com.galvivo.AuthV4.getProfile(playerIdList, new com.galvivo.AuthV4.AuthV4GetProfileListener() {
            @Override
            public void onAuthV4GetProfile(ResultAPI result, ArrayList<com.galvivo.AuthV4.ProfileInfo> profileInfoList) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                JSONArray profileInfoListArray = new JSONArray();
                try {
                    // The loop sits inside the try, so a null profileInfoList drops the
                    // profileInfoList key entirely, while an empty list gives [].
                    for(com.galvivo.AuthV4.ProfileInfo profileInfo : profileInfoList) {
                        JSONObject profileInfoJson = profileInfoToJson(profileInfo);
                        profileInfoListArray.put(profileInfoJson);
                    }
                    resJsonParam.put("profileInfoList", profileInfoListArray);
                } catch (Exception e) {}

                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    public String showSignIn(final String targetObject, final JSONObject jsonParam) {
        // No provider is chosen here; the library's listener supplies the player, and the reply
        // has the same playerInfo shape as signIn, with {} when none comes back.
        com.galvivo.AuthV4.showSignIn(new com.galvivo.AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                try {
                    resJsonParam.put("playerInfo", playerInfoJson);
                }catch(Exception e){}
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    public String showConflictSelection(final String targetObject, final JSONObject jsonParam) {
        JSONObject currentPlayerJsonData = jsonParam.optJSONObject("currentPlayerData");
        JSONObject conflictPlayerJsonData = jsonParam.optJSONObject("conflictPlayerData");

        Map<String, Object> currentPlayerData = null;
        Map<String, Object> conflictPlayerData = null;

        // A missing object and an empty {} object both reach the library as null, never as an
        // empty map.
        if(currentPlayerJsonData != null && currentPlayerJsonData.length() > 0) {
            currentPlayerData = Android.jsonToMap(currentPlayerJsonData);
        }
        if(conflictPlayerJsonData != null && conflictPlayerJsonData.length() > 0) {
            conflictPlayerData = Android.jsonToMap(conflictPlayerJsonData);
        }

        // The outcome is reported in the same playerInfo shape as signIn.
        com.galvivo.AuthV4.showConflictSelection(currentPlayerData, conflictPlayerData, new com.galvivo.AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI result, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                JSONObject playerInfoJson = playerInfoToJson(playerInfo);
                try {
                    resJsonParam.put("playerInfo", playerInfoJson);
                }catch(Exception e){}
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    // PlayerId                long            Y
    public String showProfile(final String targetObject, final JSONObject jsonParam) {
        // PlayerId
        long playerId = jsonParam.optLong("playerId");
        // optLong yields 0 for a missing playerId, and that value goes to the library as is.
        com.galvivo.AuthV4.showProfile(playerId, new com.galvivo.AuthV4.AuthV4ShowProfileListener() {
            @Override
            public void onAuthV4ShowProfile(ResultAPI result) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    public String showCafe(final String targetObject, final JSONObject jsonParam) {
        // Takes no request fields. Like showInquiry, showTerms and showAdultConfirm below, its
        // reply holds only the createResponse fields.
        com.galvivo.AuthV4.showCafe(new com.galvivo.AuthV4.AuthV4ShowCafeListener() {
            @Override
            public void onAuthV4ShowCafe(ResultAPI result) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    public String showInquiry(final String targetObject, final JSONObject jsonParam) {
        // Same pattern as showCafe: one library call, one listener, and a reply with no extra
        // payload.
        com.galvivo.AuthV4.showInquiry(new com.galvivo.AuthV4.AuthV4ShowInquiryListener() {
            @Override
            public void onAuthV4ShowInquiry(ResultAPI result) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    public String showTerms(final String targetObject, final JSONObject jsonParam) {
        // Same pattern as showCafe, with no request fields read and no payload added.
        com.galvivo.AuthV4.showTerms(new com.galvivo.AuthV4.AuthV4ShowTermsListener() {
            @Override
            public void onAuthV4ShowTerms(ResultAPI result) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    public String showAdultConfirm(final String targetObject, final JSONObject jsonParam) {
        // Same pattern as showCafe; the listener forwards only the result.
        com.galvivo.AuthV4.showAdultConfirm(new com.galvivo.AuthV4.AuthV4AdultConfirmListener() {
            @Override
            public void onAuthV4AdultConfirm(ResultAPI result) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    // ProviderType            String          Y
    public String checkProvider(final String targetObject, final JSONObject jsonParam) {
        // ProviderType
        String providerTypeString = jsonParam.optString("providerType");
        // Validation matches connect: a missing or unknown provider name ends the call with "" and
        // no reply.
        if("".equals(providerTypeString) || providerTypeString == null) {}
        else {
            providerTypeString = providerTypeString.toUpperCase(Locale.US);
            if("".equals(providerTypeString) || providerTypeString == null) {}
            else {
                com.galvivo.AuthV4.ProviderType providerType = parseProviderType(providerTypeString);
                if (providerType == null) return "";
                com.galvivo.AuthV4.checkProvider(providerType, new com.galvivo.AuthV4.AuthV4CheckProviderListener() {
                    @Override
                    public void onDeviceProviderInfo(ResultAPI result, com.galvivo.AuthV4.ProviderInfo providerInfo) {
                        JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                        // providerInfoToJson returns {} for a null providerInfo, so the
                        // providerInfo key is always written.
                        JSONObject providerInfoJson = providerInfoToJson(providerInfo);
                        try {
                            resJsonParam.put("providerInfo", providerInfoJson);
                        }catch(Exception e){}
                        String resJsonParamString = resJsonParam.toString();
                        callEngine.callEngine(targetObject, resJsonParamString);
                    }
                });
            }
        }

        return "";
    }

    public String checkMaintenance(final String targetObject, final JSONObject jsonParam) {
        // showMaintenance
        Boolean isShow = jsonParam.optBoolean("isShow");
        com.galvivo.AuthV4.checkMaintenance(isShow, new com.galvivo.AuthV4.AuthV4MaintenanceListener() {
            @Override
            public void onAuthV4Maintenance(ResultAPI result, ArrayList<com.galvivo.AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                try {
                    JSONArray maintenanceInfoListArray = new JSONArray();
                    // A null list throws inside the try and leaves the reply without the array.
                    // Each item is converted with its action mapped to an int code.
                    for(com.galvivo.AuthV4.AuthV4MaintenanceInfo maintenanceInfo : maintenanceInfoList) {
                        JSONObject maintenanceInfoJson = maintenanceInfoToJson(maintenanceInfo);
                        maintenanceInfoListArray.put(maintenanceInfoJson);
                    }
                    // The array is named "AuthV4MaintenanceInfoList" in both checkMaintenance and
                    // checkBlacklist, so the engine can parse both replies the same way.
                    resJsonParam.put("AuthV4MaintenanceInfoList", maintenanceInfoListArray);
                } catch (Exception e) {}
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    public String checkBlacklist(final String targetObject, final JSONObject jsonParam) {
        // showBlacklist
        boolean isShow = jsonParam.optBoolean("isShow");
        // Uses the same maintenance listener type and reply layout as checkMaintenance; only the
        // library entry point differs.
        com.galvivo.AuthV4.checkBlacklist(isShow, new com.galvivo.AuthV4.AuthV4MaintenanceListener() {
            @Override
            public void onAuthV4Maintenance(ResultAPI result, ArrayList<com.galvivo.AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                try {
                    JSONArray maintenanceInfoListArray = new JSONArray();
                    for(com.galvivo.AuthV4.AuthV4MaintenanceInfo maintenanceInfo : maintenanceInfoList) {
                        JSONObject maintenanceInfoJson = maintenanceInfoToJson(maintenanceInfo);
                        maintenanceInfoListArray.put(maintenanceInfoJson);
                    }
                    resJsonParam.put("AuthV4MaintenanceInfoList", maintenanceInfoListArray);
                } catch (Exception e) {}
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    public String setProviderChangedListener(final String targetObject, final JSONObject jsonParam) {
        // Every time this listener fires, the reply goes to this call's targetObject and is built
        // from this call's jsonParam.
        com.galvivo.AuthV4.setProviderChangedListener(new com.galvivo.AuthV4.AuthV4CheckProviderListener() {
            @Override
            public void onDeviceProviderInfo(ResultAPI result, com.galvivo.AuthV4.ProviderInfo providerInfo) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                try {
                    // A null providerInfo still yields "providerInfo": {}, because the converter
                    // absorbs the failure itself.
                    JSONObject providerInfoJson = providerInfoToJson(providerInfo);
                    resJsonParam.put("providerInfo", providerInfoJson);
                } catch (Exception e) {}
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    public String reset(final String targetObject, final JSONObject jsonParam) {
        // No listener and no reply: the engine gets "", even though executeNative still routes
        // this call through the UI thread.
        com.galvivo.AuthV4.reset();
        return "";
    }

    // ProviderType             String          Y
    public String getProviderFriendsList(final String targetObject, final JSONObject jsonParam) {
        // ProviderType
        String providerTypeString = jsonParam.optString("providerType");
        // Validation matches connect: no provider name, or an unknown one, means no library call
        // and no reply.
        if("".equals(providerTypeString) || providerTypeString == null) {}
        else {
            providerTypeString = providerTypeString.toUpperCase(Locale.US);
            if("".equals(providerTypeString) || providerTypeString == null) {}
            else {
                com.galvivo.AuthV4.ProviderType providerType = parseProviderType(providerTypeString);
                if (providerType == null) return "";
                com.galvivo.AuthV4.getProviderFriendsList(providerType, new com.galvivo.AuthV4.AuthV4ProviderFriendsListener() {
                    @Override
                    public void onGetProviderFriendsList(ResultAPI result, com.galvivo.AuthV4.ProviderType providerType, Map<String, Long> providerUserIdList) {
                        JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

                        JSONObject providerUserIdListJson = new JSONObject();
                        try {
                            // name() writes the constant name, for example "FACEBOOK", unlike the
                            // int codes used inside providerInfo objects.
                            resJsonParam.put("providerType", providerType.name());
                            // A null map throws here after providerType was already put, so that
                            // reply has providerType but no providerUserIdList.
                            for(String key : providerUserIdList.keySet()) {
                                Long providerUserId = providerUserIdList.get(key);
                                // With a Long argument, this resolves to put(String, Object),
                                // which removes the key when the value is null, so a null id
                                // leaves that entry out.
                                providerUserIdListJson.put(key, providerUserId);
                            }
                            resJsonParam.put("providerUserIdList", providerUserIdListJson);
                        }catch(Exception e){}

                        String resJsonParamString = resJsonParam.toString();
                        callEngine.callEngine(targetObject, resJsonParamString);
                    }
                });
            }
        }

        return "";
    }

    public String resolveConflict(final String targetObject, final JSONObject jsonParam) {
        // No request fields are read; the reply carries only the createResponse fields.
        com.galvivo.AuthV4.resolveConflict(new com.galvivo.AuthV4.AuthV4ResolveConflictListener() {
            @Override
            public void onAuthV4ResolveConflict(ResultAPI result) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    //******************************************************************************************************
    // util
    //******************************************************************************************************

    // Maps the maintenance action to the engine's int code; anything else is 0
    private int getAuthV4MaintenanceActionTypeInt(com.galvivo.AuthV4.AuthV4MaintenanceActionType actionType) {
        // For example, EXIT becomes 2. A null action also ends at 0, because none of the
        // comparisons match it.
        int res = 0;
        if(actionType == com.galvivo.AuthV4.AuthV4MaintenanceActionType.OPEN_URL) {
            res = 1;
        }else if(actionType == com.galvivo.AuthV4.AuthV4MaintenanceActionType.EXIT) {
            res = 2;
        }else if(actionType == com.galvivo.AuthV4.AuthV4MaintenanceActionType.DONE) {
            res = 3;
        }
        return res;
    }

    /**
     * Fixed codes run from GUEST 0 through AUTO 9. A null or unlisted constant also returns 0, so
     * it reads the same as GUEST on the engine side.
     */
    private int getProviderTypeInt(com.galvivo.AuthV4.ProviderType providerType) {
        int res = 0;
        if(providerType == com.galvivo.AuthV4.ProviderType.GUEST) {
            res = 0;
        }else if(providerType == com.galvivo.AuthV4.ProviderType.HIVE) {
            res = 1;
        }else if(providerType == com.galvivo.AuthV4.ProviderType.FACEBOOK) {
            res = 2;
        }else if(providerType == com.galvivo.AuthV4.ProviderType.GOOGLE) {
            res = 3;
        }else if(providerType == com.galvivo.AuthV4.ProviderType.QQ) {
            res = 4;
        }else if(providerType == com.galvivo.AuthV4.ProviderType.WEIBO) {
            res = 5;
        }else if(providerType == com.galvivo.AuthV4.ProviderType.VK) {
            res = 6;
        }else if(providerType == com.galvivo.AuthV4.ProviderType.WECHAT) {
            res = 7;
        }else if(providerType == com.galvivo.AuthV4.ProviderType.APPLE) {
            res = 8;
        }else if(providerType == com.galvivo.AuthV4.ProviderType.AUTO) {
            res = 9;
        }
        return res;
    }

    // Returns the constant with this exact name, or null when none matches
    private com.galvivo.AuthV4.ProviderType parseProviderType(String name) {
        // valueOf throws IllegalArgumentException for an unknown name, which is logged under the
        // "Plugin" tag and turned into null. Callers only pass non-empty, upper-cased text.
        try {
            return com.galvivo.AuthV4.ProviderType.valueOf(name);
        } catch (IllegalArgumentException e) {
            Log.e("Plugin", "Unknown providerType: " + name);
            return null;
        }
    }

    /**
     * Writes the provider as its int code plus providerUserId. A null providerInfo throws on the
     * first field, the exception is swallowed, and {} is returned.
     */
    private JSONObject providerInfoToJson(com.galvivo.AuthV4.ProviderInfo providerInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            // ProviderType    providerType
            jsonObject.put("providerType", getProviderTypeInt(providerInfo.providerType));
            // providerUserId
            jsonObject.put("providerUserId", providerInfo.providerUserId);
        }catch(Exception e){}
        return jsonObject;
    }

    private JSONObject maintenanceInfoToJson(com.galvivo.AuthV4.AuthV4MaintenanceInfo maintenanceInfo) {
        JSONObject jsonObject = new JSONObject();
        // org.json put with a null object value removes the key, so any null object-typed field
        // here is absent from the result rather than written as null.
        try {
            // title
            jsonObject.put("title", maintenanceInfo.title);
            // message
            jsonObject.put("message", maintenanceInfo.message);
            // button
            jsonObject.put("button", maintenanceInfo.button);
            // AuthV4MaintenanceActionType action;
            jsonObject.put("action", getAuthV4MaintenanceActionTypeInt(maintenanceInfo.action));
            // url
            jsonObject.put("url", maintenanceInfo.url);
            // remainingTime
            jsonObject.put("remainingTime", maintenanceInfo.remainingTime);
            // startDate
            jsonObject.put("startDate", maintenanceInfo.startDate);
            // endDate
            jsonObject.put("endDate", maintenanceInfo.endDate);
        }catch(Exception e){}
        return jsonObject;
    }

    /**
     * Fields are added in order inside one try. A null playerInfo returns {}, while a null
     * providerInfoData keeps the five scalar fields and omits providerInfoData.
     */
    private JSONObject playerInfoToJson(com.galvivo.AuthV4.PlayerInfo playerInfo) {
        JSONObject playerInfoJson = new JSONObject();
        try {
            // playerId;
            playerInfoJson.put("playerId", playerInfo.playerId);
            // playerName;
            playerInfoJson.put("playerName", playerInfo.playerName);
            // playerImageUrl;
            playerInfoJson.put("playerImageUrl", playerInfo.playerImageUrl);
            // playerToken;
            playerInfoJson.put("playerToken", playerInfo.playerToken);
            // did;
            playerInfoJson.put("did", playerInfo.did);
            // Map<ProviderType, ProviderInfo>	providerInfoData;
            JSONObject providerInfoDataJson = new JSONObject();
            // Nested keys come from each ProviderType's toString(), while the nested providerType
            // value is the int code. With default enum naming, a GOOGLE entry appears as "GOOGLE":
            // {"providerType": 3, ...}.
            Iterator<com.galvivo.AuthV4.ProviderType> providerTypeIter = playerInfo.providerInfoData.keySet().iterator();
            while(providerTypeIter.hasNext()) {
                com.galvivo.AuthV4.ProviderType key = providerTypeIter.next();
                com.galvivo.AuthV4.ProviderInfo value = playerInfo.providerInfoData.get(key);
                JSONObject providerInfoJson = providerInfoToJson(value);
                providerInfoDataJson.put(key.toString(), providerInfoJson);
            }
            playerInfoJson.put("providerInfoData", providerInfoDataJson);
        }catch(Exception e){}
        return playerInfoJson;
    }

    /**
     * Writes only playerId, playerName and playerImageUrl. A null profileInfo yields {}.
     */
    private JSONObject profileInfoToJson(com.galvivo.AuthV4.ProfileInfo profileInfo) {
        JSONObject profileInfoJson = new JSONObject();
        try {
            // playerId;
            profileInfoJson.put("playerId", profileInfo.playerId);
            // playerName;
            profileInfoJson.put("playerName", profileInfo.playerName);

            // playerImageUrl;
            profileInfoJson.put("playerImageUrl", profileInfo.playerImageUrl);
        }catch(Exception e){}
        return profileInfoJson;
    }

    //******************************************************************************************************
    // execute
    //******************************************************************************************************
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // Stays "" for every asynchronous method; only the two synchronous queries put a real JSON
        // string here.
        String res = "";

        // These two are answered on the calling thread and need no activity, so they still work
        // when getRecentActivity() returns null.
        if("isAutoSignIn".equals(method)) {
            res = isAutoSignIn(targetObject, jsonParam);
        }else if("getPlayerInfo".equals(method)) {
            res = getPlayerInfo(targetObject, jsonParam);
        }else if(HiveActivity.getRecentActivity() == null) {
            Log.e("Plugin", "HiveActivity.getRecentActivity() == null");
            com.galvivo.base.Logger.log("Plugin", "HiveActivity.getRecentActivity() == null");
        }else {
            // Work is posted rather than run inline, so this method returns before any library
            // call starts, and those calls run on the UI thread.
            HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An unrecognised method name matches no branch, so the Runnable ends without
                    // a library call or a reply.
                    if ("setup".equals(method)) {
                        setup(targetObject, jsonParam);
                    } else if ("signIn".equals(method)) {
                        signIn(targetObject, jsonParam);
                    } else if ("signOut".equals(method)) {
                        signOut(targetObject, jsonParam);
                    } else if ("connect".equals(method)) {
                        connect(targetObject, jsonParam);
                    } else if ("disconnect".equals(method)) {
                        disconnect(targetObject, jsonParam);
                    } else if ("selectConflict".equals(method)) {
                        selectConflict(targetObject, jsonParam);
                    } else if ("getProfile".equals(method)) {
                        getProfile(targetObject, jsonParam);
                    } else if ("showSignIn".equals(method)) {
                        showSignIn(targetObject, jsonParam);
                    } else if ("showConflictSelection".equals(method)) {
                        showConflictSelection(targetObject, jsonParam);
                    } else if ("showProfile".equals(method)) {
                        showProfile(targetObject, jsonParam);
                    } else if ("showCafe".equals(method)) {
                        showCafe(targetObject, jsonParam);
                    } else if ("showInquiry".equals(method)) {
                        showInquiry(targetObject, jsonParam);
                    } else if ("showTerms".equals(method)) {
                        showTerms(targetObject, jsonParam);
                    } else if ("showAdultConfirm".equals(method)) {
                        showAdultConfirm(targetObject, jsonParam);
                    } else if ("checkProvider".equals(method)) {
                        checkProvider(targetObject, jsonParam);
                    } else if ("checkMaintenance".equals(method)) {
                        checkMaintenance(targetObject, jsonParam);
                    } else if ("checkBlacklist".equals(method)) {
                        checkBlacklist(targetObject, jsonParam);
                    } else if ("setProviderChangedListener".equals(method)) {
                        setProviderChangedListener(targetObject, jsonParam);
                    } else if ("reset".equals(method)) {
                        reset(targetObject, jsonParam);
                    } else if ("getProviderFriendsList".equals(method)) {
                        getProviderFriendsList(targetObject, jsonParam);
                    } else if ("resolveConflict".equals(method)) {
                        resolveConflict(targetObject, jsonParam);
                    }
                }
            });
        }

        return res;
    }
}
