// Stand-in for the platform's promotion server (new_pmtn): /api/init pages, the review and
// more-games prompts and their clicks, and app-invitation data. Pages are built from the
// request's own promotion object and point back at this server.
package com.galvivo.stubserver;

import com.galvivo.base.UrlManager.UrlKeys;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PromotionEndpoints {
    static final String OK = "{\"result_code\":0,\"result_message\":\"ok\"}";

    /** Every request, in order of arrival. */
    public final List<StubServer.Request> requests = new CopyOnWriteArrayList<>();
    /** type_webview values for which /api/init answers no page. */
    public final Set<String> noPages = ConcurrentHashMap.newKeySet();
    /** result_code of /api/init. */
    public volatile int initResultCode = 0;
    /** state of /api/review (1 = ask for a review). */
    public volatile int reviewState = 1;

    public static PromotionEndpoints register(StubServer server) {
        PromotionEndpoints e = new PromotionEndpoints();
        server.register(UrlKeys.NEW_PROMOTION, "/api/init", e.log(e::init));
        server.register(UrlKeys.NEW_PROMOTION, "/api/review", e.log(e::review));
        server.register(UrlKeys.NEW_PROMOTION, "/api/review/click", e.log(r -> new StubServer.Reply(OK)));
        server.register(UrlKeys.NEW_PROMOTION, "/api/moregames", e.log(e::moregames));
        server.register(UrlKeys.NEW_PROMOTION, "/api/moregames/click", e.log(r -> new StubServer.Reply(OK)));
        server.register(UrlKeys.NEW_PROMOTION, "/ua/user", e.log(e::uaUser));
        return e;
    }

    /** The last request to path, null when there was none. */
    public StubServer.Request last(String path) {
        StubServer.Request found = null;
        for (StubServer.Request r : requests) {
            if (r.path.equals(path)) found = r;
        }
        return found;
    }

    StubServer.Endpoint log(StubServer.Endpoint endpoint) {
        return r -> {
            requests.add(r);
            return endpoint.handle(r);
        };
    }

    static String base(StubServer.Request r) {
        return "http://" + r.header("Host") + "/" + UrlKeys.NEW_PROMOTION.getValue();
    }

    static JSONObject section(StubServer.Request r, String name) {
        JSONObject o = r.json == null ? null : r.json.optJSONObject(name);
        return o == null ? new JSONObject() : o;
    }

    StubServer.Reply init(StubServer.Request r) throws Exception {
        JSONObject promotion = section(r, "promotion");
        String type = promotion.optString("type_webview");
        String key = promotion.optString("content_key");
        JSONArray pages = new JSONArray();
        if (!noPages.contains(type)) {
            // "all" (badges) answers one page of each kind that can carry a badge
            String[] types = "all".equals(type) ? new String[]{"news", "notice", "banner"} : new String[]{type};
            long now = System.currentTimeMillis() / 1000;
            for (String t : types) {
                String k = key.isEmpty() ? t + "-key" : key;
                JSONObject page = new JSONObject().put("url", base(r) + "/page/" + t + "/" + k)
                        .put("type_webview", t).put("content_key", k).put("pid", 1 + pages.length())
                        .put("state", 1).put("style", "banner".equals(t) ? "banner" : "fullscreen");
                if (!"banner".equals(t)) {
                    page.put("badge", new JSONObject().put("type_badge", "new")
                            .put("startdate", now - 60).put("expire", now + 86400));
                }
                pages.put(page);
            }
        }
        return new StubServer.Reply(new JSONObject().put("result_code", initResultCode)
                .put("result_message", initResultCode == 0 ? "ok" : "failed")
                .put("count", pages.length()).put("webview", pages).toString());
    }

    StubServer.Reply review(StubServer.Request r) throws Exception {
        return new StubServer.Reply(new JSONObject(OK).put("state", reviewState)
                .put("url", "market://details?id=" + section(r, "game").optString("appid"))
                .put("label", new JSONObject().put("title", "Review").put("msg", "Rate us")
                        .put("ok", "OK").put("no", "No").put("next", "Later")).toString());
    }

    StubServer.Reply moregames(StubServer.Request r) throws Exception {
        return new StubServer.Reply(new JSONObject(OK).put("url", base(r) + "/moregames")
                .put("label", new JSONObject().put("msg", "Quit?").put("more", "More")
                        .put("close", "Quit").put("cancel", "Stay")).toString());
    }

    StubServer.Reply uaUser(StubServer.Request r) throws Exception {
        String link = base(r) + "/invite/" + section(r, "user").optString("vid");
        JSONObject campaign = new JSONObject().put("title", "Invite 1").put("description", "Invite a friend")
                .put("img", base(r) + "/img/1").put("item", new JSONObject().put("gold", 10))
                .put("count", 0).put("limit", 5);
        return new StubServer.Reply(new JSONObject(OK)
                .put("invite_link", new JSONObject().put("qrcode", "0aff").put("common", link)
                        .put("hivemsg", link + "?via=hive").put("facebook", link + "?via=facebook"))
                .put("campaigns", new JSONObject().put("each", new JSONArray().put(campaign))
                        .put("stage", new JSONArray())).toString());
    }
}
