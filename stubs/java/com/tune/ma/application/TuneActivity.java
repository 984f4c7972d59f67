// Stand-in for the Tune attribution SDK (com.tune.ma.application.TuneActivity): accepts the calls, keeps nothing.
package com.tune.ma.application;

import android.app.Activity;

public class TuneActivity {
    public static void onResume(Activity activity) {
    }
}
