/*
 * Stubs out every provider operation for AuthV4.ProviderType.QQ: each call logs a warning and
 * answers with a ResultAPI of code -2, and none of them touches login state or providerInfo. Login
 * and logout always deliver through toMainThread, while profile upload and friend lookup post to
 * mainThreadHandler only when a listener is given.
 */
package com.galvivo.impl.Provider;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.ProviderImpl;

public class ProviderQQImpl extends ProviderImpl {
    /**
     * Volatile field read without locking on the fast path of getInstance; the lock is taken only
     * while it is still null.
     */
    private static volatile ProviderQQImpl providerQQImpl = null;
    private ProviderQQImpl() {
        super(AuthV4.ProviderType.QQ);
    }

    public static ProviderQQImpl getInstance() {
        if (providerQQImpl == null) {
            synchronized (ProviderQQImpl.class) {
                if (providerQQImpl == null) {
                    providerQQImpl = new ProviderQQImpl();
                }
            }
        }
        return providerQQImpl;
    }

    @Override
    protected void login(ProviderImpl.ProviderLoginListener listener) {
        Logger.w(AuthV4.TAG, "[Login] QQ is not supported provider.");
        toMainThread(new ResultAPI(-2, "[Login] QQ is not supported provider."), listener);
    }

    @Override
    protected void logout(ProviderImpl.ProviderLogoutListener listener) {
        Logger.w(AuthV4.TAG, "[Logout] QQ is not supported provider.");
        toMainThread(new ResultAPI(-2, "[Logout] QQ is not supported provider."), listener);
    }

    @Override
    protected void uploadProfile() {
        // Delegates with a null listener, which reduces the call to the warning log.
        uploadProfile(null);
    }

    @Override
    protected void uploadProfile(ProviderImpl.ProviderUploadProfileListener listener) {
        Logger.w(AuthV4.TAG, "[uploadProfile] QQ is not supported provider.");

        if (listener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProviderUploadProfileListener(
                            new ResultAPI(-2, "[uploadProfile] QQ is not supported provider."));
                }
            });
        }
    }

    @Override
    protected void getFriends(ProviderImpl.ProviderFriendsListener listener) {
        Logger.w(AuthV4.TAG, "[getFriends] QQ is not supported provider.");

        if (listener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The uid list is null, not empty, so listeners must handle null.
                    listener.onProviderFriendsListener(new ResultAPI(-2, "[getFriends] QQ is not supported provider."), null);
                }
            });
        }
    }
}
