// Stand-in for the platform's push server (sender id, token registration, remote push consent) and
// the analytics log server: answers the fields the SDK reads and keeps what it received.
package com.galvivo.stubserver;

import com.galvivo.base.UrlManager.UrlKeys;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushEndpoints {
    /** The sender id /sender answers with. */
    public volatile String sender = "123456";
    /** The consent kept by /agree/v1/set and answered by /agree/v1/get. */
    public volatile boolean adPush = true, nightPush = false;
    /** Push requests as path and body, in order of arrival. */
    public final List<String> paths = new CopyOnWriteArrayList<>();
    public final List<JSONObject> bodies = new CopyOnWriteArrayList<>();
    /** Every analytics log received, one entry per log. */
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();

    public static PushEndpoints register(StubServer server) {
        PushEndpoints e = new PushEndpoints();
        for (String path : new String[] {"/sender", "/token/reg", "/agree/v1/get", "/agree/v1/set"}) {
            server.register(UrlKeys.PUSH, path, e::push);
        }
        server.register(UrlKeys.ANALYTICS, "/log", e::log);
        return e;
    }

    /** The last body sent to this path, null when none came. */
    public JSONObject last(String path) {
        for (int i = paths.size() - 1; i >= 0; i--) {
            if (paths.get(i).equals(path)) return bodies.get(i);
        }
        return null;
    }

    /** The last log of this category, null when none came. */
    public JSONObject log(String category) {
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (category.equals(logs.get(i).optString("category"))) return logs.get(i);
        }
        return null;
    }

    StubServer.Reply push(StubServer.Request r) throws Exception {
        JSONObject q = r.json == null ? new JSONObject() : r.json;
        JSONObject o = new JSONObject().put("result_code", 0).put("result_message", "");
        if (r.path.equals("/sender")) {
            o.put("sender", sender);
        } else if (r.path.equals("/agree/v1/set")) {
            adPush = q.optBoolean("ad_push");
            nightPush = q.optBoolean("night_push");
        } else if (r.path.equals("/agree/v1/get")) {
            o.put("ad_push", adPush).put("night_push", nightPush);
        }
        bodies.add(q);
        paths.add(r.path);
        return new StubServer.Reply(o.toString());
    }

    StubServer.Reply log(StubServer.Request r) throws Exception {
        JSONArray a = new JSONArray(r.body);
        for (int i = 0; i < a.length(); i++) logs.add(a.getJSONObject(i));
        return new StubServer.Reply(new JSONObject().put("result_code", 0).toString());
    }
}
