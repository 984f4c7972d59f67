/*
 * Drives Auth.initialize through the terms flow on a Robolectric application. A first call starts
 * the UserAgreeDialog activity and reports nothing until that page navigates to an agree URL;
 * after that the result, the guest suggestion and the stored agreement properties are checked. A
 * second initialize reuses the stored device id and agreement and starts no activity. A third,
 * with the agreement endpoint failing and the stored version lowered, opens the dialog with an
 * empty url extra. The shared endpoint object auth is changed before some calls, so the steps
 * depend on running in this order.
 */
package com.galvivo;

import static com.galvivo.AuthV1Support.auth;
import static com.galvivo.AuthV1Support.done;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galvivo.base.Property;
import com.galvivo.impl.auth.UserAgreeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthInitializeTest {

    @Test
    public void initializeShowsTheTermsOnceThenSuggestsGuest() throws Exception {
        AuthV1Support.start();
        // Login before initialize is expected to fail with error code -7; start has already
        // registered the shared endpoints it talks to.
        assertEquals(-7, done(AuthV1Support.login(Auth.LoginType.GUEST)).result.errorCode);

        AuthV1Support.Res first = AuthV1Support.initialize();
        Intent[] started = new Intent[1];
        // The one-slot array lets the lambda hand back the first started activity intent, and
        // waitFor polls until the asynchronous initialize has launched one.
        HiveTestSupport.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(UserAgreeDialog.class.getName(), started[0].getComponent().getClassName());
        // first.result is still null here because initialize waits for the answer on the terms
        // page.
        assertNull(first.result);

        // Building the activity from the captured intent gives it the extras initialize put there,
        // so its web view can then be driven.
        Activity page = Robolectric.buildActivity(UserAgreeDialog.class, started[0]).setup().get();
        String accepted = "c2s://activeuser/agree?terms=1";
        // Navigating to the agree URL acts as acceptance; terms=1 is what later checks expect
        // stored as agreement version 1.
        AuthV1Support.navigate(AuthV1Support.webView(page.getWindow().getDecorView()), accepted);
        done(first);

        assertEquals(0, first.result.errorCode);
        assertTrue(page.isFinishing());
        assertEquals(Auth.LoginType.GUEST, first.init.loginType);
        assertFalse(first.init.isAuthorized);
        assertFalse(first.init.did.isEmpty());
        assertEquals(first.init.did, Property.getInstance().getValue("auth.did"));
        // The endpoint records the URL the page navigated to as the agreement field of the last
        // agreement request.
        assertEquals(accepted, auth.last("agreement").getString("agreement"));
        assertEquals("1", Property.getInstance().getValue("auth.agreement_version"));
        assertEquals("completed", Property.getInstance().getValue("auth.agreement_privacy_state"));

        assertEquals("KR", Configuration.getHiveCountry());

        // a reply without hive_country keeps the country already known
        auth.hiveCountry = null;
        AuthV1Support.Res again = done(AuthV1Support.initialize());
        assertEquals("KR", Configuration.getHiveCountry());
        assertEquals(0, again.result.errorCode);
        // The repeat asks for version 1, the version stored by the first acceptance, and no terms
        // activity follows.
        assertEquals(1, auth.last("get_agreement").getInt("agreement_version"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(first.init.did, again.init.did);

        // terms server down: the bundled terms are shown when the accepted version is older
        auth.agreementErrno = 1;
        // Lowering the stored version to 0 makes the dialog open again even though the agreement
        // endpoint answers with errno 1.
        Property.getInstance().setValue("auth.agreement_version", "0");
        AuthV1Support.Res offline = AuthV1Support.initialize();
        HiveTestSupport.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // In this case the dialog receives an empty url extra rather than a server address.
        assertEquals("", started[0].getStringExtra("url"));
        Activity bundled = Robolectric.buildActivity(UserAgreeDialog.class, started[0]).setup().get();
        AuthV1Support.navigate(AuthV1Support.webView(bundled.getWindow().getDecorView()), "c2s://activeuser/agree");
        assertEquals(0, done(offline).result.errorCode);
        // Accepting the bundled terms stores version 1 again.
        assertEquals("1", Property.getInstance().getValue("auth.agreement_version"));
    }
}
