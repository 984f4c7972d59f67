/*
 * Connects AuthV4.ProviderType.FACEBOOK to SocialFacebookImpl: login fetches the user's own
 * profile and keeps it, logout disconnects, and login state and the user token are read from that
 * wrapper on each call. The profile cached by login supplies the image URL and name that
 * uploadProfile sends through ProfileNetwork, so uploadProfile reports -9 until a login that
 * returned exactly one profile has run. getFriends turns the wrapper's friend profiles into a list
 * of uids. Login and logout results go through toMainThread; the other calls post to
 * mainThreadHandler or call the listener from the request callback.
 */
package com.galvivo.impl.Provider;

import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.SocialFacebook;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.SocialFacebookImpl;
import com.galvivo.impl.authv4.ProfileNetwork;

import java.util.ArrayList;
import java.util.List;

public class ProviderFacebookImpl extends ProviderImpl {
    private static volatile ProviderFacebookImpl providerFacebookImpl = null;
    /**
     * Set only by login when exactly one profile comes back; uploadProfile reads it for the image
     * URL and name.
     */
    private SocialFacebook.ProfileFacebook localProfile = null;

    private ProviderFacebookImpl() {
        super(AuthV4.ProviderType.FACEBOOK);
    }

    public static ProviderFacebookImpl getInstance() {
        if(providerFacebookImpl == null) {
            synchronized (ProviderFacebookImpl.class) {
                if(providerFacebookImpl == null) {
                    providerFacebookImpl = new ProviderFacebookImpl();
                }
            }
        }
        return providerFacebookImpl;
    }

    @Override
    protected void login(ProviderImpl.ProviderLoginListener listener) {
        Logger.d(AuthV4.TAG, "[Provider Facebook] Login");

        SocialFacebookImpl.getInstance().getMyProfile(new SocialFacebook.ProfileListener() {
            @Override
            public void onProfile(ResultAPI result, List<SocialFacebook.ProfileFacebook> profiles) {
                Logger.d(AuthV4.TAG, "[Provider Facebook] Login" + result.toString());

                // A failed result or a null list is forwarded unchanged; only a successful result
                // with a list is checked further.
                if(result.isSuccess() && profiles != null) {
                    // Exactly one profile is required: for two profiles nothing is assigned and
                    // providerUserId keeps whatever it held before, which the next check then
                    // tests.
                    if(!profiles.isEmpty() && profiles.size() == 1) {
                        localProfile = profiles.get(0);
                        providerInfo.providerUserId = localProfile.uid;
                        isLogin = true;
                    }

                    // Turns a success into code -8 when no uid is set, e.g. an empty list with
                    // providerUserId still null after a logout.
                    if(TextUtils.isEmpty(providerInfo.providerUserId)) {
                        result = new ResultAPI(-8, "facebook profile uid is empty.");
                    }
                }

                Logger.d(AuthV4.TAG, "[Provider Facebook] providerInfo: " + String.valueOf(providerInfo));
                toMainThread(result, listener);
            }
        });
    }

    @Override
    protected void logout(ProviderImpl.ProviderLogoutListener listener) {
        Logger.d(AuthV4.TAG, "[Provider Facebook] Logout");
        // The stored uid and flag are cleared here, but the isLogin() override recomputes the flag
        // from SocialFacebookImpl.isConnected() on every call.
        SocialFacebookImpl.getInstance().disconnect();
        providerInfo.providerUserId = null;
        isLogin = false;

        toMainThread(new ResultAPI(), listener);
    }

    @Override
    protected void uploadProfile() {
        uploadProfile(null);
    }

    @Override
    protected void uploadProfile(final ProviderImpl.ProviderUploadProfileListener listener) {
        // isLogin() here queries the live connection, so a cached localProfile alone is not enough
        // to upload.
        if(isLogin() && localProfile != null) {
            ProfileNetwork.getInstance().upload(
                    AuthV4.ProviderType.FACEBOOK,
                    localProfile.profileImageUrl,
                    localProfile.username,
                    new HttpClient.HttpRequestListener() {
                        @Override
                        public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse data) {
                            Logger.d("[Provider Facebook] uploadProfile: " + result);

                            if (listener != null) {
                                listener.onProviderUploadProfileListener(result);
                            }
                        }
                    }
            );
        } else {
            Logger.w("[Provider Facebook] uploadProfile ignored.");

            // Without a listener the ignored case is only logged; with one it gets code -9 through
            // mainThreadHandler.
            if (listener != null) {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProviderUploadProfileListener(new ResultAPI(-9, "[Provider Facebook] uploadProfile ignored."));

                    }
                });
            }
        }
    }

    @Override
    public boolean isLogin() {
        // Overwrites the inherited isLogin field with the wrapper's connection state each time, so
        // the assignments in login and logout only hold until the next call.
        isLogin = SocialFacebookImpl.getInstance().isConnected();
        return isLogin;
    }

    @Override
    public String getUserToken() {
        return SocialFacebookImpl.getInstance().getAccessToken();
    }


    @Override
    public void getFriends(final ProviderImpl.ProviderFriendsListener listener) {
        Logger.d(AuthV4.TAG, "[Provider Facebook] getFriends");
        SocialFacebookImpl.getInstance().getFriends(
                new SocialFacebook.ProfileListener() {
                    @Override
                    public void onProfile(ResultAPI result, List<SocialFacebook.ProfileFacebook> profiles) {
                        List<String> friendUids = null;

                        // Three outcomes: friends found gives a fresh default ResultAPI and their
                        // uids, an empty friend list gives code 0 and an empty (not null) list,
                        // and a failure gives code -8 with a null list.
                        if (result.isSuccess()) {
                            friendUids = new ArrayList<String>();
                            if (profiles.size() > 0) {
                                // Copies uids in list order, e.g. three friend profiles yield a
                                // three-element uid list.
                                for (int i = 0; i < profiles.size(); i++) {
                                    friendUids.add(profiles.get(i).uid);
                                }
                                result = new ResultAPI();
                            } else {
                                Logger.w(AuthV4.TAG, "[Provider Facebook] getFriends Friend : 0.");
                                result = new ResultAPI(0, "[Provider Facebook] getFriends Friend : 0.");
                            }
                        } else {
                            Logger.w(AuthV4.TAG, "[Provider Facebook] getFriends Fail.");
                            result = new ResultAPI(-8, "[Provider Facebook] getFriends Fail.");
                        }

                        // Copied into final locals because the anonymous Runnable can only capture
                        // final or effectively final variables, and result was reassigned above.
                        final ResultAPI finalResult = result;
                        final List<String> finalFriendUids = friendUids;
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProviderFriendsListener(finalResult, finalFriendUids);
                            }
                        });
                    }
                }
        );
    }

}
