package com.galvivo.impl.push;

import android.content.Context;

import com.galvivo.Push;
import com.galvivo.base.Logger;

/**
 * Sends collected logs when remote logging is on. No URL key exists for remote logs, so there is
 * no destination and nothing is sent.
 */
public class RemoteLogging
{
    private static final RemoteLogging remoteLogging = new RemoteLogging();

    public static RemoteLogging getInstance()
    {
        return remoteLogging;
    }

    public void collectAndSendLog(Context context)
    {
        if (Boolean.TRUE.equals(Logger.isRemoteLogging()))
            Logger.i(Push.TAG, "RemoteLogging : no remote log destination");
    }
}
