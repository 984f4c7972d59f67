// Stand-in for the Facebook SDK's AccessToken: the token of the user who logged in through LoginManager.
package com.facebook;

import android.content.Intent;

import java.util.Set;

public final class AccessToken {
    private static AccessToken currentAccessToken = null;

    private final String token;
    private final Set<String> permissions;
    final String userId;
    final String userName;
    final String[] friendIds;

    public interface AccessTokenCreationCallback {
        void onSuccess(AccessToken token);
        void onError(FacebookException error);
    }

    public AccessToken(String token, String userId, String userName, Set<String> permissions) {
        this(token, userId, userName, permissions, new String[0]);
    }

    /** friendIds: the ids "/me/friends" answers for this user. */
    public AccessToken(String token, String userId, String userName, Set<String> permissions, String[] friendIds) {
        this.friendIds = friendIds;
        this.token = token;
        this.userId = userId;
        this.userName = userName;
        this.permissions = permissions;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public static void refreshCurrentAccessTokenAsync() {
    }

    public static void createFromNativeLinkingIntent(Intent intent, String applicationId, AccessTokenCreationCallback callback) {
        // No native Facebook app hands over a token here.
        callback.onError(new FacebookException("no native linking data"));
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
