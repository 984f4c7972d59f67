/*
 * Helpers shared by the job tests. HostActivity forwards every lifecycle, result and permission
 * callback to HiveActivity's static hooks. The holder classes collect what SDK listeners hand
 * back, and waitFor polls a condition while idling Robolectric's main looper. start lazily creates
 * a single StubServer with AuthV4 endpoints in static fields and points the zone's URLs at it on
 * every call. setupAuthV4 and signIn call AuthV4 and then block in waitFor until their listener
 * sets a result.
 */
package com.galvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.galvivo.stubserver.AuthV4Endpoints;
import com.galvivo.stubserver.StubServer;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What every job test needs: a host Activity, the stand-in server, a bounded wait, AuthV4 setup and guest sign-in. */
public final class HiveTestSupport {
    /**
     * Created once by start and kept in a static field, so every later call to start in the same
     * JVM reuses this server and its endpoints.
     */
    public static StubServer server;
    public static AuthV4Endpoints authV4;

    /** A game's Activity: forwards its lifecycle to HiveActivity. */
    public static class HostActivity extends Activity {
        /**
         * On the way up super runs first, so the Activity is fully created, started or resumed
         * before HiveActivity sees it.
         */
        @Override protected void onCreate(Bundle b) { super.onCreate(b); HiveActivity.onCreate(this, b); }
        @Override protected void onStart() { super.onStart(); HiveActivity.onStart(this); }
        @Override protected void onRestart() { super.onRestart(); HiveActivity.onRestart(this); }
        @Override protected void onResume() { super.onResume(); HiveActivity.onResume(this); }
        /**
         * On the way down HiveActivity is told before super, which reverses the order used on the
         * way up.
         */
        @Override protected void onPause() { HiveActivity.onPause(this); super.onPause(); }
        @Override protected void onStop() { HiveActivity.onStop(this); super.onStop(); }
        @Override protected void onDestroy() { HiveActivity.onDestroy(this); super.onDestroy(); }
        @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); HiveActivity.onNewIntent(this, i); }
        /**
         * Forwarding results lets requests that HiveActivity started, such as the share chooser,
         * be matched by their request code.
         */
        @Override protected void onActivityResult(int req, int res, Intent data) {
            super.onActivityResult(req, res, data);
            HiveActivity.onActivityResult(this, req, res, data);
        }
        @Override public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
            super.onRequestPermissionsResult(req, perms, results);
            HiveActivity.onRequestPermissionsResult(this, req, perms, results);
        }
    }

    /** The results a listener handed back. */
    public static class Result {
        /**
         * Only the fields the listener passes are filled. The others stay null or false.
         */
        public ResultAPI result;
        public boolean isAutoSignIn;
        public String did;
        public ArrayList<AuthV4.ProviderType> providers;
        public AuthV4.PlayerInfo player;
    }

    /** What one listener call handed back; the listener may run on any thread. */
    public static class Got<T> {
        /**
         * These fields are volatile because the listener may write them from a worker thread while
         * the test thread polls them.
         */
        public volatile ResultAPI result;
        public volatile T value;
        public volatile int number;
        public volatile boolean called;

        public void set(ResultAPI r, T v) {
            set(r, v, 0);
        }

        /**
         * called is written last. A volatile write makes the earlier writes visible, so a waiter
         * that sees called as true also sees result, value and number.
         */
        public void set(ResultAPI r, T v, int n) {
            result = r;
            value = v;
            number = n;
            called = true;
        }

        /**
         * Blocks in waitFor until set has run, and fails after about 10 s.
         */
        public Got<T> await() {
            waitFor(() -> called);
            return this;
        }

        /**
         * On a mismatch the failure message shows the whole result. If set has not run, result is
         * null and reading errorCode throws.
         */
        public Got<T> assertCode(int code) {
            assertEquals(String.valueOf(result), code, result.errorCode);
            return this;
        }
    }

    private HiveTestSupport() {
    }

    /** Grants the manifest's permissions and builds, creates, starts and resumes a HostActivity. */
    public static HostActivity startActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // requestedPermissions lists what the manifest declares and is null when it declares none,
        // which is why the check below is needed.
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions != null) shadowOf(app).grantPermissions(permissions);
        // setup() runs create, start, postCreate, resume and visible, so each forwarding hook up
        // to onResume fires.
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /** Starts the host Activity, then the stand-in server with the AuthV4 endpoints, every URL of the configured zone pointed at it. */
    public static HostActivity start() throws Exception {
        HostActivity activity = startActivity();
        if (server == null) {
            server = new StubServer().start();
            authV4 = AuthV4Endpoints.register(server);
        }
        // This runs on every call, not only when the server is created, so the URLs of the current
        // zone lead to the server each time.
        server.pointUrls();
        return activity;
    }

    /** Idles the main looper until the condition holds; fails after about 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time. For example, a condition that becomes true on the
        // third pass returns after about 20 ms of sleeping.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling first runs any work posted to the main thread, so callbacks posted there can
            // fire before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked only after the condition fails, so a condition that holds on
            // its final pass still passes.
            assertTrue("condition not met within 10 s", System.currentTimeMillis() < end);
            try {
                // The short sleep lets other threads, such as calls to the stub server, make
                // progress between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs AuthV4.setup and waits until its listener answers. Besides result, the returned Result
     * carries isAutoSignIn, did and providers.
     */
    public static Result setupAuthV4() {
        Result r = new Result();
        AuthV4.setup((result, isAutoSignIn, did, providers) -> {
            r.isAutoSignIn = isAutoSignIn;
            r.did = did;
            r.providers = providers;
            // result is assigned last because the wait below polls it. The other fields are
            // already written when it becomes non-null.
            r.result = result;
        });
        waitFor(() -> r.result != null);
        return r;
    }

    /**
     * Signs in with the given provider and waits until the listener sets result. Both player and
     * result come from that single call.
     */
    public static Result signIn(AuthV4.ProviderType type) {
        Result r = new Result();
        AuthV4.signIn(type, (result, player) -> {
            r.player = player;
            r.result = result;
        });
        waitFor(() -> r.result != null);
        return r;
    }

    public static Result signInGuest() {
        return signIn(AuthV4.ProviderType.GUEST);
    }
}
