/*
 * A BroadcastReceiver whose onReceive finds the push data, in the intent or else in the
 * PushResourceHandler store by notice ID. It shows the notification, removes the entry from the
 * store and appends a token to a Property value. showNotification and recordReceived are shared
 * with GCMReceiver, which passes its own id and a gcm token.
 */
package com.galvivo.impl.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.galvivo.Push;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;

import java.util.LinkedHashMap;

/**
 * Fired by the alarm PushManager sets for a local push: posts its notification, drops it from the
 * store and records it in "push.received_push" for PushManager.sendReceivedPushs. GCMReceiver shows
 * and records remote pushes through the same code.
 */
public class LocalPushReceiver extends BroadcastReceiver
{
    private static final String CHANNEL_ID = "hive_local_push";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String noticeID = intent.getStringExtra(PushResourceHandler.EXTRA_NOTICE_ID);
        Logger.i(Push.TAG, "LocalPushReceiver.onReceive : " + noticeID);

        // The store is loaded even when the intent carries the data, because the entry is removed
        // and saved back below.
        LinkedHashMap<String, PushResource> map = PushResourceHandler.load(context);
        PushResource res = PushResourceHandler.fromIntent(intent);
        if (res == null && noticeID != null)
            res = map.get(noticeID);
        if (res == null)
        {
            Logger.w(Push.TAG, "LocalPushReceiver : no push data");
            return;
        }

        // noticeID must be a decimal int; it becomes the notification id and the PendingIntent
        // request code.
        int id = Integer.parseInt(res.noticeID);
        showNotification(context, id, res);

        // Once shown, the push must not be rescheduled by PushManager.loadConfig.
        map.remove(res.noticeID);
        PushResourceHandler.save(context, map);

        // Local tokens are "local" + id: PushManager strips the first five characters.
        recordReceived(context, "local" + id);

        // If the push names an action, an empty intent with that action is broadcast after the
        // notification is shown.
        if (!TextUtils.isEmpty(res.broadcastAction))
            context.sendBroadcast(new Intent(res.broadcastAction));
    }

    /**
     * Appends the token to "push.received_push", where PushManager.sendReceivedPushs finds it.
     */
    static void recordReceived(Context context, String token)
    {
        if (!Property.getInstance().isLoaded())
            Property.getInstance().loadProperties(context);
        String received = Property.getInstance().getValue("push.received_push");
        // With nothing stored, local5 is saved as is; with local5 stored, gcm9 makes local5|gcm9.
        Property.getInstance().setValue("push.received_push", TextUtils.isEmpty(received) ? token : received + "|" + token);
        Property.getInstance().writeProperties(context);
    }

    static void showNotification(Context context, int id, PushResource res)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Creating an existing channel again leaves it in place, so this runs on each
            // notification.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(context);
        }

        // getIdentifier returns 0 for an unknown name, which falls back to the system info icon.
        int icon = TextUtils.isEmpty(res.icon) ? 0 : context.getResources().getIdentifier(res.icon, "drawable", context.getPackageName());
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(res.title)
                .setContentText(res.msg)
                .setTicker(res.ticker)
                .setAutoCancel(true);
        if (!TextUtils.isEmpty(res.bigmsg))
            builder.setStyle(new Notification.BigTextStyle().bigText(res.bigmsg));

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(TextUtils.isEmpty(res.packageName) ? context.getPackageName() : res.packageName);
        // The launch intent is null when the package has none, and the notification then opens
        // nothing on tap; using id as the request code keeps the PendingIntents of different
        // notifications apart.
        if (launch != null)
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_UPDATE_CURRENT));

        // A second notify with the same id replaces the earlier notification.
        manager.notify(id, builder.build());
    }
}
