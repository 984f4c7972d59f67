/*
 * Sends in-app purchase requests to the server at UrlManager's IAP URL and turns the replies into
 * typed response objects. Each public request method builds a POST body with basePostBody, which
 * lays device, app and account fields over the caller's parameters. It then hands the body to
 * HttpClient, wraps the reply in the matching Response subclass and posts the listener call to the
 * main thread through a Handler. market first runs checkGoogleService on a new thread, so the body
 * can report whether the billing service could be bound. purchaseSync is the blocking variant and
 * returns its response directly, and the Response base parses the shared result code and notice
 * popup before subclasses read their own payload on success.
 */
package com.galvivo.impl.iap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPImpl;

import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no instance fields, so the shared instance from getInstance carries no per-request state;
 * each request method creates its own Handler, HttpClient and request code, and concurrent calls
 * do not interfere through fields.
 */
public class IAPNetwork {

    public interface Gateway {
        /**
         * Each constant carries the string that basePostBody writes under the "api" key, so
         * REQUEST_SHOP_BADGE sends "shop_badge"; the same constant is handed back to the listener,
         * which lets one listener tell replies apart.
         */
        enum REQUEST_NETWORK_API {
            REQUEST_MARKET("market"),
            REQUEST_SHOP("shop"),
            REQUEST_SHOP_BADGE("shop_badge"),
            REQUEST_PURCHASE("purchase"),
            REQUEST_PURCHASE_CHECK("purchase_check"),
            ;

            /**
             * Assigned once from the constructor through the private setValue and not changed
             * afterwards.
             */
            private String value;

            REQUEST_NETWORK_API(String v) {
                setValue(v);
            }

            public String getValue() {
                return value;
            }

            private void setValue(String strValue) {
                value = strValue;
            }
        }
    }

    /**
     * The response parameter is declared as Response, but the object passed is the subclass
     * matching type, for example ResponseShop for REQUEST_SHOP, so a downcast chosen by type
     * holds.
     */
    public interface OnRequestNetworkTaskListener {
        void onRequestNetworkTaskListener(Gateway.REQUEST_NETWORK_API type, Response response);
    }

    /**
     * Receives true only from onServiceConnected; every other path of checkGoogleService passes
     * false.
     */
    private interface OnCheckGoogleServiceFinishedListener {
        void onCheckGoogleServiceFinishedListener(boolean bGoogleServiceAvailable);
    }

    /**
     * Created eagerly during class initialization, so getInstance never returns null and needs no
     * locking.
     */
    private static IAPNetwork iapNetwork = new IAPNetwork();

    public static IAPNetwork getInstance() {
        return iapNetwork;
    }

    private IAPNetwork() {
    }

    /**
     * Maps null and empty strings to JSONObject.NULL so the key is still written with an explicit
     * JSON null, because org.json drops a key whose value is put as null. For example,
     * checkNull("") and checkNull(null) both give NULL, while checkNull("KR") returns "KR"
     * unchanged.
     */
    public static Object checkNull(String value) {
        if (TextUtils.isEmpty(value)) return JSONObject.NULL;
        else return value;
    }

