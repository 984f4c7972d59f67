/*
 * Base for the auth web dialogs: a subclass supplies how the page loads, what a matching scheme
 * link does and what happens on close. show posts to the main looper. There it builds a
 * full-screen Dialog with an X button above a JavaScript-enabled WebView, wires the close listener
 * to onDismiss, calls load and shows the dialog. SchemeWebViewClient checks each navigation and
 * hands links whose scheme and host match the constructor values to onSchemeUrl instead of loading
 * them. readLocalTerms is a separate helper that reads a bundled HTML page into a string.
 */
package com.galvivo.impl.auth;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.galvivo.Auth;
import com.galvivo.base.Logger;
import com.galvivo.base.Resource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Full-screen web page with a close button, shared by the auth web dialogs. It may be built on
 * any thread; the real Dialog is created and shown on the main looper. A link with the dialog's
 * scheme and host is handed to onSchemeUrl instead of being loaded.
 */
abstract class AuthWebDialog {
    final Context context;
    private final String scheme;
    private final String host;
    /**
     * Set only inside the posted runnable in show, so it stays null until that runs, and dismiss
     * called earlier does nothing.
     */
    Dialog dialog = null;

    AuthWebDialog(Context context, String scheme, String host) {
        this.context = context;
        this.scheme = scheme;
        this.host = host;
    }

    abstract void load(WebView webView);

    abstract void onSchemeUrl(Uri uri);

    abstract void onDismiss(DialogInterface dialogInterface);

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);

                Button closeButton = new Button(context);
                closeButton.setText("X");
                closeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonParams.gravity = Gravity.END;
                layout.addView(closeButton, buttonParams);

                WebView webView = new WebView(context);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new SchemeWebViewClient());
                // Zero height with weight 1 lets the WebView fill the space left under the button.
                layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

                dialog.setContentView(layout);
                // Set before show, so a close by the X button, by onSchemeUrl or by the system
                // always reaches the subclass's onDismiss.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialogInterface) {
                        AuthWebDialog.this.onDismiss(dialogInterface);
                    }
                });
                load(webView);
                dialog.show();
            }
        });
    }

    void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    class SchemeWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d(Auth.TAG, "[" + AuthWebDialog.this.getClass().getSimpleName() + "] shouldOverrideUrlLoading url : " + url);
            if (url == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            if (TextUtils.equals(scheme, uri.getScheme()) && TextUtils.equals(host, uri.getHost())) {
                onSchemeUrl(uri);
                return true;
            }
            return false;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload, used from API 24, is funneled into the string version so
            // both paths apply the same check.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }
    }

    /**
     * The bundled terms page named by fileName ("name.html", stored by setAgreementLocalData), or
     * null when there is none.
     */
    static String readLocalTerms(Context context, String fileName) {
        if (TextUtils.isEmpty(fileName) || !fileName.endsWith(".html")) {
            return null;
        }
        try {
            // Drops the five-character ".html" suffix to get the raw resource name, so
            // "terms.html" opens "terms".
            InputStream in = Resource.openRawResource(context, fileName.substring(0, fileName.length() - 5));
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; each pass copies only the
            // bytes just read from the 4096-byte buffer.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Logger.w(Auth.TAG, "[readLocalTerms] " + e.toString());
            return null;
        }
    }
}
