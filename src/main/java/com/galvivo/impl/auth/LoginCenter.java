/*
 * Builds JSON bodies for login-center operations and posts each one to a single gateway URL, then
 * turns the reply text into small result objects. createParam first loads properties if they are
 * not loaded yet. It then fills the fields every request shares, and each public operation adds
 * its own fields, mostly read from stored auth and social properties, before handing the body to
 * request. The nested Response classes all read their reply through parse. They share one shape:
 * errno must be present or the parse counts as failed, and every other field is optional.
 */
package com.galvivo.impl.auth;

import android.content.Context;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.HttpClient.HttpClientResponse;
import com.galvivo.base.HttpClient.HttpRequestListener;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.base.UrlManager.UrlKeys;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the login center gateway. Like Provision, every call posts one JSON body whose "api"
 * field selects the operation.
 */
public class LoginCenter {

    /**
     * Created eagerly when the class loads; the constructor is private, so getInstance is the only
     * way to reach it.
     */
    private static LoginCenter loginCenter = new LoginCenter();

    public static LoginCenter getInstance() {
        return loginCenter;
    }

    private LoginCenter() {
    }

    public void preLogin(HttpRequestListener httpListener) {
        // pre_login sends only the common fields that createParam adds.
        request(createParam("pre_login"), httpListener);
    }

