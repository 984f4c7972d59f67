/*
 * Posts the app, device and current player details as JSON to the membership server's
 * "/session/get" endpoint and reads the session strings out of the reply. One shared instance is
 * created lazily by `getInstance()`. `getSession()` builds the body from the configuration, the
 * stored "authv4.did" property and the player held by `AuthV4Impl`, then hands the request and the
 * caller's listener to `HttpClient`. `ResponseGetSession` is built from an `HttpClientResponse`
 * and keeps "session_key" and "member" only when the reply is a success carrying a "data" object.
 */
package com.galvivo.impl.authv4;

import com.galvivo.AuthV4;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;

import org.json.JSONObject;

/**
 * Fetches the HIVE membership session of the current player from the membership server.
 */
public class MembershipNetwork {
    /**
     * volatile so that a thread passing the unlocked null check in getInstance never sees a
     * reference to an instance that is not fully constructed.
     */
    private static volatile MembershipNetwork membershipNetwork = null;

    /**
     * The first check skips the lock once the instance exists; the second check, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static MembershipNetwork getInstance() {
        if (membershipNetwork == null) {
            synchronized (MembershipNetwork.class) {
                if (membershipNetwork == null) {
                    membershipNetwork = new MembershipNetwork();
                }
            }
        }
        return membershipNetwork;
    }

    private MembershipNetwork() {
    }

    /**
     * Sends the current player and its HIVE user id, with the player token as Authorization.
     */
    public void getSession(HttpClient.HttpRequestListener httpRequestListener) {
        final ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        final String did = Property.getInstance().getValue("authv4.did");
        final AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();

        final JSONObject jsonObject = new JSONObjectCI();
        // If any put throws, the stack trace is printed and the request is still sent with the
        // fields put before the failure.
        try {
            jsonObject.put("appid", AuthV4Network.checkNull(configuration.getAppId()));
            jsonObject.put("did", AuthV4Network.checkNull(did));
            jsonObject.put("sdk_version", AuthV4Network.checkNull("4.4.1"));
            jsonObject.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            jsonObject.put("os_api_level", Android.getOSVersionCode());
            jsonObject.put("os", "A");
            jsonObject.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            jsonObject.put("country", AuthV4Network.checkNull(configuration.getHiveCountry()));
            jsonObject.put("game_language", AuthV4Network.checkNull(configuration.getHiveLanguage()));
            // With no current player, player_id and user_id are left out of the body and no
            // Authorization header is added further down.
            if (playerInfo != null) {
                jsonObject.put("player_id", playerInfo.playerId);
                AuthV4.ProviderInfo providerInfo = playerInfo.providerInfoData.get(AuthV4.ProviderType.HIVE);
                // user_id comes only from the HIVE provider entry; a player without one passes
                // null to checkNull.
                jsonObject.put("user_id", AuthV4Network.checkNull(providerInfo != null ? providerInfo.providerUserId : null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String content = jsonObject.toString();
        // The endpoint is the MEMBERSHIP base URL from UrlManager with "/session/get" appended.
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.MEMBERSHIP) + "/session/get");
        if (playerInfo != null) {
            httpClient.addHeader("Authorization", playerInfo.playerToken);
        }
        // The body goes out with the SHA256 hash type, and the outcome reaches the caller only
        // through httpRequestListener.
        httpClient.requestHttp(content, Crypto.CryptoHashType.SHA256, httpRequestListener);
    }

    /**
     * On success "data" holds "session_key" (the HIVE session) and "member" (the member session).
     */
    public static class ResponseGetSession extends AuthV4Network.Response {
        public String hiveSession;
        public String member;

        /**
         * Both fields stay null unless the response is a success with a "data" object; inside it,
         * a missing key gives an empty string through optString.
         */
        public ResponseGetSession(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);

            if (isSuccess()) {
                JSONObject jsonObjectData = jsonObject.optJSONObject("data");
                if (jsonObjectData != null) {
                    hiveSession = jsonObjectData.optString("session_key");
                    member = jsonObjectData.optString("member");
                }
            }
        }
    }
}
