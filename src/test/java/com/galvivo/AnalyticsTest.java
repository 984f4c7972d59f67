/*
 * Robolectric tests that check the Analytics layer starts the Adjust, Partytrack and Tune trackers
 * from the config, maps game events and revenue to each tracker's calls, delivers analytics logs
 * to the stub server, and handles the install-referrer broadcast. The shadows replace the tracker
 * SDK entry points and append one text line to the shared calls list for each call they receive,
 * so the tests assert on exact call sequences. setUp does the one-time setup only before the first
 * test: stub endpoints, an early log, AuthV4 setup and guest sign-in. It keeps a snapshot of those
 * calls in setupCalls and clears calls before every test.
 */
package com.galvivo;

import static com.galvivo.HiveTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustReferrerReceiver;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.installreferrer.ReferrerService;
import com.galvivo.stubserver.AuthEndpoints;
import com.galvivo.stubserver.PushEndpoints;
import com.galvivo.stubserver.StubServer;
import com.tune.Tune;
import com.tune.TuneEvent;
import com.tune.TuneTracker;
import com.tune.ma.application.TuneActivity;

import it.partytrack.sdk.ReferrerReceiver;
import it.partytrack.sdk.Track;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** The tracker SDK stand-ins keep nothing: shadows here record what the SDK hands them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AnalyticsTest.ShadowResource.class, AnalyticsTest.ShadowAdjust.class, AnalyticsTest.ShadowAdjustConfig.class,
        AnalyticsTest.ShadowAdjustEvent.class, AnalyticsTest.ShadowTrack.class, AnalyticsTest.ShadowTune.class,
        AnalyticsTest.ShadowTuneEvent.class, AnalyticsTest.ShadowReferrers.class, AnalyticsTest.ShadowTuneTracker.class,
        AnalyticsTest.ShadowPartyReferrer.class, AnalyticsTest.ShadowTuneActivity.class},
        instrumentedPackages = {"com.galvivo.base.Resource", "com.adjust.sdk", "com.tune", "it.partytrack.sdk"})
public class AnalyticsTest {
    // A CopyOnWriteArrayList lets appends and test-thread reads run at the same time without a
    // ConcurrentModificationException.
    static final List<String> calls = new CopyOnWriteArrayList<>();
    // Static, so the endpoints registered before the first test stay registered for the later
    // ones.
    static PushEndpoints logs;
    static AuthEndpoints gateway;

