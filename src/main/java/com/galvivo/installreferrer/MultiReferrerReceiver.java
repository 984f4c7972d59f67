/*
 * Handles the Play Store install-referrer broadcast. It sets the shared Configuration context if
 * none is set yet, passes the intent to AnalyticsImpl, then starts ReferrerService with the
 * referrer string so the service can store and upload it.
 */
package com.galvivo.installreferrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galvivo.Configuration;
import com.galvivo.impl.AnalyticsImpl;

public class MultiReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Hive", "MultiReferrerReceiver.onReceive() called");

        String action = intent.getAction();
        String referrer = intent.getStringExtra("referrer");

        // Any other action is ignored: nothing is forwarded and no service starts.
        if(TextUtils.equals("com.android.vending.INSTALL_REFERRER", action)) {
            if(Configuration.getContext() == null) {
                Configuration.setContext(context);
            }

            AnalyticsImpl.getInstance().onReferrerReceive(context, intent);

            // A missing or empty extra becomes "google", because ReferrerService drops empty
            // referrers.
            if(TextUtils.isEmpty(referrer)) {
                referrer = "google";
            }

            Log.i("Hive", "MultiReferrerReceiver.onReceive() referrer data : " + referrer);

            // SendToReferrer
            Intent i = new Intent(context, ReferrerService.class);
            i.putExtra("referrer", referrer);
            // On Android O and later, background apps cannot start plain services, and
            // ReferrerService.onCreate calls startForeground as startForegroundService requires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        }
    }
}
