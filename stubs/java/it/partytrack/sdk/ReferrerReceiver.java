// Stand-in for the Partytrack attribution SDK (it.partytrack.sdk.ReferrerReceiver): accepts the referrer, keeps nothing.
package it.partytrack.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
