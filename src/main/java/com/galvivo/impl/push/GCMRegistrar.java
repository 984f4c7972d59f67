/*
 * register installs the REGISTRATION receiver once, remembers the sender IDs and broadcasts
 * REGISTER. The receiver stores a non-empty registration ID in SharedPreferences, saves the
 * pending IDs through PushConfig and calls PushManager.gcmRegistered. checkDevice and
 * checkManifest throw early when the device or the manifest cannot take part, and onDestroy
 * removes the receiver so that a later register installs it again. The receiver field and the
 * pending IDs are read and written under the class lock.
 */
package com.galvivo.impl.push;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.galvivo.Push;
import com.galvivo.base.Logger;

import java.util.Arrays;

/**
 * Registration with Google's push service. REGISTER goes out as a broadcast carrying the sender
 * IDs; the service answers with a REGISTRATION broadcast that an internal receiver turns into a
 * stored registration ID and hands on to PushManager.gcmRegistered.
 */
public class GCMRegistrar
{
    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
    public static final String EXTRA_SENDER = "sender";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_ERROR = "error";

    /**
     * The registration ID and the on-server flag live in their own preferences file, apart from
     * PushConfig's.
     */
    private static final String PREFS_NAME = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private static BroadcastReceiver sRegistrationReceiver = null;
    /**
     * Set by the latest register call and saved by the receiver when an ID arrives.
     */
    private static String[] sPendingSenderIds = null;

    /**
     * Throws when no push service on the device answers REGISTER.
     */
    public static void checkDevice(Context context)
    {
        if (context.getPackageManager().queryBroadcastReceivers(new Intent(ACTION_REGISTER), 0).isEmpty())
            throw new UnsupportedOperationException("Device has no push service for " + ACTION_REGISTER);
    }

    /**
     * Throws unless the manifest uses the app's own C2D_MESSAGE permission.
     */
    public static void checkManifest(Context context)
    {
        // For package com.example.app this is com.example.app.permission.C2D_MESSAGE.
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the app requests none, which falls through to the
            // throw below.
            if (info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission))
                return;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new IllegalStateException("Could not get package info of " + context.getPackageName());
        }
        throw new IllegalStateException("Application does not use permission " + permission);
    }

    public static String getRegistrationId(Context context)
    {
        // An empty string means no ID has been stored yet.
        return getPrefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds)
    {
        // The application context is used so the receiver does not depend on the caller's
        // lifetime.
        Context appContext = context.getApplicationContext();
        synchronized (GCMRegistrar.class)
        {
            if (sRegistrationReceiver == null)
            {
                sRegistrationReceiver = new RegistrationReceiver();
                // The broadcaster must hold the push service's SEND permission for the
                // REGISTRATION reply to reach this receiver.
                appContext.registerReceiver(sRegistrationReceiver, new IntentFilter(ACTION_REGISTRATION), "com.google.android.c2dm.permission.SEND", null);
            }
            sPendingSenderIds = senderIds;
        }

        Intent intent = new Intent(ACTION_REGISTER);
        // A PendingIntent built from an empty intent lets the service identify the calling
        // package.
        intent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, PendingIntent.getBroadcast(appContext, 0, new Intent(), 0));
        // IDs {"1","2"} are sent as "1,2".
        intent.putExtra(EXTRA_SENDER, TextUtils.join(",", senderIds));
        Logger.i(Push.TAG, "GCMRegistrar.register : " + intent.getStringExtra(EXTRA_SENDER));
        appContext.sendBroadcast(intent);
    }

    public static void setRegisteredOnServer(Context context, boolean flag)
    {
        // commit writes synchronously before returning.
        getPrefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    public static synchronized void onDestroy(Context context)
    {
        if (sRegistrationReceiver != null)
        {
            // Unregistered through the application context, the same one register used.
            context.getApplicationContext().unregisterReceiver(sRegistrationReceiver);
            sRegistrationReceiver = null;
        }
    }

    private static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static class RegistrationReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            // A reply without an ID carries the reason in the error extra and changes nothing.
            if (TextUtils.isEmpty(regId))
            {
                Logger.w(Push.TAG, "GCM registration failed : " + intent.getStringExtra(EXTRA_ERROR));
                return;
            }
            Logger.i(Push.TAG, "GCM registered : " + regId);
            // The ID is stored before PushManager is told, so getRegistrationId already returns it
            // there.
            getPrefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
            synchronized (GCMRegistrar.class)
            {
                if (sPendingSenderIds != null)
                    PushConfig.saveSenderIDs(context, sPendingSenderIds);
            }
            PushManager.getInstance(context).gcmRegistered(regId);
        }
    }
}
