package com.galvivo.impl.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.galvivo.Auth;
import com.galvivo.base.Logger;

import java.nio.charset.StandardCharsets;

/**
 * Posts the two accounts to the login center's selection page. The page ends with
 * c2s://logincenter/select?vid=VID; the listener then gets the chosen vid, or "" when the dialog
 * is closed without a choice.
 */
public class LoginCenterSelectDialog extends AuthWebDialog {

    public interface AuthLoginCenterSelectDialogListener {
        void onWebViewFinish(String select);
    }

    private final String url;
    private final String postData;
    private final AuthLoginCenterSelectDialogListener listener;
    private String select = "";

    public LoginCenterSelectDialog(Context context, String url, String postData, AuthLoginCenterSelectDialogListener listener) {
        super(context, "c2s", "logincenter");
        this.url = url;
        this.postData = postData;
        this.listener = listener;
    }

    @Override
    void load(WebView webView) {
        webView.postUrl(url, postData == null ? new byte[0] : postData.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    void onSchemeUrl(Uri uri) {
        String vid = uri.getQueryParameter("vid");
        select = vid == null ? "" : vid;
        dismiss();
    }

    @Override
    void onDismiss(DialogInterface dialogInterface) {
        Logger.i(Auth.TAG, "[LoginCenterSelectDialog] select : " + select);
        if (listener != null) {
            listener.onWebViewFinish(select);
        }
    }
}
