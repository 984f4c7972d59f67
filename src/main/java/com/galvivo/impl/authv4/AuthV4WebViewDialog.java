/*
 * Wraps a WebView in a full-screen translucent dialog. show always runs on the main looper and
 * builds the dialog only once. WebViewDialogClient decides which navigations end the dialog and
 * shows a progress dialog while pages load. Every way of closing goes through
 * WebViewDialog.dismiss into onDialogDismissed. There, result is reported and isFinished keeps the
 * listener from being called a second time.
 */
package com.galvivo.impl.authv4;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvivo.AuthV4;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;

/**
 * Shows a web page in a dialog over the given activity and reports how it ended through
 * AuthV4WebViewDialogListener, once, when the dialog is dismissed. A navigation to scheme://host
 * ends the dialog with that URL as the result; closing or backing out ends it with "".
 *
 * The membership login page ends with a navigation to
 * hive://membership?user_id=..&session_key=..&member=..&profile_name=..&profile_img=.. whose
 * values are stored under the AuthV4Keys.HIVE_* properties before the dialog closes.
 */
public class AuthV4WebViewDialog {
    /**
     * null or TYPE_NONE adds no close button; TYPE_X and TYPE_CIRCLE differ only in how the button
     * looks.
     */
    public enum CloseButtonType {
        TYPE_X,
        TYPE_CIRCLE,
        TYPE_NONE
    }

    public interface AuthV4WebViewDialogListener {
        void onWebViewFinish(String result);
    }

    /**
     * The membership URL ends the dialog whatever scheme and host the caller gave.
     */
    static final String MEMBERSHIP_SCHEME = "hive";
    static final String MEMBERSHIP_HOST = "membership";

    Context context;
    String url;
    String postData;
    String scheme;
    String host;
    CloseButtonType closeButtonType;
    AuthV4WebViewDialogListener authV4WebViewDialogListener;
    Dialog webViewDialog;
    WebView webView;
    ProgressDialog webProgressDialog;
    String loadingText;

    /**
     * Stays "" unless an intercepted URL sets it before the dismiss.
     */
    private String result = "";
    /**
     * Set on the first dismiss; later dismiss calls still close the progress dialog but do not
     * notify again.
     */
    private boolean isFinished = false;

    /**
     * Sets only the context and loading text; the other fields keep their defaults until assigned.
     */
    AuthV4WebViewDialog(Activity activity) {
        this.context = activity;
        this.loadingText = Resource.getString(activity, "hive_authv4_webview_loading");
    }

    public AuthV4WebViewDialog(Activity activity, String url, String postData, String scheme, String host,
                               CloseButtonType closeButtonType, AuthV4WebViewDialogListener listener) {
        this(activity);
        this.url = url;
        this.postData = postData;
        this.scheme = scheme;
        this.host = host;
        this.closeButtonType = closeButtonType;
        this.authV4WebViewDialogListener = listener;
    }

    /**
     * Builds the dialog around a new WebView that uses the given client. The page is loaded by
     * show().
     */
    Dialog createWebViewDialog(WebViewClient client) {
        // Declared final so the close button's click listener can dismiss this dialog.
        final WebViewDialog dialog = new WebViewDialog(context);

        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(client);

        FrameLayout layout = new FrameLayout(context);
        layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (closeButtonType != null && closeButtonType != CloseButtonType.TYPE_NONE) {
            // 40 dp converted to pixels. Example: at density 2.0 the button is an 80 x 80 pixel
            // square.
            int size = (int) (40 * context.getResources().getDisplayMetrics().density);
            TextView closeButton = new TextView(context);
            closeButton.setText("X");
            closeButton.setGravity(Gravity.CENTER);
            closeButton.setContentDescription("close");
            if (closeButtonType == CloseButtonType.TYPE_CIRCLE) {
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(Color.DKGRAY);
                closeButton.setBackground(circle);
                closeButton.setTextColor(Color.WHITE);
            } else {
                closeButton.setTextColor(Color.BLACK);
            }
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Added after the WebView, so it is drawn over the page in the top-end corner.
            layout.addView(closeButton, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
        }

        dialog.setContentView(layout);
        return dialog;
    }

    /**
     * Loads url (posting postData when there is any) and shows the dialog, on the main looper.
     */
    public void show() {
        // A call from another thread re-posts itself to the main looper and returns, so the
        // WebView and dialog are only created on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
            return;
        }

        // Built only once; a later show reloads url into the same WebView.
        if (webViewDialog == null) {
            webViewDialog = createWebViewDialog(new WebViewDialogClient());
        }

        Logger.d(AuthV4.TAG, "[AuthV4WebViewDialog] show url : " + url);
        if (TextUtils.isEmpty(postData)) {
            webView.loadUrl(url);
        } else {
            // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
            webView.postUrl(url, postData.getBytes());
        }

        // Calling show again while the dialog is visible only reloads the page.
        if (!webViewDialog.isShowing()) {
            webViewDialog.show();
        }
    }

