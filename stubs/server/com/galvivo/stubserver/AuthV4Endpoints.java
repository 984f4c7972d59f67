// Stand-in for the platform's AuthV4 setup, guest/auto sign-in and profile servers (provision,
// authv4, profile_api): answers the fields the SDK reads, built from the request.
package com.galvivo.stubserver;

import com.galvivo.base.UrlManager.UrlKeys;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AuthV4Endpoints {
    static final String OK = "{\"result_code\":0,\"result_msg\":\"OK\"}";

    /** Player ids handed out per did, kept for the run. */
    public final Map<String, Long> players = new ConcurrentHashMap<>();
    private final AtomicLong nextPlayerId = new AtomicLong(10001);

    public static AuthV4Endpoints register(StubServer server) {
        AuthV4Endpoints e = new AuthV4Endpoints();
        server.register(UrlKeys.PROVISION, "/provision/add-download", r -> new StubServer.Reply(OK));
        server.register(UrlKeys.PROVISION, "/provision/addset-info", r -> new StubServer.Reply(OK));
        server.register(UrlKeys.PROVISION, "/provision/get-info", e::getInfo);
        server.register(UrlKeys.PROVISION, "/provision/get-maintenance",
                r -> ok(new JSONObject().put("maintenance", new JSONArray())));
        server.register(UrlKeys.AUTHV4, "/idp", r -> ok(new JSONArray()
                .put(new JSONObject().put("idp_id", "GUEST")).put(new JSONObject().put("idp_id", "HIVE"))));
        server.register(UrlKeys.AUTHV4, "/auth/signin", e::signIn);
        server.register(UrlKeys.AUTHV4, "/auth/signinplayer", r -> ok(new JSONArray()));
        server.register(UrlKeys.PROFILE_API, "/v4/profile/get-player", AuthV4Endpoints::getPlayer);
        server.register(UrlKeys.PROFILE_API, "/v4/profile/upload", r -> new StubServer.Reply(OK));
        return e;
    }

    static StubServer.Reply ok(Object data) throws Exception {
        return new StubServer.Reply(new JSONObject(OK).put("data", data).toString());
    }

    static String did(StubServer.Request r) {
        String did = r.json == null ? "" : r.json.optString("did", "");
        return did.isEmpty() || "null".equals(did) ? null : did;
    }

    public StubServer.Reply getInfo(StubServer.Request r) throws Exception {
        String did = did(r);
        String country = r.json == null ? "" : r.json.optString("country", "");
        return ok(new JSONObject().put("did", did != null ? did : UUID.randomUUID().toString())
                .put("hive_country", country.isEmpty() || "null".equals(country) ? "KR" : country));
    }

    /** The player id for a did, handed out on first use. */
    public long playerId(String did) {
        return players.computeIfAbsent(did, d -> nextPlayerId.getAndIncrement());
    }

    StubServer.Reply signIn(StubServer.Request r) throws Exception {
        String did = did(r);
        if (did == null) return new StubServer.Reply("{\"result_code\":9999,\"result_msg\":\"no did\"}");
        long id = playerId(did);
        return ok(new JSONObject().put("player_id", id)).header("Authorization", "tok-" + id);
    }

    public static StubServer.Reply getPlayer(StubServer.Request r) throws Exception {
        JSONArray ids = r.json == null ? null : r.json.optJSONArray("player_id");
        JSONArray data = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            long id = ids.getLong(i);
            data.put(new JSONObject().put("player_id", id).put("profile_name", "Guest" + id).put("profile_img", ""));
        }
        return ok(data);
    }
}
