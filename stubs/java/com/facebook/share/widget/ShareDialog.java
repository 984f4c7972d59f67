// Stand-in for the Facebook SDK's ShareDialog: show() starts an activity for result under its request code;
// an OK result reports a new post id.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.UUID;

public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.share.SHARE";

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Always true here; the SDK answers by whether a native or web dialog can show this content
     * type.
     */
    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public int getRequestCode() {
        return CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode();
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(getRequestCode(), callback,
                new CallbackManagerImpl.ResultFactory<Sharer.Result>() {
                    @Override
                    public Sharer.Result create(Intent data) {
                        return new Sharer.Result(UUID.randomUUID().toString());
                    }
                });
    }

    public void show(ShareLinkContent content) {
        activity.startActivityForResult(new Intent(ACTION_SHARE), getRequestCode());
    }
}
