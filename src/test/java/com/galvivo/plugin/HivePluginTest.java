/*
 * Exercises the synchronous side of the plugin bridge. A JSON request naming class and method goes
 * in through HivePluginCpp.callNative or HivePluginUnreal.callNativeApi, and a sync job answers at
 * once with a JSON string that echoes class and method and holds the result under a key of its
 * own. A setter, a malformed request and an unknown request all answer the empty string. Async
 * jobs reply later through the shadow's sent list. Only the C++ and Unreal shadows are installed,
 * and instrumentedPackages lets Robolectric apply them to the bridge classes.
 */
package com.galvivo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.galvivo.HiveTestSupport;
import com.galvivo.ResultAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The bridge's sync jobs through the three engine entry points, the dispatch rules and createResponse. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineShadows.Cpp.class, EngineShadows.Unreal.class}, instrumentedPackages = "com.galvivo.plugin")
public class HivePluginTest {

    Activity activity;

    @Before
    public void start() throws Exception {
        activity = HiveTestSupport.startActivity();
    }

    static String cpp(String json) {
        return HivePluginCpp.callNative(json);
    }

    static JSONObject unreal(String json) throws Exception {
        return new JSONObject(HivePluginUnreal.callNativeApi(json));
    }

    @Test
    public void configurationSetThenGetThroughCpp() throws Exception {
        // A setter answers the empty string, the same as a failed request, so success can only be
        // seen through the getter that follows.
        assertEquals("", cpp("{\"class\":\"Configuration\",\"method\":\"setServerId\",\"setServerId\":\"KR-7\",\"targetObject\":\"go\"}"));
        JSONObject answer = new JSONObject(cpp("{\"class\":\"Configuration\",\"method\":\"getServerId\",\"targetObject\":\"go\"}"));
        assertEquals("KR-7", answer.getString("getServerId"));
        assertEquals("Configuration", answer.getString("class"));
        assertEquals("getServerId", answer.getString("method"));
        assertFalse(answer.has("resultAPI"));
        // Two bridge calls have run, yet jniInitEngine was counted once.
        assertEquals(1, ((EngineShadows.Engine) Shadow.extract(HivePluginCpp.getInstance())).inits);
    }

    @Test
    public void configurationTrackersGoBothWays() throws Exception {
        // setTrackers takes an array of tracker objects under its own method name, and getTrackers
        // returns them the same way.
        cpp("{\"class\":\"Configuration\",\"method\":\"setTrackers\",\"setTrackers\":"
                + "[{\"trackingType\":\"ADJUST\",\"name\":\"adjust\",\"id\":\"a1\",\"key\":\"k1\"}]}");
        JSONArray trackers = new JSONObject(cpp("{\"class\":\"Configuration\",\"method\":\"getTrackers\"}")).getJSONArray("getTrackers");
        assertEquals(1, trackers.length());
        JSONObject tracker = trackers.getJSONObject(0);
        assertEquals("adjust", tracker.getString("name"));
        assertEquals("a1", tracker.getString("id"));
    }

    @Test
    public void loggerKeepsTheLogUserIdThroughUnreal() throws Exception {
        assertEquals("", HivePluginUnreal.callNativeApi("{\"class\":\"Logger\",\"method\":\"setLogUserId\",\"setLogUserId\":\"u-42\"}"));
        assertEquals("u-42", unreal("{\"class\":\"Logger\",\"method\":\"getLogUserId\"}").getString("getLogUserId"));
    }

    @Test
    public void unrealAnswersAsyncJobsThroughCallEngine() throws Exception {
        EngineShadows.Engine unreal = Shadow.extract(HivePluginUnreal.getInstance());
        unreal.sent.clear();
        // An async job answers empty at once; its real answer reaches the engine later through
        // jniCallEngine, addressed to targetObject.
        assertEquals("", HivePluginUnreal.callNativeApi("{\"class\":\"Push\",\"method\":\"registerLocalPush\",\"targetObject\":\"ue\","
                + "\"localPush\":{\"noticeID\":3,\"title\":\"T\",\"msg\":\"M\",\"after\":60}}"));
        HiveTestSupport.waitFor(() -> !unreal.sent.isEmpty());
        assertEquals("ue", unreal.sent.get(0).target);
        assertEquals(3, new JSONObject(unreal.sent.get(0).json).getJSONObject("localPush").getInt("noticeID"));
    }

