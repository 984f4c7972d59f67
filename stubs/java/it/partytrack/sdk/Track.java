// Stand-in for the Partytrack attribution SDK (it.partytrack.sdk.Track): accepts the calls, keeps nothing.
package it.partytrack.sdk;

import android.content.Context;

public class Track {
    public static void setDebugMode(boolean debug) {
    }

    public static void disableAdvertisementOptimize() {
    }

    public static void start(Context context, int appId, String appKey) {
    }

    public static void event(String eventName) {
    }

    public static void payment(String itemName, float price, String currency, int itemNum) {
    }
}
