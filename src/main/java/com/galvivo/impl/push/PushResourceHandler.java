/*
 * Keeps local-push entries as one JSON object in a private SharedPreferences file, with each entry
 * stored under its map key, and moves single entries into and out of an alarm intent as a string
 * extra. load and save are synchronized on the class, so one thread's read and another thread's
 * save do not interleave. save replaces the whole stored string, so the map passed to it must hold
 * every entry that should be kept. toJSON and fromJSON are the one field mapping that both paths
 * share, so a field added to PushResource must be added to both.
 */
package com.galvivo.impl.push;

import android.content.Context;
import android.content.Intent;

import com.galvivo.Push;
import com.galvivo.base.Logger;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the registered local pushes in SharedPreferences, keyed by noticeID, so they survive a
 * process restart. The alarm intent carries its entry as one JSON string extra.
 */
public class PushResourceHandler
{
    private static final String PREFS_NAME = "hive_local_push";
    private static final String KEY_RESOURCES = "resources";
    static final String EXTRA_NOTICE_ID = "noticeID";
    static final String EXTRA_PUSH_RESOURCE = "push_resource";

    public static synchronized LinkedHashMap<String, PushResource> load(Context context)
    {
        LinkedHashMap<String, PushResource> map = new LinkedHashMap<String, PushResource>();
        // A missing file or key gives null here, and the caller gets an empty map.
        String stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_RESOURCES, null);
        if (stored == null)
            return map;

        try
        {
            JSONObject jsonObj = new JSONObject(stored);
            Iterator<String> keys = jsonObj.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                // getJSONObject throws when a value is not an object; the catch then ends the
                // loop, so entries read before the bad one are returned and the rest are dropped.
                map.put(key, fromJSON(jsonObj.getJSONObject(key)));
            }
        }
        catch (JSONException e)
        {
            // A corrupt stored string is only logged, and the caller gets whatever was read, which
            // may be empty.
            Logger.w(Push.TAG, "PushResourceHandler.load : " + e.toString());
        }
        return map;
    }

    public static synchronized void save(Context context, LinkedHashMap<String, PushResource> map)
    {
        JSONObject jsonObj = new JSONObject();
        try
        {
            // If a put throws, the loop stops but the commit below still runs, so the stored
            // string then holds only the entries put before the failure.
            for (String key : map.keySet())
                jsonObj.put(key, toJSON(map.get(key)));
        }
        catch (JSONException e)
        {
            Logger.w(Push.TAG, "PushResourceHandler.save : " + e.toString());
        }
        // commit writes synchronously before returning, unlike apply; its boolean result is
        // ignored.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_RESOURCES, jsonObj.toString()).commit();
    }

    public static Intent putIntentExtra(Intent intent, String noticeID, LinkedHashMap<String, PushResource> map)
    {
        PushResource res = map.get(noticeID);
        // The notice id is set even when the map has no entry for it; fromIntent then returns null
        // for this intent.
        intent.putExtra(EXTRA_NOTICE_ID, noticeID);
        if (res != null)
        {
            try
            {
                // The whole entry is carried as one string, so the receiver can rebuild it with
                // fromIntent alone.
                intent.putExtra(EXTRA_PUSH_RESOURCE, toJSON(res).toString());
            }
            catch (JSONException e)
            {
                Logger.w(Push.TAG, "PushResourceHandler.putIntentExtra : " + e.toString());
            }
        }
        return intent;
    }

    /**
     * The entry carried by an alarm intent, or null when it carries none.
     */
    static PushResource fromIntent(Intent intent)
    {
        String json = intent.getStringExtra(EXTRA_PUSH_RESOURCE);
        if (json == null)
            return null;
        try
        {
            return fromJSON(new JSONObject(json));
        }
        catch (JSONException e)
        {
            Logger.w(Push.TAG, "PushResourceHandler.fromIntent : " + e.toString());
            return null;
        }
    }

    /**
     * JSONObject.put with a null value leaves the key out, so after a round trip through fromJSON
     * a null String field comes back as an empty string.
     */
    private static JSONObject toJSON(PushResource res) throws JSONException
    {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("pushID", res.pushID);
        jsonObj.put("title", res.title);
        jsonObj.put("msg", res.msg);
        jsonObj.put("bigmsg", res.bigmsg);
        jsonObj.put("ticker", res.ticker);
        jsonObj.put("noticeID", res.noticeID);
        jsonObj.put("type", res.type);
        jsonObj.put("icon", res.icon);
        jsonObj.put("sound", res.sound);
        jsonObj.put("active", res.active);
        jsonObj.put("packageName", res.packageName);
        jsonObj.put("elapsedRealtime", res.elapsedRealtime);
        jsonObj.put("savedCurrentTime", res.savedCurrentTime);
        jsonObj.put("triggerAtTime", res.triggerAtTime);
        jsonObj.put("broadcastAction", res.broadcastAction);
        jsonObj.put("buckettype", res.buckettype);
        jsonObj.put("bucketsize", res.bucketsize);
        jsonObj.put("bigpicture", res.bigpicture);
        jsonObj.put("icon_color", res.icon_color);
        return jsonObj;
    }

    private static PushResource fromJSON(JSONObject j)
    {
        // Missing keys fall back to "" for strings and 0 for numbers, so older stored data lacking
        // a field still loads; for example, an entry saved without "bucketsize" loads with
        // bucketsize 0.
        return new PushResource(j.optString("pushID"), j.optString("title"), j.optString("msg"), j.optString("bigmsg"),
                j.optString("ticker"), j.optString("noticeID"), j.optString("type"), j.optString("icon"),
                j.optString("sound"), j.optString("active"), j.optString("packageName"), j.optLong("elapsedRealtime"),
                j.optLong("savedCurrentTime"), j.optLong("triggerAtTime"), j.optString("broadcastAction"),
                j.optInt("buckettype"), j.optInt("bucketsize"), j.optString("bigpicture"), j.optString("icon_color"));
    }
}
