package com.galvivo.impl.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvivo.Push;
import com.galvivo.base.Logger;

/**
 * Takes a remote push message from Google's push service (the RECEIVE broadcast): posts its
 * notification as LocalPushReceiver does and records it as "gcm" + push id in "push.received_push"
 * for PushManager.sendReceivedPushs. The message's extras carry the fields the push code already
 * uses for a push: "title", "msg", "bigmsg", "ticker" and the numeric "pushid".
 */
public class GCMReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String pushID = intent.getStringExtra("pushid");
        Logger.i(Push.TAG, "GCMReceiver.onReceive : " + pushID);

        int id;
        try
        {
            id = Integer.parseInt(pushID);
        }
        catch (NumberFormatException e)
        {
            Logger.w(Push.TAG, "GCMReceiver : no push id");
            return;
        }

        PushResource res = new PushResource(pushID, intent.getStringExtra("title"), intent.getStringExtra("msg"),
                intent.getStringExtra("bigmsg"), intent.getStringExtra("ticker"), pushID, null, null, null, null,
                context.getPackageName(), 0, 0, 0, null, 0, 1, null, null);
        LocalPushReceiver.showNotification(context, id, res);
        LocalPushReceiver.recordReceived(context, "gcm" + id);
    }
}
