package com.galvivo.impl.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * Push settings kept in SharedPreferences: the sender IDs of the last GCM registration and the
 * badge count.
 */
public class PushConfig
{
    private static final String PREFS_NAME = "hive_push_config";

    private static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Sorted sender IDs of the last registration, or null when none was saved.
     */
    public static String[] loadSenderIDs(Context context)
    {
        String ids = getPrefs(context).getString("sender_ids", null);
        return TextUtils.isEmpty(ids) ? null : ids.split(",");
    }

    public static void saveSenderIDs(Context context, String[] senderIDs)
    {
        String[] sorted = senderIDs.clone();
        Arrays.sort(sorted);
        getPrefs(context).edit().putString("sender_ids", TextUtils.join(",", sorted)).commit();
    }

    public static void setBadge(Context context, int count)
    {
        getPrefs(context).edit().putInt("badge", count).commit();
    }
}
