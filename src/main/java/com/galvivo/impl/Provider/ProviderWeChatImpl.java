/*
 * Refuses each provider operation for AuthV4.ProviderType.WECHAT with a logged warning and a
 * ResultAPI of code -2, changing no shared state. Login and logout results go through toMainThread
 * whatever the listener; profile upload and friend lookup post the refusal to mainThreadHandler
 * only for a non-null listener. One shared instance is built lazily by getInstance.
 */
package com.galvivo.impl.Provider;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.ProviderImpl;

public class ProviderWeChatImpl extends ProviderImpl {
    /**
     * volatile pairs with the synchronized block in getInstance so that only one instance is
     * created and every thread sees it fully constructed.
     */
    private static volatile ProviderWeChatImpl providerWeChatImpl = null;
    private ProviderWeChatImpl() {
        super(AuthV4.ProviderType.WECHAT);
    }

    public static ProviderWeChatImpl getInstance() {
        if (providerWeChatImpl == null) {
            synchronized (ProviderWeChatImpl.class) {
                if (providerWeChatImpl == null) {
                    providerWeChatImpl = new ProviderWeChatImpl();
                }
            }
        }
        return providerWeChatImpl;
    }

    @Override
    protected void login(ProviderImpl.ProviderLoginListener listener) {
        Logger.w(AuthV4.TAG, "[Login] WeChat is not supported provider.");
        toMainThread(new ResultAPI(-2, "[Login] WeChat is not supported provider."), listener);
    }

    @Override
    protected void logout(ProviderImpl.ProviderLogoutListener listener) {
        Logger.w(AuthV4.TAG, "[Logout] WeChat is not supported provider.");
        toMainThread(new ResultAPI(-2, "[Logout] WeChat is not supported provider."), listener);
    }

    @Override
    protected void uploadProfile() {
        // A null listener is passed, so the override below logs and then returns without posting.
        uploadProfile(null);
    }

    @Override
    protected void uploadProfile(ProviderImpl.ProviderUploadProfileListener listener) {
        Logger.w(AuthV4.TAG, "[uploadProfile] WeChat is not supported provider.");

        if (listener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProviderUploadProfileListener(
                            new ResultAPI(-2, "[uploadProfile] WeChat is not supported provider."));
                }
            });
        }
    }

    @Override
    protected void getFriends(ProviderImpl.ProviderFriendsListener listener) {
        Logger.w(AuthV4.TAG, "[getFriends] WeChat is not supported provider.");

        if (listener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The friend uid list is reported as null alongside code -2.
                    listener.onProviderFriendsListener(new ResultAPI(-2, "[getFriends] WeChat is not supported provider."), null);
                }
            });
        }
    }
}