    /**
     * Builds the common request envelope. Fields from param are copied first and every fixed key
     * below is put afterwards, so a param entry with the same name, such as "api" or "appid", is
     * replaced by the value computed here. Throws JSONException when param's text cannot be
     * reparsed or a put fails, and each caller turns that into a -1 response.
     */
    private static JSONObject basePostBody(Context context, Gateway.REQUEST_NETWORK_API type, JSONObject param) throws JSONException {
        Logger.i("[HiveIAPNetwork] basePostBody");
        // Properties are loaded on demand so that "auth.did" can be read even when nothing has
        // loaded them earlier in the process.
        if(!Property.getInstance().isLoaded()){
            Property.getInstance().loadProperties(context);
        }
        final String did = Property.getInstance().getValue("auth.did");
        // With no account object the account keys are left out of the body entirely rather than
        // sent as null; see the accountV4 check below.
        AuthV4Impl.AccountV4 accountV4 = AuthV4Impl.getAccountV4();
        final String uid = accountV4 != null ? accountV4.uid : null;
        final String uid_sessionkey = accountV4 != null ? accountV4.uidSession : null;

        JSONObjectCI json;
        // The copy is made from param's serialized text, so the puts below land on a new object
        // and the caller's param is not modified.
        if (param != null) {
            json = new JSONObjectCI(param.toString());
        } else {
            json = new JSONObjectCI();
        }
        json.put("api", type.getValue());
        // A selected market of 0 is sent as JSON null; any other value, for example 3, is sent as
        // the number 3.
        json.put("market_id", IAPImpl.getSelectedMarket() == 0 ? JSONObject.NULL : Integer.valueOf(IAPImpl.getSelectedMarket()));
        json.put("appid", checkNull(ConfigurationImpl.getInstance().getAppId()));
        json.put("appversion", checkNull(Android.getAppVersion(context)));
        json.put("did", checkNull(did));
        json.put("country", checkNull(ConfigurationImpl.getInstance().getHiveCountry()));
        json.put("mcc", checkNull(Android.getMobileCountryCode(context)));
        json.put("mnc", checkNull(Android.getMobileNetworkCode(context)));
        // These keys are added only when an account exists; uid, access token and uid session each
        // fall back to JSON null on their own when empty.
        if (accountV4 != null) {
            json.put(new JSONObjectCI.KEY[]{JSONObjectCI.KEY.VID});
            json.put("uid", checkNull(uid));
            json.put("vid_sessionkey", checkNull(accountV4.accessToken));
            json.put("uid_sessionkey", checkNull(uid_sessionkey));
        }
        // isNull is true both when server_id is absent and when it holds JSON null, so only a
        // present, non-null value is rewritten. It already came over with param, and this put
        // turns an empty string into JSON null.
        if (param != null && !param.isNull("server_id")) {
            json.put("server_id", checkNull(param.optString("server_id")));
        }
        json.put("device_model", checkNull(Android.getDeviceModel()));
        json.put("os_version", checkNull(Android.getOSVersion()));
        // os_api_level is an int and goes in directly without checkNull; api_ver is fixed at 1 for
        // every request type.
        json.put("os_api_level", Android.getOSVersionCode());
        json.put("api_ver", 1);
        return json;
    }

