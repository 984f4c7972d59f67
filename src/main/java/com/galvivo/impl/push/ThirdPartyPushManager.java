package com.galvivo.impl.push;

import android.content.Context;

/**
 * Manager of the Amazon / JPush services. No such SDK ships with this build, so getInstance has no
 * manager to hand out and PushManager skips it.
 */
public class ThirdPartyPushManager
{
    public static ThirdPartyPushManager getInstance(Context context)
    {
        return null;
    }

    public void resumePush()
    {
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }
}
