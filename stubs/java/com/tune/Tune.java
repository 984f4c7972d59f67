// Stand-in for the Tune attribution SDK (com.tune.Tune): accepts the calls, keeps nothing.
package com.tune;

import android.content.Context;

public class Tune {
    private static Tune instance = null;

    public static synchronized Tune init(Context context, String advertiserId, String conversionKey) {
        if (instance == null) {
            instance = new Tune();
        }
        return instance;
    }

    /** null until init has run. */
    public static synchronized Tune getInstance() {
        return instance;
    }

    public void setFacebookEventLogging(boolean logging, Context context, boolean limitUsage) {
    }

    public void setDebugMode(boolean debug) {
    }

    public void setUserId(String userId) {
    }

    public void measureEvent(String eventName) {
    }

    public void measureEvent(TuneEvent event) {
    }
}
