/*
 * Covers the v1 SELECT case, where a guest logs in to a Hive account that the endpoints already
 * map to another vid. conflict() builds that state, and the test settles it twice: first by
 * choosing the used vid on the selection page, then through Auth.bindLogin with the guest vid. The
 * shared auth.accounts map ties uid u2 to a-used and is read back after the bind. The order guest,
 * conflict, select, logout, conflict, bind therefore matters.
 */
package com.galvivo;

import static com.galvivo.AuthV1Support.auth;
import static com.galvivo.AuthV1Support.done;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.galvivo.base.Property;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthSelectTest {

    /** Guest login, then a Hive login whose account is already bound elsewhere: SELECT. */
    private static AuthV1Support.Res conflict(String guestVid) {
        // Each call must start with no stored guest, since a second guest login is refused while
        // one is stored.
        assertEquals(guestVid, done(AuthV1Support.login(Auth.LoginType.GUEST)).current.vid);
        AuthV1Support.Res r = AuthV1Support.login(Auth.LoginType.ACCOUNT);
        AuthV1Support.hiveLogin(ShadowDialog.getLatestDialog(), "u2");
        done(r);
        assertEquals(0, r.result.errorCode);
        assertEquals(Auth.LoginType.SELECT, r.type);
        assertEquals(guestVid, r.current.vid);
        // used carries the account that already holds u2, returned next to current.
        assertEquals("a-used", r.used.vid);
        assertEquals("u2", r.used.uid);
        return r;
    }

    @Test
    public void conflictIsSettledOnTheSelectionPageAndByBindLogin() throws Exception {
        AuthV1Support.start();
        auth.agreementVersion = 0;
        auth.accounts.put("u2", "a-used");
        String guestVid = "g" + done(AuthV1Support.initialize()).init.did;
        // Binding to a-used before any conflict is expected to fail with -1.
        assertEquals(-1, done(bind("a-used")).result.errorCode);

        conflict(guestVid);
        Map<String, Object> current = new HashMap<>();
        current.put("vid", guestVid);
        Map<String, Object> used = new HashMap<>();
        used.put("vid", "a-used");
        Dialog hivePage = ShadowDialog.getLatestDialog();
        AuthV1Support.Res selected = new AuthV1Support.Res();
        Auth.showLoginSelection(current, used, AuthV1Support.loginListener(selected));
        // Navigating the new dialog to select?vid=a-used picks the used account, which becomes an
        // ACCOUNT login with uid u2 and clears the stored guest vid.
        AuthV1Support.navigate(AuthV1Support.newDialog(hivePage), "c2s://logincenter/select?vid=a-used");
        done(selected);
        assertEquals(0, selected.result.errorCode);
        assertEquals(Auth.LoginType.ACCOUNT, selected.type);
        assertEquals("a-used", selected.current.vid);
        assertEquals("u2", selected.current.uid);
        assertEquals("", Property.getInstance().getValue("auth.guest_vid"));
        // The account session key is "s-" plus the chosen vid.
        assertEquals("s-a-used", Property.getInstance().getValue("auth.account_session_key"));

        Dialog selectPage = ShadowDialog.getLatestDialog();
        AuthV1Support.Res out = AuthV1Support.logout();
        // Logging out through the dialog that follows the select page ends the Hive session, so
        // conflict() can start again with a guest login.
        AuthV1Support.navigate(AuthV1Support.newDialog(selectPage), "c2s://logout");
        done(out);

        conflict(guestVid);
        // Binding the guest vid moves u2 onto the guest in the endpoints, which is checked through
        // auth.accounts.
        AuthV1Support.Res bound = done(bind(guestVid));
        assertEquals(0, bound.result.errorCode);
        assertEquals(guestVid, bound.current.vid);
        assertEquals(guestVid, auth.accounts.get("u2"));
        assertEquals(Auth.LoginType.AUTO, Auth.getLoginType());
        assertTrue(Boolean.parseBoolean(Property.getInstance().getValue("auth.isAuthorized")));
    }

    private static AuthV1Support.Res bind(String vid) {
        // Returns an unfinished Res; callers wrap it in done to wait for the listener.
        AuthV1Support.Res r = new AuthV1Support.Res();
        Auth.bindLogin(vid, AuthV1Support.loginListener(r));
        return r;
    }
}
