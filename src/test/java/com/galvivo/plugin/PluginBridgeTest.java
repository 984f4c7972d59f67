/*
 * Drives the asynchronous bridge jobs end to end. Each request goes in through
 * HivePluginCpp.callNative with a targetObject and answers the empty string at once. The real
 * answer later lands in the C++ shadow's sent list, addressed to that target. The helpers call,
 * post, answer and find read that list by position or by target, and finishNextActivity plays the
 * part of the screens the SDK starts for a result. The Cocos test checks that answers are queued
 * for the GL thread before they reach the engine.
 */
package com.galvivo.plugin;

import static com.galvivo.HiveTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galvivo.HiveTestSupport;
import com.galvivo.base.UrlManager.UrlKeys;
import com.galvivo.stubserver.AuthEndpoints;
import com.galvivo.stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/** Async bridge jobs: the request goes in through callNative, the answer comes back through callEngine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineShadows.Cpp.class, EngineShadows.Cocos.class}, instrumentedPackages = "com.galvivo.plugin")
public class PluginBridgeTest {
    // Each entry is one request body parsed as a JSON array. The stub server's handler adds to it
    // while waitFor reads it from the test thread.
    static final List<JSONArray> analyticsLogs = new CopyOnWriteArrayList<>();

    /** A Cocos activity: keeps what is handed to runOnGLThread until the test runs it. */
    public static class GLActivity {
        final List<Runnable> queued = new ArrayList<>();

        /**
         * Needs no Cocos type: the bridge takes this object through setCocos2dxActivity and
         * reaches runOnGLThread on it.
         */
        public void runOnGLThread(Runnable runnable) {
            // Nothing runs until the test calls run, which shows that the answer is held back
            // until the GL thread takes it.
            queued.add(runnable);
        }
    }

    Activity activity;
    EngineShadows.Engine cpp;

    @Before
    public void start() throws Exception {
        activity = HiveTestSupport.start();
        HiveTestSupport.server.register(UrlKeys.ANALYTICS, "/log", r -> {
            analyticsLogs.add(new JSONArray(r.body));
            return new StubServer.Reply("{\"result\":0}");
        });
        // The C++ shadow attached to the bridge singleton; every helper below reads its sent list.
        cpp = Shadow.extract(HivePluginCpp.getInstance());
    }

    /** Sends the request through the C++ entry point (async jobs answer "") and waits for the answer to target. */
    JSONObject call(String target, String request) throws Exception {
        // The size before the call marks where this call's answer will be, even when earlier
        // answers remain in the list.
        int before = cpp.sent.size();
        assertEquals("", HivePluginCpp.callNative(new JSONObject(request).put("targetObject", target).toString()));
        waitFor(() -> cpp.sent.size() > before);
        // The first message added after the call must be addressed to this request's target.
        EngineShadows.Sent sent = cpp.sent.get(before);
        assertEquals(target, sent.target);
        return new JSONObject(sent.json);
    }

    /** Starts the request and returns at once; the answer is read later with answer(target). */
    void post(String target, String request) throws Exception {
        // Does not wait, because some answers arrive only after a screen the job starts has been
        // finished.
        assertEquals("", HivePluginCpp.callNative(new JSONObject(request).put("targetObject", target).toString()));
    }

    JSONObject answer(String target) throws Exception {
        // Looks up by target rather than position, since other answers may arrive in between. If
        // the same target answered earlier in the test, that earlier answer is returned.
        waitFor(() -> find(target) != null);
        return new JSONObject(find(target).json);
    }

    EngineShadows.Sent find(String target) {
        for (EngineShadows.Sent sent : cpp.sent) {
            if (sent.target.equals(target)) return sent;
        }
        return null;
    }

    /** Answers the next activity the SDK started for a result, as the started screen would. */
    Intent finishNextActivity(int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        // Waits because the SDK may start the activity after callNative has already returned.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // Delivers resultCode and data to the activity's result handling, as the finished screen
        // would.
        shadow.receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    static int code(JSONObject answer) throws Exception {
        // Async answers carry their result code under resultAPI.errorCode; 0 is success in these
        // tests.
        return answer.getJSONObject("resultAPI").getInt("errorCode");
    }

    @Test
    public void authV4SetupAndGuestSignInThenAnalyticsLog() throws Exception {
        JSONObject setup = call("auth.setup", "{\"class\":\"AuthV4\",\"method\":\"setup\"}");
        assertEquals("setup", setup.getString("method"));
        assertEquals(0, code(setup));
        assertFalse(setup.getString("did").isEmpty());
        assertTrue(setup.getJSONArray("providerTypeList").toString().contains("\"GUEST\""));

        JSONObject signIn = call("auth.signIn", "{\"class\":\"AuthV4\",\"method\":\"signIn\",\"providerType\":\"guest\"}");
        assertEquals(0, code(signIn));
        JSONObject player = signIn.getJSONObject("playerInfo");
        assertEquals(com.galvivo.AuthV4.getPlayerInfo().playerId, player.getLong("playerId"));
        // The signed-in player keeps the device id that setup returned.
        assertEquals(setup.getString("did"), player.getString("did"));
        long id = player.getLong("playerId");
        // getPlayerInfo is a sync job: callNative returns its answer directly instead of through
        // the engine.
        assertEquals(id, new JSONObject(HivePluginCpp.callNative("{\"class\":\"AuthV4\",\"method\":\"getPlayerInfo\"}"))
                .getJSONObject("getPlayerInfo").getLong("playerId"));
        // the engine sends player ids as strings
        JSONObject profiles = call("auth.profile", "{\"class\":\"AuthV4\",\"method\":\"getProfile\",\"playerIdList\":[\"" + id + "\"]}");
        assertEquals(0, code(profiles));
        assertEquals(id, profiles.getJSONArray("profileInfoList").getJSONObject(0).getLong("playerId"));
        // Registered after sign-in, so this handler serves only the maintenance check, and action
        // 2 is passed through unchanged.
        HiveTestSupport.server.register(UrlKeys.PROVISION, "/provision/get-maintenance", r -> new StubServer.Reply(
                "{\"result_code\":0,\"data\":{\"maintenance\":[{\"title\":\"Down\",\"action\":2}]}}"));
        JSONObject notice = call("auth.notice", "{\"class\":\"AuthV4\",\"method\":\"checkMaintenance\",\"isShow\":false}");
        assertEquals(2, notice.getJSONArray("AuthV4MaintenanceInfoList").getJSONObject(0).getInt("action"));

        // The only check is that this body reaches the analytics handler, which the waitFor below
        // polls for.
        assertEquals("", HivePluginCpp.callNative("{\"class\":\"Analytics\",\"method\":\"sendAnalyticsLog\",\"logData\":{\"category\":\"bridge\"}}"));
        waitFor(() -> analyticsLogs.toString().contains("\"category\":\"bridge\""));
    }

    @Test
    public void authMaintenanceNoticeWithoutInitialize() throws Exception {
        // The maintenance data set on notice comes back in the answer, with no setup or sign-in
        // run before checkMaintenance.
        AuthEndpoints.register(HiveTestSupport.server).notice = new JSONObject().put("message", "back soon").put("action", 3);
        JSONObject answer = call("auth.v1", "{\"class\":\"Auth\",\"method\":\"checkMaintenance\",\"isShow\":false}");
        assertEquals(0, code(answer));
        assertEquals("back soon", answer.getJSONObject("authMaintenanceInfo").getString("message"));
    }

    @Test
    public void iapAndIapV4AnswerBeforeTheMarketIsReady() throws Exception {
        JSONObject balance = call("iap", "{\"class\":\"IAP\",\"method\":\"getBalanceInfo\"}");
        assertEquals("IAP", balance.getString("class"));
        // Without a ready market the answer still arrives, with a nonzero code and a balance of 0.
        assertTrue(code(balance) != 0);
        assertEquals(0, balance.getInt("balance"));

        JSONObject finish = call("iapv4", "{\"class\":\"IAPV4\",\"method\":\"transactionMultiFinish\",\"marketPidList\":[\"p1\",\"p2\"]}");
        // This answer has no single resultAPI. Each market pid gets its own entry in resultList,
        // and the pid list is echoed back in order.
        assertFalse(finish.has("resultAPI"));
        assertTrue(finish.getJSONArray("resultList").getJSONObject(0).getInt("errorCode") != 0);
        assertEquals("[\"p1\",\"p2\"]", finish.getJSONArray("marketPidList").toString());
    }

    @Test
    public void pushRegistersALocalPush() throws Exception {
        JSONObject answer = call("push", "{\"class\":\"Push\",\"method\":\"registerLocalPush\","
                + "\"localPush\":{\"noticeID\":7,\"title\":\"T\",\"msg\":\"M\",\"after\":60}}");
        assertEquals(0, code(answer));
        assertEquals(7, answer.getJSONObject("localPush").getInt("noticeID"));
        assertEquals("M", answer.getJSONObject("localPush").getString("msg"));
    }

    @Test
    public void socialHiveAnswersBeforeAuthInitialize() throws Exception {
        JSONObject answer = call("hive", "{\"class\":\"SocialHive\",\"method\":\"getMyProfile\"}");
        assertEquals("getMyProfile", answer.getString("method"));
        // Before auth initialize the answer still arrives, with a nonzero code and an empty
        // profileList.
        assertEquals(-7, code(answer));
        assertEquals(0, answer.getJSONArray("profileList").length());
        // an unknown friend type is answered too, not thrown on the UI thread
        answer = call("hive", "{\"class\":\"SocialHive\",\"method\":\"getFriends\",\"friendType\":\"neighbours\"}");
        assertEquals(-1, code(answer));
    }

    @Test
    public void socialGoogleProfileAfterGoogleSignIn() throws Exception {
        post("google", "{\"class\":\"SocialGoogle\",\"method\":\"getMyProfile\"}");
        // The display_name extra of the result comes back as displayName in the profile.
        finishNextActivity(Activity.RESULT_OK, new Intent().putExtra("display_name", "Ann"));
        JSONObject answer = answer("google");
        assertEquals(0, code(answer));
        assertEquals("Ann", answer.getJSONArray("profileList").getJSONObject(0).getString("displayName"));
    }

    @Test
    public void providerGoogleShowsAchievements() throws Exception {
        post("games", "{\"class\":\"ProviderGoogle\",\"method\":\"showAchievements\"}");
        // Two screens are started in turn: the first gets an empty Intent and the second no data,
        // and only then is the answer sent.
        finishNextActivity(Activity.RESULT_OK, new Intent());
        finishNextActivity(Activity.RESULT_OK, null);
        assertEquals(0, code(answer("games")));
    }

    @Test
    public void platformHelperSharesText() throws Exception {
        post("share", "{\"class\":\"PlatformHelper\",\"method\":\"shareText\",\"text\":\"hello\"}");
        Intent chooser = finishNextActivity(Activity.RESULT_OK, null);
        // The started intent is a chooser that wraps the send intent under EXTRA_INTENT; the text
        // is read from that inner intent.
        assertEquals("hello", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        JSONObject answer = answer("share");
        assertTrue(answer.getBoolean("isSuccess"));
        assertEquals(0, code(answer));
    }

    @Test
    public void cocosAnswersOnTheGLThread() throws Exception {
        GLActivity gl = new GLActivity();
        HivePluginCocos.getInstance().setCocos2dxActivity(gl);
        EngineShadows.Engine cocos = Shadow.extract(HivePluginCocos.getInstance());
        assertEquals("", HivePluginCocos.callNative("{\"class\":\"Push\",\"method\":\"registerLocalPush\",\"targetObject\":\"cc\","
                + "\"localPush\":{\"noticeID\":8,\"title\":\"T\",\"msg\":\"M\",\"after\":60}}"));
        waitFor(() -> !gl.queued.isEmpty());
        // The job has finished and queued its answer, yet nothing reaches the engine until the
        // queued runnable runs.
        assertTrue(cocos.sent.isEmpty());
        gl.queued.get(0).run();
        assertEquals("cc", cocos.sent.get(0).target);
        assertEquals(8, new JSONObject(cocos.sent.get(0).json).getJSONObject("localPush").getInt("noticeID"));
        // The Cocos bridge initialised its engine exactly once.
        assertEquals(1, cocos.inits);
        // the reflective call also reaches a method whose parameter is primitive
        assertEquals('b', HivePlugin.invokeMethod("abc", "charAt", new Object[] {1}));
    }
}
