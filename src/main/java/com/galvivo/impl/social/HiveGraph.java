/*
 * Builds and sends the social-API HTTP requests and turns their JSON replies into result objects.
 * Each request method takes a base URL from UrlManager and appends an endpoint path. Most of them
 * also copy the WebView cookie string for the cookie domain into a header, set text/plain content
 * type and JSON accept headers, and send a JSON body to the caller's listener. The nested Response
 * classes read an error code and a ResultAPI from the reply text; some of them also extract
 * profiles or a message badge. restoreCookie writes app and device fields into the cookie store,
 * and request methods read that store at call time, so its cookies only reach requests made after
 * it runs.
 */
package com.galvivo.impl.social;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.SocialHive.FriendType;
import com.galvivo.SocialHive.MessageContent;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.HttpClient.HttpClientResponse;
import com.galvivo.base.HttpClient.HttpContentType;
import com.galvivo.base.HttpClient.HttpRequestListener;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.JSONObjectCI.KEY;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.base.UrlManager.UrlKeys;
import com.galvivo.base.WebCookieManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HiveGraph {

    /**
     * SDK 10 and lower gets the domain without the leading dot, later versions get the dotted
     * form. The same constant is used to write cookies in restoreCookie and to read them in
     * setHttpClientCookie, so both sides use the same domain string.
     */
    public static final String PEPPERMINT_QPYOU_COOKIE_URL = (Build.VERSION.SDK_INT <= 10) ? "qpyou.cn" : ".qpyou.cn";

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static HiveGraph hiveGraph = new HiveGraph();

    public static HiveGraph getInstance() {
        return hiveGraph;
    }

    private HiveGraph() {

    }

    /**
     * 기기의 MCC, DCC 및 PGS 재시도 횟수를 서버에 전송한다.
     *
     * @param listener 호출 리스너
     */
    public void deviceUsePGS(HttpRequestListener listener) {
        Context context = Configuration.getContext();
        // The retry count is stored as a string property, and the default "0" gives 0. A
        // non-numeric stored value throws NumberFormatException out of this method before any
        // request is built.
        int retrypgs = Integer.parseInt(Property.getInstance().getValue("social.pgs.retry_count", "0"));

        JSONObjectCI requestObject = new JSONObjectCI();

        try {
            // A failure adding the VID key is only printed, so the request still goes out with the
            // remaining fields.
            requestObject.put(new KEY[]{KEY.VID_SOCIAL});

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // One catch covers all four puts, so an exception while gathering one field leaves that
        // field and every field after it out of the body.
        try {
            requestObject.put("appid", Configuration.getAppId());
            requestObject.put("mcc", Android.getMobileCountryCode(context));
            requestObject.put("dcc", Android.getNetworkCountryIso(context));
            requestObject.put("retrypgs", retrypgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String request = requestObject.toString();

        String url = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_API_CN) + "/device/use_pgs";
        Log.i("SOCIAL_URL_TEST", url);
        // Unlike the other request methods, this one sets no cookie, content-type or accept
        // header, and it passes an MD5 hash type to requestHttp along with the string body.
        HttpClient httpRequester = new HttpClient(url);
        httpRequester.requestHttp(request, Crypto.CryptoHashType.MD5, listener);
    }

    //-------------------------------------------------------------------------------------------------------------------
    // /user/me
    //-------------------------------------------------------------------------------------------------------------------

    /**
     * 프로필 획득.
     *
     * @param httpRequestListener 호출 리스너
     */
    public void userMe(HttpRequestListener httpRequestListener) {

        String url = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_API_CN) + "/user/me";
        Log.i("SOCIAL_URL_TEST", url);
        HttpClient httpClient = new HttpClient(url);
        // The Cookie header is copied from the shared CookieManager at this moment, so the request
        // carries whatever restoreCookie last stored for the domain.
        setHttpClientCookie(httpClient);
        httpClient.setContentTypeHeader(HttpContentType.TEXT_PLAIN.getValue());
        httpClient.setAcceptHeader(HttpContentType.JSON.getValue());

        JSONObjectCI params = new JSONObjectCI();
        try {
            params.put(new KEY[]{KEY.VID_SOCIAL});
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body holds only the VID key added above.
        String requestJson = params.toString();
        httpClient.requestHttp(requestJson, httpRequestListener);

    }

    /**
     * 사용자 정보 획득
     *
     * @param uidList  사용자 id 목록
     * @param httpRequestListener 호출 리스너
     */
    public HttpClientResponse users(Collection<String> uidList, HttpRequestListener httpRequestListener) {
        String url = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_API_CN) + "/users";
        Log.i("SOCIAL_URL_TEST", url);
        JSONObjectCI params = new JSONObjectCI();

        try {
            params.put(new KEY[]{KEY.VID_SOCIAL});
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The collection is wrapped in a JSONArray under uid_list. If this put fails, the
            // request is still sent without the list.
            params.put("uid_list", new JSONArray(uidList));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient httpClient = new HttpClient(url);
        setHttpClientCookie(httpClient);
        httpClient.setContentTypeHeader(HttpContentType.TEXT_PLAIN.getValue());
        httpClient.setAcceptHeader(HttpContentType.JSON.getValue());
        // Unlike most methods here, this passes the JSONObjectCI itself rather than its string
        // form, and it hands the HttpClientResponse from requestHttp back to the caller.
        return httpClient.requestHttp(params, httpRequestListener);
    }

    /**
     * No VID key is added here, so the body is exactly the JSON the caller built.
     */
    public void userModify(JSONObject params, HttpRequestListener httpRequestListener) {
        String url = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_API_CN) + "/user/modify_info";

        Log.i("SOCIAL_URL_TEST", url);
        HttpClient httpClient = new HttpClient(url);
        setHttpClientCookie(httpClient);
        httpClient.setContentTypeHeader(HttpContentType.TEXT_PLAIN.getValue());
        httpClient.setAcceptHeader(HttpContentType.JSON.getValue());

        String requestJson = params.toString();

        httpClient.requestHttp(requestJson, httpRequestListener);

    }

    //-------------------------------------------------------------------------------------------------------------------
    // friends, message, address book
    //-------------------------------------------------------------------------------------------------------------------

    /**
     * 친구 데이터를 얻어온다
     *
     * @param friendType 친구 유형
     * @param httpRequestListener   호출 리스너
     */
    public void getFriends(FriendType friendType, HttpRequestListener httpRequestListener) {

        // Friend and message endpoints use the SOCIAL_FRIEND_API base rather than SOCIAL_API_CN.
        String url = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_FRIEND_API);

        // The friend type picks the path. For example, IN_GAME gives the base plus
        // "/friends/game", and INVITED maps to the invitations endpoint under /message. Any other
        // value logs a warning and returns without a request, so the listener is never called for
        // it.
        switch (friendType) {
            case ALL_GAME:
                url = url + "/friends";
                break;
            case IN_GAME:
                url = url + "/friends/game";
                break;
            case OUT_GAME:
                url = url + "/friends/other";
                break;
            case INVITED:
                url = url + "/message/get_invitations";
                break;
            default:
                Logger.w("Unknown request : " + friendType);
                Log.i("SOCIAL_URL_TEST", "unknown friendType");
                return;
        }
        Log.i("SOCIAL_URL_TEST", url);

        HttpClient httpClient = new HttpClient(url);

        setHttpClientCookie(httpClient);
        httpClient.setContentTypeHeader(HttpContentType.TEXT_PLAIN.getValue());
        httpClient.setAcceptHeader(HttpContentType.JSON.getValue());

        JSONObjectCI params = new JSONObjectCI();
        try {
            params.put(new KEY[]{KEY.VID_SOCIAL});
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestJson = params.toString();
        httpClient.requestHttp(requestJson, httpRequestListener);

    }

    public HttpClientResponse messageWrite(MessageContent messageContent, boolean useInvite, HttpRequestListener httpRequestListener) {
        String url = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_FRIEND_API) + "/message/write";

        Log.i("SOCIAL_URL_TEST", url);

        JSONObjectCI params = new JSONObjectCI();
        try {
            params.put(new KEY[]{KEY.VID_SOCIAL});
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // All message fields and the invite flag share one try, so a JSONException on one put
        // drops it and every put after it.
        try {
            params.put("uid", messageContent.uid);
            params.put("text", messageContent.message);
            params.put("picture", messageContent.imageUrl);
            params.put("thumbnail", messageContent.thumbnailUrl);
            params.put("push", messageContent.usePush);
            params.put("invite", useInvite);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient httpClient = new HttpClient(url);
        setHttpClientCookie(httpClient);
        httpClient.setContentTypeHeader(HttpContentType.TEXT_PLAIN.getValue());
        httpClient.setAcceptHeader(HttpContentType.JSON.getValue());

        String requestJson = params.toString();

        // The response from requestHttp is returned, so callers can use it as well as the
        // listener.
        return httpClient.requestHttp(requestJson, httpRequestListener);

    }

    public void getAddressBookSyncCount(HttpRequestListener httpRequestListener) {
        // Sends only the VID key and asks for the address-book sync count.
        String url = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_FRIEND_API) + "/addressbook/addressbooksynccount";
        Log.i("SOCIAL_URL_TEST", url);
        HttpClient httpClient = new HttpClient(url);
        setHttpClientCookie(httpClient);
        httpClient.setContentTypeHeader(HttpContentType.TEXT_PLAIN.getValue());
        httpClient.setAcceptHeader(HttpContentType.JSON.getValue());

        JSONObjectCI params = new JSONObjectCI();
        try {
            params.put(new KEY[]{KEY.VID_SOCIAL});
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestJson = params.toString();

        httpClient.requestHttp(requestJson, httpRequestListener);

    }

    /**
     * Like userModify, this sends the caller's JSON as is, with no VID key added.
     */
    public void setAddressBookSync(JSONObject params, HttpRequestListener httpRequestListener) {
        String url = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_FRIEND_API) + "/addressbook/addressbooksync";
        Log.i("SOCIAL_URL_TEST", url);

        HttpClient httpClient = new HttpClient(url);
        setHttpClientCookie(httpClient);
        httpClient.setContentTypeHeader(HttpContentType.TEXT_PLAIN.getValue());
        httpClient.setAcceptHeader(HttpContentType.JSON.getValue());

        String requestJson = params.toString();
        httpClient.requestHttp(requestJson, httpRequestListener);
    }

    /**
     * 메시지 카운트를 얻는다.
     *
     * @param httpRequestListener 호출 리스너
     */
    public void messageNotiCount(HttpRequestListener httpRequestListener) {
        // The reply is parsed by ResponseMessageNotiCount, which reads data.messages_count.
        String url = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_FRIEND_API) + "/message/noticount";
        Log.i("SOCIAL_URL_TEST", url);
        HttpClient httpClient = new HttpClient(url);
        setHttpClientCookie(httpClient);
        httpClient.setContentTypeHeader(HttpContentType.TEXT_PLAIN.getValue());
        httpClient.setAcceptHeader(HttpContentType.JSON.getValue());

        JSONObjectCI params = new JSONObjectCI();
        try {
            params.put(new KEY[]{KEY.VID_SOCIAL});
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestJson = params.toString();

        httpClient.requestHttp(requestJson, httpRequestListener);
    }


    //-------------------------------------------------------------------------------------------------------------------
    // Request Response
    //-------------------------------------------------------------------------------------------------------------------

    public static class Response {

        /**
         * Stays -1 when the reply is empty, is not valid JSON, or lacks error_code.
         */
        public int errorCode = -1;
        public String errorMessage = null;
        public String originalJson = null;
        public JSONObject responseJson = null;
        /**
         * Every path through the constructor replaces this default, so callers always see a
         * ResultAPI chosen from the reply.
         */
        public ResultAPI resultApi = new ResultAPI();

        /**
         * The reply is parsed in three cases. Empty or null text is sent to the outer catch, which
         * sets errorCode -1, an errorMessage starting with "[JSONException]" and a matching
         * ResultAPI. Text that fails to parse, or that lacks error_code, reaches the inner catch,
         * which sets ResultAPI(-1, "JSON parse error") and leaves errorMessage null. Otherwise,
         * for example {"error_code":1300,"error_msg":"x"}, the result is errorCode 1300,
         * errorMessage "x" and ResultAPI(-1, "x").
         */
        public Response(String responseContent) {
            originalJson = responseContent;

            try {
                if (TextUtils.isEmpty(originalJson)) {
                    throw new JSONException("responseContent is null");
                }

                try {
                    responseJson = new JSONObject(originalJson);

                    errorCode = responseJson.getInt("error_code");

                    if (errorCode == 0) {
                        resultApi = new ResultAPI(0, "");
                    } else {
                        // A missing error_msg becomes the empty string rather than null.
                        errorMessage = responseJson.optString("error_msg");
                        resultApi = new ResultAPI(-1, errorMessage);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    resultApi = new ResultAPI(-1, "JSON parse error");

                }
            } catch (JSONException e) {
                e.printStackTrace();
                this.errorCode = -1;
                this.errorMessage = "[JSONException] " + e.toString();
                this.resultApi = new ResultAPI(-1, this.errorMessage);

            }
        }
    }

    public static class ResponseDeviceUsePGS extends HiveGraph.Response {

        public ResponseDeviceUsePGS(String responseContent) {
            super(responseContent);
        }
    }

    public static class ResponseUserMe extends HiveGraph.Response {
        /**
         * Stays null unless the reply has error_code 0.
         */
        public SocialHive.ProfileHive profile = null;

        public ResponseUserMe(String responseContent) {
            super(responseContent);

            if (errorCode == 0 && responseJson != null) {
                profile = new SocialHive.ProfileHive();
                // vid comes from the local auth property, not from the reply.
                profile.vid = Property.getInstance().getValue("auth.account_vid");
                // optString without a default gives "" for a missing key, so uid, id, picture and
                // country are never null. Fields read with a null default, such as name and email,
                // are null when absent.
                profile.uid = responseJson.optString("uid");
                profile.identifier = responseJson.optString("id");
                profile.userName = responseJson.optString("name", null);
                profile.email = responseJson.optString("email", null);
                profile.facebookId = responseJson.optString("fbid", null);
                profile.profileImageUrl = responseJson.optString("picture");
                profile.country = responseJson.optString("country");
                profile.birthday = responseJson.optString("birthday", null);
                profile.gender = responseJson.optString("gender", null);
                profile.comment = responseJson.optString("comment", null);
                // Any non-zero is_test_account counts as a test account; a missing key reads as 0
                // and gives false.
                profile.testAccount = responseJson.optInt("is_test_account") != 0;
                profile.cached = responseJson.optBoolean("cached");

            } else if (errorCode == 1101) {
                resultApi = new ResultAPI(-99, "hive-getMyProfile-DB ERROR Failed");
            } else if (errorCode == 1300) {
                resultApi = new ResultAPI(-99, "hive-getMyProfile-Authorization Failed");
            } else {
                resultApi = new ResultAPI(-99, "hive-getMyProfile-DB ERROR or Authorization Failed");
            }
        }
    }

    public static class ResponseUsers extends HiveGraph.Response {
        /**
         * Starts empty and stays empty on any error or when user_list is absent.
         */
        public ArrayList<SocialHive.ProfileHive> profileList = new ArrayList<>();

        public ResponseUsers(String responseContent) {
            super(responseContent);

            if (errorCode == 0 && responseJson != null) {
                JSONArray userListArray = responseJson.optJSONArray("user_list");
                // Entries that are not JSON objects are skipped. For example, a list of an object,
                // the number 5 and another object yields two profiles. Unlike ResponseUserMe, vid
                // is not filled in here.
                for (int i = 0; userListArray != null && i < userListArray.length(); i++) {
                    JSONObject userListObject = userListArray.optJSONObject(i);
                    if (userListObject != null) {
                        SocialHive.ProfileHive profile = new SocialHive.ProfileHive();
                        profile.uid = userListObject.optString("uid");
                        profile.identifier = userListObject.optString("id");
                        profile.userName = userListObject.optString("name", null);
                        profile.email = userListObject.optString("email", null);
                        profile.facebookId = userListObject.optString("fbid", null);
                        profile.profileImageUrl = userListObject.optString("picture");
                        profile.country = userListObject.optString("country");
                        profile.birthday = userListObject.optString("birthday", null);
                        profile.gender = userListObject.optString("gender", null);
                        profile.comment = userListObject.optString("comment", null);
                        profile.testAccount = userListObject.optInt("is_test_account") != 0;
                        profile.cached = userListObject.optBoolean("cached");
                        profileList.add(profile);
                    }
                }
            } else if (errorCode == 1201) {
                resultApi = new ResultAPI(-99, "hive-Users ERROR Failed");
            }
        }
    }

    public static class ResponseUserModify extends HiveGraph.Response {
        public ResponseUserModify(String responseContent) {
            super(responseContent);
        }
    }

    public static class ResponseGetFriends extends HiveGraph.Response {
        public ResponseGetFriends(String responseContent) {
            super(responseContent);
        }
    }

    public static class ResponseMessageWrite extends HiveGraph.Response {
        public ResponseMessageWrite(String responseContent) {
            super(responseContent);
        }
    }

    public static class ResponseGetAddressBookSyncCount extends HiveGraph.Response {
        public ResponseGetAddressBookSyncCount(String responseContent) {
            super(responseContent);
        }
    }

    public static class ResponseSetAddressBookSync extends HiveGraph.Response {
        public ResponseSetAddressBookSync(String responseContent) {
            super(responseContent);
        }
    }

    public static class ResponseMessageNotiCount extends HiveGraph.Response {
        /**
         * Stays null when the error code is not 0.
         */
        public SocialHive.SocialBadge badge = null;

        public ResponseMessageNotiCount(String responseContent) {
            super(responseContent);

            // errorCode is 0 only after the reply parsed, so responseJson is non-null inside this
            // branch.
            if (errorCode == 0) {
                JSONObject msgShort = responseJson.optJSONObject("data");
                badge = new SocialHive.SocialBadge();
                // A missing data object gives a count of 0, and so does a missing messages_count
                // inside it, because optInt defaults to 0.
                if (msgShort != null) {
                    badge.messageCount = msgShort.optInt("messages_count");
                } else {
                    badge.messageCount = 0;
                }
            }

        }
    }

    //-------------------------------------------------------------------------------------------------------------------
    // cookie
    //-------------------------------------------------------------------------------------------------------------------

    public static synchronized void restoreCookie() {
        // Writes only the fixed app and device fields, with no caller entries.
        restoreCookie(null);
    }

    public static synchronized void restoreCookie(HashMap<String, String> cookieMap) {
        // The key is the current time in milliseconds as a decimal string. It is new on each call,
        // so the hub_ck values change between calls even on the same device.
        String cookieKey = String.valueOf(System.currentTimeMillis());
        String cookieUrl = PEPPERMINT_QPYOU_COOKIE_URL;

        // The caller's map is filled in place. The fixed keys below overwrite any caller entries
        // that use the same names.
        if (cookieMap == null) {
            cookieMap = new HashMap<>();
        }
        cookieMap.put("native_version", "Hub v.2.5.5");
        cookieMap.put("appid", Configuration.getAppId());

        cookieMap.put("device", Android.getDeviceModel());
        cookieMap.put("platform", "android");
        cookieMap.put("osversion", Build.VERSION.RELEASE);
        cookieMap.put("did", Property.getInstance().getValue("auth.did"));

        String macAddr = Android.getMacAddress(Configuration.getContext());
        String imei = Android.getDeviceID(Configuration.getContext());
        String androidID = Android.getAndroidId(Configuration.getContext());
        String gaid = Android.getAdvertisingId();

        try {
            // A null identifier is replaced by the literal text "null" before encoding. All four
            // values are computed before any is put, so if one encoding throws, none of the four
            // hub_ck entries is added, but the other cookies are still written.
            String hub_ck1 = HiveGraph.encodeHashAES(cookieKey, macAddr == null ? "null" : macAddr);
            String hub_ck2 = HiveGraph.encodeHashAES(cookieKey, imei == null ? "null" : imei);
            String hub_ck3 = HiveGraph.encodeHashAES(cookieKey, androidID == null ? "null" : androidID);
            String hub_ck4 = HiveGraph.encodeHashAES(cookieKey, gaid == null ? "null" : gaid);
            cookieMap.put("hub_ck1", hub_ck1);
            cookieMap.put("hub_ck2", hub_ck2);
            cookieMap.put("hub_ck3", hub_ck3);
            cookieMap.put("hub_ck4", hub_ck4);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logs only whether each identifier was present, never its value.
        Logger.i("mac=" + (macAddr != null) + ", imei=" + (imei != null) + ", androidId=" + (androidID != null) + ", adsId=" + (gaid != null));


        // Every entry in the map is written under the cookie domain, where setHttpClientCookie
        // later reads it back.
        WebCookieManager.setCookie(cookieUrl, cookieMap);
    }


    private synchronized void setHttpClientCookie(HttpClient httpClient) {
        CookieManager cookieManager = CookieManager.getInstance();
        // The cookie string is read at call time and placed in the header unchanged.
        String cookieStr = cookieManager.getCookie(PEPPERMINT_QPYOU_COOKIE_URL);

        httpClient.addHeader("Cookie", cookieStr);
    }

    // MD5 of the key, MD5 of the text, then the AES-encrypted text
    public static String encodeHashAES(String skey, String str) throws Exception {
        String skeyHashStr     = Crypto.createHash(Crypto.CryptoHashType.MD5, skey.getBytes("UTF-8"));
        String srcStrHashStr   = Crypto.createHash(Crypto.CryptoHashType.MD5, str.getBytes("UTF-8"));
        byte base64Value[]     = Crypto.encryptAES(Crypto.CryptoHashType.MD5, skey, str.getBytes("UTF-8"), 2);
        String base64ValueStr  = new String(base64Value);
        return skeyHashStr + srcStrHashStr + base64ValueStr;
    }
}
