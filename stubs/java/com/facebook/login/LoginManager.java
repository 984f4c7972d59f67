// Stand-in for the Facebook SDK's LoginManager. Login starts an activity for result under the Login request code;
// an OK result (optional extras "user_id", "name", "friends" comma-separated) makes the current AccessToken, then the callback's onSuccess runs.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";

    private static final LoginManager instance = new LoginManager();

    private Set<String> permissions = new HashSet<>();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), callback,
                new CallbackManagerImpl.ResultFactory<LoginResult>() {
                    @Override
                    public LoginResult create(Intent data) {
                        // A missing Intent or extra gives a fixed user here, while the SDK builds
                        // the token only from what the login reply returns.
                        String userId = (data != null && data.hasExtra("user_id")) ? data.getStringExtra("user_id") : "100000000000001";
                        String name = (data != null && data.hasExtra("name")) ? data.getStringExtra("name") : "Facebook User";
                        String friends = data != null ? data.getStringExtra("friends") : null;
                        AccessToken token = new AccessToken("fbtoken-" + UUID.randomUUID(), userId, name, permissions,
                                friends == null || friends.isEmpty() ? new String[0] : friends.split(","));
                        AccessToken.setCurrentAccessToken(token);
                        return new LoginResult(token);
                    }
                });
    }

    /**
     * Ignored here; the SDK uses the behavior to choose how login is shown.
     */
    public void setLoginBehavior(LoginBehavior loginBehavior) {
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        this.permissions = new HashSet<>(permissions);
        activity.startActivityForResult(new Intent(ACTION_LOGIN), CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
