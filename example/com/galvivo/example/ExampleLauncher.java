/*
 * Runs ExampleActivity end to end in a JUnit test under Robolectric. It grants every permission
 * the manifest requests, gives Configuration the application context, and starts a StubServer with
 * the AuthV4 endpoints that the SDK's URLs are pointed at. It then builds the activity and pumps
 * the main looper until the activity reports done or ten seconds pass; the asserts require both an
 * answer and a non-null player.
 */
package com.galvivo.example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galvivo.Configuration;
import com.galvivo.stubserver.AuthV4Endpoints;
import com.galvivo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs ExampleActivity under Robolectric against the stand-in server (mvn -B -Pexample test). */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Configuration.setContext(app);
        StubServer server = new StubServer().start();
        AuthV4Endpoints.register(server);
        server.pointUrls();
        System.out.println("stand-in server on 127.0.0.1:" + server.getPort() + ", zone " + Configuration.getZone());

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Tasks posted to the main looper, such as HttpClient's listener calls, run only when
        // idle() drains them; the 10 ms sleep lets background request threads progress between
        // passes.
        for (long end = System.currentTimeMillis() + 10_000; !activity.done && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stopped before the asserts so the server is shut down whether or not they pass.
        server.stop();
        assertTrue("no answer within 10 s", activity.done);
        assertNotNull("guest sign-in failed", activity.player);
    }
}
