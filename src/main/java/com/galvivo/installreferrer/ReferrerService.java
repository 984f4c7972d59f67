/*
 * Stores an install referrer and reports it to the server, running on IntentService's worker
 * thread. onHandleIntent writes the referrer into the shared Property store under "auth.referrer"
 * and saves it. It then calls SendToReferrer, which asks Provision to upload it. When the server
 * answers with errno 0, the callback sets "auth.is_sent_referrer" to "true" and saves it in the
 * same way. Both steps load properties only if they are not loaded yet, and write them out only
 * when autosave is off. On Android O and later, onCreate moves the service to the foreground
 * first.
 */
package com.galvivo.installreferrer;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Property;
import com.galvivo.impl.auth.Provision;

public class ReferrerService extends IntentService {
    /**
     * The same id is used to create the channel and to tag the notification, so the two must
     * match.
     */
    private static final String CHANNEL_ID = "hive_referrer";

    /**
     * The system calls this no-argument constructor when it starts the service from an intent; the
     * name labels the worker thread.
     */
    public ReferrerService() {
        super("HiveReferrerService");
    }

    public ReferrerService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The system refuses a foreground notification without a channel or a small icon.
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Referrer", NotificationManager.IMPORTANCE_MIN));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setPriority(Notification.PRIORITY_MIN).setAutoCancel(true).setChannelId(CHANNEL_ID).setSmallIcon(android.R.drawable.ic_dialog_info);
            // The notification id comes from the hash of the simple class name, so it stays the
            // same for every start. This call must follow startForegroundService quickly, or the
            // system stops the app.
            startForeground(getClass().getSimpleName().hashCode(), builder.build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("Hive", "ReferrerService onHandleIntent");

        // referrer 데이터를 프로퍼티에 저장하고 전송한다
        String referrer = intent.getStringExtra("referrer");
        // Nothing is stored or sent when the referrer is empty.
        if(TextUtils.isEmpty(referrer)) {
            Log.w("Hive", "ReferrerService - referrer is empty");
            return;
        }

        Context context = getApplicationContext();

        // Properties are loaded on demand, so the value is never written into a store that has not
        // been loaded.
        if(!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }

        Property.getInstance().setValue("auth.referrer", referrer);

        // An explicit write happens only when autosave is off.
        if(!Property.getInstance().isAutosave()) {
            Property.getInstance().writeProperties(context);
        }

        // The upload runs after the referrer is stored, because Provision.referrer is given no
        // referrer argument here.
        SendToReferrer(context);
    }

    /**
     * Public and static, so it can be called without a service instance; only the listener and the
     * captured context are passed on.
     */
    public static void SendToReferrer(final Context context) {
        Log.i("Hive", "request Send Referrer");
        Provision.getInstance().referrer(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                // There are two failure levels, a failed request and a server errno other than
                // zero. Only errno 0 marks the referrer as sent; both failures are only logged.
                if(result.isSuccess()) {
                    Provision.ResponseReferrer responseReferrer = new Provision.ResponseReferrer(response.content);
                    if(responseReferrer.errno == 0) {
                        // The callback repeats the load-and-save rule from onHandleIntent, so the
                        // sent flag is saved the same way as the referrer.
                        if(!Property.getInstance().isLoaded()) {
                            Property.getInstance().loadProperties(context);
                        }
                        Property.getInstance().setValue("auth.is_sent_referrer", "true");
                        if(!Property.getInstance().isAutosave()) {
                            Property.getInstance().writeProperties(context);
                        }

                        Log.i("Hive", "Send Referrer success");
                    } else {
                        Log.w("Hive", "Send Referrer failed : " + responseReferrer.error);
                    }

                } else {
                    Log.w("Hive", "Send Referrer failed : " + result.toString());
                }
            }
        });
    }
}
