// Stand-in for Google's push service (GCM registration in com.google.android.gsf): answers a REGISTER
// broadcast with a REGISTRATION broadcast whose registration id is made from the sender ids.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String sender = intent.getStringExtra("sender");
        PendingIntent app = intent.getParcelableExtra("app");
        Intent reply = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        reply.setPackage(app != null ? app.getCreatorPackage() : context.getPackageName());
        if (sender == null || sender.isEmpty()) {
            reply.putExtra("error", "MISSING_SENDER");
        } else {
            reply.putExtra("registration_id", "regid-" + sender.replace(',', '-'));
        }
        context.sendBroadcast(reply);
    }
}
