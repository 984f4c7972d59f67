/*
 * Turns string-named requests from the engine into calls on com.galvivo.Promotion and sends each
 * outcome back as JSON. executeNative is the single entry point. It answers getOfferwallState at
 * once on the caller's thread. It posts every other name to the UI thread of the most recent
 * activity, where only the listed names run anything, and returns an empty string immediately. The
 * show methods share promotionViewCallback, which adds an event type to a response that
 * createResponse builds from the ResultAPI and jsonParam, while the query methods build their own
 * arrays inside their listeners. The only shared state is the callEngine sink fixed at
 * construction.
 */
package com.galvivo.plugin;

import android.app.Activity;
import android.util.Log;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.Promotion.AppInvitationCampaign;
import com.galvivo.Promotion.AppInvitationData;
import com.galvivo.Promotion.AppInvitationDataListener;
import com.galvivo.Promotion.PromotionBadge;
import com.galvivo.Promotion.PromotionBadgeInfoListener;
import com.galvivo.Promotion.PromotionCustomType;
import com.galvivo.Promotion.PromotionViewInfo;
import com.galvivo.Promotion.PromotionViewInfoListener;
import com.galvivo.Promotion.PromotionViewListener;
import com.galvivo.Promotion.PromotionViewResultType;
import com.galvivo.Promotion.PromotionViewType;
import com.galvivo.base.Logger;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.Promotion. Every result goes back as a JSON string to
 * targetObject through callEngine, except getOfferwallState, which returns its result directly.
 */
public class Promotion {
    /**
     * Receives each asynchronous reply as a pair of targetObject and a JSON string; it is set once
     * in the constructor and never replaced in this class.
     */
    private ICallEngine callEngine;

