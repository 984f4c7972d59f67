package com.galvivo;

import static com.galvivo.HiveTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvivo.stubserver.AuthEndpoints;

import org.robolectric.shadows.ShadowDialog;

/** Auth v1 test steps: the v1 stand-in endpoints, the facade calls with their results, and the pages a user acts on. */
final class AuthV1Support {
    static AuthEndpoints auth;

    static class Res {
        volatile ResultAPI result;
        Auth.AuthInitResult init;
        Auth.LoginType type;
        Auth.Account current, used;
        Auth.AuthMaintenanceInfo info;
    }

    private AuthV1Support() {
    }

    static HiveTestSupport.HostActivity start() throws Exception {
        HiveTestSupport.HostActivity activity = HiveTestSupport.start();
        if (auth == null) auth = AuthEndpoints.register(HiveTestSupport.server);
        return activity;
    }

    static Res initialize() {
        Res r = new Res();
        Auth.initialize((result, init) -> { r.init = init; r.result = result; });
        return r;
    }

    static Res login(Auth.LoginType type) {
        Res r = new Res();
        Auth.login(type, loginListener(r));
        return r;
    }

    static Auth.AuthLoginListener loginListener(Res r) {
        return (result, type, current, used) -> { r.type = type; r.current = current; r.used = used; r.result = result; };
    }

    static Res logout() {
        Res r = new Res();
        Auth.logout(result -> r.result = result);
        return r;
    }

    static Res done(Res r) {
        waitFor(() -> r.result != null);
        return r;
    }

    /** The shown dialog other than the given one, once it is there. */
    static Dialog newDialog(Dialog previous) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Acts as the page shown in the dialog: it navigates to url. */
    static void navigate(Dialog dialog, String url) {
        navigate(webView(dialog.getWindow().getDecorView()), url);
    }

    static void navigate(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The Hive login page opened after previous, signed in as uid. */
    static void hiveLogin(Dialog previous, String uid) {
        navigate(newDialog(previous), "c2s://login?uid=" + uid + "&session_token=t-" + uid);
    }
}
