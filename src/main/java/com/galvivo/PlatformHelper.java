/*
 * Static entry point for sharing: each method logs an empty call and return around a forward to
 * the PlatformHelperImpl singleton, and the result arrives later as a Boolean through
 * PlatformHelperListener.onShare.
 */
package com.galvivo;

import com.galvivo.base.Logger;
import com.galvivo.impl.PlatformHelperImpl;

public class PlatformHelper {
    public static final String TAG = PlatformHelper.class.getSimpleName();

    public static interface PlatformHelperListener {
        public void onShare(Boolean success);
    }

    public static void shareText(String text, PlatformHelperListener listener) {
        Logger.apiCalledLog(TAG, "");
        PlatformHelperImpl.getInstance().shareText(text, listener);
        Logger.apiReturnLog(TAG, "");
    }

    /**
     * Forwards the array of media paths and the content text unchanged.
     */
    public static void shareMedia(String [] paths, String content, PlatformHelperListener listener) {
        Logger.apiCalledLog(TAG, "");
        PlatformHelperImpl.getInstance().shareMedia(paths, content, listener);
        Logger.apiReturnLog(TAG, "");
    }
}
