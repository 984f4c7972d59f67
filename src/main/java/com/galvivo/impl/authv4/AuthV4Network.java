/*
 * Builds the JSON bodies for the authentication, provider-linking, blacklist and provisioning
 * endpoints, sends them through HttpClient, and turns the JSON replies into typed Response
 * objects. Each request method reads shared state first: configuration values, the stored device
 * id, and saved agreement or player data from Property. When a player is known it also attaches
 * that player's token as the Authorization header, then hands the body, the SHA256 hash type and
 * the caller's listener to HttpClient. provisionGet and provisionSet build and send their request
 * on a new thread, while the other request methods run on the caller's thread. The base Response
 * maps the server result_code to an SDK error code, and each subclass reads the data part of the
 * reply when the mapped code says it should.
 */
package com.galvivo.impl.authv4;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.auth.MaintenanceDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthV4Network {
    /**
     * Created eagerly when the class loads; with the private constructor this keeps one shared
     * instance, and getInstance hands that same object to every caller.
     */
    private static AuthV4Network authV4Network = new AuthV4Network();

    public static AuthV4Network getInstance() {
        return authV4Network;
    }

    private AuthV4Network() {
    }

    /**
     * The result goes straight into JSONObject.put. With org.json, putting a Java null removes the
     * key, so returning JSONObject.NULL keeps the key in the body with an explicit JSON null. For
     * example, "" and null both become null in the JSON, while "KR" is written as "KR".
     */
    public static Object checkNull(String value) {
        return TextUtils.isEmpty(value) ? JSONObject.NULL : value;
    }

    /**
     * Sends only the common app and device fields to /auth/signin, with no player_id and no
     * Authorization header. ResponseAuthSignIn takes the new player's id from the reply body and
     * the token from the reply's Authorization header.
     */
    public void authSignIn(HttpClient.HttpRequestListener httpRequestListener) {
        final ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        final String did = Property.getInstance().getValue("authv4.did");
        final JSONObject jsonObject = new JSONObjectCI();
        // Any exception from put is only printed, and the body is still sent with the fields added
        // before the failure. The same pattern appears in every request method below.
        try {
            jsonObject.put("appid", checkNull(configuration.getAppId()));
            jsonObject.put("did", checkNull(did));
            jsonObject.put("sdk_version", checkNull("4.4.1"));
            jsonObject.put("os_version", checkNull(Android.getOSVersion()));
            // The API level is an int, so it is written as a JSON number without passing through
            // checkNull. The OS code is always the fixed value "A".
            jsonObject.put("os_api_level", Android.getOSVersionCode());
            jsonObject.put("os", "A");
            jsonObject.put("device_model", checkNull(Android.getDeviceModel()));
            jsonObject.put("country", checkNull(configuration.getHiveCountry()));
            jsonObject.put("game_language", checkNull(configuration.getHiveLanguage()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String content = jsonObject.toString();
        // The endpoint is the base URL registered under UrlKeys.AUTHV4 with the path appended as a
        // plain string, so the base must not end in a slash the path would duplicate.
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/signin");
        // The hash type and listener are passed through unchanged; whatever HttpClient returns
        // reaches httpRequestListener, which is expected to wrap it in the matching Response
        // subclass.
        httpClient.requestHttp(content, Crypto.CryptoHashType.SHA256, httpRequestListener);
    }

    /**
     * Resumes a player saved on this device. Unlike authConnect and the other calls that use the
     * in-memory player from AuthV4Impl, the player id and token here come from the JSON stored
     * under authv4.player_info_json.
     */
    public void authSignInPlayer(HttpClient.HttpRequestListener httpRequestListener) {
        final ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        final String did = Property.getInstance().getValue("authv4.did");
        final AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));
        // A null result from deserialize means there is no usable saved player. The stored entry
        // is cleared and written out so the next attempt does not read it again. The listener is
        // then called at once on this thread with code -1 and a null response, and no request is
        // made.
        if (playerInfo == null) {
            Property.getInstance().setValue("authv4.player_info_json", "");
            Property.getInstance().writeProperties();
            httpRequestListener.onHttpRequest(new ResultAPI(-1, "invalid param (not exist saved player info."), null);
            return;
        }

        final JSONObject jsonObject = new JSONObjectCI();
        try {
            jsonObject.put("appid", checkNull(configuration.getAppId()));
            jsonObject.put("did", checkNull(did));
            jsonObject.put("sdk_version", checkNull("4.4.1"));
            jsonObject.put("os_version", checkNull(Android.getOSVersion()));
            jsonObject.put("os_api_level", Android.getOSVersionCode());
            jsonObject.put("os", "A");
            jsonObject.put("device_model", checkNull(Android.getDeviceModel()));
            jsonObject.put("country", checkNull(configuration.getHiveCountry()));
            jsonObject.put("game_language", checkNull(configuration.getHiveLanguage()));
            // The player_id is written as a raw number, not through checkNull, because it is a
            // numeric field of the deserialized player.
            jsonObject.put("player_id", playerInfo.playerId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String content = jsonObject.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/signinplayer");
        // The stored token authenticates this call; without the header the server has no token to
        // check for the stored player_id.
        httpClient.addHeader("Authorization", playerInfo.playerToken);
        httpClient.requestHttp(content, Crypto.CryptoHashType.SHA256, httpRequestListener);
    }

    /**
     * Signs in with an identity provider. The provider token is taken from the ProviderImpl
     * registered for providerType; if none is registered, idp_token is sent as JSON null and the
     * other fields go out unchanged.
     */
    public void authSignInIDP(AuthV4.ProviderType providerType, String providerUserId, HttpClient.HttpRequestListener httpRequestListener) {
        final ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        final String did = Property.getInstance().getValue("authv4.did");
        final ProviderImpl providerImpl = ProviderImpl.getInstance(providerType);
        String providerToken = null;
        if (providerImpl != null) {
            providerToken = providerImpl.getUserToken();
        }

        final JSONObject jsonObject = new JSONObjectCI();
        try {
            jsonObject.put("appid", checkNull(configuration.getAppId()));
            jsonObject.put("did", checkNull(did));
            jsonObject.put("sdk_version", checkNull("4.4.1"));
            jsonObject.put("os_version", checkNull(Android.getOSVersion()));
            jsonObject.put("os_api_level", Android.getOSVersionCode());
            jsonObject.put("os", "A");
            jsonObject.put("device_model", checkNull(Android.getDeviceModel()));
            jsonObject.put("country", checkNull(configuration.getHiveCountry()));
            jsonObject.put("game_language", checkNull(configuration.getHiveLanguage()));
            // A null providerType throws here. The exception is caught by the block's catch, so
            // the body is sent without idp_id, idp_user_id and idp_token.
            jsonObject.put("idp_id", checkNull(providerType.getValue()));
            jsonObject.put("idp_user_id", checkNull(providerUserId));
            jsonObject.put("idp_token", checkNull(providerToken));
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String content = jsonObject.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/signinidp");
        httpClient.requestHttp(content, Crypto.CryptoHashType.SHA256, httpRequestListener);
    }

    /**
     * Asks the /idp endpoint for provider data with only the common app and device fields and no
     * player header. ResponseIDP turns its data array into provider types.
     */
    public void idp(HttpClient.HttpRequestListener httpRequestListener) {
        final ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        final String did = Property.getInstance().getValue("authv4.did");

        final JSONObject jsonObject = new JSONObjectCI();
        try {
            jsonObject.put("appid", checkNull(configuration.getAppId()));
            jsonObject.put("did", checkNull(did));
            jsonObject.put("sdk_version", checkNull("4.4.1"));
            jsonObject.put("os_version", checkNull(Android.getOSVersion()));
            jsonObject.put("os_api_level", Android.getOSVersionCode());
            jsonObject.put("os", "A");
            jsonObject.put("device_model", checkNull(Android.getDeviceModel()));
            jsonObject.put("country", checkNull(configuration.getHiveCountry()));
            jsonObject.put("game_language", checkNull(configuration.getHiveLanguage()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String content = jsonObject.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/idp");
        httpClient.requestHttp(content, Crypto.CryptoHashType.SHA256, httpRequestListener);
    }

    /**
     * Links a provider account to the player currently held by AuthV4Impl. When no player is
     * signed in, both player_id and the Authorization header are left out, and the server decides
     * how to treat an unowned link.
     */
    public void authConnect(AuthV4.ProviderType providerType, String providerUserId, HttpClient.HttpRequestListener httpRequestListener) {
        final ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        final String did = Property.getInstance().getValue("authv4.did");
        final AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();
        final ProviderImpl providerImpl = ProviderImpl.getInstance(providerType);
        String providerToken = null;
        if (providerImpl != null) {
            providerToken = providerImpl.getUserToken();
        }

        final JSONObject jsonObject = new JSONObjectCI();
        try {
            jsonObject.put("appid", checkNull(configuration.getAppId()));
            jsonObject.put("did", checkNull(did));
            jsonObject.put("sdk_version", checkNull("4.4.1"));
            jsonObject.put("os_version", checkNull(Android.getOSVersion()));
            jsonObject.put("os_api_level", Android.getOSVersionCode());
            jsonObject.put("os", "A");
            jsonObject.put("device_model", checkNull(Android.getDeviceModel()));
            jsonObject.put("country", checkNull(configuration.getHiveCountry()));
            jsonObject.put("game_language", checkNull(configuration.getHiveLanguage()));
            jsonObject.put("idp_id", checkNull(providerType.getValue()));
            jsonObject.put("idp_user_id", checkNull(providerUserId));
            jsonObject.put("idp_token", checkNull(providerToken));
            // The player_id key is added only with a player present, so in that case the body
            // holds no player_id key at all, not even a JSON null.
            if (playerInfo != null) {
                jsonObject.put("player_id", playerInfo.playerId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String content = jsonObject.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/connect");
        // This check must match the one in the body: the token header is added exactly when
        // player_id was written.
        if (playerInfo != null) {
            httpClient.addHeader("Authorization", playerInfo.playerToken);
        }
        httpClient.requestHttp(content, Crypto.CryptoHashType.SHA256, httpRequestListener);
    }

    /**
     * Unlinks a provider account from the current player. Unlike authConnect it sends no
     * idp_token, only the provider type and the provider user id.
     */
    public void authDisconnect(AuthV4.ProviderType providerType, String providerUserId, HttpClient.HttpRequestListener httpRequestListener) {
        final ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        final String did = Property.getInstance().getValue("authv4.did");
        final AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();

        final JSONObject jsonObject = new JSONObjectCI();
        try {
            jsonObject.put("appid", checkNull(configuration.getAppId()));
            jsonObject.put("did", checkNull(did));
            jsonObject.put("sdk_version", checkNull("4.4.1"));
            jsonObject.put("os_version", checkNull(Android.getOSVersion()));
            jsonObject.put("os_api_level", Android.getOSVersionCode());
            jsonObject.put("os", "A");
            jsonObject.put("device_model", checkNull(Android.getDeviceModel()));
            jsonObject.put("country", checkNull(configuration.getHiveCountry()));
            jsonObject.put("game_language", checkNull(configuration.getHiveLanguage()));
            jsonObject.put("idp_id", checkNull(providerType.getValue()));
            jsonObject.put("idp_user_id", checkNull(providerUserId));
            if (playerInfo != null) {
                jsonObject.put("player_id", playerInfo.playerId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String content = jsonObject.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/disconnect");
        if (playerInfo != null) {
            httpClient.addHeader("Authorization", playerInfo.playerToken);
        }
        httpClient.requestHttp(content, Crypto.CryptoHashType.SHA256, httpRequestListener);
    }

    /**
     * Answers a conflict in which the provider account already belongs to another player. The
     * top-level player_id is the current player, and the nested player object names the
     * conflicting player with the same provider fields. For example, current player 100 and
     * conflictPlayerId 200 give player_id 100 and player.player_id 200.
     */
    public void authSelectIDP(AuthV4.ProviderType providerType, String providerUserId, long conflictPlayerId, HttpClient.HttpRequestListener httpRequestListener) {
        final ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        final String did = Property.getInstance().getValue("authv4.did");
        final AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();

        final JSONObject jsonObject = new JSONObjectCI();
        try {
            jsonObject.put("appid", checkNull(configuration.getAppId()));
            jsonObject.put("did", checkNull(did));
            jsonObject.put("sdk_version", checkNull("4.4.1"));
            jsonObject.put("os_version", checkNull(Android.getOSVersion()));
            jsonObject.put("os_api_level", Android.getOSVersionCode());
            jsonObject.put("os", "A");
            jsonObject.put("device_model", checkNull(Android.getDeviceModel()));
            jsonObject.put("country", checkNull(configuration.getHiveCountry()));
            jsonObject.put("game_language", checkNull(configuration.getHiveLanguage()));
            jsonObject.put("idp_id", checkNull(providerType.getValue()));
            jsonObject.put("idp_user_id", checkNull(providerUserId));
            if (playerInfo != null) {
                jsonObject.put("player_id", playerInfo.playerId);
            }
            // The nested object is a plain JSONObject, not JSONObjectCI. conflictPlayerId is a
            // primitive long, so it is always written, including 0.
            JSONObject playerInfoJson = new JSONObject();
            playerInfoJson.put("player_id", conflictPlayerId);
            playerInfoJson.put("idp_id", checkNull(providerType.getValue()));
            playerInfoJson.put("idp_user_id", checkNull(providerUserId));
            jsonObject.put("player", playerInfoJson);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String content = jsonObject.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/selectidp");
        if (playerInfo != null) {
            httpClient.addHeader("Authorization", playerInfo.playerToken);
        }
        httpClient.requestHttp(content, Crypto.CryptoHashType.SHA256, httpRequestListener);
    }

    /**
     * Asks the /blacklist endpoint about the current player. player_id and the token header go out
     * only when a player is signed in. ResponseBlacklist parses block details from a successful
     * reply.
     */
    public void blacklist(HttpClient.HttpRequestListener httpRequestListener) {
        final ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        final String did = Property.getInstance().getValue("authv4.did");
        final AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();

        final JSONObject jsonObject = new JSONObjectCI();
        try {
            jsonObject.put("appid", checkNull(configuration.getAppId()));
            jsonObject.put("did", checkNull(did));
            jsonObject.put("sdk_version", checkNull("4.4.1"));
            jsonObject.put("os_version", checkNull(Android.getOSVersion()));
            jsonObject.put("os_api_level", Android.getOSVersionCode());
            jsonObject.put("os", "A");
            jsonObject.put("device_model", checkNull(Android.getDeviceModel()));
            jsonObject.put("country", checkNull(configuration.getHiveCountry()));
            jsonObject.put("game_language", checkNull(configuration.getHiveLanguage()));
            if (playerInfo != null) {
                jsonObject.put("player_id", playerInfo.playerId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String content = jsonObject.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/blacklist");
        if (playerInfo != null) {
            httpClient.addHeader("Authorization", playerInfo.playerToken);
        }
        httpClient.requestHttp(content, Crypto.CryptoHashType.SHA256, httpRequestListener);
    }

    /**
     * Returns at once: reading the settings, parsing the agreement data, building the body and
     * sending the request all happen on a new unnamed thread.
     */
    public void provisionGet(final HttpClient.HttpRequestListener httpRequestListener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Context context = Configuration.getContext();
                final ConfigurationImpl configuration = ConfigurationImpl.getInstance();
                final String did = Property.getInstance().getValue("authv4.did");
                // The timestamp is local wall-clock time: UTC milliseconds plus the zone's current
                // offset, both then sent in whole seconds. With a +9 hour zone the offset is
                // 32,400,000 ms, so timezone_offset is 32400 and timestamp is UTC seconds plus
                // 32400. The offset is read by a second currentTimeMillis call.
                long timestamp = System.currentTimeMillis();
                TimeZone timezone = TimeZone.getDefault();
                int tzOffset = timezone.getOffset(System.currentTimeMillis());
                timestamp += tzOffset;
                // The agreement data is stored as a JSON array string. If it is empty or does not
                // parse, the failure is only logged and agreement is sent as JSON null.
                String savedAgreement = Property.getInstance().getValue("authv4.agreement_agreed_data");
                JSONArray agreementJsonArray = null;
                try {
                    if (!TextUtils.isEmpty(savedAgreement)) {
                        agreementJsonArray = new JSONArray(savedAgreement);
                    }
                } catch (Exception e) {
                    Logger.w(AuthV4.TAG, "agreed data parse exception: " + e.toString());
                }

                final JSONObject jsonObject = new JSONObjectCI();
                try {
                    jsonObject.put("appid", checkNull(configuration.getAppId()));
                    jsonObject.put("app_version", checkNull(Android.getAppVersion(context)));
                    jsonObject.put("advertising_id", checkNull(Android.getSyncAdvertisingID(context)));
                    jsonObject.put("country", checkNull(configuration.getHiveCountry()));
                    jsonObject.put("language", checkNull(Android.getLanguage()));
                    jsonObject.put("game_language", checkNull(configuration.getHiveLanguage()));
                    jsonObject.put("did", checkNull(did));
                    jsonObject.put("mcc", checkNull(Android.getMobileCountryCode(context)));
                    jsonObject.put("mdn", checkNull(Android.getMobileDeviceNumber(context)));
                    jsonObject.put("timestamp", timestamp / 1000);
                    jsonObject.put("timezone_offset", tzOffset / 1000);
                    // The agreement key is always present: either the parsed array or an explicit
                    // null.
                    if (agreementJsonArray != null) {
                        jsonObject.put("agreement", agreementJsonArray);
                    } else {
                        jsonObject.put("agreement", JSONObject.NULL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final String content = jsonObject.toString();
                // This call and the other provision requests use the PROVISION base URL, not
                // AUTHV4.
                HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/provision/get-info");
                httpClient.requestHttp(content, Crypto.CryptoHashType.SHA256, httpRequestListener);
            }
        });
        thread.start();
    }

    /**
     * Reports an app download on the caller's thread. Before reading the install referrer it makes
     * sure Property has been loaded from the context, so a call made before other startup code
     * still sees the stored referrer.
     */
    public void provisionDownload(HttpClient.HttpRequestListener httpRequestListener) {
        final Context context = Configuration.getContext();
        final ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        final String did = Property.getInstance().getValue("authv4.did");
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }
        final String referrer = Property.getInstance().getValue("auth.referrer");

        final JSONObject jsonObject = new JSONObjectCI();
        try {
            jsonObject.put("appid", checkNull(configuration.getAppId()));
            jsonObject.put("did", checkNull(did));
            jsonObject.put("app_version", checkNull(Android.getAppVersion(context)));
            jsonObject.put("os", "A");
            jsonObject.put("os_version", checkNull(Android.getOSVersion()));
            jsonObject.put("os_api_level", Android.getOSVersionCode());
            jsonObject.put("device_model", checkNull(Android.getDeviceModel()));
            jsonObject.put("country", checkNull(configuration.getHiveCountry()));
            jsonObject.put("language", checkNull(Android.getLanguage()));
            jsonObject.put("game_language", checkNull(configuration.getHiveLanguage()));
            jsonObject.put("referrer", checkNull(referrer));
            // module_version is a nested object holding one fixed version string under "hivev4".
            // provisionSet builds the same object inside its download part.
            JSONObject moduleVersionJson = new JSONObject();
            moduleVersionJson.put("hivev4", "4.4.1");
            jsonObject.put("module_version", moduleVersionJson);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String content = jsonObject.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/provision/add-download");
        // Retry is turned off on this client only. A failed download report reaches the listener
        // after a single attempt, while the other requests keep HttpClient's default.
        httpClient.setRetry(false);
        httpClient.requestHttp(content, Crypto.CryptoHashType.SHA256, httpRequestListener);
    }

    /**
     * Sends device, download and agreement reports in one request built on a new thread.
     * isSendAgreement picks the mode. When it is true, only the agreement part can be sent. When
     * it is false, device and download are sent as AuthV4Verifier reports, and agreement is always
     * null.
     */
    public void provisionSet(final boolean isSendAgreement, final HttpClient.HttpRequestListener httpRequestListener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final ConfigurationImpl configuration = ConfigurationImpl.getInstance();
                final String did = Property.getInstance().getValue("authv4.did");
                final AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();
                long playerId = playerInfo == null ? 0 : playerInfo.playerId;

                // Whether the device data changed, and whether a download still needs reporting,
                // come from AuthV4Verifier. The false argument is passed through unchanged.
                boolean isSendDevice = AuthV4Verifier.checkDeviceChanged();
                boolean isSendDownload = AuthV4Verifier.checkDownload(false);
                // The param starts true only when authv4.agreement_is_sent is not "true". A
                // missing value defaults to "false", which makes it true.
                boolean isSendAgreementParam = !Boolean.parseBoolean(Property.getInstance().getValue("authv4.agreement_is_sent", "false"));

                // These lines make the two modes exclusive. For example, isSendAgreement true with
                // a device change reported gives device false, download false, and agreement
                // depending on the stored flag. isSendAgreement false gives agreement false
                // whatever the flag holds.
                isSendDevice = isSendDevice && !isSendAgreement;
                isSendDownload = isSendDownload && !isSendAgreement;
                isSendAgreementParam = isSendAgreementParam && isSendAgreement;

                // The sent-player list is a JSON object whose keys are player ids as strings. If
                // it is missing or does not parse, it becomes an empty object, so no player counts
                // as already sent.
                String sentPlayerListStr = Property.getInstance().getValue("authv4.agreement_sent_player_list");
                JSONObject sentPlayerList;
                try {
                    if (TextUtils.isEmpty(sentPlayerListStr)) {
                        sentPlayerList = new JSONObject();
                    } else {
                        sentPlayerList = new JSONObject(sentPlayerListStr);
                    }
                } catch (Exception ignore) {
                    sentPlayerList = new JSONObject();
                }

                // agreement is not sent again for a player that already has it recorded
                Iterator<String> keys = sentPlayerList.keys();
                // Each key is compared with the current id, so a list such as {"123":…} stops the
                // agreement for player 123. With no signed-in player, playerId is 0 and a key "0"
                // matches.
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (TextUtils.equals(key, String.valueOf(playerId))) {
                        isSendAgreementParam = false;
                    }
                }

                // A value that cannot be parsed leaves osApiLevel at 0, and both the device and
                // the download parts then send os_api_level as JSON null instead of 0.
                int osApiLevel = 0;
                try {
                    osApiLevel = Integer.parseInt(AuthV4Verifier.getOsApiLevel());
                } catch (Exception ignore) {
                }

                final String referrer = Property.getInstance().getValue("auth.referrer");
                // The stored agreement array is parsed the same way as in provisionGet. A parse
                // failure is logged and leaves agreementDataJson null, which sends agreement as
                // null even in agreement mode.
                String agreementData = Property.getInstance().getValue("authv4.agreement_agreed_data");
                JSONArray agreementDataJson = null;
                try {
                    if (!TextUtils.isEmpty(agreementData)) {
                        agreementDataJson = new JSONArray(agreementData);
                    }
                } catch (Exception e) {
                    Logger.w(AuthV4.TAG, "agreed data parse exception: " + e.toString());
                }

                // The device, download and agreement keys are always written, each holding either
                // an object or an explicit null, so the server can tell "not sent" from a missing
                // field.
                final JSONObject jsonObject = new JSONObjectCI();
                try {
                    jsonObject.put("appid", checkNull(configuration.getAppId()));
                    jsonObject.put("did", checkNull(did));
                    if (playerInfo != null) {
                        jsonObject.put("player_id", playerInfo.playerId);
                    }

                    // All device fields come from AuthV4Verifier, not from Android or
                    // ConfigurationImpl directly. vendor_id, device_token and udid are always sent
                    // as null.
                    if (isSendDevice) {
                        JSONObject deviceJson = new JSONObject();
                        deviceJson.put("app_version", checkNull(AuthV4Verifier.getCurVersion()));
                        deviceJson.put("country", checkNull(AuthV4Verifier.getCountry()));
                        deviceJson.put("language", checkNull(AuthV4Verifier.getLanguage()));
                        deviceJson.put("game_language", checkNull(AuthV4Verifier.getGameLanguage()));
                        deviceJson.put("device_model", checkNull(AuthV4Verifier.getDeviceModel()));
                        deviceJson.put("os_version", checkNull(AuthV4Verifier.getOsVersion()));
                        deviceJson.put("os_api_level", osApiLevel == 0 ? JSONObject.NULL : osApiLevel);
                        deviceJson.put("is_hack", checkNull(AuthV4Verifier.getIsRooting()));
                        deviceJson.put("advertising_id", checkNull(AuthV4Verifier.getAdvertisingId()));
                        deviceJson.put("mac", checkNull(AuthV4Verifier.getMac()));
                        deviceJson.put("imei", checkNull(AuthV4Verifier.getDeviceId()));
                        deviceJson.put("android_id", checkNull(AuthV4Verifier.getAndroidId()));
                        deviceJson.put("mdn", checkNull(AuthV4Verifier.getMdn()));
                        deviceJson.put("vendor_id", JSONObject.NULL);
                        deviceJson.put("device_token", JSONObject.NULL);
                        deviceJson.put("udid", JSONObject.NULL);
                        jsonObject.put("device", deviceJson);
                    } else {
                        jsonObject.put("device", JSONObject.NULL);
                    }

                    // The download part repeats most device fields, adds os, the install referrer
                    // and the module version, and also sends vendor_id and device_token as null.
                    if (isSendDownload) {
                        JSONObject downloadJson = new JSONObject();
                        downloadJson.put("app_version", checkNull(AuthV4Verifier.getCurVersion()));
                        downloadJson.put("os", "A");
                        downloadJson.put("os_version", checkNull(AuthV4Verifier.getOsVersion()));
                        downloadJson.put("os_api_level", osApiLevel == 0 ? JSONObject.NULL : osApiLevel);
                        downloadJson.put("device_model", checkNull(AuthV4Verifier.getDeviceModel()));
                        downloadJson.put("country", checkNull(AuthV4Verifier.getCountry()));
                        downloadJson.put("language", checkNull(AuthV4Verifier.getLanguage()));
                        downloadJson.put("game_language", checkNull(AuthV4Verifier.getGameLanguage()));
                        downloadJson.put("referrer", checkNull(referrer));
                        downloadJson.put("advertising_id", checkNull(AuthV4Verifier.getAdvertisingId()));
                        downloadJson.put("mac", checkNull(AuthV4Verifier.getMac()));
                        downloadJson.put("imei", checkNull(AuthV4Verifier.getDeviceId()));
                        downloadJson.put("android_id", checkNull(AuthV4Verifier.getAndroidId()));
                        downloadJson.put("mdn", checkNull(AuthV4Verifier.getMdn()));
                        downloadJson.put("vendor_id", JSONObject.NULL);
                        downloadJson.put("device_token", JSONObject.NULL);
                        downloadJson.put("is_hack", checkNull(AuthV4Verifier.getIsRooting()));
                        JSONObject moduleVersionJson = new JSONObject();
                        moduleVersionJson.put("hivev4", "4.4.1");
                        downloadJson.put("module_version", moduleVersionJson);
                        jsonObject.put("download", downloadJson);
                    } else {
                        jsonObject.put("download", JSONObject.NULL);
                    }

                    // The agreement array is sent only when every condition above held and the
                    // stored data parsed. In all other cases the key holds null.
                    if (isSendAgreementParam) {
                        if (agreementDataJson != null) {
                            jsonObject.put("agreement", agreementDataJson);
                        } else {
                            jsonObject.put("agreement", JSONObject.NULL);
                        }
                    } else {
                        jsonObject.put("agreement", JSONObject.NULL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final String content = jsonObject.toString();
                HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/provision/addset-info");
                httpClient.requestHttp(content, Crypto.CryptoHashType.SHA256, httpRequestListener);
            }
        });
        thread.start();
    }

    /**
     * Fetches maintenance notices on the caller's thread. It uses the same local-time timestamp as
     * provisionGet, and also includes the configured server id.
     */
    public void provisionMaintenance(HttpClient.HttpRequestListener httpRequestListener) {
        final Context context = Configuration.getContext();
        final ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        final String did = Property.getInstance().getValue("authv4.did");
        long timestamp = System.currentTimeMillis();
        TimeZone timezone = TimeZone.getDefault();
        int tzOffset = timezone.getOffset(System.currentTimeMillis());
        timestamp += tzOffset;

        final JSONObject jsonObject = new JSONObjectCI();
        try {
            jsonObject.put("appid", checkNull(configuration.getAppId()));
            jsonObject.put("app_version", checkNull(Android.getAppVersion(context)));
            jsonObject.put("did", checkNull(did));
            jsonObject.put("server_id", checkNull(configuration.getServerId()));
            jsonObject.put("country", checkNull(configuration.getHiveCountry()));
            jsonObject.put("language", checkNull(Android.getLanguage()));
            jsonObject.put("game_language", checkNull(configuration.getHiveLanguage()));
            jsonObject.put("timestamp", timestamp / 1000);
            jsonObject.put("timezone_offset", tzOffset / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String content = jsonObject.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/provision/get-maintenance");
        httpClient.requestHttp(content, Crypto.CryptoHashType.SHA256, httpRequestListener);
    }

    /**
     * Needs a signed-in player. Without one, the listener is called at once on this thread with
     * code -1 and a null response, and nothing is sent. providerUserIds is sent as one string
     * under idp_user_id, exactly as given.
     */
    public void playerGetIdpUid(AuthV4.ProviderType providerType, String providerUserIds, HttpClient.HttpRequestListener httpRequestListener) {
        final ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        final String did = Property.getInstance().getValue("authv4.did");
        final AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();
        if (playerInfo == null) {
            httpRequestListener.onHttpRequest(new ResultAPI(-1, "invalid param (not exist current player info."), null);
            return;
        }

        final JSONObject jsonObject = new JSONObjectCI();
        try {
            jsonObject.put("appid", checkNull(configuration.getAppId()));
            jsonObject.put("did", checkNull(did));
            jsonObject.put("sdk_version", checkNull("4.4.1"));
            jsonObject.put("os_version", checkNull(Android.getOSVersion()));
            jsonObject.put("os", "A");
            jsonObject.put("device_model", checkNull(Android.getDeviceModel()));
            jsonObject.put("country", checkNull(configuration.getHiveCountry()));
            jsonObject.put("game_language", checkNull(configuration.getHiveLanguage()));

            jsonObject.put("player_id", playerInfo.playerId);
            jsonObject.put("idp_id", checkNull(providerType.getValue()));
            jsonObject.put("idp_user_id", checkNull(providerUserIds));
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String content = jsonObject.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/player/get-idpuid");
        httpClient.addHeader("Authorization", playerInfo.playerToken);
        httpClient.requestHttp(content, Crypto.CryptoHashType.SHA256, httpRequestListener);
    }

    /**
     * Base reply wrapper. After either constructor, result is never null. jsonObject and
     * originalJsonString are set only when content arrived. The block fields are filled only by
     * setBlacklistData.
     */
    public static class Response {
        public ResultAPI result;
        public JSONObject jsonObject;
        public String originalJsonString;

        /**
         * These stay at their defaults unless setBlacklistData succeeds, which sets isShowDialog
         * to true and builds blacklistInfo from them.
         */
        public boolean isShowDialog = false;
        public int blockAction;
        public String blockTitle;
        public String blockMsg;
        public String blockUrl;
        public String blockButton;
        public int remainingTime = 0;
        public String remainingTimeMsg = null;
        public AuthV4.AuthV4MaintenanceInfo blacklistInfo = null;

        /**
         * Used when a request fails before any reply exists, such as the -1 results above. A null
         * result becomes code -5 so that isSuccess and errorCode reads stay safe.
         */
        public Response(ResultAPI result) {
            if (result == null) {
                this.result = new ResultAPI(-5, "bad response content");
            } else {
                this.result = result;
            }
        }

        /**
         * A null response or empty content becomes code -5 without parsing. Otherwise the body
         * must be a JSON object with an integer result_code. If it is not, or the code is missing,
         * the catch below also gives -5.
         */
        public Response(HttpClient.HttpClientResponse httpClientResponse) {
            if (httpClientResponse == null) {
                this.result = new ResultAPI(-5, "bad httpClientResponse");
                return;
            }

            originalJsonString = httpClientResponse.content;

            try {
                if (TextUtils.isEmpty(originalJsonString)) {
                    this.result = new ResultAPI(-5, "request network failed");
                    return;
                }

                jsonObject = new JSONObject(originalJsonString);
                int rc = jsonObject.getInt("result_code");
                // server result codes mapped to SDK error codes
                int errorCode;
                // Examples: 0 becomes 0, the only success code. 1001 becomes 20, and 1002 becomes
                // -11, which ResponseAuthConnect treats as a conflict. 2001 becomes -12, the
                // blacklist case. Any code from 7000 to 7009 becomes -9, and every other value
                // becomes -8.
                switch (rc) {
                    case 0:
                        errorCode = 0;
                        break;
                    case 1001:
                        errorCode = 20;
                        break;
                    case 1002:
                        errorCode = -11;
                        break;
                    case 2001:
                        errorCode = -12;
                        break;
                    case 7000:
                    case 7001:
                    case 7002:
                    case 7003:
                    case 7004:
                    case 7005:
                    case 7006:
                    case 7007:
                    case 7008:
                    case 7009:
                        errorCode = -9;
                        break;
                    default:
                        errorCode = -8;
                        break;
                }
                // optString returns an empty string when result_msg is absent, so the message is
                // never null.
                this.result = new ResultAPI(errorCode, jsonObject.optString("result_msg"));
                // Only the blacklist code parses the block details here. A successful
                // ResponseBlacklist parses them itself, because 0 does not reach this branch.
                if (errorCode == -12) {
                    setBlacklistData();
                }
            } catch (Exception e) {
                // toString runs while the object is only half built, so the message holds whatever
                // result and JSON were set before the failure.
                String errorMsg = "create Response Exception: " + e.toString() + ", \n" + toString();
                Logger.w(errorMsg);
                this.result = new ResultAPI(-5, errorMsg);
            }
        }

        /**
         * Reads block details from the data object of the reply. If data is missing or not an
         * object, the call throws, and isShowDialog ends false, so showBlacklistDialog reports
         * without a dialog. Defaults: block_category_action 2 and remaining_time -1.
         */
        protected void setBlacklistData() {
            try {
                JSONObject dataJson = jsonObject.getJSONObject("data");
                blockTitle = dataJson.optString("block_category_title");
                blockMsg = dataJson.optString("block_msg");
                blockUrl = dataJson.optString("block_category_url");
                blockAction = dataJson.optInt("block_category_action", 2);
                remainingTime = dataJson.optInt("remaining_time", -1);
                remainingTimeMsg = dataJson.optString("remaining_time_msg", "");
                blockButton = dataJson.optString("block_button");
                // With no button text from the server, the platform's OK string is used in upper
                // case with Locale.US. The literal "OK" is used only if that resource is empty.
                if (TextUtils.isEmpty(blockButton)) {
                    String okText = Configuration.getContext().getResources().getString(android.R.string.ok);
                    blockButton = TextUtils.isEmpty(okText) ? "OK" : okText.toUpperCase(Locale.US);
                }
                String realMsg = blockMsg;
                // The remaining-time text is appended only when remaining_time was absent or -1.
                // For example, block_msg "Blocked" with remaining_time_msg "3 days" and no
                // remaining_time gives "Blocked\n\n3 days". With remaining_time 60, the message
                // stays "Blocked".
                if (remainingTime == -1 && !TextUtils.isEmpty(remainingTimeMsg)) {
                    realMsg = blockMsg + "\n\n" + remainingTimeMsg;
                }
                // The start and end dates are empty strings, because the blacklist data carries no
                // dates. An unknown action number is passed through as findValue returns it.
                blacklistInfo = new AuthV4.AuthV4MaintenanceInfo(blockTitle, realMsg, blockButton, AuthV4.AuthV4MaintenanceActionType.findValue(blockAction), blockUrl, remainingTime, "", "");

                isShowDialog = true;
            } catch (Exception e) {
                Logger.w("invaild blacklist data: " + e.toString());
                isShowDialog = false;
            }
        }

        /**
         * Always checks the mapped result, so a reply whose body parsed but whose data a subclass
         * rejected reports false after the subclass sets -8.
         */
        public boolean isSuccess() {
            return result != null ? result.isSuccess() : false;
        }

        /**
         * Without dialog data, the listener is called at once on the caller's thread with a null
         * list. Otherwise the dialog is built and shown on the main looper, and the listener is
         * called only after it is dismissed, with a one-item list holding blacklistInfo. The
         * listener must not be null.
         */
        public void showBlacklistDialog(final AuthV4.AuthV4MaintenanceListener listener) {
            if (isShowDialog == false) {
                listener.onAuthV4Maintenance(result, null);
                return;
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MaintenanceDialog md = new MaintenanceDialog(Configuration.getContext(), blacklistInfo, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ArrayList<AuthV4.AuthV4MaintenanceInfo> authV4MaintenanceInfoList = new ArrayList<AuthV4.AuthV4MaintenanceInfo>();
                            authV4MaintenanceInfoList.add(blacklistInfo);
                            listener.onAuthV4Maintenance(result, authV4MaintenanceInfoList);
                        }
                    });
                    md.show();
                }
            });
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Response Info: ").append("\n").append(result).append("\n");
            builder.append("\nOriginal Message: ").append("\n");
            try {
                // Pretty-prints the parsed JSON with an indent of 4. The raw string is used when
                // nothing parsed or printing fails, and that may itself be null.
                builder.append(jsonObject != null ? jsonObject.toString(4) : originalJsonString);
            } catch (Exception e) {
                builder.append(originalJsonString);
            }
            return builder.toString();
        }
    }

    /**
     * On success, holds the new player built from the reply. On any failure, playerInfo is null.
     */
    public static class ResponseAuthSignIn extends Response {
        public AuthV4.PlayerInfo playerInfo;

        public ResponseAuthSignIn(ResultAPI result) {
            super(result);
        }

        public ResponseAuthSignIn(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);

            if (isSuccess()) {
                playerInfo = new AuthV4.PlayerInfo();
                try {
                    // The player id comes from data.player_id. The token is the first value of the
                    // reply's Authorization header. The did comes from local storage, not from the
                    // reply, and the provider map starts empty. A missing header makes get return
                    // null, and the resulting exception is caught below.
                    JSONObject dataJson = jsonObject.getJSONObject("data");
                    playerInfo.playerId = dataJson.getLong("player_id");
                    playerInfo.playerToken = httpClientResponse.headerFields.get("Authorization").get(0);
                    playerInfo.did = Property.getInstance().getValue("authv4.did");
                    playerInfo.providerInfoData = new HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo>();
                } catch (Exception e) {
                    // Any missing piece discards the whole player and turns a server success into
                    // -8, so callers never see a half-filled player.
                    playerInfo = null;
                    String errorMsg = "ResponseAuthSignIn Exception: " + e.toString() + ", \n" + toString();
                    Logger.w(errorMsg);
                    this.result = new ResultAPI(-8, "invaild player data. " + errorMsg);
                }
            } else {
                playerInfo = null;
            }
        }

        @Override
        public String toString() {
            return super.toString() + "\n" + playerInfo;
        }
    }

    /**
     * The player itself is restored from local storage, not from the reply. The reply's data array
     * only supplies the player's linked provider accounts.
     */
    public static class ResponseAuthSignInPlayer extends Response {
        public AuthV4.PlayerInfo playerInfo;

        public ResponseAuthSignInPlayer(ResultAPI result) {
            super(result);
        }

        public ResponseAuthSignInPlayer(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);

            if (isSuccess()) {
                playerInfo = null;
                try {
                    String savedPlayerInfo = Property.getInstance().getValue("authv4.player_info_json");
                    playerInfo = AuthV4.PlayerInfo.deserialize(savedPlayerInfo);
                    // Stored data that will not deserialize is cleared and written out. The thrown
                    // exception then reaches the outer catch, which sets playerInfo to null and
                    // the result to -8.
                    if (playerInfo == null) {
                        Property.getInstance().setValue("authv4.player_info_json", "");
                        Property.getInstance().writeProperties();
                        throw new Exception("invaild local player info data: " + savedPlayerInfo);
                    }

                    JSONArray dataJsonArray = jsonObject.optJSONArray("data");
                    // The provider map is replaced only when the reply has a data array. Without
                    // one, the map stays as it was deserialized from storage.
                    if (dataJsonArray != null) {
                        playerInfo.providerInfoData = new HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo>();
                        for (int i = 0; i < dataJsonArray.length(); i++) {
                            AuthV4.ProviderInfo providerInfo = new AuthV4.ProviderInfo();
                            try {
                                JSONObject dataValue = dataJsonArray.getJSONObject(i);
                                Long entryPlayerId = dataValue.getLong("player_id");
                                String idpUserId = dataValue.getString("idp_user_id");
                                String idpId = dataValue.getString("idp_id");

                                // Entries for another player id are skipped. So are entries whose
                                // type is unknown, GUEST or AUTO, and entries whose user id is
                                // empty or "-1". For example, {player_id: same, idp_id: guest} is
                                // dropped.
                                if (playerInfo.playerId == entryPlayerId) {
                                    providerInfo.providerType = AuthV4.ProviderType.getProviderType(idpId);
                                    if (providerInfo.providerType == null || providerInfo.providerType == AuthV4.ProviderType.GUEST || providerInfo.providerType == AuthV4.ProviderType.AUTO || TextUtils.isEmpty(idpUserId) || TextUtils.equals("-1", idpUserId)) {
                                        continue;
                                    } else {
                                        providerInfo.providerUserId = idpUserId;
                                        playerInfo.providerInfoData.put(providerInfo.providerType, providerInfo);
                                    }
                                }
                            } catch (Exception ignore) {
                                Logger.w("invaild provider info. : " + dataJsonArray.toString(4));
                            }
                        }
                    }
                } catch (Exception e) {
                    playerInfo = null;
                    String errorMsg = "ResponseAuthSignInPlayer Exception: " + e.toString() + ", \n" + toString();
                    Logger.w(errorMsg);
                    this.result = new ResultAPI(-8, "invaild player data: " + errorMsg);
                }
            } else {
                playerInfo = null;
            }
        }

        @Override
        public String toString() {
            return super.toString() + "\n" + playerInfo;
        }
    }

    /**
     * On success, holds the player with the provider it signed in with, plus any other linked
     * providers from data.list.
     */
    public static class ResponseAuthSignInIDP extends Response {
        public AuthV4.PlayerInfo playerInfo;

        public ResponseAuthSignInIDP(ResultAPI result) {
            super(result);
        }

        public ResponseAuthSignInIDP(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);

            if (isSuccess()) {
                playerInfo = new AuthV4.PlayerInfo();
                try {
                    // Id and token are read as in ResponseAuthSignIn. The sign-in provider is read
                    // from data.idp_id and data.idp_user_id, and an unrecognised type fails the
                    // whole reply with -8.
                    JSONObject dataJson = jsonObject.getJSONObject("data");
                    playerInfo.playerId = dataJson.getLong("player_id");
                    playerInfo.playerToken = httpClientResponse.headerFields.get("Authorization").get(0);
                    playerInfo.did = Property.getInstance().getValue("authv4.did");

                    playerInfo.providerInfoData = new HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo>();
                    {
                        AuthV4.ProviderInfo providerInfo = new AuthV4.ProviderInfo();
                        providerInfo.providerUserId = dataJson.getString("idp_user_id");
                        String idpType = dataJson.getString("idp_id");
                        providerInfo.providerType = AuthV4.ProviderType.getProviderType(idpType);
                        if (providerInfo.providerType == null) {
                            throw new Exception("invaild provider type.");
                        }
                        playerInfo.providerInfoData.put(providerInfo.providerType, providerInfo);
                    }

                    // The list is optional, and GUEST and AUTO entries in it are skipped. Because
                    // the map is keyed by type, a later entry of the same type replaces an earlier
                    // one, including the sign-in provider added above.
                    JSONArray dataList = dataJson.optJSONArray("list");
                    if (dataList != null) {
                        for (int i = 0; i < dataList.length(); i++) {
                            JSONObject dataValue = dataList.optJSONObject(i);
                            if (dataValue != null) {
                                AuthV4.ProviderInfo providerInfo = new AuthV4.ProviderInfo();
                                try {
                                    providerInfo.providerUserId = dataValue.optString("idp_user_id");
                                    providerInfo.providerType = AuthV4.ProviderType.getProviderType(dataValue.optString("idp_id"));
                                    if (providerInfo.providerType == AuthV4.ProviderType.GUEST || providerInfo.providerType == AuthV4.ProviderType.AUTO) {
                                        continue;
                                    }
                                    playerInfo.providerInfoData.put(providerInfo.providerType, providerInfo);
                                } catch (Exception ignore) {
                                    ignore.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    playerInfo = null;
                    String errorMsg = "ResponseAuthSignInIDP Exception: " + e.toString() + ", \n" + toString();
                    Logger.w(errorMsg);
                    this.result = new ResultAPI(-8, "invaild player data: " + errorMsg);
                }
            } else {
                playerInfo = null;
            }
        }

        @Override
        public String toString() {
            return super.toString() + "\n" + playerInfo;
        }
    }

    /**
     * On success, providerTypeList holds every recognised idp_id from the data array in reply
     * order, and is empty when the array is missing. On failure it is null.
     */
    public static class ResponseIDP extends Response {
        public ArrayList<AuthV4.ProviderType> providerTypeList;

        public ResponseIDP(ResultAPI result) {
            super(result);
        }

        public ResponseIDP(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);

            if (isSuccess()) {
                providerTypeList = new ArrayList<AuthV4.ProviderType>();
                JSONArray dataJsonArray = jsonObject.optJSONArray("data");
                if (dataJsonArray != null) {
                    for (int i = 0; i < dataJsonArray.length(); i++) {
                        try {
                            JSONObject dataValue = dataJsonArray.getJSONObject(i);
                            String idpType = dataValue.getString("idp_id");
                            AuthV4.ProviderType providerType = AuthV4.ProviderType.getProviderType(idpType);
                            // Unknown provider ids are dropped silently, while malformed entries
                            // are logged and skipped.
                            if (providerType != null) {
                                providerTypeList.add(providerType);
                            }
                        } catch (Exception ignore) {
                            Logger.w("invaild provider info. : " + dataJsonArray);
                        }
                    }
                }
            } else {
                providerTypeList = null;
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(super.toString() + "\n");

            if (providerTypeList != null) {
                builder.append("ProviderTypeList:");
                for (AuthV4.ProviderType type : providerTypeList) {
                    builder.append(" ").append(type);
                }
            }

            return builder.toString();
        }
    }

    /**
     * conflictPlayerInfo is filled only when the mapped code is -11, which is server code 1002.
     * For every other result it is null.
     */
    public static class ResponseAuthConnect extends Response {
        public AuthV4.PlayerInfo conflictPlayerInfo;

        public ResponseAuthConnect(ResultAPI result) {
            super(result);
        }

        public ResponseAuthConnect(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);

            // result is never null here, because every path of the base constructor assigns it.
            if (result.errorCode == -11) {
                conflictPlayerInfo = new AuthV4.PlayerInfo();
                try {
                    // The conflicting player's id and provider come from the data object. The
                    // token is left empty because the reply carries none for that player. A
                    // missing field or an unknown type gives -8 and a null conflict player.
                    JSONObject dataJson = jsonObject.getJSONObject("data");
                    conflictPlayerInfo.playerId = dataJson.getLong("player_id");
                    conflictPlayerInfo.playerToken = "";
                    conflictPlayerInfo.providerInfoData = new HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo>();
                    {
                        AuthV4.ProviderInfo providerInfo = new AuthV4.ProviderInfo();
                        providerInfo.providerUserId = dataJson.getString("idp_user_id");
                        String idpType = dataJson.getString("idp_id");
                        providerInfo.providerType = AuthV4.ProviderType.getProviderType(idpType);
                        if (providerInfo.providerType == null) {
                            throw new Exception("invaild provider type.");
                        }
                        conflictPlayerInfo.providerInfoData.put(providerInfo.providerType, providerInfo);
                    }
                } catch (Exception e) {
                    conflictPlayerInfo = null;
                    String errorMsg = "ResponseAuthConnect Exception: " + e.toString() + ", \n" + toString();
                    Logger.w(errorMsg);
                    this.result = new ResultAPI(-8, "invaild CONFLICT_PLAYER data: " + errorMsg);
                }
            } else {
                conflictPlayerInfo = null;
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(super.toString() + "\n\n");

            if (conflictPlayerInfo != null) {
                builder.append("Conflict AuthV4: " + conflictPlayerInfo);
            }

            return builder.toString();
        }
    }

    public static class ResponseAuthDisconnect extends Response {
        public ResponseAuthDisconnect(ResultAPI resultAPI) {
            super(resultAPI);
        }

        public ResponseAuthDisconnect(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);
        }
    }

    public static class ResponseAuthSelectIDP extends Response {
        public ResponseAuthSelectIDP(ResultAPI result) {
            super(result);
        }

        public ResponseAuthSelectIDP(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);
        }
    }

    /**
     * A successful reply also carries block details, so they are parsed here as well.
     * showBlacklistDialog can then show a dialog for a 0 result and not only for -12.
     */
    public static class ResponseBlacklist extends Response {
        public ResponseBlacklist(ResultAPI result) {
            super(result);
        }

        public ResponseBlacklist(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);

            if (isSuccess()) {
                setBlacklistData();
            }
        }
    }

    /**
     * On success, holds the agreements, maintenance notices, server-assigned did and country,
     * optional mirror domains and time zone from the data object. reviewUrl and timezone stay null
     * when the reply has none.
     */
    public static class ResponseProvisionGet extends Response {
        public ArrayList<AuthV4Impl.Agreement> agreementList;
        public ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList;
        public String did;
        public String hiveCountry;
        public String reviewUrl;
        public JSONObject mirrorDomain;
        public ConfigurationImpl.HiveTimeZone timezone = null;

        public ResponseProvisionGet(ResultAPI result) {
            super(result);
        }

        public ResponseProvisionGet(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);

            if (isSuccess()) {
                agreementList = new ArrayList<AuthV4Impl.Agreement>();
                maintenanceInfoList = new ArrayList<AuthV4.AuthV4MaintenanceInfo>();
                try {
                    JSONObject dataJson = jsonObject.getJSONObject("data");
                    // optString turns a missing did or hive_country into an empty string, and that
                    // value is copied into each Agreement built below.
                    did = dataJson.optString("did");
                    hiveCountry = dataJson.optString("hive_country");

                    JSONArray agreementArray = dataJson.optJSONArray("agreement");
                    if (agreementArray != null) {
                        for (int i = 0; i < agreementArray.length(); i++) {
                            JSONObject agreementJson = agreementArray.optJSONObject(i);
                            AuthV4Impl.Agreement.ViewMode viewMode = AuthV4Impl.Agreement.ViewMode.OPTION;
                            if (agreementJson != null) {
                                try {
                                    // For each agreement, an unknown view_mode falls back to
                                    // OPTION and a missing version becomes -1. An entry without a
                                    // type is logged and skipped, and the other entries are still
                                    // read.
                                    boolean show = agreementJson.optBoolean("show");
                                    viewMode = AuthV4Impl.Agreement.ViewMode.getViewMode(agreementJson.optString("view_mode"));
                                    if (viewMode == null) {
                                        viewMode = AuthV4Impl.Agreement.ViewMode.OPTION;
                                    }
                                    String type = agreementJson.optString("type");
                                    if (TextUtils.isEmpty(type)) {
                                        throw new Exception("invalid agreement type: " + type);
                                    }
                                    String url = agreementJson.optString("url");
                                    String groupCode = agreementJson.optString("group_code");
                                    int version = agreementJson.optInt("version", -1);
                                    String agreementReviewUrl = agreementJson.optString("review_url");
                                    String scheme = agreementJson.optString("scheme");

                                    // reviewUrl is taken only from "terms" entries that have a
                                    // review_url. If there are several, the last one wins.
                                    if (TextUtils.equals(type, "terms") && !TextUtils.isEmpty(agreementReviewUrl)) {
                                        this.reviewUrl = agreementReviewUrl;
                                    }
                                    agreementList.add(new AuthV4Impl.Agreement(did, hiveCountry, show, viewMode, type, url, groupCode, version, agreementReviewUrl, scheme));
                                } catch (Exception ignore) {
                                    Logger.w("ResponseProvisionGet agreement data exception: " + ignore.toString());
                                }
                            }
                        }
                    }

                    JSONArray maintenanceArray = dataJson.optJSONArray("maintenance");
                    if (maintenanceArray != null) {
                        for (int i = 0; i < maintenanceArray.length(); i++) {
                            JSONObject maintenanceJson = maintenanceArray.optJSONObject(i);
                            if (maintenanceJson != null) {
                                try {
                                    String title = maintenanceJson.optString("title");
                                    String message = maintenanceJson.optString("message");
                                    String button = maintenanceJson.optString("button");
                                    // An action number that findValue cannot resolve falls back to
                                    // DONE, and a missing remaining_time becomes 0. A bad entry is
                                    // logged and skipped.
                                    AuthV4.AuthV4MaintenanceActionType actionType = AuthV4.AuthV4MaintenanceActionType.findValue(maintenanceJson.optInt("action"));
                                    if (actionType == null) {
                                        actionType = AuthV4.AuthV4MaintenanceActionType.DONE;
                                    }
                                    String url = maintenanceJson.optString("url");
                                    int remainingTime = maintenanceJson.optInt("remaining_time");
                                    String startDate = maintenanceJson.optString("start_date");
                                    String endDate = maintenanceJson.optString("end_date");
                                    maintenanceInfoList.add(new AuthV4.AuthV4MaintenanceInfo(title, message, button, actionType, url, remainingTime, startDate, endDate));
                                } catch (Exception ignore) {
                                    Logger.w("ResponseProvisionGet maintenance data exception: " + ignore.toString());
                                }
                            }
                        }
                    }

                    // The mirror object is kept as raw JSON. The time zone object is handed to
                    // HiveTimeZone to parse.
                    JSONObject dataValue = dataJson.optJSONObject("mirror");
                    if (dataValue != null) {
                        mirrorDomain = dataValue;
                    }

                    dataValue = dataJson.optJSONObject("timezone");
                    if (dataValue != null) {
                        timezone = new ConfigurationImpl.HiveTimeZone(dataValue);
                    }

                } catch (Exception e) {
                    // A failure after parsing started keeps any entries already added to the
                    // lists, but marks the whole reply as -8.
                    String errorMsg = "ResponseProvisionGet Exception: " + e.toString() + ", \n" + toString();
                    Logger.w(errorMsg);
                    this.result = new ResultAPI(-8, "invaild ProvisionGet data: " + errorMsg);
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(super.toString() + "\n\n");
            return builder.toString();
        }
    }

    public static class ResponseProvisionDownload extends Response {
        public ResponseProvisionDownload(ResultAPI result) {
            super(result);
        }

        public ResponseProvisionDownload(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);
        }
    }

    public static class ResponseProvisionSet extends Response {
        public ResponseProvisionSet(ResultAPI result) {
            super(result);
        }

        public ResponseProvisionSet(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);
        }
    }

    public static class ResponseProvisionMaintenance extends Response {
        /**
         * The list is created with the object, so it is empty, never null, for failed replies and
         * for the ResultAPI constructor.
         */
        public ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList = new ArrayList<AuthV4.AuthV4MaintenanceInfo>();

        public ResponseProvisionMaintenance(ResultAPI result) {
            super(result);
        }

        public ResponseProvisionMaintenance(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);

            if (isSuccess()) {
                try {
                    // Entries are read the same way as the maintenance part of
                    // ResponseProvisionGet: an unknown action becomes DONE, a missing
                    // remaining_time becomes 0, and a bad entry is skipped.
                    JSONObject dataJson = jsonObject.getJSONObject("data");
                    JSONArray maintenanceArray = dataJson.optJSONArray("maintenance");
                    if (maintenanceArray != null) {
                        for (int i = 0; i < maintenanceArray.length(); i++) {
                            JSONObject maintenanceJson = maintenanceArray.optJSONObject(i);
                            if (maintenanceJson != null) {
                                try {
                                    String title = maintenanceJson.optString("title");
                                    String message = maintenanceJson.optString("message");
                                    String button = maintenanceJson.optString("button");
                                    AuthV4.AuthV4MaintenanceActionType actionType = AuthV4.AuthV4MaintenanceActionType.findValue(maintenanceJson.optInt("action"));
                                    if (actionType == null) {
                                        actionType = AuthV4.AuthV4MaintenanceActionType.DONE;
                                    }
                                    String url = maintenanceJson.optString("url");
                                    int remainingTime = maintenanceJson.optInt("remaining_time");
                                    String startDate = maintenanceJson.optString("start_date");
                                    String endDate = maintenanceJson.optString("end_date");
                                    maintenanceInfoList.add(new AuthV4.AuthV4MaintenanceInfo(title, message, button, actionType, url, remainingTime, startDate, endDate));
                                } catch (Exception ignore) {
                                    Logger.w("ResponseProvisionMaintenance data exception: " + ignore.toString());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    String errorMsg = "ResponseProvisionMaintenance Exception: " + e.toString() + ", \n" + toString();
                    Logger.w(errorMsg);
                    this.result = new ResultAPI(-8, "invaild Maintenance data: " + errorMsg);
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(super.toString() + "\n");

            builder.append("Maintenance Info List: ");
            if (maintenanceInfoList != null) {
                for (AuthV4.AuthV4MaintenanceInfo maintenanceInfo : maintenanceInfoList) {
                    builder.append("\n").append(maintenanceInfo);
                }
            } else {
                builder.append("null\n");
            }

            return builder.toString();
        }
    }

    public static class ResponseProviderFriendsList extends Response {
        /**
         * Maps each friend's provider user id to that friend's player id. Because keys are
         * provider ids, a repeated idp_user_id keeps the last player id.
         */
        public HashMap<String, Long> mapIdpFromProviderUid  = new HashMap<String, Long>();
        public static CountDownLatch loopLatch;
        public ResponseProviderFriendsList(ResultAPI result) {
            super(result);

        }
        public ResponseProviderFriendsList(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);

            if (isSuccess()) {
                try {
                    // These hold only the current entry's values and are overwritten on each pass.
                    String friendProviderID = "";
                    Long   friendPlayerID = 0L;
                    Logger.w("ResponseProviderFriendsList  Enter isSuccess");
                    JSONArray dataJsonArray = jsonObject.optJSONArray("data");
                    if (dataJsonArray != null) {
                        for (int i = 0; i < dataJsonArray.length(); i++) {
                            try {
                                // Each entry needs both idp_user_id and player_id. An entry
                                // missing either is logged and skipped, and the rest of the array
                                // is still read.
                                JSONObject dataValue = dataJsonArray.getJSONObject(i);


                                Logger.w(AuthV4.TAG, "Put Before Map<String, Long> UID-PID . : " + dataValue.toString());
                                friendProviderID = dataValue.getString("idp_user_id");
                                friendPlayerID  = dataValue.getLong("player_id");

                                mapIdpFromProviderUid.put(friendProviderID, friendPlayerID);

                            } catch (Exception ignore) {
                                Logger.w(AuthV4.TAG, "Fail?? Put Map<String, Long> UID-PID . : " + dataJsonArray);
                                Logger.w(AuthV4.TAG, "agreed data parse exception: " + ignore.toString());
                            }
                        }
                    } else {
                        Logger.w("ResponseProviderFriendsList  data NULL ......");
                    }
                } catch (Exception e) {
                    String errorMsg = "ResponseProviderFriendsList Exception: " + e.toString() + ", \n" + toString();
                    Logger.w(errorMsg);
                    this.result = new ResultAPI(-8, "invaild ProviderFriendsList data: " + errorMsg);
                }
                finally {
                    // Runs whether or not parsing failed, logging whatever the map held at that
                    // point.
                    Logger.w(AuthV4.TAG, "mapIdpFromProviderUid finally Result ::::: " + mapIdpFromProviderUid.toString());
                }
            }
        }
    }
}
