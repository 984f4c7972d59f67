/*
 * Builds in-app purchase requests for one server URL and turns its JSON replies into Response
 * objects. market() runs on a new thread. It first probes the Google billing service, then sends
 * the common body from basePostBody along with the probe result, and posts a ResponseMarket to the
 * listener on the main thread. product() sends the common body plus the caller's fields, and posts
 * a ResponseProduct the same way. purchase() only builds the body and queues it on IAPV4LogSender,
 * with no reply. Response maps the result code and reads an optional popup; its subclasses parse
 * their lists only when that base result is a success.
 */
package com.galvivo.impl.iapv4;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPV4Impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPV4Network {
    /**
     * Outcome of one request. mResult is set on every constructor path. mJson is set only when the
     * reply parsed as JSON, so subclasses read mJson only after isSuccess().
     */
    public static class Response {
        public boolean isShowDialog = false;
        public ResultAPI mResult;
        public String mOriginalJson;
        public JSONObject mJson;

        public String title;
        public String message;
        public String email;
        public String mdn;
        public String button;
        public int buttonAction;
        public String buttonUrl;

        /**
         * A null ResultAPI becomes -5. This path never parses anything, so mJson and the popup
         * fields stay unset.
         */
        public Response(ResultAPI apiResult) {
            if (apiResult == null) {
                mResult = new ResultAPI(-5, "bad response content");
            } else {
                mResult = apiResult;
            }
        }

        /**
         * A null or empty string gives -5. Unparsable text, or a body without an integer "result",
         * ends in the outer catch with -5 and the exception text. Example:
         * {"result":1000514,"result_msg":"x"} gives -13 with the message "(1000514) x".
         */
        public Response(String jsonResponseInfo) {
            mOriginalJson = jsonResponseInfo;
            try {
                if (TextUtils.isEmpty(mOriginalJson)) {
                    mResult = new ResultAPI(-5, "request network failed");
                } else {
                    mJson = new JSONObject(mOriginalJson);
                    int serverResult = mJson.getInt("result");
                    int result;
                    // Maps the server result code to the client result code.
                    switch (serverResult) {
                        case 0:
                            result = 0;
                            break;
                        case 1000008:
                            result = -12;
                            break;
                        case 1000513:
                        case 1000514:
                            result = -13;
                            break;
                        case 1000515:
                            result = -14;
                            break;
                        case 1000516:
                            result = -5;
                            break;
                        default:
                            result = -8;
                            break;
                    }
                    // The server code is kept in parentheses because several server codes collapse
                    // onto one client code, for example 1000513 and 1000514 both become -13.
                    mResult = new ResultAPI(result, "(" + serverResult +") " +
                            mJson.optString("result_msg"));

                    // The popup has its own try, so a failure here only clears isShowDialog and
                    // leaves mResult as mapped above.
                    try {
                        JSONObject jsonPopupData = mJson.optJSONObject("notice_msg_info");
                        if (jsonPopupData != null) {
                            title = jsonPopupData.optString("title");
                            message = jsonPopupData.optString("message");
                            email = jsonPopupData.optString("email");
                            mdn = jsonPopupData.optString("phone_number");
                            button = jsonPopupData.optString("btn_text");
                            // optInt falls back to 3 when btn_action is absent or not a number.
                            // optString gives "" for any missing key.
                            buttonAction = jsonPopupData.optInt("btn_action", 3);
                            buttonUrl = jsonPopupData.optString("btn_redirect_url");
                            // The popup flag depends only on notice_msg_info being an object, so
                            // an error reply can also carry a dialog.
                            isShowDialog = true;
                        } else {
                            isShowDialog = false;
                        }
                    } catch (Exception e) {
                        Logger.w("create Response Popup-data Exception: " + e.toString() + ", original: " + jsonResponseInfo);
                        isShowDialog = false;
                    }
                }
            } catch (Exception e) {
                Logger.w("create Response Exception: " + e.toString() + ", original: " + jsonResponseInfo);
                mResult = new ResultAPI(-5, e.toString());
            }
        }

        /**
         * Returns false rather than throwing if the public mResult was cleared after construction.
         */
        public boolean isSuccess() {
            return (mResult != null) ? mResult.isSuccess() : false;
        }

        @Override
        public String toString() {
            return "Response Info: " + mResult + "\nOriginal Message: " + mOriginalJson;
        }
    }

    public static class ResponseMarket extends Response {
        public IAPV4Impl.IAPV4Market[] mMarket_list;
        public String  mMarketSelectUrl;

        public ResponseMarket(ResultAPI apiResult) {
            super(apiResult);
        }

        /**
         * Only a successful base parse is examined further. On any other outcome, mMarket_list
         * stays null.
         */
        public ResponseMarket(String jsonResponseInfo) {
            super(jsonResponseInfo);
            if (mResult.isSuccess()) {
                try {
                    JSONArray marketList = mJson.optJSONArray("market_list");
                    // A missing or empty market_list turns a success into -8. If an entry
                    // throws, the array keeps the entries already filled and the later slots stay
                    // null.
                    if (marketList != null && marketList.length() > 0) {
                        mMarket_list = new IAPV4Impl.IAPV4Market[marketList.length()];
                        for (int i = 0; i < marketList.length(); i++) {
                            mMarket_list[i] = new IAPV4Impl.IAPV4Market(marketList.getString(i));
                        }
                    } else {
                        mResult = new ResultAPI(-8, "market list is empty");
                    }
                    // Read even after the empty-list case sets -8, but skipped if an entry throws.
                    // It is "" when absent.
                    mMarketSelectUrl = mJson.optString("market_select_url");
                } catch (Exception e) {
                    Logger.w("create ResponseMarket Exception: " + e.toString() + ", original: " + jsonResponseInfo);
                    // Any exception here replaces the code with -5, including a success already
                    // reached.
                    mResult = new ResultAPI(-5, e.toString());
                }
            }
        }
    }

    /**
     * Unlike markets, a present but empty product_list stays a success, with an empty productList.
     */
    public static class ResponseProduct extends Response {
        public List<IAPV4.IAPV4Product> productList;

        public ResponseProduct(ResultAPI apiResult) {
            super(apiResult);
        }

        public ResponseProduct(String jsonResponseInfo) {
            super(jsonResponseInfo);
            if (mResult.isSuccess().booleanValue()) {
                try {
                    JSONArray products = mJson.optJSONArray("product_list");
                    if (products == null) {
                        mResult = new ResultAPI(-8, "product info is empty");
                    } else {
                        int size = products.length();
                        productList = new ArrayList<>(size);
                        for (int i = 0; i < size; ++i) {
                            // Each entry must be a JSON object. Otherwise getJSONObject throws,
                            // the catch sets -5, and productList keeps only the items added before
                            // it.
                            productList.add(new IAPV4.IAPV4Product(products.getJSONObject(i).toString()));
                        }
                    }
                } catch (Exception e) {
                    Logger.w("create ResponseShop Exception: " + e.toString() +
                            ", original: " + jsonResponseInfo);
                    mResult = new ResultAPI(-5, e.toString());
                }
            }
        }
    }

    /**
     * Receives the billing-service probe result from checkGoogleService. It may be called from the
     * calling thread or from a service-connection callback.
     */
    private interface OnCheckGoogleServiceFinishedListener {
        void onCheckGoogleServiceFinishedListener(boolean isAvailable);
    }

    public interface Gateway {
        /**
         * Each value's string is sent as the "api" field of the request body.
         */
        public static enum REQUEST_NETWORK_API {
            REQUEST_MARKET("market"),
            REQUEST_PRODUCT("product"),
            REQUEST_PRE_PURCHASE("pre-purchase"),
            REQUEST_PURCHASE("purchase"),
            REQUEST_POST_PURCHASE("post-purchase");

            private String value;

            private REQUEST_NETWORK_API(String value) {
                setValue(value);
            }

            public String getValue() {
                return value;
            }

            private void setValue(String value) {
                this.value = value;
            }
        }
    }

    public interface OnRequestNetworkTaskListener {
        void onRequestNetworkTaskListener(Gateway.REQUEST_NETWORK_API requestApi, Response response);
    }

    /**
     * Created eagerly when the class loads. The private constructor leaves this as the only
     * instance.
     */
    private static IAPV4Network mInstance = new IAPV4Network();
    public static IAPV4Network getInstance() {
        return mInstance;
    }
    private IAPV4Network() {
    }

    /**
     * Maps null or "" to JSONObject.NULL, so the key is still sent, as JSON null. An org.json put
     * with a Java null would remove the key instead. Example: checkNull("") gives null in the
     * body, and checkNull("1.2") gives "1.2".
     */
    public static Object checkNull(String value) {
        if (TextUtils.isEmpty(value)) {
            return JSONObject.NULL;
        } else {
            return value;
        }
    }

    /**
     * Properties are loaded lazily before auth.did is read. The caller's addBody is copied by
     * serializing and reparsing it, so the caller's object is not written to. Device, app and
     * account fields are then added to the copy.
     */
    private static JSONObject basePostBody(Context context, Gateway.REQUEST_NETWORK_API apiUri, JSONObject addBody) throws JSONException {
        Logger.i("[HiveIAPNetwork] basePostBody");
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }
        String did = Property.getInstance().getValue("auth.did");
        AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
        String uid = (account != null) ? account.uid : null;
        String uidSessionKey = (account != null) ? account.uidSession : null;

        JSONObjectCI body;
        if (addBody != null) {
            body = new JSONObjectCI(addBody.toString());
        } else {
            body = new JSONObjectCI();
        }

        body.put("api", apiUri.getValue());
        // A selected market of 0 is sent as null.
        body.put("market_id", (IAPV4Impl.getSelectedMarket() != 0) ? IAPV4Impl.getSelectedMarket() : JSONObject.NULL);
        body.put("appid", checkNull(ConfigurationImpl.getInstance().getAppId()));
        body.put("appversion", checkNull(Android.getAppVersion(context)));
        body.put("did", checkNull(did));
        body.put("country", checkNull(ConfigurationImpl.getInstance().getHiveCountry()));
        body.put("mcc", checkNull(Android.getMobileCountryCode(context)));
        body.put("mnc", checkNull(Android.getMobileNetworkCode(context)));
        // uid, vid_sessionkey and uid_sessionkey are only sent when an account exists. Inside the
        // block, null or empty values still go out as null.
        if (account != null) {
            body.put(new JSONObjectCI.KEY[]{JSONObjectCI.KEY.VID});
            body.put("uid", checkNull(uid));
            body.put("vid_sessionkey", checkNull(account.accessToken));
            body.put("uid_sessionkey", checkNull(uidSessionKey));
        }
        // isNull is true for a missing key or a JSON null, and those are left as copied. A present
        // value is re-put through checkNull, so "" becomes null.
        if (addBody != null && !addBody.isNull("server_id")) {
            body.put("server_id", checkNull(addBody.optString("server_id")));
        }
        body.put("device_model", checkNull(Android.getDeviceModel()));
        body.put("os_version", checkNull(Android.getOSVersion()));
        // Sent as a number, not as a string, so checkNull does not apply.
        body.put("os_api_level", Android.getOSVersionCode());
        body.put("api_ver", 1);
        return body;
    }

    /**
     * A null listener returns without any request, because the result would have nowhere to go.
     */
    public void market(final OnRequestNetworkTaskListener listener) {
        if (listener == null) {
            Logger.w("[HiveIAPNetwork] listener is null");
            return;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        final Context context = Configuration.getContext();
        final Gateway.REQUEST_NETWORK_API requestApi = Gateway.REQUEST_NETWORK_API.REQUEST_MARKET;
        // Random value from 0 to 99998, used only to match the log lines of one call. Two calls
        // can share a value.
        final int requestCode = new Random().nextInt(99999);
        // Runs on its own thread because checkGoogleService queries PackageManager and binds a
        // service. When the bind succeeds, the probe answers in onServiceConnected, which Android
        // delivers on the main thread. So the body building and request below can run on either
        // thread.
        Thread thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        checkGoogleService(context, new OnCheckGoogleServiceFinishedListener() {
                            @Override
                            public void onCheckGoogleServiceFinishedListener(boolean isAvailable) {
                                try {
                                    JSONObject body = basePostBody(context, requestApi, null);
                                    // The probe result travels in the body, so the server receives
                                    // the device's billing availability.
                                    body.put("google_service_available", isAvailable);
                                    body.put("ios_service_available", false);
                                    Logger.i("[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");
                                    HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAPV4));
                                    httpClient.requestHttp(body, new HttpClient.HttpRequestListener() {
                                        @Override
                                        public void onHttpRequest(ResultAPI apiResult, HttpClient.HttpClientResponse httpResponse) {
                                            final ResponseMarket networkResponse;
                                            // A transport failure becomes -5 and carries the
                                            // apiResult text. Only a successful transport gets its
                                            // content parsed.
                                            if (apiResult.isSuccess()) {
                                                ResultAPI result = null;
                                                String response = null;
                                                if (httpResponse != null) {
                                                    response = httpResponse.content;
                                                } else {
                                                    Logger.w("[HiveIAPNetwork] [" + requestCode + "] httpClientResponse is null");
                                                    result = new ResultAPI(-5,
                                                            "[HiveIAPNetwork] [" + requestCode + "] httpClientResponse is null");
                                                }
                                                // If httpResponse exists but its content is null,
                                                // both response and result are null, so
                                                // ResponseMarket(null) gives -5 "bad response
                                                // content".
                                                networkResponse = (response != null) ? new ResponseMarket(response)
                                                        : new ResponseMarket(result);
                                            } else {
                                                Logger.w("[HiveIAPNetwork] [" + requestCode + "] REQUEST_MARKET : bad response" + apiResult.toString());
                                                networkResponse = new ResponseMarket(new ResultAPI(-5,
                                                        "[HiveIAPNetwork] [" + requestCode + "] REQUEST_MARKET : bad response" + apiResult.toString()));
                                            }
                                            // Whatever the outcome, the listener is invoked
                                            // through the main-thread handler.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run () {
                                                    listener.onRequestNetworkTaskListener(requestApi, networkResponse);
                                                }
                                            });
                                        }
                                    });
                                } catch (JSONException e) {
                                    Logger.w("[HiveIAPNetwork] [" + requestCode + "] REQUEST_MARKET JSONException: " + e.toString());
                                    // A failure while building the body is reported as -1, also on
                                    // the main thread.
                                    final ResponseMarket response = new ResponseMarket(new ResultAPI(-1,
                                            "[HiveIAPNetwork] [" + requestCode + "] REQUEST_MARKET JSONException: " + e.toString()));
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run () {
                                            listener.onRequestNetworkTaskListener(requestApi, response);
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
        thread.start();
    }

    /**
     * Unlike market(), there is no thread and no billing probe. The body is built on the caller's
     * thread, and even the JSONException path answers through the main-thread handler.
     */
    public void product(JSONObject addBody, final OnRequestNetworkTaskListener listener) {
        if (listener == null) {
            Logger.w("[HiveIAPNetwork] listener is null");
            return;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        final Context context = Configuration.getContext();
        final Gateway.REQUEST_NETWORK_API requestApi = Gateway.REQUEST_NETWORK_API.REQUEST_PRODUCT;
        final int requestCode = new Random().nextInt(99999);
        try {
            JSONObject body = basePostBody(context, requestApi, addBody);
            Logger.i("[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");
            HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAPV4));
            httpClient.requestHttp(body, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI apiResult, HttpClient.HttpClientResponse httpResponse) {
                    // Here the outcome depends only on whether httpResponse and its content are
                    // present. apiResult is not consulted.
                    ResultAPI result = null;
                    String response = null;
                    if (httpResponse != null) {
                        response = httpResponse.content;
                    } else {
                        Logger.w("[HiveIAPNetwork] [" + requestCode + "] bad response");
                        result = new ResultAPI(-5, "bad response");
                    }
                    final ResponseProduct networkResponse = (response != null) ? new ResponseProduct(response)
                            : new ResponseProduct(result);
                    handler.post(new Runnable() {
                        @Override
                        public void run () {
                            listener.onRequestNetworkTaskListener(requestApi, networkResponse);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            Logger.w("[HiveIAPNetwork] [" + requestCode + "] REQUEST_PRODUCT JSONException: " + e.toString());
            final ResponseProduct response = new ResponseProduct(new ResultAPI(-1,
                    "[HiveIAPNetwork] [" + requestCode + "] REQUEST_PRODUCT JSONException: " + e.toString()));
            handler.post(new Runnable() {
                @Override
                public void run () {
                    listener.onRequestNetworkTaskListener(requestApi, response);
                }
            });
        }
    }

    /**
     * Fire-and-forget. The body is queued on IAPV4LogSender with the shared URL, and no listener
     * exists, so a JSONException is only logged.
     */
    public void purchase(Gateway.REQUEST_NETWORK_API requestApi, JSONObject addBody) {
        final Context context = Configuration.getContext();
        try {
            JSONObject body = basePostBody(context, requestApi, addBody);
            IAPV4LogSender.getInstance().offer(
                    UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAPV4), body.toString());
        } catch (JSONException e) {
            Logger.w("[HiveIAPNetwork] " + requestApi + " JSONException: " + e.toString());
        }
    }

    /**
     * Reports false when the Play Store package is missing, no billing service resolves,
     * bindService returns false, or an exception occurs. True comes only from onServiceConnected,
     * after the bind completes.
     */
    private static void checkGoogleService(final Context context, final OnCheckGoogleServiceFinishedListener listener) {
        Logger.i("[HiveIAPNetwork] checkGoogleService");

        // Check if google store is installed.
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending");
            listener.onCheckGoogleServiceFinishedListener(false);
            return;
        }

        // After reporting true, the connection unbinds itself. It is only needed to prove the bind
        // works. Kept in a local so that each call binds and unbinds its own connection object.
        final ServiceConnection serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.w("[HiveIAPNetwork] CheckGoogleService, onServiceDisconnected");
                listener.onCheckGoogleServiceFinishedListener(false);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.i("[HiveIAPNetwork] CheckGoogleService, onServiceConnected");
                listener.onCheckGoogleServiceFinishedListener(true);
                context.unbindService(this);
            }
        };

        Intent serviceIntent;
        List<ResolveInfo> services;
        try {
            // Check if google billing service is available.
            serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
            // An empty resolve list means no service answers the billing intent, so the bind is
            // not attempted.
            if (!services.isEmpty()) {
                if (!context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
                    Logger.w("[HiveIAPNetwork] CheckGoogleService, bindService failed. Connection is not made.");
                    listener.onCheckGoogleServiceFinishedListener(false);
                }
            } else {
                Logger.w("[HiveIAPNetwork] CheckGoogleService, No matching google services");
                listener.onCheckGoogleServiceFinishedListener(false);
            }
        } catch (Exception e) {
            Logger.w("[HiveIAPNetwork] CheckGoogleService, query google services exception");
            listener.onCheckGoogleServiceFinishedListener(false);
        }
    }
}
