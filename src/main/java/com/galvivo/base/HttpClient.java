/*
 * Each instance holds one URL, headers in insertion order and a retry flag, shared by every
 * request it sends. All requestHttp overloads go through request, which calls send either on the
 * caller's thread or on a new thread. send makes one sendOnce call and at most one more. sendOnce
 * builds and writes the POST, collects status, headers and body, and turns both HTTP errors and
 * exceptions into a failed ResultAPI, so requests report failure through the response instead of
 * throwing.
 */
package com.galvivo.base;

import android.os.Handler;
import android.os.Looper;

import com.galvivo.Configuration;
import com.galvivo.ResultAPI;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * POST requests. With a listener the request runs on its own thread and the listener is called on
 * the main looper; with a null listener it runs on the calling thread and the response is
 * returned. Requests sent with a CryptoHashType carry the body AES-encrypted (key: the hash, by
 * that type, of the URL's path) and the header ISCRYPT: 1; their reply comes back encrypted the
 * same way and is decrypted before content is set.
 */
public class HttpClient {
    private static final String TAG = HttpClient.class.getSimpleName();
    private static final String HEADER_CRYPT = "ISCRYPT";

    public interface HttpRequestListener {
        void onHttpRequest(ResultAPI result, HttpClientResponse response);
    }

    public static class HttpClientResponse {
        /**
         * Every path through sendOnce sets this, so it is never null on a returned response.
         */
        public ResultAPI resultApi;
        public String content;
        /** Names are case-insensitive. */
        public Map<String, List<String>> headerFields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        @Override
        public String toString() {
            return "HttpClientResponse { resultApi = " + resultApi + ", content = " + content + " }";
        }
    }

    public enum HttpContentType {
        JSON("application/json"),
        TEXT_PLAIN("text/plain");

        private final String value;
        HttpContentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final String url;
    /**
     * Insertion order is kept and a repeated name replaces its earlier value; the constructor
     * presets Content-Type to JSON.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private boolean retry = true;

    public HttpClient(String url) {
        this.url = url;
        headers.put("Content-Type", HttpContentType.JSON.getValue());
    }

    public void addHeader(String name, String value) {
        // A null value is ignored, so an existing header is kept rather than removed.
        if (value != null) headers.put(name, value);
    }

    public void setContentTypeHeader(String value) {
        addHeader("Content-Type", value);
    }

    public void setAcceptHeader(String value) {
        addHeader("Accept", value);
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public HttpClientResponse requestHttp(JSONObject body, HttpRequestListener listener) {
        // body.toString() needs a non-null body here; the String overloads accept null and send it
        // as "".
        return request(body.toString(), null, listener);
    }

    public HttpClientResponse requestHttp(String body, HttpRequestListener listener) {
        return request(body, null, listener);
    }

    public HttpClientResponse requestHttp(String body, Crypto.CryptoHashType hashType, HttpRequestListener listener) {
        return request(body, hashType, listener);
    }

    private HttpClientResponse request(final String body, final Crypto.CryptoHashType hashType, final HttpRequestListener listener) {
        if (listener == null) {
            return send(body, hashType);
        }
        new Thread(new Runnable() {
            public void run() {
                final HttpClientResponse response = send(body, hashType);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        listener.onHttpRequest(response.resultApi, response);
                    }
                });
            }
        }).start();
        // The asynchronous path returns null; the response reaches the caller only through the
        // listener.
        return null;
    }

    /** One try, then (retry on) one more at the mirror URL if there is one, else at the same URL. */
    private HttpClientResponse send(String body, Crypto.CryptoHashType hashType) {
        HttpClientResponse response = sendOnce(url, body, hashType);
        // A second try happens only on failure, meaning status 400 or above, a timeout or an
        // exception: a 503 from url leads to one more POST, to the mirror if UrlManager knows one.
        if (retry && response.resultApi.isFailure()) {
            String mirrorUrl = null;
            try {
                // A failed mirror lookup is logged and treated as having no mirror.
                mirrorUrl = UrlManager.getInstance().getMirrorUrl(url);
            } catch (Exception e) {
                Logger.w(TAG, "mirror url: " + e);
            }
            Logger.w(TAG, "retry " + (mirrorUrl != null ? mirrorUrl : url) + " after " + response.resultApi);
            response = sendOnce(mirrorUrl != null ? mirrorUrl : url, body, hashType);
        }
        return response;
    }

    private HttpClientResponse sendOnce(String target, String body, Crypto.CryptoHashType hashType) {
        HttpClientResponse response = new HttpClientResponse();
        HttpURLConnection connection = null;
        try {
            URL requestUrl = new URL(target);
            String key = null;
            String payload = body == null ? "" : body;
            if (hashType != null) {
                // The key is the hex hash of the URL path alone, so host and query do not affect
                // it and a mirror with the same path uses the same key.
                key = Crypto.createHash(hashType, requestUrl.getPath().getBytes("UTF-8"));
                payload = Crypto.encryptAES(hashType, key, payload);
            }
            // Logs the plain body, not the encrypted payload.
            Logger.d(TAG, "request " + target + " : " + body);

            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(Configuration.getHttpConnectTimeout());
            connection.setReadTimeout(Configuration.getHttpReadTimeout());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Set after the header loop, so for encrypted requests "1" overrides any ISCRYPT
            // header the caller added; otherwise "0" is sent unless the caller set one.
            if (hashType != null) {
                connection.setRequestProperty(HEADER_CRYPT, "1");
            } else if (!headers.containsKey(HEADER_CRYPT)) {
                connection.setRequestProperty(HEADER_CRYPT, "0");
            }
            OutputStream out = connection.getOutputStream();
            out.write(payload.getBytes("UTF-8"));
            out.close();

            // Sends the request and blocks for the status line.
            int status = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) response.headerFields.put(header.getKey(), header.getValue());
            }
            // Error statuses take the body from the error stream, which can be null and then gives
            // "".
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String content = in == null ? "" : readAll(in);
            // An empty reply is not decrypted; a reply that fails to decrypt lands in the general
            // catch and becomes a NETWORK failure even for a 200 status.
            if (hashType != null && content.length() > 0) {
                content = Crypto.decryptAES(hashType, key, content);
            }
            response.content = content;
            // Any status under 400 counts as success; otherwise a NETWORK result carries the text
            // "HTTP" and the code.
            response.resultApi = status < 400 ? new ResultAPI() : new ResultAPI(ResultAPI.NETWORK, "HTTP " + status);
            Logger.d(TAG, "response " + target + " : " + status + " " + content);
        } catch (SocketTimeoutException e) {
            // Must come before the general catch because SocketTimeoutException is an Exception;
            // connect and read timeouts both end here.
            response.resultApi = new ResultAPI(ResultAPI.TIMEOUT, "timeout: " + e.getMessage());
        } catch (Exception e) {
            response.resultApi = new ResultAPI(ResultAPI.NETWORK, "network error: " + e);
        } finally {
            // Runs on success and on every failure path.
            if (connection != null) connection.disconnect();
        }
        if (response.resultApi.isFailure()) Logger.w(TAG, target + " : " + response.resultApi);
        return response;
    }

    private static String readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
