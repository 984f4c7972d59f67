/*
 * Runs the AuthV4.ProviderType.HIVE sign-in through a web view: login builds a JSON body from
 * stored session values, configuration and device data, opens AuthV4WebViewDialog on the
 * membership login page with it, and on close treats the user as signed in only if the uid,
 * session and member session are all found in Property. Those same Property keys are what logout
 * clears, what getUserToken returns and what uploadProfile relies on together with the stored
 * profile name and image. Friend lookup is refused with code -2. One lazily created instance is
 * shared through getInstance.
 */
package com.galvivo.impl.Provider;

import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.base.WebCookieManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.AuthV4WebViewDialog;
import com.galvivo.impl.authv4.ProfileNetwork;
import com.galvivo.impl.social.HiveGraph;

import org.json.JSONObject;

public class ProviderHiveImpl extends ProviderImpl {
    private static volatile ProviderHiveImpl providerHiveImpl = null;
    private ProviderHiveImpl() {
        super(AuthV4.ProviderType.HIVE);
    }

    public static ProviderHiveImpl getInstance() {
        if (providerHiveImpl == null) {
            synchronized (ProviderHiveImpl.class) {
                if (providerHiveImpl == null) {
                    providerHiveImpl = new ProviderHiveImpl();
                }
            }
        }
        return providerHiveImpl;
    }

