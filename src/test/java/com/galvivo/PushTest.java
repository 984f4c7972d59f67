/*
 * Tests remote and local push against a stub push server under Robolectric. setUp runs SDK setup
 * and guest sign-in once, waiting until the stub has received the first token, then calls
 * newProcess before every test so each starts without the push manager and registration receiver,
 * as a fresh process would. Remote tests compare what the listeners get with the stub's values and
 * with the stored Property values; local tests fire the scheduled alarm by hand through
 * LocalPushReceiver and inspect the notification manager.
 */
package com.galvivo;

import static com.galvivo.HiveTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.galvivo.base.Property;
import com.galvivo.impl.PushImpl;
import com.galvivo.impl.push.GCMRegistrar;
import com.galvivo.impl.push.LocalPushReceiver;
import com.galvivo.impl.push.PushManager;
import com.galvivo.stubserver.PushEndpoints;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Shared across tests; it is non-null only once setup and the first token registration have
     * run.
     */
    static PushEndpoints push;
    Application app;

    @Before
    public void setUp() throws Exception {
        HiveTestSupport.start();
        // the SDK keeps the context of the first Activity for the whole run
        app = (Application) Configuration.getContext().getApplicationContext();
        if (push == null) {
            push = PushEndpoints.register(HiveTestSupport.server);
            assertTrue(HiveTestSupport.setupAuthV4().result.isSuccess());
            assertTrue(HiveTestSupport.signInGuest().result.isSuccess());
            // setup asks for the sender id and registers with the push service; the token follows
            waitFor(() -> push.last("/token/reg") != null && "regid-123456".equals(push.last("/token/reg").optString("regid")));
        }
        // Runs for every test, including the first, so no test depends on the push objects left by
        // setup or by an earlier test.
        newProcess();
    }

    /** Drops the PushManager and the push service receiver, as a new app process starts without them. */
    static void newProcess() throws Exception {
        // Clears these static fields by reflection; a renamed field makes getDeclaredField throw
        // NoSuchFieldException and fails every test in setUp.
        for (Field f : new Field[] {PushManager.class.getDeclaredField("mPush"),
                GCMRegistrar.class.getDeclaredField("sRegistrationReceiver")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    static String prop(String key) {
        return Property.getInstance().getValue(key);
    }

    @Test
    public void remotePushRegistersTheServerSenderAndSendsTheToken() throws Exception {
        // Setup stored the sender id the stub returned and the registration id derived from it.
        assertEquals("123456", prop("push.senderid"));
        assertEquals("regid-123456", prop("push.regid_gcm"));
        JSONObject token = push.last("/token/reg");
        assertEquals("123456", token.getString("senderid"));
        assertEquals(Configuration.getAppId(), token.getString("appid"));
        assertEquals(AuthV4.getPlayerInfo().did, token.getString("did"));

        // a new sender id from the server: registered again, the new token sent
        push.sender = "654321";
        // The finally block puts the original sender back and waits for its token, so stored
        // properties and later tests see the original registration even if the wait for the new
        // one fails.
        try {
            PushImpl.getInstance().initialize(null);
            waitFor(() -> "regid-654321".equals(push.last("/token/reg").optString("regid")));
            assertEquals("654321", prop("push.senderid"));
        } finally {
            push.sender = "123456";
            PushImpl.getInstance().initialize(null);
            waitFor(() -> "regid-123456".equals(push.last("/token/reg").optString("regid")));
        }
    }

    @Test
    public void remotePushConsentIsReadAndChanged() {
        List<Push.RemotePush> got = new ArrayList<>();
        List<ResultAPI> results = new ArrayList<>();
        // One listener serves all three calls; results and got grow together, so index 0, 1 and 2
        // belong to the first, second and third call.
        Push.RemotePushListener l = (r, p) -> { results.add(r); got.add(p); };

        Push.getRemotePush(l);
        waitFor(() -> got.size() == 1);
        assertTrue(results.get(0).isSuccess());
        assertEquals(push.adPush, got.get(0).isAgreeNotice);
        assertEquals(push.nightPush, got.get(0).isAgreeNight);

        // Consent false for notices and true for night pushes is stored as the strings "false" and
        // "true" and returned by the next read.
        Push.setRemotePush(new Push.RemotePush(false, true), l);
        waitFor(() -> got.size() == 2);
        assertTrue(results.get(1).isSuccess());
        assertEquals("false", prop("push.use_notice"));
        assertEquals("true", prop("push.use_notice_night"));

        Push.getRemotePush(l);
        waitFor(() -> got.size() == 3);
        assertFalse(got.get(2).isAgreeNotice);
        assertTrue(got.get(2).isAgreeNight);
    }

    @Test
    public void remotePushConsentErrors() {
        List<ResultAPI> results = new ArrayList<>();
        // A null consent is reported as a failure through the listener rather than thrown.
        Push.setRemotePush(null, (r, p) -> results.add(r));
        waitFor(() -> results.size() == 1);
        assertFalse(results.get(0).isSuccess());

        // one answer left open still reaches the server and the listener
        Push.setRemotePush(new Push.RemotePush(true, null), (r, p) -> results.add(r));
        waitFor(() -> results.size() == 2);
        assertTrue(results.get(1).isSuccess());
        assertEquals("true", prop("push.use_notice"));

        // server down: the listener gets the failure and no consent
        List<Push.RemotePush> got = new ArrayList<>();
        // With the server stopped the read fails; restartServer in finally makes sure later tests
        // still have a running server.
        HiveTestSupport.server.stop();
        try {
            Push.getRemotePush((r, p) -> { results.add(r); got.add(p); });
            waitFor(() -> results.size() == 3);
        } finally {
            restartServer();
        }
        assertFalse(results.get(2).isSuccess());
        assertNull(got.get(0));
    }

    /**
     * Wraps the checked exception so callers in finally blocks need no throws clause, then points
     * the SDK URLs at the server again.
     */
    static void restartServer() {
        try {
            HiveTestSupport.server.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        HiveTestSupport.server.pointUrls();
    }

    static Push.LocalPush localPush(int id, String title, long after) {
        Push.LocalPush p = new Push.LocalPush();
        p.noticeID = id;
        p.title = title;
        p.msg = "msg " + id;
        // after is in seconds: 60 gives an alarm due 60_000 ms after registration, as
        // localPushIsScheduledShownAndUnregistered checks.
        p.after = after;
        return p;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the clock to the next alarm and delivers its intent, as the system does. */
    static ShadowAlarmManager.ScheduledAlarm fireNextAlarm(Application app) {
        // Runs queued main-looper work first so the alarm is scheduled, then advances the clock by
        // the remaining time, for example 60_000 ms for an alarm due at now + 60_000, before
        // delivering the alarm's saved intent to the receiver.
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime - SystemClock.elapsedRealtime()));
        new LocalPushReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        return alarm;
    }

    @Test
    public void localPushIsScheduledShownAndUnregistered() throws Exception {
        List<ResultAPI> results = new ArrayList<>();
        Push.registerLocalPush(localPush(7, "Energy full", 60), (r, p) -> results.add(r));
        // Read at once, without waiting: registerLocalPush calls its listener before returning.
        assertTrue(results.get(0).isSuccess());
        long now = SystemClock.elapsedRealtime();
        ShadowAlarmManager.ScheduledAlarm alarm = fireNextAlarm(app);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(now + 60_000, alarm.triggerAtTime);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
        assertNotNull(n);
        assertEquals("Energy full", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("msg 7", n.extras.getString(Notification.EXTRA_TEXT));

        // a shown push is not scheduled again by a later process
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // After a new process, registering push 8 leaves exactly one scheduled alarm, so the
        // already shown push 7 was not scheduled again.
        newProcess();
        Push.registerLocalPush(localPush(8, "Later", 600), null);
        idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        Push.unregisterLocalPush(8);
        newProcess();
        // Unregistering push 8 and an id that was never registered, across new processes, leaves
        // no alarm scheduled.
        Push.unregisterLocalPush(99);
        idle();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void activityStartResetsTheBadge() throws Exception {
        Application now = RuntimeEnvironment.getApplication();
        now.getSharedPreferences("hive_push_config", 0).edit().putInt("badge", 4).commit();
        HiveTestSupport.startActivity();
        // A missing key would read as -1, so 0 proves that starting an activity wrote the reset
        // value rather than removing it.
        assertEquals(0, now.getSharedPreferences("hive_push_config", 0).getInt("badge", -1));
    }
}
