// Stand-in for the Facebook SDK's FacebookSdk: only tracks whether initialisation ran.
package com.facebook;

import android.content.Context;

import java.util.concurrent.Executor;

public final class FacebookSdk {
    private static boolean initialized = false;

    public interface InitializeCallback {
        void onInitialized();
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static void setExecutor(Executor executor) {
    }

    public static void setWebDialogTheme(int theme) {
    }

    public static synchronized void sdkInitialize(Context context, InitializeCallback callback) {
        initialized = true;
        if (callback != null) {
            callback.onInitialized();
        }
    }

    /**
     * Always null here, unlike the SDK, which returns the configured app id.
     */
    public static String getApplicationId() {
        return null;
    }
}