    @Override
    protected void login(final ProviderImpl.ProviderLoginListener listener) {
        Logger.i(AuthV4.TAG, "[Provider HIVE] Login");

        AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();
        // The stored member session is sent when present; an empty or missing value is replaced by
        // the literal "init".
        String member = Property.getInstance().getValue("authv4.hive_member_session");
        if (TextUtils.isEmpty(member)) {
            member = "init";
        }
        String did = Property.getInstance().getValue("authv4.did");

        JSONObject postDataJSON = new JSONObject();
        try {
            postDataJSON.put("appid", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getAppId()));
            postDataJSON.put("did", AuthV4Network.checkNull(did));
            postDataJSON.put("sdk_version", AuthV4Network.checkNull("4.4.1"));
            postDataJSON.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            postDataJSON.put("os_api_level", AuthV4Network.checkNull(String.valueOf(Android.getOSVersionCode())));
            postDataJSON.put("os", "A");
            postDataJSON.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            postDataJSON.put("country", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveCountry()));
            postDataJSON.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));
            // Without player info the player_id key is still sent, holding JSON null rather than
            // being left out.
            postDataJSON.put("player_id", playerInfo != null ? Long.valueOf(playerInfo.playerId) : JSONObject.NULL);
            postDataJSON.put("member", AuthV4Network.checkNull(member));

            // The member session is masked in the logged copy
            JSONObject logDataJSON = new JSONObject(postDataJSON.toString());
            logDataJSON.put("member", "***");
            // toString(4) pretty-prints with four-space indentation; the unmasked body is not
            // logged here.
            String logPostData = "[Provider HIVE] Login, post data. \n\n" + logDataJSON.toString(4) + "\n\n";
            Logger.d(AuthV4.TAG, logPostData);
        } catch (Exception e) {
            String error = "[Provider HIVE] Login, invalid post data. " + e.toString();
            Logger.w(AuthV4.TAG, error);
            ResultAPI errorResult = new ResultAPI(-1, error);
            toMainThread(errorResult, listener);
            return;
        }

        // Serialized once here and captured by the Runnable, so the dialog receives the same body
        // that was logged apart from the member field.
        final String postData = postDataJSON.toString();
        // The dialog is created and shown inside a Runnable posted to mainThreadHandler, so
        // construction happens on that handler's thread rather than the caller's.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Arguments are the recent activity, the membership base URL plus "/main/login",
                // the JSON body, two empty strings and a circular close button.
                AuthV4WebViewDialog dialog = new AuthV4WebViewDialog(
                        HiveActivity.getRecentActivity(),
                        UrlManager.getInstance().getUrl(UrlManager.UrlKeys.MEMBERSHIP) + "/main/login",
                        postData,
                        "",
                        "",
                        AuthV4WebViewDialog.CloseButtonType.TYPE_CIRCLE,
                        new AuthV4WebViewDialog.AuthV4WebViewDialogListener() {
                            // The data string passed back is not read; the outcome depends only on
                            // the three Property values at the moment the dialog finishes.
                            @Override
                            public void onWebViewFinish(String data) {
                                String uid = Property.getInstance().getValue("authv4.hive_uid");
                                String hiveSession = Property.getInstance().getValue("authv4.hive_session");
                                String memberSession = Property.getInstance().getValue("authv4.hive_member_session");

                                ResultAPI result;
                                // All three must be non-empty; if any one is missing, e.g. uid set
                                // but member session empty, the result is code -6 "Canceled." and
                                // isLogin is not changed.
                                if (!TextUtils.isEmpty(uid)
                                        && !TextUtils.isEmpty(hiveSession)
                                        && !TextUtils.isEmpty(memberSession)) {
                                    providerInfo.providerUserId = uid;
                                    isLogin = true;
                                    result = new ResultAPI();
                                } else {
                                    result = new ResultAPI(-6, "Canceled.");
                                }
                                toMainThread(result, listener);
                            }
                        }
                );
                dialog.show();
            }
        });
    }

    @Override
    protected void logout(final ProviderImpl.ProviderLogoutListener listener) {
        Logger.i(AuthV4.TAG, "[Provider HIVE] logout");

        // Empty strings make the TextUtils.isEmpty checks in login fail until new values are
        // stored.
        Property.getInstance().setValue("authv4.hive_uid", "");
        Property.getInstance().setValue("authv4.hive_session", "");
        Property.getInstance().setValue("authv4.hive_member_session", "");
        Property.getInstance().writeProperties();
        WebCookieManager.removeCookie(HiveGraph.PEPPERMINT_QPYOU_COOKIE_URL);

        providerInfo.providerUserId = null;
        isLogin = false;

        // State above is cleared synchronously; only the success report is posted to
        // mainThreadHandler and from there handed to toMainThread.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(AuthV4.TAG, "[Provider HIVE] logout success.");
                toMainThread(new ResultAPI(), listener);
            }
        });
    }

    @Override
    protected void uploadProfile() {
        uploadProfile(null);
    }

    @Override
    protected void uploadProfile(final ProviderImpl.ProviderUploadProfileListener listener) {
        // Gated on the inherited isLogin() plus a non-null providerInfo; the name and image URL
        // come from Property, not from the login response.
        if(isLogin() && providerInfo != null) {
            String name = Property.getInstance().getValue("authv4.hive_profile_name");
            String imgUrl = Property.getInstance().getValue("authv4.hive_profile_img");

            ProfileNetwork.getInstance().upload(
                    AuthV4.ProviderType.HIVE,
                    imgUrl,
                    name,
                    new HttpClient.HttpRequestListener() {
                        @Override
                        public void onHttpRequest(final ResultAPI result, HttpClient.HttpClientResponse data) {
                            if (listener != null) {
                                mainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onProviderUploadProfileListener(result);
                                    }
                                });
                            }
                        }
                    }
            );
        } else {
            Logger.w("[Provider Hive] uploadProfile ignored.");
            // Code -9 goes to the listener only when one is supplied; the no-argument overload
            // passes null, so that path only logs.
            if (listener != null) {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProviderUploadProfileListener(new ResultAPI(-9, "[Provider Hive] uploadProfile ignored."));
                    }
                });
            }
        }
    }

    @Override
    public String getUserToken() {
        // Reads the stored session directly; no login check is made.
        return Property.getInstance().getValue("authv4.hive_session");
    }

    @Override
    protected void getFriends(ProviderImpl.ProviderFriendsListener listener) {
        // Refused like the unsupported providers: code -2 and a null uid list, posted only when a
        // listener is given.
        Logger.w(AuthV4.TAG, "[getFriends] Hive is not supported provider.");

        if (listener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProviderFriendsListener(new ResultAPI(-2, "[getFriends] Hive is not supported provider."), null);
                }
            });
        }
    }
}
