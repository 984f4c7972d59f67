/*
 * Exposes remote push settings and local notifications as static calls. Each call logs itself,
 * forwards its arguments unchanged to the instance from PushImpl.getInstance(), and logs the
 * return. Results come back through RemotePushListener or LocalPushListener. RemotePush holds the
 * two agreement flags that getRemotePush and setRemotePush read and write, and LocalPush holds the
 * fields of one local notification identified by noticeID. The class keeps no state of its own
 * apart from the TAG used in the logs.
 */
package com.galvivo;

import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.impl.PushImpl;

/**
 * APIs of Push function.
 *
 */
public class Push
{
    /**
     * Tag passed to every Logger call in this class.
     */
    public final static String TAG = Push.class.getSimpleName();

    /**
     * Get the remote push setting information.
     *
     * @param listener Listener when the remote push information is received
     */
    public static void getRemotePush( RemotePushListener listener )
    {
        // The listener is the only input; the current settings arrive later in onPushToken.
        String log = String.format( "listener = %s", listener );
        Logger.apiCalledLog( TAG, log );
        PushImpl impl = PushImpl.getInstance();
        impl.getRemotePush(listener);
        Logger.apiReturnLog( TAG, "" );
    }

    /**
     * Set the remote push setting information.
     *
     * @param remotePush Remote Push information
     * @param listener Listener when the remote push information is received
     */
    public static void setRemotePush( RemotePush remotePush, RemotePushListener listener )
    {
        // The null check lets the log line be built when remotePush is null, and that null is then
        // forwarded to the impl unchanged.
        String log = String.format( "pushToken = %s, listener = %s", (remotePush==null)?null:remotePush.toString(), listener );
        Logger.apiCalledLog( TAG, log );
        PushImpl impl = PushImpl.getInstance();
        impl.setRemotePush(remotePush, listener);
        Logger.apiReturnLog( TAG, "");
    }

    /**
     * Register the local notification.
     *
     * @param localPush information of local notification
     * @param listener Local push listner that provides information
     */
    public static void registerLocalPush( LocalPush localPush, LocalPushListener listener )
    {
        // localPush must be non-null, because its toString is called for the log before the impl
        // sees it; a null throws NullPointerException here.
        String log = String.format( "localPush = %s, listener = %s", localPush.toString(), listener );
        Logger.apiCalledLog( TAG, log );
        PushImpl impl = PushImpl.getInstance();
        impl.registerLocalPush(localPush, listener);
        Logger.apiReturnLog( TAG, "");
    }

    /**
     * Remove the local notification.
     * <p>Remove the registered local push notifications</p>
     *
     * @param noticeId notice id of the local notification
     */
    public static void unregisterLocalPush( int noticeId )
    {
        // The int is boxed and printed through %s, so 7 is logged as "localPush = 7".
        String log = String.format( "localPush = %s", noticeId );
        Logger.apiCalledLog( TAG, log );
        PushImpl impl = PushImpl.getInstance();
        impl.unregisterLocalPush(noticeId);
        Logger.apiReturnLog( TAG, "");
    }

    /**
     * Setting information for remote push.
     */
    public static class RemotePush extends DataModel {
        /**
         * These are boxed Booleans, so each flag can be null as well as true or false; the empty
         * constructor leaves both null.
         */
        public Boolean isAgreeNotice;
        public Boolean isAgreeNight;

        public RemotePush(Boolean isAgreeNotice, Boolean isAgreeNight)
        {
            this.isAgreeNotice = isAgreeNotice;
            this.isAgreeNight = isAgreeNight;
        }

        public RemotePush() {}
    }

    /**
     * LocalPush information.
     */
    public static class LocalPush extends DataModel {
        /**
         * This id is the value passed to unregisterLocalPush to remove the notification.
         */
        public int noticeID;
        public String title;
        public String msg;
        public long after;
        public String bigmsg;
        public String ticker;
        public String type;
        public String icon;
        public String sound;
        public String active;
        public String broadcastAction;
        public int buckettype;
        public int bucketsize;
        public String bigpicture;
        public String icon_color;

        /**
         * Stores every argument as given, with no range or null checks; this class does not
         * interpret any of the fields.
         */
        public LocalPush(int noticeID,
                         String title,
                         String msg,
                         long after,
                         String bigmsg,
                         String ticker,
                         String type,
                         String icon,
                         String sound,
                         String active,
                         String broadcastAction,
                         int buckettype,
                         int bucketsize,
                         String bigpicture,
                         String icon_color)
        {
            this.noticeID = noticeID;
            this.title = title;
            this.msg = msg;
            this.after = after;
            this.bigmsg = bigmsg;
            this.ticker = ticker;
            this.type =type;
            this.icon =icon;
            this.sound =sound;
            this.active = active;
            this.broadcastAction = broadcastAction;
            this.buckettype =buckettype;
            this.bucketsize =bucketsize;
            this.bigpicture =bigpicture;
            this.icon_color =icon_color;
        }
        /**
         * Leaves the strings null and the numeric fields 0 for callers that fill them in later.
         */
        public LocalPush() {}
    }

    /**
     * Receives the registration result together with a LocalPush.
     */
    public interface LocalPushListener {
        void onRegisterLocalPush( ResultAPI result, LocalPush localPush );
    }

    /**
     * Answers both getRemotePush and setRemotePush, carrying the RemotePush settings with the
     * result.
     */
    public interface RemotePushListener {
        void onPushToken( ResultAPI result, RemotePush  remotePush);
    }
}
