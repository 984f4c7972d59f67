/*
 * A process-wide singleton turns offered log entries into a chain of HTTP requests. offer and
 * doWork both end in sendNext, the one place a request starts, and a confirmed response calls
 * sendNext again, so at most one request is in flight at a time. The queue and both flags are read
 * and written under the instance lock, including inside the response callback.
 */
package com.galvivo.impl.iapv4;

import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues the pre-purchase, purchase and post-purchase logs and sends them, one at a time and in
 * order, once doWork has been called. An entry leaves the queue when the server answers result 0;
 * on any failure sending stops and the entry waits for the next offer or doWork.
 */
public class IAPV4LogSender {
    private static IAPV4LogSender mInstance = null;

    /**
     * Each entry is {url, body}; the head stays in place while its request runs.
     */
    private final LinkedList<String[]> queue = new LinkedList<String[]>();
    /**
     * Set by doWork and never cleared here, so entries offered earlier just wait in the queue.
     */
    private boolean isWorking = false;
    private boolean isSending = false;

    public static synchronized IAPV4LogSender getInstance() {
        if (mInstance == null) {
            mInstance = new IAPV4LogSender();
        }
        return mInstance;
    }

    private IAPV4LogSender() {
    }

    public synchronized void offer(String url, String body) {
        Logger.v("[HiveIAP] IAPV4LogSender offer: " + body);
        queue.add(new String[]{url, body});
        sendNext();
    }

    public synchronized void doWork() {
        Logger.v("[HiveIAP] IAPV4LogSender doWork, queued: " + queue.size());
        isWorking = true;
        sendNext();
    }

    public synchronized void reset() {
        Logger.v("[HiveIAP] IAPV4LogSender reset");
        queue.clear();
    }

    private synchronized void sendNext() {
        if (!isWorking || isSending || queue.isEmpty()) {
            return;
        }
        // peek rather than poll keeps the entry queued until the server confirms it.
        final String[] entry = queue.peek();
        JSONObject body;
        try {
            body = new JSONObject(entry[1]);
        } catch (JSONException e) {
            Logger.w("[HiveIAP] IAPV4LogSender drops an invalid body: " + e.toString());
            queue.remove(entry);
            sendNext();
            return;
        }
        isSending = true;
        new HttpClient(entry[0]).requestHttp(body, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                boolean isSent = false;
                if (resultAPI.isSuccess() && httpClientResponse != null && httpClientResponse.content != null) {
                    try {
                        // A missing or non-numeric result throws and counts as unsent;
                        // {"result":0} confirms the entry, {"result":1} leaves it at the head.
                        isSent = (new JSONObject(httpClientResponse.content).getInt("result") == 0);
                    } catch (JSONException e) {
                        Logger.w("[HiveIAP] IAPV4LogSender bad response: " + e.toString());
                    }
                }
                Logger.i("[HiveIAP] IAPV4LogSender sent: " + isSent + ", " + resultAPI);
                synchronized (IAPV4LogSender.this) {
                    isSending = false;
                    if (isSent) {
                        // Removal compares arrays by identity; if reset cleared the queue while
                        // the request ran, nothing is removed and the new head, if any, is sent
                        // next.
                        queue.remove(entry);
                        sendNext();
                    }
                }
            }
        });
    }
}
