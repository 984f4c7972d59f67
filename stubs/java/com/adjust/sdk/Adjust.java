// Stand-in for the Adjust attribution SDK (com.adjust.sdk.Adjust): accepts the calls, keeps nothing.
package com.adjust.sdk;

public class Adjust {
    public static void onCreate(AdjustConfig config) {
    }

    public static void trackEvent(AdjustEvent event) {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }
}
