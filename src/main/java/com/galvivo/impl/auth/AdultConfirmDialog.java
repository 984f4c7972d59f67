package com.galvivo.impl.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.base.UrlManager;
import com.galvivo.base.UrlManager.UrlKeys;
import com.galvivo.impl.AuthV4Impl;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the current account (v1) or player (v4) to the adult confirmation page. The page ends with
 * c2s://adultconfirm?result=success|fail|cancel. The listener is called once, when the dialog
 * closes; closing without a result is a cancel.
 */
public class AdultConfirmDialog extends AuthWebDialog {
    private final JSONObject postData = new JSONObject();
    private final Auth.AuthAdultConfirmListener listener;
    /**
     * Starts as canceled, so closing with the X button or a result other than success or fail
     * reports a cancel.
     */
    private ResultAPI result = new ResultAPI(ResultAPI.CANCELED, "[AdultConfirm] canceled");

    public AdultConfirmDialog(Context context, Auth.AuthAdultConfirmListener listener) {
        super(context, "c2s", "adultconfirm");
        this.listener = listener;
        // Reads the current account from AuthV4Impl; its did, vid, uid and access token go into
        // the body as did, vid, uid and session_key.
        AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
        try {
            postData.put("appid", Configuration.getAppId());
            postData.put("did", account.did);
            postData.put("vid", account.vid);
            postData.put("uid", account.uid);
            postData.put("session_key", account.accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public AdultConfirmDialog(Context context, AuthV4.PlayerInfo player, Auth.AuthAdultConfirmListener listener) {
        super(context, "c2s", "adultconfirm");
        this.listener = listener;
        try {
            postData.put("appid", Configuration.getAppId());
            postData.put("did", player.did);
            postData.put("player_id", player.playerId);
            postData.put("player_token", player.playerToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    void load(WebView webView) {
        String url = UrlManager.getInstance().getUrl(UrlKeys.ADULT_CONFIRM);
        webView.postUrl(url, postData.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    void onSchemeUrl(Uri uri) {
        String value = uri.getQueryParameter("result");
        if ("success".equals(value)) {
            result = new ResultAPI();
        } else if ("fail".equals(value)) {
            result = new ResultAPI(ResultAPI.RESPONSE_FAIL, "[AdultConfirm] failed");
        }
        dismiss();
    }

    /**
     * Runs on every close, whatever caused it, which is why the listener is called here rather
     * than in onSchemeUrl.
     */
    @Override
    void onDismiss(DialogInterface dialogInterface) {
        Logger.i(Auth.TAG, "[AdultConfirmDialog] " + result.toString());
        if (listener != null) {
            listener.onAuthAdultConfirm(result);
        }
    }
}
