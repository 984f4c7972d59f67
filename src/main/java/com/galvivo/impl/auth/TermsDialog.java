/*
 * Web dialog with no scheme or host to catch, so onSchemeUrl has nothing to do. load either opens
 * the set url or renders the bundled HTML, and onDismiss forwards to the listener given through
 * setOnDismissListener.
 */
package com.galvivo.impl.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.galvivo.base.Property;
import com.galvivo.impl.AuthV4Impl;

/**
 * Shows the terms page. An empty url shows the bundled terms chosen during initialize or setup,
 * if any. Closing the dialog calls the dismiss listener.
 */
public class TermsDialog extends AuthWebDialog {
    /**
     * Starts as "", so the bundled terms are shown unless setUrl is called before load.
     */
    private String url = "";
    private DialogInterface.OnDismissListener onDismissListener = null;

    public TermsDialog(Context context) {
        super(context, null, null);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    @Override
    void load(WebView webView) {
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
            return;
        }
        // The property that names the bundled file depends on whether AuthV4Impl reports setup as
        // done.
        String key = AuthV4Impl.getInstance().isSetup() ? "authv4.agreement_local_file" : AuthKeys.AGREEMENT_LOCAL_FILE_NAME;
        String html = readLocalTerms(context, Property.getInstance().getValue(key));
        // When there is no readable bundled file, about:blank is loaded, so the dialog shows an
        // empty page.
        if (html != null) {
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        } else {
            webView.loadUrl("about:blank");
        }
    }

    @Override
    void onSchemeUrl(Uri uri) {
    }

    @Override
    void onDismiss(DialogInterface dialogInterface) {
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialogInterface);
        }
    }
}