    /**
     * Back key: goes back in the page history, or closes the dialog when there is none.
     */
    boolean internalBackPressed() {
        // Always returns true, so the back key never falls through to the default dialog handling.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            // Dismissing without an intercepted URL reports the current result, which is "" in
            // that case.
            webViewDialog.dismiss();
        }
        return true;
    }

    private void onDialogDismissed() {
        // The progress dialog is closed on every dismiss, before the isFinished check.
        if (webProgressDialog != null && webProgressDialog.isShowing()) {
            webProgressDialog.dismiss();
        }

        if (isFinished) {
            return;
        }
        isFinished = true;

        Logger.d(AuthV4.TAG, "[AuthV4WebViewDialog] finish : " + result);
        if (authV4WebViewDialogListener != null) {
            authV4WebViewDialogListener.onWebViewFinish(result);
        }
    }

    private void saveMembership(Uri uri) {
        // A missing query parameter reads as null and is stored as such; writeProperties persists
        // all five values at once.
        Property.getInstance().setValue(AuthV4Keys.HIVE_UID, uri.getQueryParameter("user_id"));
        Property.getInstance().setValue(AuthV4Keys.HIVE_SESSION, uri.getQueryParameter("session_key"));
        Property.getInstance().setValue(AuthV4Keys.HIVE_MEMBER_SESSION, uri.getQueryParameter("member"));
        Property.getInstance().setValue(AuthV4Keys.HIVE_PROFILE_NAME, uri.getQueryParameter("profile_name"));
        Property.getInstance().setValue(AuthV4Keys.HIVE_PROFILE_IMG, uri.getQueryParameter("profile_img"));
        Property.getInstance().writeProperties();
    }

    /**
     * Its dismiss() also ends a dialog that was never shown, where no OnDismissListener would run.
     */
    private class WebViewDialog extends Dialog {
        WebViewDialog(Context context) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }

        @Override
        public void onBackPressed() {
            internalBackPressed();
        }

        @Override
        public void dismiss() {
            // The window closes first, then the shared finish logic runs, so the listener is
            // called after the dialog is gone.
            super.dismiss();
            onDialogDismissed();
        }
    }

    class WebViewDialogClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d(AuthV4.TAG, "[AuthV4WebViewDialog] shouldOverrideUrlLoading url : " + url);
            if (url == null) {
                return false;
            }

            Uri uri = Uri.parse(url);
            if (TextUtils.equals(MEMBERSHIP_SCHEME, uri.getScheme()) && TextUtils.equals(MEMBERSHIP_HOST, uri.getHost())) {
                saveMembership(uri);
            } else if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host)
                    || !TextUtils.equals(scheme, uri.getScheme()) || !TextUtils.equals(host, uri.getHost())) {
                return false;
            }

            result = url;
            // Loading stops before the dismiss so the intercepted navigation goes no further.
            view.stopLoading();
            webViewDialog.dismiss();
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and later, the request form delegates to the string form.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A new progress dialog is created only when none is showing, so redirects reuse the
            // one already shown. Being cancelable, it can be closed on its own without closing the
            // web dialog.
            if (webProgressDialog == null || !webProgressDialog.isShowing()) {
                webProgressDialog = new ProgressDialog(context);
                webProgressDialog.setMessage(loadingText);
                webProgressDialog.setCancelable(true);
                webProgressDialog.show();
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The progress dialog is hidden once a page finishes loading.
            if (webProgressDialog != null && webProgressDialog.isShowing()) {
                webProgressDialog.dismiss();
            }
            super.onPageFinished(view, url);
        }
    }
}
