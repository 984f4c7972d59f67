/*
 * Implements the provider operations for AuthV4.ProviderType.APPLE as refusals: login, logout,
 * profile upload and friend lookup each log a warning and report a ResultAPI with code -2 and a
 * message naming the operation. No state is changed, so the isLogin field and providerInfo stay as
 * the ProviderImpl base leaves them. Login and logout hand their result to toMainThread whatever
 * the listener is, while the other two post only for a non-null listener. A single lazily created
 * instance is handed out by getInstance.
 */
package com.galvivo.impl.Provider;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.ProviderImpl;

public class ProviderAppleImpl extends ProviderImpl {
    /**
     * Volatile so that a thread reading a non-null reference outside the lock also sees the fully
     * constructed object.
     */
    private static volatile ProviderAppleImpl providerAppleImpl = null;
    private ProviderAppleImpl() {
        super(AuthV4.ProviderType.APPLE);
    }

    public static ProviderAppleImpl getInstance() {
        if (providerAppleImpl == null) {
            synchronized (ProviderAppleImpl.class) {
                // Rechecked under the class lock because two threads can both pass the outer
                // check; only the first one to enter creates the instance.
                if (providerAppleImpl == null) {
                    providerAppleImpl = new ProviderAppleImpl();
                }
            }
        }
        return providerAppleImpl;
    }

    @Override
    protected void login(ProviderImpl.ProviderLoginListener listener) {
        Logger.w(AuthV4.TAG, "[Login] Apple is not supported provider.");
        toMainThread(new ResultAPI(-2, "[Login] Apple is not supported provider."), listener);
    }

    @Override
    protected void logout(ProviderImpl.ProviderLogoutListener listener) {
        Logger.w(AuthV4.TAG, "[Logout] Apple is not supported provider.");
        toMainThread(new ResultAPI(-2, "[Logout] Apple is not supported provider."), listener);
    }

    /**
     * Passes a null listener, so only the warning is logged and nothing is posted.
     */
    @Override
    protected void uploadProfile() {
        uploadProfile(null);
    }

    @Override
    protected void uploadProfile(ProviderImpl.ProviderUploadProfileListener listener) {
        Logger.w(AuthV4.TAG, "[uploadProfile] Apple is not supported provider.");

        if (listener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProviderUploadProfileListener(
                            new ResultAPI(-2, "[uploadProfile] Apple is not supported provider."));
                }
            });
        }
    }

    @Override
    protected void getFriends(ProviderImpl.ProviderFriendsListener listener) {
        Logger.w(AuthV4.TAG, "[getFriends] Apple is not supported provider.");

        if (listener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The uid list is reported as null, not as an empty list.
                    listener.onProviderFriendsListener(new ResultAPI(-2, "[getFriends] Apple is not supported provider."), null);
                }
            });
        }
    }
}