    public void guestLogin(HttpRequestListener httpListener) {
        JSONObjectCI param = createParam("guest_login");
        try {
            // Both values fall back to "" through the two-argument getValue, so an unset guest
            // session is sent as empty strings.
            param.put("vid", Property.getInstance().getValue("auth.guest_vid", ""));
            param.put("session_key", Property.getInstance().getValue("auth.guest_session_key", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(param, httpListener);
    }

    public void login(HttpRequestListener httpListener) {
        JSONObjectCI param = createParam("login");
        try {
            // Sends the social uid and token together with both the stored guest pair and the
            // stored account pair, each defaulting to "".
            param.put("uid", Property.getInstance().getValue("social.uid", ""));
            param.put("session_token", Property.getInstance().getValue("social.session_token", ""));
            param.put("guest_vid", Property.getInstance().getValue("auth.guest_vid", ""));
            param.put("guest_session_key", Property.getInstance().getValue("auth.guest_session_key", ""));
            param.put("vid", Property.getInstance().getValue("auth.account_vid", ""));
            param.put("session_key", Property.getInstance().getValue("auth.account_session_key", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(param, httpListener);
    }

    public void update(String selectedVid, HttpRequestListener httpListener) {
        JSONObjectCI param = createParam("update_user");
        try {
            // The selected vid is put as given, next to the guest pair and the social credentials.
            param.put("select_vid", selectedVid);
            param.put("guest_vid", Property.getInstance().getValue("auth.guest_vid", ""));
            param.put("guest_session_key", Property.getInstance().getValue("auth.guest_session_key", ""));
            param.put("uid", Property.getInstance().getValue("social.uid", ""));
            param.put("session_token", Property.getInstance().getValue("social.session_token", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(param, httpListener);
    }

    public void logout(HttpRequestListener httpListener) {
        JSONObjectCI param = createParam("logout");
        // The account session wins over the guest one.
        String vid = Property.getInstance().getValue("auth.account_vid");
        // These one-argument reads take no default, unlike the other operations.
        String sessionKey = Property.getInstance().getValue("auth.account_session_key");
        // The guest pair replaces the account pair only when the account session key is null or
        // "". Example: account_vid "v1" with an empty account_session_key sends guest_vid and
        // guest_session_key instead, and "v1" is dropped.
        if (TextUtils.isEmpty(sessionKey)) {
            vid = Property.getInstance().getValue("auth.guest_vid");
            sessionKey = Property.getInstance().getValue("auth.guest_session_key");
        }
        try {
            param.put("vid", vid);
            param.put("session_key", sessionKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(param, httpListener);
    }

    public HttpClientResponse getVid(List<String> uidList, HttpRequestListener httpListener) {
        JSONObjectCI param = createParam("get_vid");
        try {
            // The list becomes a JSON array in the same order; ResponseGetUid relies on this
            // order.
            param.put("uid_list", new JSONArray(uidList));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request(param, httpListener);
    }

    /**
     * With a null listener the request runs on the calling thread and the response is returned.
     */
    public HttpClientResponse getUid(List<String> vidList, HttpRequestListener httpListener) {
        JSONObjectCI param = createParam("get_uid");
        try {
            param.put("vid_list", new JSONArray(vidList));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request(param, httpListener);
    }

    /**
     * Property is loaded here on first use, so "auth.did" is read from the persisted store even
     * when no caller has loaded it yet.
     */
    private JSONObjectCI createParam(String api) {
        Context context = Configuration.getContext();
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }
        String did = Property.getInstance().getValue("auth.did");

        JSONObjectCI param = new JSONObjectCI();
        try {
            param.put("api", api);
            param.put("appid", Configuration.getAppId());
            param.put("appversion", Android.getAppVersion(context));
            // The platform code is the fixed value "A" for every request.
            param.put("platform", "A");
            // did is added only when it is non-empty, so a device without a stored did sends no
            // "did" key at all.
            if (!TextUtils.isEmpty(did)) {
                param.put("did", did);
            }
        } catch (JSONException e) {
            // A JSONException is only printed, and the partly filled object is still returned and
            // sent.
            e.printStackTrace();
        }
        return param;
    }

    private HttpClientResponse request(JSONObjectCI param, HttpRequestListener httpListener) {
        // Only the api name is logged, not the body.
        Logger.d(com.galvivo.Auth.TAG, "[LoginCenter] request : " + param.optString("api"));
        // Every operation posts to the same LOGINCENTER base plus "/gateway.php"; only the "api"
        // field tells them apart.
        String strUrl = UrlManager.getInstance().getUrl(UrlKeys.LOGINCENTER) + "/gateway.php";
        HttpClient httpClient = new HttpClient(strUrl);
        // The body is the JSON text of param. Whatever requestHttp returns is passed straight back
        // to getVid and getUid.
        return httpClient.requestHttp(param.toString(), Crypto.CryptoHashType.MD5, httpListener);
    }

    /**
     * Parsed pre_login reply. Like Provision's replies, a failed parse gives errno -1 and never
     * throws.
     */
    public static class ResponsePreLogin {
        /**
         * These defaults stay in place when parsing fails before a field is read.
         */
        public int errno = -1;
        public String error = null;
        public String vid = "";
        public String platform = "";
        public String uid = "";

        public ResponsePreLogin(String responseContent) {
            try {
                JSONObject jObj = parse(responseContent);
                // getInt makes errno mandatory: a missing or non-numeric errno throws, and the
                // catch sets errno to -1. The optString fields give "" when absent.
                errno = jObj.getInt("errno");
                error = jObj.optString("error");
                vid = jObj.optString("vid");
                platform = jObj.optString("platform");
                uid = jObj.optString("uid");
            } catch (JSONException e) {
                errno = -1;
                error = "[JSONException] " + e.toString();
            }
        }

        @Override
        public String toString() {
            return "errno=" + errno + ", error=" + error + ", vid=" + vid + ", platform=" + platform + ", uid=" + uid;
        }
    }

    public static class ResponseGuestLogin {
        public int errno = -1;
        public String error = null;
        public String guestVid = "";
        public String guestSessionkey = "";
        public String block_title = "";
        public String block_message = "";
        public String block_button = "";
        public int block_action = -1;

        public ResponseGuestLogin(String responseContent) {
            try {
                JSONObject jObj = parse(responseContent);
                errno = jObj.getInt("errno");
                error = jObj.optString("error");
                // The reply's generic "vid" and "session_key" keys become the guest fields here.
                guestVid = jObj.optString("vid");
                guestSessionkey = jObj.optString("session_key");
                block_title = jObj.optString("block_title");
                block_message = jObj.optString("block_message");
                block_button = jObj.optString("block_button");
                // block_action is -1 when the reply has no usable block_action.
                block_action = jObj.optInt("block_action", -1);
            } catch (JSONException e) {
                errno = -1;
                error = "[JSONException] " + e.toString();
            }
        }

        @Override
        public String toString() {
            return "errno=" + errno + ", error=" + error + ", guestVid=" + guestVid + ", guestSessionkey=" + guestSessionkey
                    + ", block_title=" + block_title + ", block_message=" + block_message + ", block_button=" + block_button + ", block_action=" + block_action;
        }
    }

    /**
     * Parsed login reply. errno 0 with an empty session key is a conflict: vid is the account
     * already in use and url the selection page.
     */
    public static class ResponseLogin {
        public int errno = -1;
        public String error = null;
        public String accountVid = "";
        public String accountSessionkey = "";
        public String url = "";
        public String block_title = "";
        public String block_message = "";
        public String block_button = "";
        public int block_action = -1;

        public ResponseLogin(String responseContent) {
            try {
                JSONObject jObj = parse(responseContent);
                errno = jObj.getInt("errno");
                error = jObj.optString("error");
                // The same "vid" and "session_key" keys are read here as the account pair.
                accountVid = jObj.optString("vid");
                accountSessionkey = jObj.optString("session_key");
                url = jObj.optString("url");
                block_title = jObj.optString("block_title");
                block_message = jObj.optString("block_message");
                block_button = jObj.optString("block_button");
                block_action = jObj.optInt("block_action", -1);
            } catch (JSONException e) {
                errno = -1;
                error = "[JSONException] " + e.toString();
            }
        }

        @Override
        public String toString() {
            return "errno=" + errno + ", error=" + error + ", accountVid=" + accountVid + ", accountSessionkey=" + accountSessionkey + ", url=" + url
                    + ", block_title=" + block_title + ", block_message=" + block_message + ", block_button=" + block_button + ", block_action=" + block_action;
        }
    }

    public static class ResponseUpdate {
        public int errno = -1;
        public String error = null;
        public String accountVid = "";
        public String accountSessionkey = "";

        public ResponseUpdate(String responseContent) {
            try {
                JSONObject jObj = parse(responseContent);
                errno = jObj.getInt("errno");
                error = jObj.optString("error");
                accountVid = jObj.optString("vid");
                accountSessionkey = jObj.optString("session_key");
            } catch (JSONException e) {
                errno = -1;
                error = "[JSONException] " + e.toString();
            }
        }

        @Override
        public String toString() {
            return "errno=" + errno + ", error=" + error + ", accountVid=" + accountVid + ", accountSessionkey=" + accountSessionkey;
        }
    }

    /**
     * Parsed get_uid reply. uidList is in the order of the requested vids, and empty on failure.
     */
    public static class ResponseGetUid {
        public int errno = -1;
        public String error = null;
        public List<String> uidList = new ArrayList<>();

        public ResponseGetUid(String responseContent) {
            try {
                JSONObject jObj = parse(responseContent);
                errno = jObj.getInt("errno");
                error = jObj.optString("error");
                // optJSONArray gives null when uid_list is absent or not an array. The loop guard
                // then leaves uidList empty while errno keeps the reply's value.
                JSONArray uids = jObj.optJSONArray("uid_list");
                for (int i = 0; uids != null && i < uids.length(); i++) {
                    // getString throws for an element it cannot convert, and control moves to the
                    // catch below.
                    uidList.add(uids.getString(i));
                }
            } catch (JSONException e) {
                errno = -1;
                error = "[JSONException] " + e.toString();
                // Entries added before the failing element are removed, so a failed parse never
                // leaves a partial list.
                uidList.clear();
            }
        }

        @Override
        public String toString() {
            return "errno=" + errno + ", error=" + error + ", uidList=" + uidList;
        }
    }

    private static JSONObject parse(String responseContent) throws JSONException {
        // null or "" is turned into a JSONException, so every Response class reports it as errno
        // -1 with a "[JSONException] ..." error. Text that is not JSON throws from the JSONObject
        // constructor below.
        if (TextUtils.isEmpty(responseContent)) {
            throw new JSONException("responseContent is null");
        }
        return new JSONObject(responseContent);
    }
}
