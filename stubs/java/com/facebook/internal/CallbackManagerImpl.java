// Stand-in for the Facebook SDK's CallbackManagerImpl: one handler per request code, the last registered wins.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {
    public enum RequestCodeOffset {
        Login(0),
        GameRequest(1),
        Share(2);

        private final int offset;

        RequestCodeOffset(int offset) {
            this.offset = offset;
        }

        public int toRequestCode() {
            return 0xFB00 + offset;
        }
    }

    /** Builds the result handed to onSuccess from an OK activity result. */
    public interface ResultFactory<RESULT> {
        RESULT create(Intent data);
    }

    private final Map<Integer, Handler<?>> handlers = new HashMap<>();

    public <RESULT> void registerCallback(int requestCode, FacebookCallback<RESULT> callback, ResultFactory<RESULT> factory) {
        handlers.put(requestCode, new Handler<>(callback, factory));
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Handler<?> handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.onActivityResult(resultCode, data);
        return true;
    }

    private static class Handler<RESULT> {
        final FacebookCallback<RESULT> callback;
        final ResultFactory<RESULT> factory;

        Handler(FacebookCallback<RESULT> callback, ResultFactory<RESULT> factory) {
            this.callback = callback;
            this.factory = factory;
        }

        void onActivityResult(int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                // An OK result is a success here whatever the Intent holds, while the SDK reads
                // the returned data and can report a failure.
                callback.onSuccess(factory.create(data));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                callback.onError(new FacebookException("resultCode: " + resultCode));
            }
        }
    }
}
