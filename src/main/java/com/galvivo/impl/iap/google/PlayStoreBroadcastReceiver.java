/*
 * Forwards every broadcast it receives, unchanged, to the listener given at construction; a null
 * listener means broadcasts are dropped.
 */
package com.galvivo.impl.iap.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands every broadcast it receives (PURCHASES_UPDATED) to its listener.
 */
public class PlayStoreBroadcastReceiver extends BroadcastReceiver {

    private final GooglePlayBroadcastListener mListener;

    public PlayStoreBroadcastReceiver(GooglePlayBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener != null) {
            mListener.receivedBroadcast(context, intent);
        }
    }

    public interface GooglePlayBroadcastListener {
        void receivedBroadcast(Context context, Intent intent);
    }
}
