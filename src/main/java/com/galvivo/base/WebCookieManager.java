/*
 * Keeps the WebView cookie store in step with the app. It starts and stops syncing across API
 * levels, writes name=value pairs for a URL and expires every cookie the store returns for a URL.
 */
package com.galvivo.base;

import android.app.Activity;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.Map;

/**
 * Web cookies shared by the SDK's WebViews and HTTP requests.
 */
public class WebCookieManager {
    /** Cookies sync by themselves on API 21+; below it CookieSyncManager does. */
    public static void startSync(Activity activity) {
        if (Build.VERSION.SDK_INT < 21) CookieSyncManager.createInstance(activity).startSync();
    }

    public static void stopSync(Activity activity) {
        // On API 21+ flush writes pending cookies to storage; older devices stop the
        // CookieSyncManager instead.
        if (Build.VERSION.SDK_INT >= 21) CookieManager.getInstance().flush();
        else CookieSyncManager.createInstance(activity).stopSync();
    }

    public static void setCookie(String url, Map<String, String> cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            // Each map entry becomes its own "name=value" cookie on the same URL, with no
            // attributes, so it is a session cookie.
            cookieManager.setCookie(url, entry.getKey() + "=" + entry.getValue());
        }
    }

    /** Expires every cookie of url. */
    public static void removeCookie(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);
        if (cookies == null) return;
        // getCookie joins pairs with "; ", so "a=1; b=2" splits into "a=1" and " b=2", and the
        // trim on the next line turns them into the names "a" and "b".
        for (String cookie : cookies.split(";")) {
            String name = cookie.split("=", 2)[0].trim();
            // An empty value with an expiry in the past makes the cookie store drop the cookie of
            // that name for the URL.
            cookieManager.setCookie(url, name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        }
    }
}
