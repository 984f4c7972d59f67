/*
 * Handles the HTTP response of the server check that decides whether Google sign-in may start, and
 * reports the decision through a ServerAllowCallback. On HTTP success the body is parsed as JSON;
 * error_code 0 makes the server's use_pgs and maxretrypgs values current, stores them as
 * social.pgs.enable and social.pgs.max_retry, and saves them when autosave is off. Any other
 * error_code falls back to the locally stored enable flag. The callback then gets allow with the
 * retry ceiling or disallow with code -2, while an HTTP failure passes the original result to
 * disallow.
 */
package com.galvivo.impl;

import android.support.annotation.MainThread;

import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;

import org.json.JSONObject;

class PgsServerListener implements HttpClient.HttpRequestListener {
    final SocialGoogleImpl outer;
    final SocialGoogleImpl.ServerAllowCallback callback;

    PgsServerListener(SocialGoogleImpl outer, SocialGoogleImpl.ServerAllowCallback callback) {
        this.outer = outer;
        this.callback = callback;
    }
    @MainThread
    @Override
    public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
        Logger.i(SocialGoogleImpl.TAG, "onHttpRequest deviceUsePGS : " + result);

        // Starts false with no message, so an unparsable body ends in disallow(-2) with a null
        // message.
        Boolean bUse_pgs = false;
        String errMsg = null;

        JSONObject json = null;
        // A parse failure is only printed and leaves json null, which skips straight to the
        // disallow branch below.
        try {
            json = new JSONObject(response.content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result.isSuccess()) { // 성공일때
            // The stored ceiling, or 1 when none is stored, is kept unless the server sends a
            // value.
            int maxRetryPGS = Integer.parseInt(Property.getInstance().getValue("social.pgs.max_retry", "1"));
            if (json != null) {
                Logger.i(SocialGoogleImpl.TAG, "checkServerPGSOn json" + json.toString());
                // A missing error_code reads as -1, so it takes the local-fallback branch rather
                // than the server branch.
                int error_code = json.optInt("error_code", -1);

                if (error_code == 0) {
                    bUse_pgs = json.optBoolean("use_pgs", false);
                    maxRetryPGS = json.optInt("maxretrypgs", maxRetryPGS);
                    Property.getInstance().setValue("social.pgs.enable", String.valueOf(bUse_pgs));
                    Property.getInstance().setValue("social.pgs.max_retry", String.valueOf(maxRetryPGS));
                    // Without autosave the new values would stay in memory only, so they are
                    // written out explicitly.
                    if (!Property.getInstance().isAutosave()) {
                        Property.getInstance().writeProperties(Configuration.getContext());
                    }
                    if (!bUse_pgs) { // PGS가 Off되있다.
                        errMsg = "UsePGS Off(from Server)";
                    }
                } else { /// API 에러 처리, 로컬 프로퍼티 값을 사용한다.
                    // Boolean.valueOf yields true only for the text "true" in any case, and false
                    // for a missing value. The message is used only if this gives false.
                    bUse_pgs = Boolean.valueOf(Property.getInstance().getValue("social.pgs.enable"));
                    errMsg = "UsePGS Off(from Local)";
                }
            }
            // The same maxRetryPGS reaches allow whether it came from the server or from the
            // stored property.
            if (bUse_pgs) {
                callback.allow(maxRetryPGS);
            } else {
                callback.disallow(new ResultAPI(-2, errMsg));
            }
        } else { /// Http 에러 처리
            callback.disallow(result);
        }
    }
}
