/*
 * Walks Auth v1 through one account lifecycle in order: initialize, guest login, a refused second
 * guest, AUTO re-login, logout, Hive account login through the login dialog, logout through the
 * Hive page, and reset. Each step relies on properties the previous one stored, such as the guest
 * session key and auth.isAuthorized. The expected vids and tokens are built from the device id
 * returned by initialize.
 */
package com.galvivo;

import static com.galvivo.AuthV1Support.auth;
import static com.galvivo.AuthV1Support.done;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.galvivo.base.Property;
import com.galvivo.impl.AuthV4Impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthLoginTest {

    @Test
    public void guestLoginThenLogoutThenHiveAccountLoginThenReset() throws Exception {
        AuthV1Support.start();
        // With agreementVersion 0, initialize finishes without a terms page, so done() can wait on
        // it directly.
        auth.agreementVersion = 0;
        String did = done(AuthV1Support.initialize()).init.did;

        AuthV1Support.Res guest = done(AuthV1Support.login(Auth.LoginType.GUEST));
        assertEquals(0, guest.result.errorCode);
        assertEquals(Auth.LoginType.GUEST, guest.type);
        // The guest vid is "g" plus the device id and the session key is "s-" plus that vid, e.g.
        // did abc gives vid gabc and key s-gabc.
        assertEquals("g" + did, guest.current.vid);
        assertNull(guest.current.uid);
        assertEquals("s-g" + did, guest.current.accessToken);
        // After a guest login the facade reports AUTO, the type used below to sign the stored
        // guest back in.
        assertEquals(Auth.LoginType.AUTO, Auth.getLoginType());
        AuthV4Impl.AccountV4 account = (AuthV4Impl.AccountV4) Auth.getAccount();
        assertEquals("g" + did, account.vid);
        // Auth.getAccount returns an AuthV4Impl.AccountV4 whose vidType is v1 for this v1 login.
        assertEquals("v1", account.vidType);

        // a second guest is refused while the guest vid is stored; AUTO signs the stored guest in again
        assertEquals(-1, done(AuthV1Support.login(Auth.LoginType.GUEST)).result.errorCode);
        AuthV1Support.Res auto = done(AuthV1Support.login(Auth.LoginType.AUTO));
        assertEquals("g" + did, auto.current.vid);
        // The AUTO login sends the stored guest session key to guest_login.
        assertEquals("s-g" + did, auth.last("guest_login").getString("session_key"));

        assertEquals(0, done(AuthV1Support.logout()).result.errorCode);
        assertEquals(Auth.LoginType.ACCOUNT, Auth.getLoginType());
        // Logout switches the reported type to ACCOUNT and empties the guest session key.
        assertEquals("", Property.getInstance().getValue("auth.guest_session_key"));

        AuthV1Support.Res hive = AuthV1Support.login(Auth.LoginType.ACCOUNT);
        // The dialog opened by the ACCOUNT login is driven to a login URL for u1; the expected vid
        // au1 is "a" plus the uid.
        AuthV1Support.hiveLogin(ShadowDialog.getLatestDialog(), "u1");
        done(hive);
        assertEquals(0, hive.result.errorCode);
        assertEquals(Auth.LoginType.ACCOUNT, hive.type);
        assertEquals("au1", hive.current.vid);
        assertEquals("u1", hive.current.uid);
        assertEquals("true", Property.getInstance().getValue("auth.isAuthorized"));

        // an account signed in through Hive is signed out of Hive too
        Dialog hivePage = ShadowDialog.getLatestDialog();
        AuthV1Support.Res out = AuthV1Support.logout();
        AuthV1Support.navigate(AuthV1Support.newDialog(hivePage), "c2s://logout");
        assertEquals(0, done(out).result.errorCode);
        assertEquals("", Property.getInstance().getValue("social.uid"));

        Auth.reset();
        // Reset runs asynchronously; a null login type marks it finished, after which AUTO fails
        // with -7 and the device id is gone.
        HiveTestSupport.waitFor(() -> Auth.getLoginType() == null);
        assertEquals(-7, done(AuthV1Support.login(Auth.LoginType.AUTO)).result.errorCode);
        assertNull(Property.getInstance().getValue("auth.did"));
    }
}
