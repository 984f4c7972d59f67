// Stand-in for the Tune attribution SDK (com.tune.TuneTracker): accepts the referrer, keeps nothing.
package com.tune;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TuneTracker extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
