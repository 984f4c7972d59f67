/*
 * A single eagerly built instance sends each request as a JSON string to the PUSH base URL plus a
 * path, after filling a common body from Configuration and Property. Each public call reports
 * through the given listener: the HTTP client calls it on completion, and fail calls it directly
 * with result -1 and a null response when the body cannot be built. Callers parse the content with
 * the matching Response subclass, whose base constructor reads result_code and result_message and
 * keeps the parsed object for the subclass.
 */
package com.galvivo.impl.push;

import android.content.Context;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.Push;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the push server (UrlKeys.PUSH): sender ID, token registration and the remote push
 * consent.
 */
public class PushNetwork
{
    private static PushNetwork pushNetwork = new PushNetwork();

    public static PushNetwork getInstance()
    {
        return pushNetwork;
    }

    private PushNetwork()
    {
    }

    /**
     * Common body: identifiers, app id, did and vid.
     */
    private JSONObjectCI generateRequestObject() throws JSONException
    {
        Context context = Configuration.getContext();
        // Properties are loaded on first use so auth.did and the push values can be read.
        if (!Property.getInstance().isLoaded())
            Property.getInstance().loadProperties(context);

        JSONObjectCI param = new JSONObjectCI();
        param.put(new JSONObjectCI.KEY[] { JSONObjectCI.KEY.VID });
        param.put("appid", Configuration.getAppId());
        param.put("did", Property.getInstance().getValue("auth.did"));
        return param;
    }

    private void request(String path, JSONObject param, HttpClient.HttpRequestListener listener)
    {
        // For token_reg the URL is the PUSH URL followed by /token/reg.
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PUSH) + path);
        httpClient.requestHttp(param.toString(), listener);
    }

    private void fail(String api, JSONException e, HttpClient.HttpRequestListener listener)
    {
        Logger.w(Push.TAG, "[PushNetwork::" + api + "] " + e.toString());
        // The listener runs synchronously here, before the public method returns, with a null
        // response, so it must handle null.
        listener.onHttpRequest(new ResultAPI(-1, e.toString()), null);
    }

    public void sender(HttpClient.HttpRequestListener listener)
    {
        try
        {
            request("/sender", generateRequestObject(), listener);
        }
        catch (JSONException e)
        {
            fail("sender", e, listener);
        }
    }

    public void token_reg(HttpClient.HttpRequestListener listener)
    {
        try
        {
            Context context = Configuration.getContext();
            JSONObjectCI param = generateRequestObject();
            // The token body adds the stored registration ID, sender ID and notice settings to the
            // common fields, plus the device model, OS and app version.
            param.put("regid", Property.getInstance().getValue("push.regid_gcm"));
            param.put("senderid", Property.getInstance().getValue("push.senderid"));
            param.put("use_notice", Property.getInstance().getValue("push.use_notice"));
            param.put("use_notice_night", Property.getInstance().getValue("push.use_notice_night"));
            param.put("device", Android.getDeviceModel());
            param.put("os_version", Android.getOSVersion());
            param.put("app_version", Android.getAppVersion(context));
            request("/token/reg", param, listener);
        }
        catch (JSONException e)
        {
            fail("token_reg", e, listener);
        }
    }

    public void agree_v1_get(HttpClient.HttpRequestListener listener)
    {
        try
        {
            request("/agree/v1/get", generateRequestObject(), listener);
        }
        catch (JSONException e)
        {
            fail("agree_v1_get", e, listener);
        }
    }

    public void agree_v1_set(Push.RemotePush remotePush, HttpClient.HttpRequestListener listener)
    {
        try
        {
            JSONObjectCI param = generateRequestObject();
            // Consent flags go out as JSON booleans under ad_push and night_push, the same names
            // ResponseAgreeV1Get reads back.
            param.put("ad_push", remotePush.isAgreeNotice);
            param.put("night_push", remotePush.isAgreeNight);
            request("/agree/v1/set", param, listener);
        }
        catch (JSONException e)
        {
            fail("agree_v1_set", e, listener);
        }
    }

    /**
     * Parses the result_code every push response carries; subclasses read their own fields.
     */
    static class Response
    {
        /**
         * -1 stays when the content is empty, unparsable or lacks result_code.
         */
        public int result_code = -1;
        public String result_message = null;
        /**
         * Starts empty so that subclass opt reads return their defaults when parsing fails.
         */
        JSONObject jsonObj = new JSONObject();

        Response(String content)
        {
            try
            {
                // Empty content takes the same path as malformed JSON.
                if (TextUtils.isEmpty(content)) throw new JSONException("responseContent is null");
                jsonObj = new JSONObject(content);
                result_code = jsonObj.optInt("result_code", -1);
                // optString gives an empty string when the key is missing; result_message stays
                // null only when parsing failed.
                result_message = jsonObj.optString("result_message");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public String toString()
        {
            return "result_code=" + result_code + ", result_message=" + result_message;
        }
    }

    public static class ResponseSender extends Response
    {
        public String sender;

        public ResponseSender(String content)
        {
            super(content);
            // An empty string when the response has no sender.
            sender = jsonObj.optString("sender");
        }

        @Override
        public String toString()
        {
            return super.toString() + ", sender=" + sender;
        }
    }

    /**
     * Adds no fields: callers check result_code alone.
     */
    public static class ResponseTokenReg extends Response
    {
        public ResponseTokenReg(String content)
        {
            super(content);
        }
    }

    public static class ResponseAgreeV1Get extends Response
    {
        /**
         * Boxed, but the constructor sets both, so neither is null after construction.
         */
        public Boolean ad_push;
        public Boolean night_push;

        public ResponseAgreeV1Get(String content)
        {
            super(content);
            // A missing or non-boolean value reads as false, the same as no consent.
            ad_push = jsonObj.optBoolean("ad_push", false);
            night_push = jsonObj.optBoolean("night_push", false);
        }

        @Override
        public String toString()
        {
            return super.toString() + ", ad_push=" + ad_push + ", night_push=" + night_push;
        }
    }

    public static class ResponseAgreeV1Set extends Response
    {
        public ResponseAgreeV1Set(String content)
        {
            super(content);
        }
    }
}
