// Stand-in for the platform's AuthV4 account servers beyond setup and guest sign-in: IdP sign-in,
// connect/disconnect/select with conflicts, blacklist, IdP user -> player lookup, maintenance
// notices and the membership session. A player id is handed out and kept per IdP user; calls that
// need a player check the Authorization token handed out with it ("tok-<player_id>").
package com.galvivo.stubserver;

import com.galvivo.base.UrlManager.UrlKeys;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AuthV4JobEndpoints {
    /** "IDP:user id" -> player id, kept for the run. */
    public final Map<String, Long> links = new ConcurrentHashMap<>();
    private final AtomicLong nextPlayerId = new AtomicLong(50001);
    /** Block data /blacklist answers with (null: not blocked) and its result code. */
    public volatile JSONObject block = null;
    public volatile int blockCode = 0;
    /** Notices /provision/get-maintenance answers with. */
    public volatile JSONArray maintenance = new JSONArray();

    public static AuthV4JobEndpoints register(StubServer server) {
        AuthV4JobEndpoints e = new AuthV4JobEndpoints();
        server.register(UrlKeys.AUTHV4, "/auth/signinidp", e::signInIdp);
        server.register(UrlKeys.AUTHV4, "/auth/signinplayer", e::signInPlayer);
        server.register(UrlKeys.AUTHV4, "/auth/connect", e::connect);
        server.register(UrlKeys.AUTHV4, "/auth/disconnect", e::disconnect);
        server.register(UrlKeys.AUTHV4, "/auth/selectidp", e::selectIdp);
        server.register(UrlKeys.AUTHV4, "/blacklist", e::blacklist);
        server.register(UrlKeys.AUTHV4, "/player/get-idpuid", e::getIdpUid);
        server.register(UrlKeys.PROVISION, "/provision/get-maintenance",
                r -> AuthV4Endpoints.ok(new JSONObject().put("maintenance", e.maintenance)));
        server.register(UrlKeys.MEMBERSHIP, "/session/get", e::session);
        return e;
    }

    static StubServer.Reply code(int code) {
        return new StubServer.Reply("{\"result_code\":" + code + ",\"result_msg\":\"stand-in " + code + "\"}");
    }

    static String key(JSONObject json) {
        return json.optString("idp_id") + ":" + json.optString("idp_user_id");
    }

    /** The signed-in player the request names, or -1 when its Authorization does not match. */
    static long player(StubServer.Request r) {
        long id = r.json == null ? -1 : r.json.optLong("player_id", -1);
        return id > 0 && ("tok-" + id).equals(r.header("Authorization")) ? id : -1;
    }

    JSONArray linksOf(long playerId) throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Long> link : links.entrySet()) {
            if (link.getValue() == playerId) {
                String[] k = link.getKey().split(":", 2);
                list.put(new JSONObject().put("player_id", playerId).put("idp_id", k[0]).put("idp_user_id", k[1]));
            }
        }
        return list;
    }

    StubServer.Reply signInIdp(StubServer.Request r) throws Exception {
        if (r.json == null || r.json.optString("idp_user_id").isEmpty() || r.json.isNull("idp_token")) return code(9999);
        long id = links.computeIfAbsent(key(r.json), k -> nextPlayerId.getAndIncrement());
        return AuthV4Endpoints.ok(new JSONObject().put("player_id", id).put("idp_id", r.json.getString("idp_id"))
                .put("idp_user_id", r.json.getString("idp_user_id")).put("list", linksOf(id)))
                .header("Authorization", "tok-" + id);
    }

    StubServer.Reply signInPlayer(StubServer.Request r) throws Exception {
        long id = player(r);
        return id < 0 ? code(7000) : AuthV4Endpoints.ok(linksOf(id));
    }

    StubServer.Reply connect(StubServer.Request r) throws Exception {
        long id = player(r);
        if (id < 0) return code(7000);
        Long other = links.putIfAbsent(key(r.json), id);
        if (other == null || other == id) return code(0);
        return new StubServer.Reply(new JSONObject(code(1002).body).put("data", new JSONObject().put("player_id", other)
                .put("idp_id", r.json.getString("idp_id")).put("idp_user_id", r.json.getString("idp_user_id"))).toString());
    }

    StubServer.Reply disconnect(StubServer.Request r) throws Exception {
        long id = player(r);
        if (id < 0) return code(7000);
        return code(links.remove(key(r.json), id) ? 0 : 9999);
    }

    StubServer.Reply selectIdp(StubServer.Request r) throws Exception {
        long id = player(r);
        JSONObject chosen = r.json == null ? null : r.json.optJSONObject("player");
        if (id < 0 || chosen == null || !Long.valueOf(chosen.optLong("player_id")).equals(links.get(key(chosen)))) return code(7000);
        links.put(key(r.json), id);
        return code(0);
    }

    StubServer.Reply blacklist(StubServer.Request r) throws Exception {
        JSONObject reply = new JSONObject(code(blockCode).body);
        if (block != null) reply.put("data", block);
        return new StubServer.Reply(reply.toString());
    }

    StubServer.Reply getIdpUid(StubServer.Request r) throws Exception {
        if (player(r) < 0) return code(7000);
        JSONArray data = new JSONArray();
        for (String user : r.json.optString("idp_user_id").split(",")) {
            Long id = links.get(r.json.optString("idp_id") + ":" + user);
            if (id != null) data.put(new JSONObject().put("idp_user_id", user).put("player_id", id));
        }
        return AuthV4Endpoints.ok(data);
    }

    StubServer.Reply session(StubServer.Request r) throws Exception {
        String user = r.json == null ? "" : r.json.optString("user_id");
        if (player(r) < 0 || !Long.valueOf(r.json.optLong("player_id")).equals(links.get("HIVE:" + user))) return code(7000);
        return AuthV4Endpoints.ok(new JSONObject().put("session_key", "sess-" + user).put("member", "member-" + user));
    }
}
