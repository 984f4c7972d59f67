/*
 * Collects analytics logs in a shared queue and sends them in batches over HTTP once initialize
 * has run. Each sendAnalyticsLog call copies the log, stamps log_time, queues it and calls
 * sendQueuedLogs. Under the queue lock, sendQueuedLogs takes and clears everything queued. It then
 * adds the common identifiers to each entry and posts the batch as one JSON array to the analytics
 * URL plus "/log". Logs queued before initialize go out in the first batch after it.
 */
package com.galvivo.impl.analytics;

import com.galvivo.Analytics;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues analytics logs and posts them as one JSON array to the analytics server
 * (UrlKeys.ANALYTICS). Logs given before initialize() wait in the queue until it runs.
 */
public class AnalyticsLogTransfer {
    private static final AnalyticsLogTransfer analyticsLogTransfer = new AnalyticsLogTransfer();

    private final List<JSONObject> queue = new ArrayList<JSONObject>();
    private boolean isInitialized = false;

    public static AnalyticsLogTransfer getInstance() {
        return analyticsLogTransfer;
    }

    private AnalyticsLogTransfer() {
    }

    public void initialize() {
        synchronized (queue) {
            isInitialized = true;
        }
        sendQueuedLogs();
    }

    public void sendAnalyticsLog(Map<String, Object> logData) {
        if (logData == null) {
            Logger.w(Analytics.TAG, "sendAnalyticsLog : logData is null");
            return;
        }
        sendAnalyticsLog(new JSONObject(logData));
    }

    public void sendAnalyticsLog(JSONObject logData) {
        if (logData == null) {
            Logger.w(Analytics.TAG, "sendAnalyticsLog : logData is null");
            return;
        }
        try {
            // Copies the log through its string form, so adding log_time leaves the caller's
            // object unchanged; the time is when the log was queued, not when it is sent.
            JSONObject log = new JSONObject(logData.toString());
            log.put("log_time", System.currentTimeMillis());
            synchronized (queue) {
                queue.add(log);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        sendQueuedLogs();
    }

    private void sendQueuedLogs() {
        final List<JSONObject> logs;
        synchronized (queue) {
            // Before initialize, or with nothing queued, this returns without touching the network
            // and the logs stay queued.
            if (!isInitialized || queue.isEmpty()) {
                return;
            }
            // The batch is moved out while locked, so concurrent callers each send a disjoint set
            // of logs and the HTTP call runs without holding the lock.
            logs = new ArrayList<JSONObject>(queue);
            queue.clear();
        }

        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }
        JSONArray body = new JSONArray();
        for (JSONObject log : logs) {
            try {
                // Common identifiers, app id, did and vid go with every log.
                JSONObjectCI entry = new JSONObjectCI(log.toString());
                entry.put(new JSONObjectCI.KEY[] {JSONObjectCI.KEY.VID});
                entry.put("appid", Configuration.getAppId());
                entry.put("did", Property.getInstance().getValue("auth.did"));
                body.put(entry);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ANALYTICS) + "/log");
        httpClient.requestHttp(body.toString(), new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                // Only logs the outcome: a failed post is not put back in the queue, so those logs
                // are not sent again.
                if (resultApi.isSuccess()) {
                    Logger.d("AnalyticsLogTransfer : " + logs.size() + " log(s) sent");
                } else {
                    Logger.w("AnalyticsLogTransfer : " + logs.size() + " log(s) dropped, " + resultApi.toString());
                }
            }
        });
    }
}
