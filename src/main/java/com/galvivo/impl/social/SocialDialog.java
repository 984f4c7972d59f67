/*
 * Shows a web page in a Dialog that holds a WebView, and turns the page's final navigation to a
 * non-http(s) URL into a ResultAPI for the listener. The constructor builds the dialog and its
 * dismiss hook. The login and logout factories preset a canceled result, and show opens the dialog
 * and loads the URL. SocialWebViewClient overwrites the result and dismisses the dialog when it
 * sees a known host. The result field is the state shared between the client and the dismiss hook:
 * whatever it holds at dismissal is what the listener receives.
 */
package com.galvivo.impl.social;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;

/**
 * Hive web page in a dialog. The page ends it by navigating to a non-web URL whose host says what
 * happened: "login?uid=..&session_token=.." (Hive login done), "logout" or "close". The listener
 * is called once, when the dialog is dismissed (also by the back key).
 */
public class SocialDialog {

    private final Dialog dialog;
    private final WebView webView;
    private final String url;
    /**
     * The constructor's default is a plain ResultAPI; the factories replace it with CANCELED, so
     * closing before the page reports anything counts as canceled.
     */
    private ResultAPI result = new ResultAPI();
    /**
     * Keeps the listener to at most one call, even if the dismiss hook runs again.
     */
    private boolean isReported = false;

    /**
     * @param isFullScreen true shows the page over the whole screen
     */
    public SocialDialog(String url, boolean isFullScreen, final SocialHive.ShowHiveDialogListener listener) {
        // The dialog and the WebView both use the most recently recorded Activity as their
        // context.
        Activity activity = HiveActivity.getRecentActivity();
        this.url = url;

        dialog = isFullScreen ? new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) : new Dialog(activity);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new SocialWebViewClient());
        dialog.setContentView(webView);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (isReported) {
                    return;
                }
                isReported = true;
                Logger.i(SocialHive.TAG, "[SocialDialog] closed : " + result.toString());
                if (listener != null) {
                    listener.onShowHiveDialog(result);
                }
            }
        });
    }

    /**
     * Hive login page. Success leaves "social.uid" and "social.session_token" in Property.
     */
    public static SocialDialog loginHive(SocialHive.ShowHiveDialogListener listener) {
        SocialDialog socialDialog = new SocialDialog(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_WEB_CN) + "/login", true, listener);
        // Set after construction but before show, so pressing the back key before any redirect
        // reports this canceled result.
        socialDialog.result = new ResultAPI(ResultAPI.CANCELED, "Hive login canceled");
        return socialDialog;
    }

    /**
     * Hive logout page. Success clears "social.uid" and "social.session_token".
     */
    public static SocialDialog logoutHive(SocialHive.ShowHiveDialogListener listener) {
        SocialDialog socialDialog = new SocialDialog(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_WEB_CN) + "/logout", true, listener);
        socialDialog.result = new ResultAPI(ResultAPI.CANCELED, "Hive logout canceled");
        return socialDialog;
    }

    public void show() {
        Logger.i(SocialHive.TAG, "[SocialDialog] show : " + url);
        dialog.show();
        webView.loadUrl(url);
    }

    private void setSocialSession(String uid, String sessionToken) {
        // Loads the properties from the context before the first set when they are not loaded yet;
        // both values are then written back in one writeProperties call.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }
        Property.getInstance().setValue("social.uid", uid);
        Property.getInstance().setValue("social.session_token", sessionToken);
        Property.getInstance().writeProperties(Configuration.getContext());
    }

    class SocialWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.i(SocialHive.TAG, "[SocialDialog] shouldOverrideUrlLoading : " + url);
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // http, https and scheme-less URLs return false, which lets the WebView load them
            // itself.
            if (scheme == null || scheme.equals("http") || scheme.equals("https")) {
                return false;
            }

            String host = uri.getHost();
            if ("login".equals(host)) {
                String uid = uri.getQueryParameter("uid");
                String sessionToken = uri.getQueryParameter("session_token");
                // A missing or empty parameter stores nothing and marks failure, but the dialog
                // still closes below.
                if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(sessionToken)) {
                    result = new ResultAPI(ResultAPI.RESPONSE_FAIL, "Hive login without uid or session_token");
                } else {
                    setSocialSession(uid, sessionToken);
                    result = new ResultAPI();
                }
            } else if ("logout".equals(host)) {
                // Logout stores empty strings rather than removing the two keys.
                setSocialSession("", "");
                result = new ResultAPI();
            } else if (!"close".equals(host)) {
                return false;
            }
            // Dismissing runs the dismiss hook, which reports the result just set.
            dialog.dismiss();
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and above, requests are routed into the string overload, so both paths
            // decide the same way.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }
    }
}
