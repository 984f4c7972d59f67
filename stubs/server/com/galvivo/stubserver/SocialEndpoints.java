// Stand-in for the platform's social API (profiles) and friend API (friends, messages, badge). The caller is
// known by the "did" web cookie: the Hive uid last signed in on that device at the login center (AuthEndpoints).
package com.galvivo.stubserver;

import com.galvivo.base.UrlManager.UrlKeys;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocialEndpoints {
    /** Friends every user has: uid to profile; is_hive, is_facebook and game say how they are related. */
    public final Map<String, JSONObject> friends = new ConcurrentHashMap<>();
    /** Comments set through modify_info, by uid. */
    public final Map<String, String> comments = new ConcurrentHashMap<>();
    /** Every message/write body, in order of arrival, with "from" (the caller's uid) added. */
    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    /** The Cookie header of the last request. */
    public volatile String lastCookie;
    /** While true every call answers 200 with an empty body. */
    public volatile boolean emptyReplies;
    private final AuthEndpoints auth;

    SocialEndpoints(AuthEndpoints auth) {
        this.auth = auth;
    }

    /** Friends: "2001" (Hive, in the game, account vid "a2001") and "2002" (Facebook, not in the game). */
    public static SocialEndpoints register(StubServer server, AuthEndpoints auth) throws Exception {
        SocialEndpoints e = new SocialEndpoints(auth);
        e.friends.put("2001", new JSONObject().put("uid", "2001").put("name", "Alice").put("is_hive", true).put("game", true));
        e.friends.put("2002", new JSONObject().put("uid", "2002").put("name", "Bob").put("is_facebook", true).put("game", false));
        auth.accounts.put("2001", "a2001");
        server.register(UrlKeys.SOCIAL_API_CN, "/user/me", r -> e.answer(r, (me, q) -> e.profile(me)));
        server.register(UrlKeys.SOCIAL_API_CN, "/users", r -> e.answer(r, e::users));
        server.register(UrlKeys.SOCIAL_API_CN, "/user/modify_info", r -> e.answer(r, (me, q) -> {
            e.comments.put(me, q.getString("comment"));
            return ok();
        }));
        server.register(UrlKeys.SOCIAL_FRIEND_API, "/friends", r -> e.answer(r, (me, q) -> e.friendList(null)));
        server.register(UrlKeys.SOCIAL_FRIEND_API, "/friends/game", r -> e.answer(r, (me, q) -> e.friendList(true)));
        server.register(UrlKeys.SOCIAL_FRIEND_API, "/friends/other", r -> e.answer(r, (me, q) -> e.friendList(false)));
        server.register(UrlKeys.SOCIAL_FRIEND_API, "/message/get_invitations", r -> e.answer(r, e::invitations));
        server.register(UrlKeys.SOCIAL_FRIEND_API, "/message/write", r -> e.answer(r, e::write));
        server.register(UrlKeys.SOCIAL_FRIEND_API, "/message/noticount", r -> e.answer(r, (me, q) -> {
            int count = 0;
            for (JSONObject m : e.messages) {
                if (("," + m.getString("uid") + ",").contains("," + me + ",")) count++;
            }
            return ok().put("data", new JSONObject().put("messages_count", count));
        }));
        return e;
    }

    interface Call {
        JSONObject answer(String me, JSONObject q) throws Exception;
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("error_code", 0).put("error_msg", "");
    }

    StubServer.Reply answer(StubServer.Request r, Call call) throws Exception {
        lastCookie = r.header("Cookie");
        if (emptyReplies) return new StubServer.Reply("");
        String did = null;
        for (String part : lastCookie == null ? new String[0] : lastCookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("did")) did = kv[1];
        }
        String me = did == null ? null : auth.deviceAccounts.get(did);
        JSONObject reply = me == null
                ? new JSONObject().put("error_code", 1300).put("error_msg", "not signed in to Hive")
                : call.answer(me, r.json == null ? new JSONObject() : r.json);
        return new StubServer.Reply(reply.toString());
    }

    JSONObject profile(String uid) throws Exception {
        JSONObject friend = friends.get(uid);
        return ok().put("uid", uid).put("id", "id" + uid).put("name", friend != null ? friend.getString("name") : "Hive " + uid)
                .put("email", uid + "@example.com").put("picture", "http://127.0.0.1/p/" + uid + ".png").put("country", "KR")
                .put("comment", comments.containsKey(uid) ? comments.get(uid) : JSONObject.NULL)
                .put("is_test_account", 0).put("cached", false);
    }

    /** Profiles of the known uids: the caller, the friends and anyone who signed in; others are left out. */
    JSONObject users(String me, JSONObject q) throws Exception {
        JSONArray list = new JSONArray();
        JSONArray uids = q.optJSONArray("uid_list");
        for (int i = 0; uids != null && i < uids.length(); i++) {
            String uid = uids.getString(i);
            if (uid.equals(me) || friends.containsKey(uid) || auth.accounts.containsKey(uid)) {
                JSONObject p = profile(uid);
                p.remove("error_code");
                p.remove("error_msg");
                list.put(p);
            }
        }
        return ok().put("user_list", list);
    }

    /** inGame null: all friends, each with gameFriend; otherwise those in (or out of) the game, without it. */
    JSONObject friendList(Boolean inGame) throws Exception {
        JSONArray list = new JSONArray();
        for (String uid : new java.util.TreeSet<>(friends.keySet())) {
            JSONObject f = friends.get(uid);
            if (inGame != null && f.getBoolean("game") != inGame) continue;
            JSONObject o = new JSONObject().put("uid", uid).put("id", "id" + uid).put("name", f.getString("name"))
                    .put("is_hive", f.optBoolean("is_hive")).put("is_facebook", f.optBoolean("is_facebook"));
            if (inGame == null) o.put("gameFriend", f.getBoolean("game"));
            list.put(o);
        }
        return ok().put("friend_list", list);
    }

    /** The uids the caller invited through message/write with invite true. */
    JSONObject invitations(String me, JSONObject q) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject m : messages) {
            if (m.getString("from").equals(me) && m.optBoolean("invite")) {
                for (String uid : m.getString("uid").split(",")) {
                    list.put(new JSONObject().put("uid", uid).put("id", "id" + uid).put("is_game", true));
                }
            }
        }
        return ok().put("friend_list", list);
    }

    JSONObject write(String me, JSONObject q) throws Exception {
        for (String uid : q.optString("uid").split(",")) {
            if (!uid.equals(me) && !friends.containsKey(uid) && !auth.accounts.containsKey(uid)) {
                return new JSONObject().put("error_code", 2001).put("error_msg", "unknown uid " + uid);
            }
        }
        messages.add(new JSONObject(q.toString()).put("from", me));
        return ok();
    }
}
