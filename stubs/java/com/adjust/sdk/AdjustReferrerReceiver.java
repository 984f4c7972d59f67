// Stand-in for the Adjust attribution SDK (com.adjust.sdk.AdjustReferrerReceiver): accepts the referrer, keeps nothing.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
