/*
 * Base for the login providers, with a static registry that passes activity lifecycle events on
 * and routes login and logout by provider type. Each subclass instance registers itself in
 * providerMap from the constructor, keyed by its type, and the lifecycle methods call every
 * registered instance. The static login and logout find or obtain the provider for a type and wrap
 * the caller's listener so its result is posted to the main thread. Subclasses keep their state in
 * providerInfo and isLogin and report changes through notifyChangedProviderInfo to the listener
 * held by AuthV4Impl.
 */
package com.galvivo.impl;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.Provider.ProviderAppleImpl;
import com.galvivo.impl.Provider.ProviderFacebookImpl;
import com.galvivo.impl.Provider.ProviderGoogleImpl;
import com.galvivo.impl.Provider.ProviderHiveImpl;
import com.galvivo.impl.Provider.ProviderQQImpl;
import com.galvivo.impl.Provider.ProviderVKImpl;
import com.galvivo.impl.Provider.ProviderWeChatImpl;
import com.galvivo.impl.Provider.ProviderWeiboImpl;

import java.util.HashMap;
import java.util.List;

public abstract class ProviderImpl {
    /**
     * Filled only by the constructor; a second instance of the same type replaces the first, and
     * lifecycle calls reach only providers constructed so far.
     */
    private static HashMap<AuthV4.ProviderType, ProviderImpl> providerMap = new HashMap<AuthV4.ProviderType, ProviderImpl>();

    /**
     * Bound to the main looper when the class loads, so posted callbacks run on the UI thread
     * whichever thread finished the work.
     */
    protected static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    protected AuthV4.ProviderInfo providerInfo = new AuthV4.ProviderInfo();
    protected boolean isLogin = false;

    protected abstract void login(ProviderLoginListener listener);
    protected abstract void logout(ProviderLogoutListener listener);

    protected abstract void uploadProfile();
    protected abstract void uploadProfile(ProviderUploadProfileListener listener);
    protected abstract void getFriends(ProviderFriendsListener listener);

    /**
     * Registers this instance during construction, keyed by the type it passes in.
     */
    protected ProviderImpl(AuthV4.ProviderType type) {
        providerInfo.providerType = type;
        providerMap.put(providerInfo.providerType, this);
    }

    /**
     * Maps a provider type to its subclass's getInstance; any type not listed in the switch yields
     * null.
     */
    public static ProviderImpl getInstance(AuthV4.ProviderType type) {
        ProviderImpl provider = null;
        switch (type) {
            case HIVE:
                provider = ProviderHiveImpl.getInstance();
                break;
            case FACEBOOK:
                provider = ProviderFacebookImpl.getInstance();
                break;
            case GOOGLE:
                provider = ProviderGoogleImpl.getInstance();
                break;
            case QQ:
                provider = ProviderQQImpl.getInstance();
                break;
            case WEIBO:
                provider = ProviderWeiboImpl.getInstance();
                break;
            case VK:
                provider = ProviderVKImpl.getInstance();
                break;
            case WECHAT:
                provider = ProviderWeChatImpl.getInstance();
                break;
            case APPLE:
                provider = ProviderAppleImpl.getInstance();
                break;
        }

        return provider;
    }

    /**
     * Each notification carries a new default ResultAPI; nothing happens when no listener is set
     * in AuthV4Impl.
     */
    protected void notifyChangedProviderInfo() {
        if (AuthV4Impl.checkProviderListener != null) {
            AuthV4Impl.checkProviderListener.onDeviceProviderInfo(new ResultAPI(), this.providerInfo);
        }
    }

    protected boolean isSetCheckProviderListener() {
        return AuthV4Impl.checkProviderListener != null;
    }

    protected void onCreate(Bundle savedInstanceState) { }
    protected void onSaveInstanceState(Bundle outState) { }
    protected void onStart() { }
    protected void onStop() { }
    protected void onDestroy() { }
    protected void onResult(int requestCode, int resultCode, Intent data) { }

    public boolean isLogin() {
        return isLogin;
    }

    public AuthV4.ProviderInfo getMyProviderInfo() {
        return providerInfo;
    }

    public AuthV4.ProviderType getMyType() {
        return providerInfo.providerType;
    }

    public String getUserId() {
        return providerInfo.providerUserId;
    }

