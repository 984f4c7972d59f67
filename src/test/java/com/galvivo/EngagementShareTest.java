/*
 * Exercises the ways outside input reaches the game: deep links passed to HiveActivity, remote and
 * local pushes, and the platform share chooser. The deep-link and push tests start the AuthV1 flow
 * against the stub server, initialize Auth with an engagement listener and record every event it
 * receives. A deep link is held back until the user is logged in and Auth.setEngagementReady(true)
 * is called. Pushes are held while no listener is set or the app is in the background. The share
 * tests call PlatformHelper, read the chooser intent Robolectric recorded, and feed a result back
 * through the activity to the callback.
 */
package com.galvivo;

import static com.galvivo.HiveTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.galvivo.impl.UserEngagementImpl;
import com.galvivo.stubserver.PromotionEndpoints;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EngagementShareTest {

    /**
     * One recorded call of the engagement listener, copied out so the later assertions can inspect
     * its type and parameters.
     */
    static class Engagement {
        ResultAPI result;
        UserEngagement.EngagementEventType type;
        JSONObject param;
    }

    /**
     * True when any recorded /api/init request has a body containing part. For example,
     * "\"content_key\":\"k1\"" matches after the custom link with key=k1 is handled.
     */
    static boolean asked(PromotionEndpoints promo, String part) {
        return promo.requests.stream().anyMatch(r -> r.path.equals("/api/init") && r.body.contains(part));
    }

    @Test
    public void deepLinkReachesTheEngagementListenerOnceLoggedInAndReady() throws Exception {
        HiveTestSupport.HostActivity activity = AuthV1Support.start();
        PromotionEndpoints promo = PromotionEndpoints.register(HiveTestSupport.server);
        AuthV1Support.auth.agreementVersion = 0;
        List<Engagement> events = new ArrayList<>();
        AuthV1Support.Res init = new AuthV1Support.Res();
        Auth.initialize((result, initResult) -> init.result = result, (result, type, param) -> {
            Engagement e = new Engagement();
            e.result = result;
            e.type = type;
            e.param = param;
            events.add(e);
        });
        assertTrue(AuthV1Support.done(init).result.isSuccess());

        String link = "interwork://hive/promotion/show?type=notice";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        HiveActivity.onNewIntent(activity, intent);
        assertNull(intent.getData());
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/stage?id=3"));
        HiveActivity.onNewIntent(activity, other);
        assertNotNull(other.getData());

        // The user is now logged in but engagement is not ready, so the stored link must neither
        // reach the listener nor send the notice request.
        assertTrue(AuthV1Support.done(AuthV1Support.login(Auth.LoginType.GUEST)).result.isSuccess());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        assertFalse(asked(promo, "\"type_webview\":\"notice\""));

        // Marking engagement ready releases the stored link. It requests a notice promotion from
        // /api/init and is reported as PROMOTION_VIEW with resultType OPENED and the original uri.
        assertTrue(Auth.setEngagementReady(true));
        waitFor(() -> !events.isEmpty());
        Engagement opened = events.get(0);
        assertTrue(opened.result.isSuccess());
        assertEquals(UserEngagement.EngagementEventType.PROMOTION_VIEW, opened.type);
        assertEquals(link, opened.param.getString("uri"));
        assertEquals("OPENED", opened.param.getString("resultType"));
        assertTrue(asked(promo, "\"type_webview\":\"notice\""));

        // Here the link arrives as the launch intent's "action" extra and is handled when the
        // Activity is created. The extra is then removed, as the null check on the resumed intent
        // shows.
        String custom = "interwork://hive/promotion/custom?type=view&key=k1";
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("action", custom);
        Activity resumed = Robolectric.buildActivity(HiveTestSupport.HostActivity.class, launch).setup().get();
        assertNull(resumed.getIntent().getStringExtra("action"));
        // No new ready call is needed, because the readiness set above still holds and the link is
        // delivered straight away.
        waitFor(() -> events.size() >= 2);
        assertEquals(custom, events.get(1).param.getString("uri"));
        assertTrue(asked(promo, "\"content_key\":\"k1\""));
    }

    /** Google's push service hands a remote push message to the app, as a RECEIVE broadcast. */
    static void remotePush(int id, String title) {
        // The broadcast uses the app's package as its category and carries pushid and title
        // extras. Idling the main looper lets the receiver run before this returns.
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("pushid", String.valueOf(id)).putExtra("title", title));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receivedPushesReachTheGameAsItStartsAndComesBack() throws Exception {
        HiveTestSupport.HostActivity activity = AuthV1Support.start();
        AuthV1Support.auth.agreementVersion = 0;
        // the game is not running: no listener, no push manager
        UserEngagementImpl.getInstance().setEngagementListener(null);
        PushTest.newProcess();

        remotePush(5, "Gift");
        // With no listener registered, the push is shown as a system notification whose id is the
        // pushid, 5.
        Notification shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(5);
        assertEquals("Gift", shown.extras.getString(Notification.EXTRA_TITLE));
        // The local push with id 9 is scheduled and its alarm fired straight away, still with no
        // listener, so it is held too.
        Push.registerLocalPush(PushTest.localPush(9, "Come back", 5), null);
        PushTest.fireNextAlarm((Application) Configuration.getContext().getApplicationContext());

        // the game starts with its engagement listener
        PushTest.newProcess();
        List<String> events = new ArrayList<>();
        AuthV1Support.Res init = new AuthV1Support.Res();
        Auth.initialize((result, initResult) -> init.result = result, (result, type, param) -> events.add(type + " " + param));
        assertTrue(AuthV1Support.done(init).result.isSuccess());
        // Both held pushes reach the new listener in the order they arrived, the remote one first.
        // Their remain values go 1 and then 0.
        waitFor(() -> events.size() == 2);
        assertEquals("REMOTE_PUSH {\"pushid\":5,\"remain\":1}", events.get(0));
        assertEquals("LOCAL_PUSH {\"pushid\":9,\"remain\":0}", events.get(1));

        // one received while the game is in the background arrives as it comes back to the front
        remotePush(6, "Event");
        // The push that arrives while the game is in the background is held, so the count stays at
        // 2 until onResume hands it over.
        assertEquals(2, events.size());
        HiveActivity.onResume(activity);
        waitFor(() -> events.size() == 3);
        assertEquals("REMOTE_PUSH {\"pushid\":6,\"remain\":0}", events.get(2));
    }

    static class Shared {
        /**
         * Each callback of a share call appends its boolean, so the list size counts how many
         * calls have answered.
         */
        List<Boolean> results = new ArrayList<>();
    }

    @Test
    public void shareTextOpensTheChooserAndReportsItsResult() throws Exception {
        Activity activity = HiveTestSupport.startActivity();
        ShadowActivity shadow = shadowOf(activity);
        Shared shared = new Shared();
        // shareText starts a chooser for a result, wrapping an ACTION_SEND intent that carries the
        // text.
        PlatformHelper.shareText("hello", shared.results::add);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));

        // A result carrying a different request code is ignored, so the callback stays silent.
        HiveActivity.onActivityResult(activity, started.requestCode + 1, Activity.RESULT_OK, null);
        assertTrue(shared.results.isEmpty());
        // receiveResult goes through HostActivity.onActivityResult with the matching request code.
        // RESULT_OK then reaches the callback as true.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(1, shared.results.size());
        assertEquals(Boolean.TRUE, shared.results.get(0));
    }

    @Test
    public void shareMediaHandsTheFilesToTheChosenApp() throws Exception {
        Activity activity = HiveTestSupport.startActivity();
        // The mapping lets shareMedia resolve a MIME type for the .png files.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        File a = new File(activity.getFilesDir(), "a.png");
        File b = new File(activity.getFilesDir(), "b.png");
        // Each file gets a few bytes of content, so it exists on disk when it is shared.
        for (File f : new File[]{a, b}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(f.getName().getBytes("UTF-8"));
            }
        }
        Shared shared = new Shared();
        // The null path is skipped, so three entries give two URIs, with b's URI in second place.
        PlatformHelper.shareMedia(new String[]{a.getPath(), null, b.getPath()}, "look", shared.results::add);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals(b.getAbsolutePath(), uris.get(1).getPath());
        // The content resolver reports image/png for the shared URI, so the app receiving it sees
        // the type.
        assertEquals("image/png", activity.getContentResolver().getType(uris.get(1)));
        // share targets seldom answer RESULT_OK, so any result of the chooser is a share
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Boolean.TRUE, shared.results.get(0));

        // A null list fails straight away: the callback gets false and no chooser is started.
        PlatformHelper.shareMedia(null, "nothing", shared.results::add);
        assertEquals(2, shared.results.size());
        assertFalse(shared.results.get(1));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
