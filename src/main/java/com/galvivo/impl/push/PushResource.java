/*
 * A plain holder whose nineteen public fields are set positionally by one constructor in declared
 * order. LocalPushReceiver reads the display fields, noticeID, packageName and broadcastAction,
 * and GCMReceiver builds one with zero times, buckettype 0 and bucketsize 1.
 */
package com.galvivo.impl.push;

/**
 * One stored local push: what the notification shows and when its alarm fires.
 */
public class PushResource
{
    public String pushID;
    public String title;
    public String msg;
    public String bigmsg;
    public String ticker;
    /**
     * Must parse as an int: LocalPushReceiver uses it as the notification id and as the store key.
     */
    public String noticeID;
    public String type;
    public String icon;
    public String sound;
    public String active;
    /**
     * Empty means the receiving app's own package for the launch intent.
     */
    public String packageName;
    public long elapsedRealtime;
    public long savedCurrentTime;
    public long triggerAtTime;
    public String broadcastAction;
    public int buckettype;
    public int bucketsize;
    public String bigpicture;
    public String icon_color;

    /**
     * Arguments are positional and many share a type, so swapping two strings still compiles.
     */
    public PushResource(String pushID, String title, String msg, String bigmsg, String ticker, String noticeID, String type, String icon, String sound, String active, String packageName, long elapsedRealtime, long savedCurrentTime, long triggerAtTime, String broadcastAction, int buckettype, int bucketsize, String bigpicture, String icon_color)
    {
        this.pushID = pushID;
        this.title = title;
        this.msg = msg;
        this.bigmsg = bigmsg;
        this.ticker = ticker;
        this.noticeID = noticeID;
        this.type = type;
        this.icon = icon;
        this.sound = sound;
        this.active = active;
        this.packageName = packageName;
        this.elapsedRealtime = elapsedRealtime;
        this.savedCurrentTime = savedCurrentTime;
        this.triggerAtTime = triggerAtTime;
        this.broadcastAction = broadcastAction;
        this.buckettype = buckettype;
        this.bucketsize = bucketsize;
        this.bigpicture = bigpicture;
        this.icon_color = icon_color;
    }
}
