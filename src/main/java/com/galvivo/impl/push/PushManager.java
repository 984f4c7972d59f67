/*
 * Runs push handling as a process-wide singleton: it schedules, cancels and restores local pushes
 * through AlarmManager, records push registration IDs, and passes the IDs of received pushes to
 * the engagement listener. Building the instance resets the badge, reads the enable flags and
 * re-arms every stored local push, resumes the third-party manager, then delivers any pending
 * received IDs. Stored local pushes live in a map keyed by notice ID that PushResourceHandler
 * persists, and the same number serves as the PendingIntent request code, so each stored entry and
 * its alarm stay paired. The flags and both manager references are static, so the static onResume
 * and onPause act on whatever the constructor last set.
 */
package com.galvivo.impl.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.galvivo.Configuration;
import com.galvivo.Push;
import com.galvivo.ResultAPI;
import com.galvivo.UserEngagement;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.PushImpl;
import com.galvivo.impl.UserEngagementImpl;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager 
{   
    /**
     * Single instance handed out by getInstance; onResume also reads it to reach the stored
     * context.
     */
    private static PushManager mPush = null;
    /**
     * Set in the constructor and used by the static lifecycle hooks; while it is null those hooks
     * skip the third-party calls.
     */
    private static ThirdPartyPushManager tppm = null;
    /**
     * Enable flags filled by loadConfig; they default to true until then and whenever a value is
     * missing or reading fails. Only bPush is checked in this class, by registerLocalpush.
     */
    private static boolean bPush = true;
    private static boolean bPushSound = true;
    private static boolean bPushVibration = true;
    
    public Context context = null;
    
    private PushManager(Context context)
    {
        // The application context is kept so that holding the singleton does not tie it to an
        // Activity's lifetime.
        this.context = context.getApplicationContext();
        RemoteLogging.getInstance().collectAndSendLog(this.context);
        PushConfig.setBadge(this.context, 0);
        // Load push settings and reschedule stored local pushes
        loadConfig(this.context);
        
        // The caller's context is passed here as given, not the application context stored above.
        tppm = ThirdPartyPushManager.getInstance(context);
        if (tppm!=null){
            tppm.resumePush();
        }
        // Runs last, after the flags and alarms are restored, so IDs that arrived while no
        // instance existed reach the listener now.
        sendReceivedPushs(context);
    }
    
    public static PushManager getInstance(Context context)
    {
        Logger.i(Push.TAG, "PushManager.getInstance(context)");
        if ( mPush == null )
        {
            synchronized (PushManager.class)
            {
                mPush = new PushManager(context);
            }
        }
        return mPush;
    }
    
    // send GCM registration ID
    public void gcmRegistered( String registrationId )
    {
        // Properties are loaded on demand before writing, so an unloaded store does not overwrite
        // the saved values with a nearly empty set.
        if( !Property.getInstance().isLoaded() )
            Property.getInstance().loadProperties( context );
        
        // The new ID is persisted before token registration starts, so registerToken can read it.
        Property.getInstance().setValue("push.regid_gcm", registrationId );
        Property.getInstance().writeProperties( context );
        
        // register PushManager
        PushImpl.getInstance().registerToken();
    }
    
    public void thirdPartyRegistered( String registrationId, ThirdPartyPush.Type pushType ){
        // The ID and type are not stored here; this only starts token registration.
        PushImpl.getInstance().registerToken();
    }
    
    // Register LocalPush
    public synchronized void registerLocalpush( JSONObject jsonObj )
    {
        Logger.i(Push.TAG, "registerLocalpush (jsonPushData) : " + jsonObj);
        if( jsonObj != null )
        {
            // Falls back to 1 when "noticeID" is missing or not an int, so such requests all share
            // ID 1 and replace one another.
            int noticeID = 1;
            
            try
            { 
                noticeID = jsonObj.getInt("noticeID");
            }
            catch (JSONException e)
            {
                Logger.i(Push.TAG, "registerLocalpush JSONObject param Exception : " + jsonObj.toString());
                Logger.i(Push.TAG, e.toString());
            }
            
            String title = jsonObj.optString("title");
            String msg = jsonObj.optString("msg");
            String bigmsg = jsonObj.optString("bigmsg");
            String ticker = jsonObj.optString("ticker");
            
            String type = jsonObj.optString("type");
            String icon = jsonObj.optString("icon");

            String sound = jsonObj.optString("sound");
            String active = jsonObj.optString("active");
            // "after" is a delay in seconds (converted to milliseconds later); 0 when absent means
            // the alarm fires at once.
            long after = jsonObj.optLong("after", 0);
            
            String broadcastAction = jsonObj.optString("broadcastAction");
            
            int buckettype = jsonObj.optInt("buckettype", 0);
            // The bucket size defaults to 1 when absent; the other optional strings default to
            // empty.
            int bucketsize = jsonObj.optInt("bucketsize", 1);
            
            String bigpicture = jsonObj.optString("bigpicture");
            
            String icon_color = jsonObj.optString("icon_color");

            registerLocalpush( noticeID, title, msg, bigmsg, ticker, type, icon, sound, active, after, broadcastAction, buckettype, bucketsize, bigpicture, icon_color );
        }
    }
    
    private synchronized void registerLocalpush( int noticeID, String title, String msg, String bigmsg, String ticker, String type, String icon, String sound, String active, long after, String broadcastAction, int buckettype, int bucketsize, String bigpicture, String icon_color )
    {
        Logger.i(Push.TAG, "registerLocalpush start : " + noticeID);
        
        // With pushes disabled the request is dropped entirely: nothing is stored and no alarm is
        // set.
        if( bPush == true )
        {
            Intent localpushIntent = new Intent(this.context.getApplicationContext(), LocalPushReceiver.class);
            // Both clocks are saved so that loadConfig can later work out how much of the delay is
            // left, using wall-clock time.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long savedCurrentTime = System.currentTimeMillis();
            // Example: after = 60 gives triggerAtTime = 60000 ms, and the alarm fires 60 s after
            // elapsedRealtime.
            long triggerAtTime = after * 1000;
            
            // add push info into saved pref
            LinkedHashMap<String, PushResource> map = PushResourceHandler.load(this.context.getApplicationContext());
            // The map is keyed by notice ID, so registering an existing ID replaces its stored
            // entry.
            map.put(String.valueOf(noticeID), new PushResource(String.valueOf(noticeID), title, msg, bigmsg, ticker, String.valueOf(noticeID), type, icon, sound, active, this.context.getPackageName(), elapsedRealtime, savedCurrentTime, triggerAtTime, broadcastAction, buckettype, bucketsize, bigpicture, icon_color));
            PushResourceHandler.save(this.context.getApplicationContext(), map);
            // The intent carries the stored entry's data as extras, so the receiver can build the
            // notification without another lookup.
            localpushIntent = PushResourceHandler
                    .putIntentExtra(localpushIntent, String.valueOf(noticeID), map);
            
            // The request code is the notice ID, and FLAG_UPDATE_CURRENT refreshes the extras, so
            // re-registering an ID updates the pending alarm instead of adding a second one.
            PendingIntent operation = PendingIntent.getBroadcast( this.context.getApplicationContext(), noticeID, localpushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager manager = (AlarmManager) this.context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device when the alarm is due.
            manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime + triggerAtTime, operation);
        }
    }
    
    public synchronized void unRegisterLocalpush( int pushID )
    {
        Logger.i(Push.TAG, "unRegisterLocalpush start : " + pushID);
        
        // The intent has no extras, but PendingIntent matching ignores extras, so the same
        // component and request code find the alarm set by registerLocalpush.
        Intent unRegiPushIntent = new Intent( this.context.getApplicationContext(), LocalPushReceiver.class );
        PendingIntent operation = PendingIntent.getBroadcast( this.context.getApplicationContext(), pushID, unRegiPushIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        AlarmManager manager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        
        // The stored entry is removed even if no alarm is pending, so loadConfig will not re-arm
        // it later.
        LinkedHashMap<String, PushResource> map = PushResourceHandler.load( this.context.getApplicationContext() );
        map.remove(String.valueOf(pushID));
        PushResourceHandler.save(this.context.getApplicationContext(), map);
        manager.cancel(operation);
    }
    
    public synchronized void unRegisterAllLocalpush()
    {
        Logger.i(Push.TAG, "unRegisterAllLocalpush start");
        
        LinkedHashMap<String, PushResource> map = PushResourceHandler.load( this.context.getApplicationContext() );
        // Each entry is cancelled through unRegisterLocalpush, which loads and saves the store
        // again for every entry.
        Iterator<PushResource> it = map.values().iterator();
        
        while(it.hasNext())
        {
            PushResource res = it.next();
            // pushID must parse as an integer; a non-numeric value throws NumberFormatException
            // and ends the loop.
            unRegisterLocalpush(Integer.valueOf(res.pushID));
        }
    }
    
    protected static synchronized void sendReceivedPushs(  Context context )
    {
        Logger.i(Push.TAG, "sendReceivedPushs");
        
        int pushID = -1;
        
        if( !Property.getInstance().isLoaded() )
            Property.getInstance().loadProperties( Configuration.getContext() );
        
        final UserEngagementImpl ei = UserEngagementImpl.getInstance();
        
        final UserEngagement.EngagementListener engagementListener = ei.getEngagementListener();
        // With no listener the stored IDs are left in place, so a later call (for example from
        // onResume) can still deliver them.
        if( engagementListener == null )
        {
            Logger.i(Push.TAG, "engagementListener is null");
            return;
        }
        
        //  Get Received Push ID
        String receivedPushIDs = Property.getInstance().getValue("push.received_push");
        Logger.i(Push.TAG, "receivedPushIDs : " + receivedPushIDs);

        if( receivedPushIDs == null || receivedPushIDs.trim().length() < 1)
            return;

        //  Reset Received Push ID Property
        Property.getInstance().setValue("push.received_push", "");
        Property.getInstance().writeProperties( Configuration.getContext() );
        
        //  IDs parsing
        StringTokenizer stk = new StringTokenizer(receivedPushIDs, "|");
        while( stk.hasMoreElements() )
        { 
            boolean isGCMPush = false;
            int remainedPush = -1;
            
            try 
            {
                String strPushID = stk.nextToken();
                if( strPushID.startsWith("gcm") )
                {
                    isGCMPush = true;
                    // Example: "gcm12|xxxxx7" gives first pushid 12 (remote) with remain 1, then
                    // pushid 7 (local) with remain 0.
                    pushID = Integer.valueOf(strPushID.substring("gcm".length()));
                }
                else
                {
                    isGCMPush = false;
                    pushID = Integer.valueOf(strPushID.substring(5));
                }
                // remain counts the tokens still unread, so the last ID reports 0.
                remainedPush = stk.countTokens();
            } 
            catch (Exception e) 
            {
               e.printStackTrace();
               Logger.i(Push.TAG, "Received PushID Error. : " + pushID);
               // A token that fails to parse still produces a callback, with pushid and remain
               // both -1. It is typed remote if it started with "gcm".
               pushID = -1;
               remainedPush = -1;
            } 
            
            // callback
            if( engagementListener != null )
            {
                final int pushIDFinal = pushID;
                final int remainedPushFinal = remainedPush;
                if (isGCMPush == true) {

                    // Callbacks are posted to the main thread, so the listener runs on the UI
                    // thread whatever thread called this method.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject jsonObj = new JSONObject();
                            try {
                                jsonObj.put("pushid", pushIDFinal);
                                jsonObj.put("remain", remainedPushFinal);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            
                            // The listener is read again when the task runs because it may have
                            // been replaced or cleared since the post, and a cleared listener
                            // means the event is skipped.
                            UserEngagement.EngagementListener engagementListenerInLooper = UserEngagementImpl
                                    .getInstance().getEngagementListener();
                            
                            if(engagementListenerInLooper != null)
                                engagementListenerInLooper.onEngagement(new ResultAPI(), UserEngagement.EngagementEventType.REMOTE_PUSH, jsonObj);
                        }
                    });
                }
                else 
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject jsonObj = new JSONObject();
                            try {
                                jsonObj.put("pushid", pushIDFinal);
                                jsonObj.put("remain", remainedPushFinal);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            
                            UserEngagement.EngagementListener engagementListenerInLooper = UserEngagementImpl
                                    .getInstance().getEngagementListener();
                            
                            if(engagementListenerInLooper != null)
                                engagementListenerInLooper.onEngagement(new ResultAPI(), UserEngagement.EngagementEventType.LOCAL_PUSH, jsonObj);
                        }
                    });
                }
            }
            else
            {
                Logger.i(Push.TAG, "CallbackHandler does not Exist.");
            }
        }
    }
    
    private void loadConfig( Context context )
    {
        Logger.i("Push", "loadConfig");
        try
        {
            if( !Property.getInstance().isLoaded() )
            {
                Property.getInstance().loadProperties( Configuration.getContext() );
            }
            
            String strPush = Property.getInstance().getValue("push.use_push");
            String strPushSound = Property.getInstance().getValue("push.use_sound");
            String strPushVibration = Property.getInstance().getValue("push.use_vibration");
            
            // A missing key means enabled. Boolean.parseBoolean is true only for "true" (ignoring
            // case), so any other stored text disables the feature.
            bPush = strPush == null ? true : Boolean.parseBoolean(strPush);
            bPushSound = strPushSound == null ? true : Boolean.parseBoolean(strPushSound);
            bPushVibration = strPushVibration == null ? true : Boolean.parseBoolean(strPushVibration);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // If reading the settings fails, all features fall back to enabled.
            bPush = true;
            bPushSound = true;
            bPushVibration = true;
        }
        
        Log.i("Push", "isPush + isSound + isVib : " + bPush + " " + bPushSound + " " + bPushVibration);
        
        // Every stored local push is rescheduled from its saved wall-clock time plus
        // triggerAtTime, so a reboot does not shift it. Using the same request code replaces any
        // alarm already pending for that ID.
        LinkedHashMap<String, PushResource> map = PushResourceHandler.load(this.context.getApplicationContext());
        Iterator<PushResource> it = map.values().iterator();
        while (it.hasNext()) {
            PushResource res = it.next();
            Intent localpushIntent = new Intent(this.context.getApplicationContext(),
                    LocalPushReceiver.class);
            localpushIntent = PushResourceHandler.putIntentExtra(localpushIntent, res.noticeID, map);
            PendingIntent operation = PendingIntent.getBroadcast(
                    this.context.getApplicationContext(),
                    Integer.parseInt(res.noticeID), localpushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager manager = (AlarmManager) this.context.getApplicationContext()
                    .getSystemService(Context.ALARM_SERVICE);
            // Example: saved at wall time T with triggerAtTime 60000, and now T+20000, leaves
            // 40000 ms. A negative value puts the alarm in the past, and AlarmManager fires those
            // at once.
            long remaining = res.savedCurrentTime + res.triggerAtTime - System.currentTimeMillis();
            manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + remaining, operation);
        }

        // The map is saved back unchanged after the loop.
        PushResourceHandler.save(this.context.getApplicationContext(), map);
    }

    //  Device's Language , Country Check
    public boolean isLanguageChanged()
    {
        boolean isChangedLangCountry = false;
        Logger.i(Push.TAG, "isChangedLanguage");
        
        if( !Property.getInstance().isLoaded() )
            Property.getInstance().loadProperties( Configuration.getContext() );
        
        // Get Language & Country
        String storedLanguage = Property.getInstance().getValue("push.language");
        String storedCountry = Property.getInstance().getValue("push.country");
        
        String language = Android.getLanguage();
        String country = Android.getCountry();
        
        Logger.i(Push.TAG, "isChangedLanguage - storedLanguage : " + storedLanguage);
        Logger.i(Push.TAG, "isChangedLanguage - storedCountry : " + storedCountry);
        Logger.i(Push.TAG, "isChangedLanguage - language : " + language);
        Logger.i(Push.TAG, "isChangedLanguage - country : " + country);
        
        // TextUtils.equals accepts nulls, so on the first run (nothing stored) this counts as a
        // change and stores the current values.
        if( !TextUtils.equals(storedLanguage, language) || !TextUtils.equals(storedCountry, country) )
        {
            Property.getInstance().setValue("push.language", language);
            Property.getInstance().setValue("push.country", country);
            
            // Clearing the registered-on-server flag is tied to the locale change, so the stored
            // server registration is no longer counted as current.
            GCMRegistrar.setRegisteredOnServer(this.context, false);
            
            isChangedLangCountry = true;
            Logger.i(Push.TAG, "isLanguageChanged : " + isChangedLangCountry );
            
            // Properties are written only when something changed; an unchanged locale leaves the
            // store untouched.
            Property.getInstance().writeProperties( Configuration.getContext() );
        }
        else
        {
            Logger.i(Push.TAG, "isLanguageChanged : " + isChangedLangCountry );
        }
        return isChangedLangCountry;
    }
    
    /**
     * Does nothing until an instance exists: it resumes the third-party manager and hands on the
     * pushes received since.
     */
    public static void onResume(){
        if (tppm!=null){
            tppm.onResume();
        }
        if (mPush != null){
            sendReceivedPushs(mPush.context);
        }
    }
    
    /**
     * Only the third-party manager is paused; alarms and stored pushes are untouched.
     */
    public static void onPause(){
        if (tppm!=null){
            tppm.onPause();
        }
    }
}