    /** The game's hive_config.xml with one tracker of each kind. */
    @Implements(Resource.class)
    public static class ShadowResource {
        @Implementation
        protected static InputStream openRawResource(Context context, String rawName) throws Exception {
            Resources res = context.getResources();
            // getIdentifier returns 0 for an unknown name, and null tells the caller there is no
            // such raw resource.
            int id = res.getIdentifier(rawName, "raw", context.getPackageName());
            if (id == 0) return null;
            String text = new String(res.openRawResource(id).readAllBytes(), StandardCharsets.UTF_8);
            // Only hive_config is changed, and only if it contains exactly "<trackers />". It gets
            // Adjust (token adj-token, mapping Open, Login and Purchase), Partytrack (id 1234, key
            // pt-key, mapping only Login) and Tune (mapping Login and Purchase), which are the
            // values the assertions below expect.
            if (rawName.equals("hive_config")) text = text.replace("<trackers />", "<trackers>"
                    + "<tracker type=\"Adjust\" name=\"a\" key=\"adj-token\"><event name=\"Open\" value=\"a-open\"/>"
                    + "<event name=\"Login\" value=\"a-login\"/><event name=\"Purchase\" value=\"a-buy\"/></tracker>"
                    + "<tracker type=\"Partytrack\" name=\"p\" id=\"1234\" key=\"pt-key\"><event name=\"Login\" value=\"p-login\"/></tracker>"
                    + "<tracker type=\"Tune\" name=\"t\" id=\"tune-id\" key=\"tune-key\"><event name=\"Login\" value=\"t-login\"/>"
                    + "<event name=\"Purchase\" value=\"t-buy\"/></tracker></trackers>");
            return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Implements(Adjust.class)
    public static class ShadowAdjust {
        @Implementation protected static void trackEvent(AdjustEvent e) { calls.add("Adjust.trackEvent"); }
        @Implementation protected static void onResume() { calls.add("Adjust.onResume"); }
        @Implementation protected static void onPause() { calls.add("Adjust.onPause"); }
    }

    @Implements(TuneActivity.class)
    public static class ShadowTuneActivity {
        @Implementation protected static void onResume(Activity a) { calls.add("TuneActivity.onResume"); }
    }

    @Implements(AdjustConfig.class)
    public static class ShadowAdjustConfig {
        /**
         * The __constructor__ shadow records the token and the environment string, so the setup
         * check can see the sandbox environment.
         */
        @Implementation protected void __constructor__(Context c, String token, String env) { calls.add("AdjustConfig " + token + " " + env); }
    }

    @Implements(AdjustEvent.class)
    public static class ShadowAdjustEvent {
        @Implementation protected void __constructor__(String token) { calls.add("AdjustEvent " + token); }
        @Implementation protected void setRevenue(double r, String c) { calls.add("Adjust.revenue " + r + " " + c); }
        @Implementation protected void setOrderId(String id) { calls.add("Adjust.orderId " + id); }
    }

    @Implements(Track.class)
    public static class ShadowTrack {
        @Implementation protected static void start(Context c, int appId, String key) { calls.add("Track.start " + appId + " " + key); }
        @Implementation protected static void event(String e) { calls.add("Track.event " + e); }
        @Implementation protected static void payment(String name, float price, String cur, int n) { calls.add("Track.payment " + name + " " + price + " " + cur + " " + n); }
    }

    @Implements(Tune.class)
    public static class ShadowTune {
        @Implementation protected void setUserId(String id) { calls.add("Tune.user " + id); }
        @Implementation protected void measureEvent(String e) { calls.add("Tune.measure " + e); }
        @Implementation protected void measureEvent(TuneEvent e) { calls.add("Tune.measure event"); }
    }

    @Implements(TuneEvent.class)
    public static class ShadowTuneEvent {
        @RealObject TuneEvent real;
        @Implementation protected void __constructor__(String name) { calls.add("TuneEvent " + name); }
        @Implementation protected TuneEvent withRevenue(double r) { calls.add("Tune.revenue " + r); return real; }
    }

    @Implements(AdjustReferrerReceiver.class)
    public static class ShadowReferrers {
        @Implementation protected void onReceive(Context c, Intent i) { calls.add("Adjust.referrer " + i.getStringExtra("referrer")); }
    }

    @Implements(TuneTracker.class)
    public static class ShadowTuneTracker {
        @Implementation protected void onReceive(Context c, Intent i) { calls.add("Tune.referrer " + i.getStringExtra("referrer")); }
    }

    @Implements(ReferrerReceiver.class)
    public static class ShadowPartyReferrer {
        @Implementation protected void onReceive(Context c, Intent i) { calls.add("Partytrack.referrer " + i.getStringExtra("referrer")); }
    }

    static List<String> setupCalls;
    HiveTestSupport.HostActivity host;

    @Before
    public void setUp() throws Exception {
        host = HiveTestSupport.start();
        // logs is null only before the first test, so this block runs once and later tests reuse
        // its results.
        if (logs == null) {
            logs = PushEndpoints.register(HiveTestSupport.server);
            gateway = AuthEndpoints.register(HiveTestSupport.server);
            // This log is sent before AuthV4 setup; analyticsLogsReachTheServer later checks that
            // it still reached the server.
            Analytics.sendAnalyticsLog(new JSONObject().put("category", "early"));
            assertTrue(HiveTestSupport.setupAuthV4().result.isSuccess());
            assertTrue(HiveTestSupport.signInGuest().result.isSuccess());
            // The snapshot is a copy, because calls is cleared on the next line.
            setupCalls = Arrays.asList(calls.toArray(new String[0]));
        }
        calls.clear();
    }

    @Test
    public void trackersStartAtSetupAndGetMappedEvents() {
        // containsAll ignores order and extra calls, since setup may make more tracker calls than
        // these.
        assertTrue(setupCalls.toString(), setupCalls.containsAll(Arrays.asList("AdjustConfig adj-token sandbox",
                "Track.start 1234 pt-key", "AdjustEvent a-open", "Adjust.trackEvent")));

        Analytics.sendEvent("Login");
        // Tune gets the player id as its user before each measured event.
        String tuneUser = "Tune.user " + AuthV4.getPlayerInfo().playerId;
        // Exact order: Adjust, then Partytrack, then Tune.
        assertEquals(Arrays.asList("AdjustEvent a-login", "Adjust.trackEvent", "Track.event p-login", tuneUser, "Tune.measure t-login"), calls);

        // a disabled tracker and an unmapped event send nothing
        calls.clear();
        Analytics.setEnableTracker(Analytics.TrackingType.ADJUST, false);
        try {
            Analytics.sendEvent("Login");
            Analytics.sendEvent("NoSuchEvent");
        } finally {
            // Restoring in finally keeps Adjust enabled for the later tests even if a send throws.
            Analytics.setEnableTracker(Analytics.TrackingType.ADJUST, true);
        }
        assertEquals(Arrays.asList("Track.event p-login", tuneUser, "Tune.measure t-login"), calls);

        // the game's Activity going to the background and back
        calls.clear();
        HiveActivity.onPause(host);
        HiveActivity.onResume(host);
        // Pause reaches only Adjust; resume reaches Adjust and TuneActivity, and Partytrack gets
        // neither.
        assertEquals(Arrays.asList("Adjust.onPause", "Adjust.onResume", "TuneActivity.onResume"), calls);
    }

    @Test
    public void revenueReachesEachTracker() {
        AnalyticsImpl.AnalyticsRevenue r = new AnalyticsImpl.AnalyticsRevenue();
        r.price = "1.5";
        r.currency = "USD";
        r.refId = "order-1";
        r.description = "Gems";
        r.itemCount = 2;
        // Expected trace: Adjust gets revenue 1.5 USD with order id order-1; Partytrack gets a
        // payment of Gems, 1.5 as a float, USD, count 2; Tune gets a TuneEvent named "purchase"
        // with revenue 1.5.
        AnalyticsImpl.getInstance().sendRevenueEvent(r);
        assertEquals(Arrays.asList("AdjustEvent a-buy", "Adjust.revenue 1.5 USD", "Adjust.orderId order-1", "Adjust.trackEvent",
                "Track.payment Gems 1.5 USD 2", "Tune.user " + AuthV4.getPlayerInfo().playerId, "TuneEvent purchase",
                "Tune.revenue 1.5", "Tune.measure event"), calls);
    }

    @Test
    public void analyticsLogsReachTheServer() throws Exception {
        Map<String, Object> log = new HashMap<>();
        log.put("category", "stage_clear");
        log.put("stage", 3);
        Analytics.sendAnalyticsLog(log);
        // A null log must be ignored without throwing; the wait below looks only for stage_clear.
        Analytics.sendAnalyticsLog((JSONObject) null);
        waitFor(() -> logs.log("stage_clear") != null);
        JSONObject got = logs.log("stage_clear");
        assertEquals(3, got.getInt("stage"));
        // appid and did are not in the map sent, so they must have been added on the way to the
        // server.
        assertEquals(Configuration.getAppId(), got.getString("appid"));
        assertTrue(got.has("did"));

        // sent before setup: kept until then; setup reports the install
        assertNotNull(logs.log("early"));
        // Setup also sends a hive_first_open log whose installType is "install".
        assertEquals("install", logs.log("hive_first_open").getString("installType"));
    }

    /** Broadcasts INSTALL_REFERRER and runs the service it starts, as the system would. */
    static void installReferrer(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER");
        if (referrer != null) broadcast.putExtra("referrer", referrer);
        app.sendBroadcast(broadcast);
        // Idling the main looper delivers the broadcast, and the receiver then starts
        // ReferrerService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReferrerService.class.getName(), started.getComponent().getClassName());
        // create() runs the service's onCreate, which posts the foreground notification checked
        // next; handleIntent then runs the intent itself.
        IntentServiceController<ReferrerService> service = Robolectric.buildIntentService(ReferrerService.class, started).create();
        // API 26+ refuses a foreground notification without a known channel or a small icon
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        // The notification's channel must already be registered with NotificationManager.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(foreground.getChannelId()));
        assertNotNull(foreground.getSmallIcon());
        service.handleIntent();
    }

    static String prop(String key) {
        return Property.getInstance().getValue(key);
    }

    @Test
    public void installReferrerIsStoredReportedAndFannedOut() {
        // Clears the sent flag, so the referrer is reported again even if an earlier test had
        // marked it sent.
        Property.getInstance().setValue("auth.is_sent_referrer", "");
        installReferrer("utm_source=ad");
        // The report is sent asynchronously, so the test polls for the flag instead of checking it
        // at once.
        waitFor(() -> "true".equals(prop("auth.is_sent_referrer")));
        assertEquals("utm_source=ad", prop("auth.referrer"));
        assertEquals("utm_source=ad", gateway.last("referrer").optString("referrer"));
        // Every tracker's referrer receiver gets the same string, in the order Adjust, Partytrack,
        // Tune.
        assertEquals(Arrays.asList("Adjust.referrer utm_source=ad", "Partytrack.referrer utm_source=ad",
                "Tune.referrer utm_source=ad"), calls);
    }

    @Test
    public void installReferrerRules() {
        // the gateway refuses: stored, not marked sent
        Property.getInstance().setValue("auth.is_sent_referrer", "");
        List<String> refused = new CopyOnWriteArrayList<>();
        // Replaces the gateway handler with one that records each referrer and answers with errno
        // 1.
        HiveTestSupport.server.register(UrlManager.UrlKeys.ACTIVEUSER, "/gateway.php", r -> {
            refused.add(r.json.optString("referrer"));
            return new StubServer.Reply("{\"errno\":1,\"error\":\"refused\"}");
        });
        try {
            // no referrer in the broadcast: reported as "google"
            installReferrer(null);
            waitFor(() -> refused.size() == 1);
        } finally {
            // Registers the normal handlers again and updates gateway, so later tests see a
            // working gateway.
            gateway = AuthEndpoints.register(HiveTestSupport.server);
        }
        // A broadcast without a referrer extra is reported as "google".
        assertEquals("google", refused.get(0));
        assertEquals("google", prop("auth.referrer"));
        // The refused report leaves the flag unset, so the referrer is still pending.
        assertFalse("true".equals(prop("auth.is_sent_referrer")));
    }
}