    @Test
    public void cppShowsTheLogDialogOnItsActivity() {
        // showAlertDialog is static and shows the dialog on the activity set here, so setActivity
        // must come first.
        HivePluginCpp.getInstance().setActivity(activity);
        HivePluginCpp.showAlertDialog("engine says hi");
        // Idling the main looper runs any work the call posted there before the latest dialog is
        // looked up.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("engine says hi", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void syncAnswersOfTheOtherModules() throws Exception {
        // The answer key is not always the method name: setEngagementReady answers under
        // isReadyResult and getOfferwallState answers under offerwallState.
        assertTrue(unreal("{\"class\":\"Auth\",\"method\":\"setEngagementReady\",\"isReady\":true}").getBoolean("isReadyResult"));
        assertFalse(unreal("{\"class\":\"SocialFacebook\",\"method\":\"isLogin\"}").getBoolean("isLogin"));
        assertEquals(com.galvivo.Promotion.getOfferwallState().name(),
                unreal("{\"class\":\"Promotion\",\"method\":\"getOfferwallState\"}").getString("offerwallState"));
        assertEquals(com.galvivo.AuthV4.isAutoSignIn(),
                unreal("{\"class\":\"AuthV4\",\"method\":\"isAutoSignIn\"}").getBoolean("isAutoSignIn"));
    }

    @Test
    public void badRequestsAnswerEmpty() {
        // Each of these answers empty: text that is not JSON, an unknown class, a bridge class as
        // the target, an unknown method, and a helper method that is not a bridge job.
        assertEquals("", cpp("not json"));
        assertEquals("", cpp("{\"class\":\"Nope\",\"method\":\"getAppId\"}"));
        assertEquals("", cpp("{\"class\":\"HivePluginCpp\",\"method\":\"callNative\"}"));
        assertEquals("", cpp("{\"class\":\"Configuration\",\"method\":\"nope\"}"));
        assertEquals("", cpp("{\"class\":\"Promotion\",\"method\":\"byteArrayToHex\"}"));
        // the bridge method throws (no such zone): the engine gets "" and the call returns
        assertEquals("", cpp("{\"class\":\"Configuration\",\"method\":\"setZone\",\"setZone\":\"mars\"}"));
        // None of these failed requests sends anything to the engine.
        assertTrue(((EngineShadows.Engine) Shadow.extract(HivePluginCpp.getInstance())).sent.isEmpty());
    }

    @Test
    public void createResponseEchoesRoutingOnly() throws Exception {
        JSONObject request = new JSONObject("{\"class\":\"IAPV4\",\"method\":\"purchase\",\"targetObject\":\"go\",\"marketPid\":\"p1\"}");
        JSONObject response = HivePlugin.createResponse(new ResultAPI(-5, "failed"), request);
        // A new object is returned, so changing the response below must leave the request
        // untouched.
        assertNotSame(request, response);
        assertEquals("IAPV4", response.getString("class"));
        assertEquals("purchase", response.getString("method"));
        // Payload fields of the request such as marketPid are not copied over.
        assertFalse(response.has("marketPid"));
        assertEquals(-5, response.getJSONObject("resultAPI").getInt("errorCode"));
        assertEquals("failed", response.getJSONObject("resultAPI").getString("errorMessage"));
        response.put("method", "setEngagementHandler");
        assertEquals("purchase", request.getString("method"));

        // A null ResultAPI leaves out resultAPI, and a null request gives an empty object.
        assertFalse(HivePlugin.createResponse(null, request).has("resultAPI"));
        assertEquals(0, HivePlugin.createResponse(null, null).length());
    }
}
