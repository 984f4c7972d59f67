/*
 * Robolectric test that steps through the Auth v1 maintenance check, the terms page and the
 * adult-confirm dialog against the AuthV1Support stub. It is one test in sequence, because each
 * new dialog is looked up from the one before it.
 */
package com.galvivo;

import static com.galvivo.AuthV1Support.auth;
import static com.galvivo.AuthV1Support.done;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthDialogsTest {

    private static AuthV1Support.Res maintenance(boolean isShow) {
        AuthV1Support.Res r = new AuthV1Support.Res();
        Auth.checkMaintenance(isShow, (result, info) -> { r.info = info; r.result = result; });
        return r;
    }

    @Test
    public void maintenanceTermsAndAdultConfirm() throws Exception {
        AuthV1Support.start();
        auth.agreementVersion = 0;

        // no initialize needed; no notice gives success without info
        AuthV1Support.Res none = done(maintenance(false));
        assertEquals(0, none.result.errorCode);
        assertNull(none.info);

        auth.notice = new JSONObject().put("title", "Maintenance").put("message", "back soon").put("button", "Go")
                .put("action", 1).put("url", "http://127.0.0.1/notice").put("remaining_time", 600);
        // The notice's action 1 comes back as OPEN_URL, and its remaining_time of 600 as
        // remainingTime.
        AuthV1Support.Res info = done(maintenance(false));
        assertEquals(Auth.AuthMaintenanceActionType.OPEN_URL, info.info.action);
        assertEquals("back soon", info.info.message);
        assertEquals(600, info.info.remainingTime);
        assertTrue(auth.last("get_notice").has("timezone_offset"));

        auth.notice.put("action", 3);
        // With isShow true, the notice appears as an AlertDialog; the result stays null until its
        // button is pressed, and then the action reports DONE.
        AuthV1Support.Res shown = maintenance(true);
        HiveTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(shown.result);
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        done(shown);
        assertEquals(0, shown.result.errorCode);
        assertEquals(Auth.AuthMaintenanceActionType.DONE, shown.info.action);

        assertEquals(0, done(AuthV1Support.initialize()).result.errorCode);
        AuthV1Support.Res terms = new AuthV1Support.Res();
        Auth.showTerms(result -> terms.result = result);
        // The terms page is the dialog opened after the maintenance notice; its WebView must have
        // loaded a URL ending in /au/page/review.
        Dialog termsPage = AuthV1Support.newDialog(notice);
        assertTrue(shadowOf(AuthV1Support.webView(termsPage.getWindow().getDecorView())).getLastLoadedUrl().endsWith("/au/page/review"));
        // Dismissing the terms page ends showTerms with errorCode 0.
        termsPage.dismiss();
        assertEquals(0, done(terms).result.errorCode);

        AuthV1Support.Res adult = new AuthV1Support.Res();
        Auth.showAdultConfirm(result -> adult.result = result);
        // Navigating the adult-confirm page to the adultconfirm URL with result=success ends the
        // call with errorCode 0.
        AuthV1Support.navigate(AuthV1Support.newDialog(termsPage), "c2s://adultconfirm?result=success");
        assertEquals(0, done(adult).result.errorCode);
    }
}
