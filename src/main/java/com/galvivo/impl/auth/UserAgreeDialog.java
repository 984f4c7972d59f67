package com.galvivo.impl.auth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galvivo.Auth;
import com.galvivo.HiveActivity;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.impl.AuthImpl;

/**
 * Agreement page of initialize. It shows the terms (the given url, or the bundled terms when the
 * url is empty) and then the extra terms page if there is one. A page accepts with a
 * c2s://activeuser link; a page that fails to load or does not finish within 10 seconds is passed
 * over without being accepted. At the end the agreement is stored and initialize goes on. Pressing
 * back twice within 2 seconds finishes the app's activities instead.
 */
public class UserAgreeDialog extends Activity {
    /**
     * Carries both the page timeout and the 2-second back-key reset.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView webView = null;
    /**
     * -1 when the intent has no version; it is stored only if the main page was accepted.
     */
    private int agreementVersion = -1;
    private String agreementExUrl = null;
    /**
     * Set when the extra page is loaded. It decides which field an activeuser link fills, and it
     * stops nextPage from loading the extra page twice.
     */
    private boolean isExPage = false;
    /**
     * Stays null unless the main page sends an activeuser link; null means the main agreement was
     * not accepted.
     */
    private String agreementData = null;
    private String agreementExData = null;
    private boolean backKeyFlag = false;
    /**
     * Guards against a second finishAgreement, for example from a timeout and a load error on the
     * same page.
     */
    private boolean isFinished = false;

    private final Runnable timeoutRunnable = new Runnable() {
        public void run() {
            Logger.w(Auth.TAG, "[UserAgreeDialog] page timeout");
            nextPage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        agreementVersion = intent.getIntExtra("agreement_version", -1);
        agreementExUrl = intent.getStringExtra("agreement_ex_url");
        String url = intent.getStringExtra("url");

        // Properties must be loaded before the bundled-terms file name is read below.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(this);
        }

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AgreementWebViewClient());
        setContentView(webView);

        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        } else {
            String html = AuthWebDialog.readLocalTerms(this, Property.getInstance().getValue(AuthKeys.AGREEMENT_LOCAL_FILE_NAME));
            if (html != null) {
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            } else {
                // With no url and no bundled terms, the main page is skipped unaccepted and the
                // flow moves on at once.
                nextPage();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first press arms the flag and shows a toast; a second press within 2000 ms takes the
        // exit branch.
        if (!backKeyFlag) {
            backKeyFlag = true;
            Toast.makeText(this, Resource.getString(this, "hive_useragree_dialog_backkey"), Toast.LENGTH_SHORT).show();
            handler.postDelayed(new Runnable() {
                public void run() {
                    backKeyFlag = false;
                }
            }, 2000);
        } else {
            // Cancelling the timeout and setting isFinished keeps finishAgreement from storing the
            // agreement or calling onAgreementUIFinish after the exit.
            handler.removeCallbacks(timeoutRunnable);
            isFinished = true;
            Activity activity = HiveActivity.getRecentActivity();
            if (activity != null) {
                activity.finishAffinity();
            }
            // This activity is also finished explicitly, whether or not a recent activity was
            // found.
            finish();
        }
    }

    private void nextPage() {
        // Any pending timeout is cleared first; the next page's onPageStarted posts a fresh one.
        handler.removeCallbacks(timeoutRunnable);
        // Example: with agreementExUrl "x", the first call loads "x" and the second call ends the
        // flow. With an empty agreementExUrl, the first call already ends it.
        if (!isExPage && !TextUtils.isEmpty(agreementExUrl)) {
            isExPage = true;
            webView.loadUrl(agreementExUrl);
        } else {
            finishAgreement();
        }
    }

    private void finishAgreement() {
        if (isFinished) {
            return;
        }
        isFinished = true;
        Logger.i(Auth.TAG, "[UserAgreeDialog] agreement : " + agreementData + ", agreement_ex : " + agreementExData);

        // The version, link and "agree" state are written only when the main page was accepted.
        if (agreementData != null) {
            Property.getInstance().setValue(AuthKeys.AGREEMENT_VERSION, String.valueOf(agreementVersion));
            Property.getInstance().setValue(AuthKeys.AGREEMENT_SCHEME_DATA, agreementData);
            Property.getInstance().setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, "agree");
        }
        if (isExPage) {
            // Written only if the extra page was reached: "1" when it was accepted, "0" when it
            // was passed over by a timeout or an error.
            Property.getInstance().setValue(AuthKeys.AGREEMENT_EX_STATE, agreementExData != null ? "1" : "0");
            Property.getInstance().setValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA, agreementExData);
        }
        // Properties are written to storage here only when the store does not save on its own.
        if (!Property.getInstance().isAutosave()) {
            Property.getInstance().writeProperties(this);
        }

        finish();
        // Initialize is resumed only after this activity is asked to finish.
        AuthImpl.getInstance().onAgreementUIFinish();
    }

    class AgreementWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            handler.removeCallbacks(timeoutRunnable);
            // Every page start, redirects included, restarts the 10000 ms timer, and
            // onPageFinished cancels it. A page that never finishes therefore leads to nextPage.
            handler.postDelayed(timeoutRunnable, 10000);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            handler.removeCallbacks(timeoutRunnable);
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d(Auth.TAG, "[UserAgreeDialog] shouldOverrideUrlLoading url : " + url);
            if (url == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            if (TextUtils.equals("c2s", uri.getScheme()) && TextUtils.equals("activeuser", uri.getHost())) {
                if (isExPage) {
                    agreementExData = url;
                } else {
                    agreementData = url;
                }
                nextPage();
                return true;
            }
            return false;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and later, the request form delegates to the string form so both paths
            // behave the same.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.w(Auth.TAG, "[UserAgreeDialog] onReceivedError : " + errorCode + " " + description);
            // This older callback advances on any error.
            nextPage();
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame errors advance, so a failed image or script does not skip the page.
            if (request.isForMainFrame()) {
                Logger.w(Auth.TAG, "[UserAgreeDialog] onReceivedError : " + error.getErrorCode() + " " + error.getDescription());
                nextPage();
            }
        }
    }
}