    /**
     * Unlike the other request methods, market does its work on a new thread, because the body
     * needs the result of checkGoogleService before it can be sent. A null listener makes the call
     * return with only a warning, and no request is made.
     */
    public void market(final OnRequestNetworkTaskListener listener) {
        if (listener == null) {
            Logger.w("[HiveIAPNetwork] listener is null");
            return;
        }
        // Bound to the main looper, so every listener call below is delivered on the main thread,
        // whichever thread HttpClient calls back on.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Context context = Configuration.getContext();
        final Gateway.REQUEST_NETWORK_API type = Gateway.REQUEST_NETWORK_API.REQUEST_MARKET;
        // Range 0 to 99998. It only tags the log lines of one request, so two requests can share a
        // code.
        final int requestCode = new Random().nextInt(99999);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The callback runs synchronously on this worker thread when the package or
                // service is missing, bindService fails or the query throws. It runs later from
                // onServiceConnected or onServiceDisconnected, which Android delivers on the main
                // thread, so the body and request below can start from either thread.
                checkGoogleService(context, new OnCheckGoogleServiceFinishedListener() {
                    @Override
                    public void onCheckGoogleServiceFinishedListener(boolean bGoogleServiceAvailable) {
                        try {
                            JSONObject postBody = basePostBody(context, type, null);
                            // These flags are added after basePostBody, so only REQUEST_MARKET
                            // bodies carry them; ios_service_available is false on this path.
                            postBody.put("google_service_available", bGoogleServiceAvailable);
                            postBody.put("ios_service_available", false);
                            Logger.i("[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");
                            // The URL is looked up on each call, so a change in UrlManager applies
                            // to the next request.
                            HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP));
                            httpClient.requestHttp(postBody, new HttpClient.HttpRequestListener() {
                                @Override
                                public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                                    boolean success = false;
                                    String content = null;
                                    ResultAPI rtn = null;
                                    ResponseMarket response;
                                    // Only market checks resultAPI. A failed request yields a -5
                                    // response carrying resultAPI's text in the else branch, and a
                                    // successful one with no response object also gives -5.
                                    if (resultAPI.isSuccess()) {
                                        success = true;
                                        if (null != httpClientResponse) {
                                            content = httpClientResponse.content;
                                        } else {
                                            String txt = "[HiveIAPNetwork] [" + requestCode + "] httpClientResponse is null";
                                            Logger.w(txt);
                                            rtn = new ResultAPI(-5, txt);
                                        }
                                        // success is already true in this branch, so the choice
                                        // rests on content. Null content gives
                                        // ResponseMarket(rtn), and when rtn is also null (the
                                        // response object existed but its content was null) the
                                        // Response constructor substitutes -5 "bad response
                                        // content".
                                        if (success && (content != null)) {
                                            response = new ResponseMarket(content);
                                        } else {
                                            response = new ResponseMarket(rtn);
                                        }
                                        final ResponseMarket fResponse = response;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onRequestNetworkTaskListener(type, fResponse);
                                            }
                                        });
                                    } else {
                                        String txt = "[HiveIAPNetwork] [" + requestCode + "] REQUEST_MARKET : bad response" + resultAPI.toString();
                                        Logger.w(txt);
                                        response = new ResponseMarket(new ResultAPI(-5, txt));
                                        final ResponseMarket fResponse = response;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onRequestNetworkTaskListener(type, fResponse);
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            // A JSONException from basePostBody or the two extra puts never
                            // reaches HttpClient; the listener still receives a -1 response posted
                            // to the main thread.
                            String txt = "[HiveIAPNetwork] [" + requestCode + "] REQUEST_MARKET JSONException: " + e.toString();
                            Logger.w(txt);
                            final ResponseMarket response = new ResponseMarket(new ResultAPI(-1, txt));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onRequestNetworkTaskListener(type, response);
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the caller's thread up to requestHttp, and only the listener call is moved to the
     * main thread. param may be null and is merged into the body by basePostBody.
     */
    public void shop(final JSONObject param, final OnRequestNetworkTaskListener listener) {
        if (listener == null) {
            Logger.w("[HiveIAPNetwork] listener is null");
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        final Context context = Configuration.getContext();
        final Gateway.REQUEST_NETWORK_API type = Gateway.REQUEST_NETWORK_API.REQUEST_SHOP;
        final int requestCode = new Random().nextInt(99999);
        try {
            JSONObject postBody = basePostBody(context, type, param);
            Logger.i("[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");
            HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP));
            httpClient.requestHttp(postBody, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                    boolean success = false;
                    String content = null;
                    ResultAPI rtn = null;
                    final ResponseShop response;
                    // Success here depends only on httpClientResponse being non-null; resultAPI is
                    // not consulted. Any reply object therefore goes to ResponseShop, where the
                    // server's "result" field decides the outcome.
                    if (null != httpClientResponse) {
                        success = true;
                        content = httpClientResponse.content;
                    } else {
                        String txt = "bad response";
                        Logger.w("[HiveIAPNetwork] [" + requestCode + "] " + txt);
                        rtn = new ResultAPI(-5, txt);
                    }
                    // A non-null response with null content gives ResponseShop(null), which the
                    // base constructor turns into -5 "bad response content".
                    if (success && (content != null)) {
                        response = new ResponseShop(content);
                    } else {
                        response = new ResponseShop(rtn);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestNetworkTaskListener(type, response);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            // The body could not be built, so no request is sent; the listener gets a -1 response
            // on the main thread instead.
            String txt = "[HiveIAPNetwork] [" + requestCode + "] REQUEST_SHOP JSONException: " + e.toString();
            Logger.w(txt);
            final ResponseShop response = new ResponseShop(new ResultAPI(-1, txt));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestNetworkTaskListener(type, response);
                }
            });
        }
    }

    /**
     * Same flow as shop, for REQUEST_SHOP_BADGE. The reply is wrapped in ResponseShopBadge, which
     * reads the badge from the same "shop" key that ResponseShop uses.
     */
    public void shopBadge(JSONObject param, final OnRequestNetworkTaskListener listener) {
        if (listener == null) {
            Logger.w("[HiveIAPNetwork] listener is null");
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        final Context context = Configuration.getContext();
        final Gateway.REQUEST_NETWORK_API type = Gateway.REQUEST_NETWORK_API.REQUEST_SHOP_BADGE;
        final int requestCode = new Random().nextInt(99999);
        try {
            JSONObject postBody = basePostBody(context, type, param);
            Logger.i("[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");
            HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP));
            httpClient.requestHttp(postBody, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                    boolean success = false;
                    String content = null;
                    ResultAPI rtn = null;
                    final ResponseShopBadge response;
                    if (null != httpClientResponse) {
                        success = true;
                        content = httpClientResponse.content;
                    } else {
                        String txt = "bad response";
                        Logger.w("[HiveIAPNetwork] [" + requestCode + "] " + txt);
                        rtn = new ResultAPI(-5, txt);
                    }
                    if (success && (content != null)) {
                        response = new ResponseShopBadge(content);
                    } else {
                        response = new ResponseShopBadge(rtn);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestNetworkTaskListener(type, response);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            String txt = "[HiveIAPNetwork] [" + requestCode + "] REQUEST_SHOP_BADGE JSONException: " + e.toString();
            Logger.w(txt);
            final ResponseShopBadge response = new ResponseShopBadge(new ResultAPI(-1, txt));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestNetworkTaskListener(type, response);
                }
            });
        }
    }

    public void purchase(JSONObject param, final OnRequestNetworkTaskListener listener) {
        if (listener == null) {
            Logger.w("[HiveIAPNetwork] listener is null");
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        final Context context = Configuration.getContext();
        final Gateway.REQUEST_NETWORK_API type = Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE;
        final int requestCode = new Random().nextInt(99999);
        try {
            JSONObject postBody = basePostBody(context, type, param);
            Logger.i("[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");
            HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP));
            // The HTTP listener is kept in a local and passed to requestHttp afterwards; otherwise
            // the flow matches shop. The listener receives a ResponsePurchase whose
            // isTransactionFinish has been set from the reply.
            final HttpClient.HttpRequestListener httpListener = new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                    boolean success = false;
                    String content = null;
                    ResultAPI rtn = null;
                    final ResponsePurchase response;
                    if (null != httpClientResponse) {
                        success = true;
                        content = httpClientResponse.content;
                    } else {
                        String txt = "bad response";
                        Logger.w("[HiveIAPNetwork] [" + requestCode + "] " + txt);
                        rtn = new ResultAPI(-5, txt);
                    }
                    if (success && (content != null)) {
                        response = new ResponsePurchase(content);
                    } else {
                        response = new ResponsePurchase(rtn);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestNetworkTaskListener(type, response);
                        }
                    });
                }
            };
            httpClient.requestHttp(postBody, httpListener);
        } catch (JSONException e) {
            String txt = "[HiveIAPNetwork] [" + requestCode + "] REQUEST_PURCHASE JSONException: " + e.toString();
            Logger.w(txt);
            final ResponsePurchase response = new ResponsePurchase(new ResultAPI(-1, txt));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestNetworkTaskListener(type, response);
                }
            });
        }
    }

    /**
     * Blocking counterpart of purchase. It passes a null listener to requestHttp and uses the
     * returned HttpClientResponse, so the calling thread waits for the reply and the result is
     * returned instead of posted. There is no Handler and no listener check here.
     */
    public ResponsePurchase purchaseSync(JSONObject param) {
        final Context context = Configuration.getContext();
        final Gateway.REQUEST_NETWORK_API type = Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE;
        final int requestCode = new Random().nextInt(99999);
        ResponsePurchase response;
        try {
            JSONObject postBody = basePostBody(context, type, param);
            Logger.i("[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");
            HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP));
            HttpClient.HttpClientResponse httpResponse = httpClient.requestHttp(postBody, null);
            boolean success = false;
            String content = null;
            ResultAPI rtn = null;
            // Unlike the asynchronous variants, this path needs both a non-null response and a
            // successful resultApi. Otherwise the log text includes the response, for example "bad
            // response : null" when none came back, and the result is -5.
            if (httpResponse != null && httpResponse.resultApi.isSuccess()) {
                success = true;
                content = httpResponse.content;
            } else {
                String txt = "bad response : " + httpResponse;
                Logger.w("[HiveIAPNetwork] [" + requestCode + "] " + txt);
                rtn = new ResultAPI(-5, txt);
            }
            // With a successful resultApi but null content, rtn is still null, so
            // ResponsePurchase(null) gives -5 "bad response content" through the base constructor.
            if (success && (content != null)) {
                response = new ResponsePurchase(content);
            } else {
                response = new ResponsePurchase(rtn);
            }
        } catch (JSONException e) {
            String txt = "[HiveIAPNetwork] [" + requestCode + "] REQUEST_PURCHASE JSONException: " + e.toString();
            Logger.w(txt);
            response = new ResponsePurchase(new ResultAPI(-1, txt));
        }
        // Every path assigns response, so the method never returns null.
        return response;
    }

    /**
     * Same flow as shop, for REQUEST_PURCHASE_CHECK. ResponsePurchaseCheck adds no fields, so the
     * listener reads only the base result and popup data.
     */
    public void purchaseCheck(JSONObject param, final OnRequestNetworkTaskListener listener) {
        if (listener == null) {
            Logger.w("[HiveIAPNetwork] listener is null");
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        final Context context = Configuration.getContext();
        final Gateway.REQUEST_NETWORK_API type = Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE_CHECK;
        final int requestCode = new Random().nextInt(99999);
        try {
            JSONObject postBody = basePostBody(context, type, param);
            Logger.i("[HiveIAPNetwork] [" + requestCode + "] internalRequestNetwork");
            HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP));
            httpClient.requestHttp(postBody, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                    boolean success = false;
                    String content = null;
                    ResultAPI rtn = null;
                    final ResponsePurchaseCheck response;
                    if (null != httpClientResponse) {
                        success = true;
                        content = httpClientResponse.content;
                    } else {
                        String txt = "bad response";
                        Logger.w("[HiveIAPNetwork] [" + requestCode + "] " + txt);
                        rtn = new ResultAPI(-5, txt);
                    }
                    if (success && (content != null)) {
                        response = new ResponsePurchaseCheck(content);
                    } else {
                        response = new ResponsePurchaseCheck(rtn);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestNetworkTaskListener(type, response);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            String txt = "[HiveIAPNetwork] [" + requestCode + "] REQUEST_PURCHASE_CHECK JSONException: " + e.toString();
            Logger.w(txt);
            final ResponsePurchaseCheck response = new ResponsePurchaseCheck(new ResultAPI(-1, txt));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestNetworkTaskListener(type, response);
                }
            });
        }
    }

    /**
     * Reports through the listener whether the in-app billing service of the com.android.vending
     * package can be bound. The listener runs synchronously on the caller's thread when the
     * package is not installed, no service matches the intent, bindService returns false or the
     * query throws; otherwise it runs from the connection callbacks.
     */
    private static void checkGoogleService(final Context context, final OnCheckGoogleServiceFinishedListener listener) {
        Logger.i("[HiveIAPNetwork] checkGoogleService");
        final PackageManager pm = context.getPackageManager();
        try {
            // Called only for its NameNotFoundException; the returned package info is discarded.
            pm.getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending");
            listener.onCheckGoogleServiceFinishedListener(false);
            return;
        }
        // Kept in a local so that each call binds and unbinds its own connection object.
        final ServiceConnection serviceConn = new ServiceConnection() {
            // Reports false when an established connection to the service is lost.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.w("[HiveIAPNetwork] CheckGoogleService, onServiceDisconnected");
                listener.onCheckGoogleServiceFinishedListener(false);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.i("[HiveIAPNetwork] CheckGoogleService, onServiceConnected");
                // The listener runs before unbindService, so the binding is still held while the
                // listener builds and sends the market request. Unbinding with this same object
                // releases the binding made below.
                listener.onCheckGoogleServiceFinishedListener(true);
                context.unbindService(this);
            }
        };
        try {
            // Setting the package limits the intent to that package's service. queryIntentServices
            // then shows whether such a service exists before bindService is tried.
            final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");
            List infos = context.getPackageManager().queryIntentServices(intent, 0);
            if (!infos.isEmpty()) {
                // BIND_AUTO_CREATE lets the system create the service if needed. A true return
                // only means the bind was accepted, and the answer then comes from one of the
                // callbacks above.
                boolean ret = context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
                if (!ret) {
                    Logger.w("[HiveIAPNetwork] CheckGoogleService, bindService failed. Connection is not made.");
                    listener.onCheckGoogleServiceFinishedListener(false);
                }
            } else {
                Logger.w("[HiveIAPNetwork] CheckGoogleService, No matching google services");
                listener.onCheckGoogleServiceFinishedListener(false);
            }
        } catch (Exception e) {
            // Any exception from the query or the bind, such as a SecurityException, is reported
            // as false, so the market request still goes out.
            Logger.w("[HiveIAPNetwork] CheckGoogleService, query google services exception");
            listener.onCheckGoogleServiceFinishedListener(false);
        }
    }

    /**
     * Common reply wrapper. Both constructors assign mResult. In the string constructor a success
     * result is possible only after "result" was read as 0, which means mJson was parsed, and the
     * subclasses rely on that to use mJson inside their success checks.
     */
    public static class Response {
        /**
         * Set only by the string constructor, to true whenever the reply carries a notice_msg_info
         * object, whether or not the result code is a success.
         */
        public boolean isShowDialog = false;
        public String title;
        public String message;
        public String email;
        public String mdn;
        public String button;
        /**
         * Defaults to 3 when the popup object has no btn_action, and stays 0 when there is no
         * popup.
         */
        public int buttonAction;
        public String buttonUrl;
        public ResultAPI mResult;

        /**
         * Raw reply text, printed by toString; null when the object was built from a ResultAPI.
         */
        public String mOriginalJson;
        /**
         * Null when built from a ResultAPI, when the text is empty, or when the text is not valid
         * JSON.
         */
        public JSONObject mJson;

        /**
         * A null result becomes -5 "bad response content". This is how the callers' null-content
         * cases still end up with a result.
         */
        public Response(ResultAPI result) {
            if (result == null)
                mResult = new ResultAPI(-5, "bad response content");
            else
                mResult = result;
        }

        public Response(String responseInfo) {
            mOriginalJson = responseInfo;
            try {
                // TextUtils.isEmpty covers both null and "", which yield -5 "request network
                // failed" without any parsing.
                if (TextUtils.isEmpty(mOriginalJson)) {
                    mResult = new ResultAPI(-5, "request network failed");
                } else {
                    mJson = new JSONObject(mOriginalJson);
                    // getInt throws when "result" is missing or not numeric. The outer catch then
                    // sets -5 with the exception text, while mJson stays assigned.
                    int result = mJson.getInt("result");
                    int resultCode;
                    // Maps server result codes to ResultAPI error codes
                    switch (result) {
                        case 0:
                            resultCode = 0;
                            break;
                        case 1000008:
                            resultCode = -12;
                            break;
                        case 1000513:
                        case 1000514:
                            resultCode = -13;
                            break;
                        case 1000515:
                            resultCode = -14;
                            break;
                        case 1000516:
                            resultCode = -5;
                            break;
                        default:
                            resultCode = -8;
                            break;
                    }
                    // The message keeps the raw server code in parentheses. For example, result
                    // 1000514 with result_msg "x" gives code -13 and "(1000514) x", and an
                    // unlisted code such as 42 becomes -8 through the default branch.
                    mResult = new ResultAPI(resultCode, "(" + result + ") " + mJson.optString("result_msg"));

                    try {
                        // optJSONObject returns null both when the key is absent and when its
                        // value is not an object, so no dialog is flagged in either case.
                        JSONObject popup = mJson.optJSONObject("notice_msg_info");
                        if (null != popup) {
                            title = popup.optString("title");
                            message = popup.optString("message");
                            email = popup.optString("email");
                            mdn = popup.optString("phone_number");
                            button = popup.optString("btn_text");
                            buttonAction = popup.optInt("btn_action", 3);
                            buttonUrl = popup.optString("btn_redirect_url");
                            isShowDialog = true;
                        } else
                            isShowDialog = false;
                    } catch (Exception e) {
                        // A failure here only clears isShowDialog; the mResult set above is kept.
                        Logger.w("create Response Popup-data Exception: " + e.toString() + ", original: " + responseInfo);
                        isShowDialog = false;
                    }
                }
            } catch (Exception e) {
                Logger.w("create Response Exception: " + e.toString() + ", original: " + responseInfo);
                mResult = new ResultAPI(-5, e.toString());
            }
        }

        /**
         * mResult is a public field that other code can reassign, so it is checked for null before
         * use.
         */
        public boolean isSuccess() {
            if (null != mResult)
                return mResult.isSuccess();
            else
                return false;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Response Info: ");
            sb.append(mResult);
            sb.append("\n");
            sb.append("Original Message: ");
            sb.append(mOriginalJson);
            return sb.toString();
        }
    }

    /**
     * Market reply. mMarket_list holds one IAPMarket per entry of market_list, each built from the
     * entry's string form.
     */
    public static class ResponseMarket extends Response {
        public IAPImpl.IAPMarket[] mMarket_list;
        public String mMarketSelectUrl;

        public ResponseMarket(ResultAPI result) {
            super(result);
        }

        public ResponseMarket(String responseInfo) {
            super(responseInfo);
            // Parsing runs only for a success result, so mJson is non-null here; on any other
            // result both fields stay null.
            if (mResult.isSuccess()) {
                try {
                    JSONArray marketList = mJson.optJSONArray("market_list");
                    if (null != marketList && marketList.length() > 0) {
                        mMarket_list = new IAPImpl.IAPMarket[marketList.length()];
                        for (int i = 0; i < marketList.length(); ++i) {
                            // An exception from getString or the IAPMarket constructor jumps to
                            // the catch below. That sets -5, leaves mMarket_list with only the
                            // entries built so far and leaves mMarketSelectUrl unset.
                            mMarket_list[i] = new IAPImpl.IAPMarket(marketList.getString(i));
                        }
                    } else {
                        // A missing or empty market_list turns a successful response into -8, but
                        // market_select_url is still read. mMarket_list stays null in that case.
                        mResult = new ResultAPI(-8, "market list is empty");
                    }
                    mMarketSelectUrl = mJson.optString("market_select_url");
                } catch (Exception e) {
                    Logger.w("create ResponseMarket Exception: " + e.toString() + ", original: " + responseInfo);
                    mResult = new ResultAPI(-5, e.toString());
                }
            }
        }
    }

    /**
     * Shop reply. A success result without a "shop" object becomes -8 "shop info is empty", and
     * mShop stays null.
     */
    public static class ResponseShop extends Response {
        public IAP.IAPShop mShop;

        public ResponseShop(ResultAPI result) {
            super(result);
        }

        public ResponseShop(String responseInfo) {
            super(responseInfo);
            if (mResult.isSuccess()) {
                try {
                    JSONObject shop = mJson.optJSONObject("shop");
                    if (null != shop) {
                        // The shop object is passed on as text, so IAPShop works from its own
                        // parse of it.
                        mShop = new IAP.IAPShop(shop.toString());
                    } else {
                        mResult = new ResultAPI(-8, "shop info is empty");
                    }
                } catch (Exception e) {
                    Logger.w("create ResponseShop Exception: " + e.toString() + ", original: " + responseInfo);
                    mResult = new ResultAPI(-5, e.toString());
                }
            }
        }
    }

    /**
     * Badge reply. The badge is read from the "shop" object, and a success result without that
     * object becomes -8 with mBadge left null.
     */
    public static class ResponseShopBadge extends Response {
        public IAP.IAPBadge mBadge;

        public ResponseShopBadge(ResultAPI result) {
            super(result);
        }

        public ResponseShopBadge(String responseInfo) {
            super(responseInfo);
            if (mResult.isSuccess()) {
                try {
                    JSONObject shop = mJson.optJSONObject("shop");
                    if (null != shop) {
                        mBadge = new IAP.IAPBadge(shop.toString());
                    } else {
                        mResult = new ResultAPI(-8, "badge info is empty");
                    }
                } catch (Exception e) {
                    Logger.w("create ResponseShopBadge Exception: " + e.toString() + ", original: " + responseInfo);
                    mResult = new ResultAPI(-5, e.toString());
                }
            }
        }
    }

    /**
     * Purchase reply. Unlike the shop replies, a missing "product" object is not an error:
     * mProduct stays null and the result stays success.
     */
    public static class ResponsePurchase extends Response {
        // Output (Success)
        public IAP.IAPProduct mProduct;
        public String mIapTransactionId;
        public boolean isTransactionFinish;

        public ResponsePurchase(ResultAPI result) {
            super(result);
        }

        public ResponsePurchase(String responseInfo) {
            super(responseInfo);
            if (mResult.isSuccess()) {
                try {
                    JSONObject product = mJson.optJSONObject("product");
                    if (null != product)
                        mProduct = new IAP.IAPProduct(product.toString());
                    // optString returns "" when hiveiap_transaction_id is absent, so a success
                    // reply always has a non-null id.
                    mIapTransactionId = mJson.optString("hiveiap_transaction_id");
                } catch (Exception e) {
                    Logger.w("create ResponsePurchase Exception: " + e.toString() + ", original: " + responseInfo);
                    mResult = new ResultAPI(-5, e.toString());
                }
            }
            // mJson is null for ResultAPI-built, empty or unparseable replies, and
            // isTransactionFinish then keeps its default of false.
            if (null != mJson) {
                // True when is_restore is exactly "N" or the final result code is 0. For example,
                // is_restore "N" with result -8 gives true, and is_restore "Y" with -13 gives
                // false. A missing is_restore reads as "" and leaves the decision to the code,
                // which is read after product parsing, so a -5 from a parse exception counts as
                // not finished.
                isTransactionFinish = TextUtils.equals(mJson.optString("is_restore"), "N") || (mResult.errorCode == 0);
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(super.toString());
            sb.append("\n    isTransactionFinish: ");
            sb.append(isTransactionFinish);
            sb.append("\n");
            return sb.toString();
        }
    }

    /**
     * Purchase-check reply with no fields of its own; both constructors defer entirely to
     * Response.
     */
    public static class ResponsePurchaseCheck extends Response {
        public ResponsePurchaseCheck(ResultAPI result) {
            super(result);
        }

        public ResponsePurchaseCheck(String responseInfo) {
            super(responseInfo);
        }
    }

}
