// Stand-in for the Facebook SDK's GameRequestDialog: show() starts an activity for result under its request code;
// an OK result reports the content's recipients (none when no recipients were set).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GameRequestDialog {
    public static final String ACTION_GAME_REQUEST = "com.facebook.share.GAME_REQUEST";

    private final Activity activity;
    private List<String> recipients = new ArrayList<>();

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public int getRequestCode() {
        return CallbackManagerImpl.RequestCodeOffset.GameRequest.toRequestCode();
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(getRequestCode(), callback,
                new CallbackManagerImpl.ResultFactory<Result>() {
                    @Override
                    public Result create(Intent data) {
                        // Reports the recipients kept by the last show() that named any, not the
                        // people picked in a dialog as in the SDK.
                        return new Result(UUID.randomUUID().toString(), recipients);
                    }
                });
    }

    public void show(GameRequestContent content) {
        if (content.getRecipients() != null) {
            recipients = new ArrayList<>(content.getRecipients());
        }
        activity.startActivityForResult(new Intent(ACTION_GAME_REQUEST), getRequestCode());
    }
}