    //----------------------------------------------------------------------------------------------
    // constructor 생성자
    //----------------------------------------------------------------------------------------------
    public Promotion(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    //----------------------------------------------------------------------------------------------
    // function 함수
    //----------------------------------------------------------------------------------------------

    // 네이티브 메서드 호출 분기
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // Stays empty for every method except getOfferwallState, because the UI-thread work below
        // finishes only after this method has returned.
        String jsonResult = "";

        if ("getOfferwallState".equals(method)) {
            // 오퍼월 상태는 바로 결과를 반환
            jsonResult = this.getOfferwallState(targetObject, jsonParam);
        }
        else {
            // Without a recent activity the request is only logged: no SDK call is made and
            // targetObject receives no callback.
            Activity activity = HiveActivity.getRecentActivity();
            if (activity == null) {
                Log.e("Plugin", "HiveActivity.getRecentActivity() == null");
                Logger.log("Plugin", "HiveActivity.getRecentActivity() == null");
            }
            else {
                // runOnUiThread runs the block at once if the caller is already on the UI thread,
                // otherwise it queues it, so the chosen method may run after executeNative has
                // returned.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A name that matches none of these branches does nothing and sends no
                        // callback.
                        if ("showPromotion".equals(method)) {
                            showPromotion(targetObject, jsonParam);
                        }
                        else if ("showCustomContents".equals(method)) {
                            showCustomContents(targetObject, jsonParam);
                        }
                        else if ("showOfferwall".equals(method)) {
                            showOfferwall(targetObject, jsonParam);
                        }
                        else if ("showReview".equals(method)) {
                            showReview(targetObject, jsonParam);
                        }
                        else if ("showExit".equals(method)) {
                            showExit(targetObject, jsonParam);
                        }
                        else if ("getViewInfo".equals(method)) {
                            getViewInfo(targetObject, jsonParam);
                        }
                        else if ("getBadgeInfo".equals(method)) {
                            getBadgeInfo(targetObject, jsonParam);
                        }
                        else if ("getAppInvitationData".equals(method)) {
                            getAppInvitationData(targetObject, jsonParam);
                        }
                        else if ("setAdditionalInfo".equals(method)) {
                            setAdditionalInfo(targetObject, jsonParam);
                        }
                    }
                });
            }

        }

        return jsonResult;
    }

    // 프로모션을 엽니다.
    public String showPromotion(final String targetObject, final JSONObject jsonParam) {
        // 프로모션 타입
        String promotionTypeString = jsonParam.optString("promotionType").toUpperCase(Locale.US);
        // The name is upper-cased with Locale.US so that lowercase names from the engine match the
        // enum constants on any device locale. optString yields "" for a missing key, and valueOf
        // throws IllegalArgumentException for "" or any unknown name; the engine then gets -1.
        PromotionViewType promotionType = HivePlugin.enumOrInvalid(PromotionViewType.class, promotionTypeString, callEngine, targetObject, jsonParam);
        // A null here means the type name did not resolve, so the request ends without calling the
        // SDK and no view listener is registered.
        if (promotionType == null) return "";

        // 필수 메뉴 표시 여부
        Boolean isForced = jsonParam.optBoolean("isForced");

        // Each time the listener fires, one message goes to targetObject through
        // promotionViewCallback, built from the same jsonParam captured here.
        com.galvivo.Promotion.showPromotion(promotionType, isForced, new PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI result, PromotionViewResultType type) {
                promotionViewCallback(targetObject, jsonParam, result, type);
            }
        });

        return "";
    }

    // 커스텀 타입의 프로모션을 엽니다.
    public String showCustomContents(final String targetObject, final JSONObject jsonParam) {
        // 커스텀 타입
        String promotionCustomTypeString = jsonParam.optString("customType").toUpperCase(Locale.US);
        // Uses the same Locale.US upper-casing and enum lookup as showPromotion, so a missing
        // customType gives "" and the method returns early on a null result.
        PromotionCustomType customType = HivePlugin.enumOrInvalid(PromotionCustomType.class, promotionCustomTypeString, callEngine, targetObject, jsonParam);
        if (customType == null) return "";

        // 해당 customType을 위한 키
        String contentsKey = jsonParam.optString("contentsKey");

        com.galvivo.Promotion.showCustomContents(customType, contentsKey, new PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI result, PromotionViewResultType type) {
                promotionViewCallback(targetObject, jsonParam, result, type);
            }
        });

        return "";
    }

    /**
     * Runs on the engine's calling thread, not the UI thread, and reads the state synchronously;
     * createResponse gets null because this call produces no ResultAPI.
     */
    public String getOfferwallState(final String targetObject, final JSONObject jsonParam) {
        JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
        try {
            // The constant's name() is sent. If the SDK returns a null state, name() throws
            // NullPointerException, and the empty catch absorbs it just like a failed put, so the
            // response is returned without offerwallState.
            resJsonParam.put("offerwallState", com.galvivo.Promotion.getOfferwallState().name());
        } catch (Exception ex) {
            ;
        }
        String resJsonParamString = resJsonParam.toString();

        // callEngine 을 직접 call 하는 대신 결과를 return 합니다.
        return resJsonParamString;
    }

    // 프로모션 오퍼월을 시작합니다.
    public String showOfferwall(final String targetObject, final JSONObject jsonParam) {

        // The offerwall, review and exit views read no parameters; jsonParam is captured only so
        // promotionViewCallback can build the response from it.
        com.galvivo.Promotion.showOfferwall(new PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI result, PromotionViewResultType type) {
                promotionViewCallback(targetObject, jsonParam, result, type);
            }
        });

        return "";
    }

    // 리뷰 뷰를 엽니다.
    public String showReview(final String targetObject, final JSONObject jsonParam) {

        com.galvivo.Promotion.showReview(new PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI result, PromotionViewResultType type) {
                promotionViewCallback(targetObject, jsonParam, result, type);
            }
        });

        return "";
    }

    // Exit 뷰를 엽니다.
    public String showExit(final String targetObject, final JSONObject jsonParam) {

        com.galvivo.Promotion.showExit(new PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI result, PromotionViewResultType type) {
                promotionViewCallback(targetObject, jsonParam, result, type);
            }
        });

        return "";
    }

    // 커스텀 타입 별 뷰 정보를 조회합니다.
    public String getViewInfo(final String targetObject, final JSONObject jsonParam) {
        // 커스텀 타입
        String promotionCustomTypeString = jsonParam.optString("customType").toUpperCase(Locale.US);
        PromotionCustomType customType = HivePlugin.enumOrInvalid(PromotionCustomType.class, promotionCustomTypeString, callEngine, targetObject, jsonParam);
        if (customType == null) return "";

        // 해당 customType을 위한 키
        String contentsKey = jsonParam.optString("contentsKey");

        com.galvivo.Promotion.getViewInfo(customType, contentsKey, new PromotionViewInfoListener() {
            @Override
            public void onReceiveInfo(ResultAPI result, ArrayList<PromotionViewInfo> infos) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                try {
                    JSONArray viewInfoArray = new JSONArray();
                    // A null list from the SDK yields an empty viewInfoList array rather than a
                    // missing key.
                    if (infos != null) {
                        for (PromotionViewInfo viewInfo : infos) {
                            viewInfoArray.put(viewInfo.toJSON());
                        }
                    }
                    // The array is attached only after the loop finishes, so if any toJSON throws,
                    // the catch drops viewInfoList entirely instead of sending a partial list.
                    resJsonParam.put("viewInfoList", viewInfoArray);
                } catch (Exception ex) {
                    ;
                }
                String resJsonParamString = resJsonParam.toString();
                // This is sent whether the ResultAPI reports success or not, so each listener call
                // produces exactly one reply.
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    // 배지 뷰 정보를 조회합니다.
    public String getBadgeInfo(final String targetObject, final JSONObject jsonParam) {

        // Follows the same pattern as getViewInfo: null infos give an empty badgeInfoList, and a
        // throwing toJSON leaves the key out.
        com.galvivo.Promotion.getBadgeInfo(new PromotionBadgeInfoListener() {
            @Override
            public void onReceiveInfo(ResultAPI result, ArrayList<PromotionBadge> infos) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                try {
                    JSONArray badgeInfoArray = new JSONArray();
                    if (infos != null) {
                        for (PromotionBadge badgeInfo : infos) {
                            badgeInfoArray.put(badgeInfo.toJSON());
                        }
                    }
                    resJsonParam.put("badgeInfoList", badgeInfoArray);
                } catch (Exception ex) {
                    ;
                }
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    // 앱 초대에 필요한 링크, QR 코드, 캠페인 정보를 조회합니다.
    public String getAppInvitationData(final String targetObject, final JSONObject jsonParam) {

        com.galvivo.Promotion.getAppInvitationData(new AppInvitationDataListener() {
            @Override
            public void onAppInvitationData(ResultAPI result, AppInvitationData appInvitationData) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                try {
                    JSONObject jsonAppInvitationData = new JSONObject();
                    // When the SDK passes null data, appInvitationData is still sent, but as an
                    // empty object.
                    if (appInvitationData != null) {
                        jsonAppInvitationData.put("inviteCommonLink", appInvitationData.inviteCommonLink);
                        jsonAppInvitationData.put("inviteHivemsgLink", appInvitationData.inviteHivemsgLink);
                        jsonAppInvitationData.put("inviteFacebookLink", appInvitationData.inviteFacebookLink);
                        // The QR code bytes travel as a hex string. For a null or zero-length
                        // array, byteArrayToHex returns null, and JSONObject.put with a null value
                        // removes the key, so qrcode is then absent.
                        jsonAppInvitationData.put("qrcode", byteArrayToHex(appInvitationData.qrcode));

                        JSONArray jarrayEachCampaignList = new JSONArray();
                        // Each campaign list is always written as an array, which is empty when
                        // the SDK gives null.
                        if (appInvitationData.eachCampaignList != null) {
                            for (AppInvitationCampaign eachCampaign : appInvitationData.eachCampaignList) {
                                jarrayEachCampaignList.put(eachCampaign.toJson());
                            }
                        }
                        jsonAppInvitationData.put("eachCampaignList", jarrayEachCampaignList);

                        JSONArray jarrayStageCampaignList = new JSONArray();
                        if (appInvitationData.stageCampaignList != null) {
                            for (AppInvitationCampaign stageCampaign : appInvitationData.stageCampaignList) {
                                jarrayStageCampaignList.put(stageCampaign.toJson());
                            }
                        }
                        jsonAppInvitationData.put("stageCampaignList", jarrayStageCampaignList);
                    }
                    // An exception anywhere above skips this line, so a failure partway through
                    // sends the response with no appInvitationData key at all.
                    resJsonParam.put("appInvitationData", jsonAppInvitationData);
                } catch (Exception ex) {
                    ;
                }
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    // 프로모션에 추가 정보를 설정합니다.
    public String setAdditionalInfo(final String targetObject, final JSONObject jsonParam) {
        // The value is read from a key named like the method itself; when that key is missing, an
        // empty string is passed to the SDK.
        String additionalInfo = jsonParam.optString("setAdditionalInfo");
        com.galvivo.Promotion.setAdditionalInfo(additionalInfo);
        return "";
    }

    /**
     * Converts bytes to lowercase hex, two characters per byte. For example, {10, -1}: 10 becomes
     * "0" plus "a", and -1 & 0xff = 255 becomes "ff", giving "0aff". Null or empty input returns
     * null, not "".
     */
    String byteArrayToHex(byte[] ba) {
        String s = null;
        if (ba != null && ba.length != 0) {
            try {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < ba.length; i++) {
                    // Masking maps a signed byte (-128..127) to 0..255. Values under 0x10 get a
                    // leading zero, because Long.toString prints only one digit for them.
                    if ((ba[i] & 0xff) < 0x10)
                        sb.append("0");
                    sb.append(Long.toString(ba[i] & 0xff, 16));
                }
                s = sb.toString();
            }
            catch (Exception ex) {
            }
        }
        return s;
    }

    /**
     * Shared by all show methods: the response from createResponse gets a promotionEventType
     * derived from the view result type, then goes to targetObject.
     */
    private void promotionViewCallback(final String targetObject, final JSONObject jsonParam, ResultAPI result, PromotionViewResultType type) {
        JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
        try {
            // OPENED, CLOSED and NEED_TO_EXIT map to OPEN, CLOSE and EXIT; any other constant
            // leaves the key out. A null type makes the switch throw NullPointerException, which
            // the catch absorbs, so a response without the key is still sent.
            switch (type) {
                case OPENED:
                    resJsonParam.put("promotionEventType", "OPEN");
                    break;
                case CLOSED:
                    resJsonParam.put("promotionEventType", "CLOSE");
                    break;
                case NEED_TO_EXIT:
                    resJsonParam.put("promotionEventType", "EXIT");
                    break;
            }
        } catch (Exception ex) {
            ;
        }
        String resJsonParamString = resJsonParam.toString();

        callEngine.callEngine(targetObject, resJsonParamString);
    }

}