    /**
     * The base class has no token and returns null; a subclass that holds one overrides this.
     */
    public String getUserToken() {
        return null;
    }

    /**
     * Lifecycle calls are passed to every registered provider in map order, and null entries are
     * skipped.
     */
    public static void onActivityCreate(Bundle savedInstanceState) {
        for (ProviderImpl pi : providerMap.values()) {
            if (pi != null) {
                pi.onCreate(savedInstanceState);
            }
        }
    }

    public static void onActivitySaveInstanceState(Bundle outState) {
        for (ProviderImpl pi : providerMap.values()) {
            if (pi != null) {
                pi.onSaveInstanceState(outState);
            }
        }
    }

    public static void onActivityStarted() {
        for (ProviderImpl pi : providerMap.values()) {
            if (pi != null) {
                pi.onStart();
            }
        }
    }

    public static void onActivityStopped() {
        for (ProviderImpl pi : providerMap.values()) {
            if (pi != null) {
                pi.onStop();
            }
        }
    }

    public static void onActivityDestroyed() {
        for (ProviderImpl pi : providerMap.values()) {
            if (pi != null) {
                pi.onDestroy();
            }
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ProviderImpl pi : providerMap.values()) {
            if (pi != null) {
                pi.onResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Prefers an already registered provider and falls back to getInstance; the caller's listener
     * is wrapped so the result arrives on the main thread.
     */
    public static void login(final AuthV4.ProviderType type, final ProviderLoginListener listener) {
        ProviderImpl provider = providerMap.get(type);
        if (provider == null) {
            provider = ProviderImpl.getInstance(type);
        }

        provider.login(new ProviderLoginListener() {
            @Override
            public void onProviderLoginListener(ResultAPI result) {
                ProviderImpl.toMainThread(result, listener);
            }
        });
    }

    public static void logout(final AuthV4.ProviderType type, final ProviderLogoutListener listener) {
        ProviderImpl provider = providerMap.get(type);
        if (provider == null) {
            provider = ProviderImpl.getInstance(type);
        }

        provider.logout(new ProviderLogoutListener() {
            @Override
            public void onProviderLogoutListener(ResultAPI result) {
                ProviderImpl.toMainThread(result, listener);
            }
        });
    }

    /**
     * Starts logout on the provider for every type, with no-op listeners, so completion of each
     * logout is not awaited.
     */
    public static void allLogout(ProviderLogoutListener listener) {
        try {
            for (AuthV4.ProviderType type : AuthV4.ProviderType.values()) {
                ProviderImpl provider = ProviderImpl.getInstance(type);
                if (provider != null) {
                    provider.logout(new ProviderLogoutListener() {
                        @Override
                        public void onProviderLogoutListener(ResultAPI result) {
                        }
                    });
                }
            }
        }
        catch (Exception ignore) {
            Logger.w(AuthV4.TAG, "ProviderImpl all logout exception: " + ignore.toString());
        }

        // Posts a new default ResultAPI once every logout has been started, not once they have
        // finished.
        toMainThread(new ResultAPI(), listener);
    }

    protected static void toMainThread(ResultAPI result, ProviderLoginListener loginListener) {
        toMainThread(result, loginListener, null);
    }

    protected static void toMainThread(ResultAPI result, ProviderLogoutListener logoutListener) {
        toMainThread(result, null, logoutListener);
    }

    /**
     * The login listener takes precedence; when both listeners are null the posted runnable does
     * nothing.
     */
    private static void toMainThread(final ResultAPI result, final ProviderLoginListener loginListener, final ProviderLogoutListener logoutListener) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loginListener != null) {
                    loginListener.onProviderLoginListener(result);
                }
                else if (logoutListener != null) {
                    logoutListener.onProviderLogoutListener(result);
                }
            }
        });
    }

    public interface ProviderLoginListener {
        void onProviderLoginListener(ResultAPI result);
    }

    public interface ProviderLogoutListener {
        void onProviderLogoutListener(ResultAPI result);
    }

    public interface ProviderFriendsListener {
        void onProviderFriendsListener(ResultAPI result, List<String> friends);
    }

    public interface ProviderUploadProfileListener {
        void onProviderUploadProfileListener(ResultAPI result);
    }
}
