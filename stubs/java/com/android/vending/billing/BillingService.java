// Stand-in for the Play Store's billing service: binding it gives the in-process BillingStore.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BillingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new BillingStore(this);
    }
}
