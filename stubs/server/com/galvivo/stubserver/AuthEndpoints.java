// Stand-in for the platform's activeuser gateway (provision of v1 auth: terms, notice, device
// registration, sessions, referrer) and the login center (v1 guest and account sign-in): answers
// the fields the SDK reads, built from the request.
package com.galvivo.stubserver;

import com.galvivo.base.UrlManager.UrlKeys;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuthEndpoints {
    /** The terms version the server asks for; a request with an older agreement_version is shown the page. */
    public volatile int agreementVersion = 1;
    /** The country get_agreement hands out to a device that sends none; null leaves hive_country out of the reply. */
    public volatile String hiveCountry = "KR";
    /** The errno get_agreement answers with; not 0 makes initialize fall back to the bundled terms. */
    public volatile int agreementErrno = 0;
    /** The notice get_notice answers with, none when null. */
    public volatile JSONObject notice;
    /** Every request body, in order of arrival. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    /** Hive uid to the account vid bound to it, kept for the run. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Device did to the account uid last signed in on it (pre_login). */
    final Map<String, String> deviceAccounts = new ConcurrentHashMap<>();

    public static AuthEndpoints register(StubServer server) {
        AuthEndpoints e = new AuthEndpoints();
        server.register(UrlKeys.ACTIVEUSER, "/gateway.php", e::activeUser);
        server.register(UrlKeys.LOGINCENTER, "/gateway.php", e::loginCenter);
        return e;
    }

    /** The last request with this api value, null when none came. */
    public JSONObject last(String api) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (api.equals(requests.get(i).optString("api"))) return requests.get(i);
        }
        return null;
    }

    static String str(JSONObject q, String name) {
        String v = q.optString(name, "");
        return "null".equals(v) ? "" : v;
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("errno", 0).put("error", "");
    }

    static StubServer.Reply reply(JSONObject o) {
        return new StubServer.Reply(o.toString());
    }

    static String didOf(JSONObject q) {
        String did = str(q, "did");
        if (!did.isEmpty()) return did;
        String seed = str(q, "android_id").isEmpty() ? str(q, "imei") : str(q, "android_id");
        return "d" + Math.abs((seed.isEmpty() ? "device" : seed).hashCode());
    }

    StubServer.Reply activeUser(StubServer.Request r) throws Exception {
        JSONObject q = r.json == null ? new JSONObject() : r.json;
        requests.add(q);
        JSONObject config = new JSONObject().put("session_max_num", 1).put("session_max_time", 0);
        String page = "http://" + r.header("Host") + "/au/page/";
        switch (str(q, "api")) {
            case "get_agreement":
            case "get_config": {
                if (agreementErrno != 0 && "get_agreement".equals(str(q, "api"))) {
                    return reply(new JSONObject().put("errno", agreementErrno).put("error", "unavailable"));
                }
                int asked = q.optInt("agreement_version", 0);
                JSONObject o = ok().put("agreement", new JSONObject()
                                .put("show", asked < agreementVersion ? 1 : 0).put("version", agreementVersion)
                                .put("url", page + "terms").put("review_url", page + "review"))
                        .put("timezone", new JSONObject().put("id", "Asia/Seoul").put("offset", 32400));
                if (hiveCountry != null) o.put("hive_country", str(q, "country").isEmpty() ? hiveCountry : str(q, "country"));
                if (notice != null) o.put("notice", notice);
                return reply(o);
            }
            case "get_notice":
                return reply(notice == null ? ok() : ok().put("notice", notice));
            case "download":
                return reply(ok().put("did", didOf(q)).put("config", config));
            case "update_did":
            case "get_did":
                return reply(ok().put("did", didOf(q)));
            case "session_log":
                return reply(ok().put("config", config));
            case "agreement":
            case "referrer":
                return reply(ok());
            default:
                return reply(new JSONObject().put("errno", 1).put("error", "unknown api"));
        }
    }

    StubServer.Reply loginCenter(StubServer.Request r) throws Exception {
        JSONObject q = r.json == null ? new JSONObject() : r.json;
        requests.add(q);
        String did = str(q, "did");
        switch (str(q, "api")) {
            case "pre_login": {
                String uid = deviceAccounts.get(did);
                if (uid == null) return reply(ok().put("vid", "").put("platform", "").put("uid", ""));
                return reply(ok().put("vid", accounts.get(uid)).put("platform", "hive").put("uid", uid));
            }
            case "guest_login": {
                String vid = str(q, "vid");
                String key = str(q, "session_key");
                if (!vid.isEmpty() && !key.isEmpty() && !key.equals("s-" + vid)) {
                    return reply(new JSONObject().put("errno", 10).put("error", "invalid session"));
                }
                if (vid.isEmpty()) vid = "g" + (did.isEmpty() ? System.nanoTime() : did);
                return reply(ok().put("vid", vid).put("session_key", "s-" + vid));
            }
            case "login": {
                String uid = str(q, "uid");
                if (uid.isEmpty() || str(q, "session_token").isEmpty()) {
                    return reply(new JSONObject().put("errno", 103).put("error", "invalid hive session"));
                }
                String guest = str(q, "guest_vid");
                String bound = accounts.get(uid);
                if (bound != null && !guest.isEmpty() && !guest.equals(bound)) {
                    return reply(ok().put("vid", bound).put("session_key", "")
                            .put("url", "http://" + r.header("Host") + "/lc/select"));
                }
                if (bound == null) {
                    bound = guest.isEmpty() ? "a" + uid : guest;
                    accounts.put(uid, bound);
                }
                deviceAccounts.put(did, uid);
                return reply(ok().put("vid", bound).put("session_key", "s-" + bound));
            }
            case "update_user": {
                String vid = str(q, "select_vid");
                String uid = str(q, "uid");
                if (vid.isEmpty() || uid.isEmpty()) {
                    return reply(new JSONObject().put("errno", 1).put("error", "nothing selected"));
                }
                accounts.put(uid, vid);
                deviceAccounts.put(did, uid);
                return reply(ok().put("vid", vid).put("session_key", "s-" + vid));
            }
            case "logout":
                deviceAccounts.remove(did);
                return reply(ok());
            case "get_vid": {
                JSONArray uids = q.optJSONArray("uid_list");
                JSONArray vids = new JSONArray();
                for (int i = 0; uids != null && i < uids.length(); i++) {
                    String vid = accounts.get(uids.getString(i));
                    vids.put(vid == null ? "0" : vid);
                }
                return reply(ok().put("vid_list", vids));
            }
            case "get_uid": {
                JSONArray vids = q.optJSONArray("vid_list");
                JSONArray uids = new JSONArray();
                for (int i = 0; vids != null && i < vids.length(); i++) {
                    String uid = "0";
                    for (Map.Entry<String, String> a : accounts.entrySet()) {
                        if (a.getValue().equals(vids.getString(i))) uid = a.getKey();
                    }
                    uids.put(uid);
                }
                return reply(ok().put("uid_list", uids));
            }
            default:
                return reply(new JSONObject().put("errno", 1).put("error", "unknown api"));
        }
    }
}
