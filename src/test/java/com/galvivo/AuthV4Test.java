/*
 * Tests AuthV4 calls that need only the test server: setup, guest, AUTO and HIVE sign-in, the
 * sign-in picker and other web pages, profiles, maintenance and blacklist checks, and reset. Each
 * call reports through a listener into a Got holder, which waitFor polls. Pages are driven by
 * finding the web view in the latest dialog and feeding its client a URL, or by dismissing the
 * dialog. The shared jobs object holds the block and maintenance replies and is reset before each
 * test, along with a fresh setup and sign-out. Handlers swapped inside a test are restored in
 * finally blocks.
 */
package com.galvivo;

import static com.galvivo.HiveTestSupport.server;
import static com.galvivo.HiveTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.galvivo.AuthV4.ProviderType;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager.UrlKeys;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.stubserver.AuthV4Endpoints;
import com.galvivo.stubserver.AuthV4JobEndpoints;
import com.galvivo.stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** AuthV4 jobs that need no outside SDK: setup, guest/auto/HIVE sign-in, pages, checks, reset. */
@RunWith(RobolectricTestRunner.class)
public class AuthV4Test {
    /**
     * Registered on the first test only; later tests set its block, blockCode and maintenance
     * fields to shape the replies.
     */
    static AuthV4JobEndpoints jobs;
    /**
     * Collects profile upload bodies, each with the request's Authorization header added, as the
     * handler receives them.
     */
    static final List<JSONObject> uploads = new CopyOnWriteArrayList<>();

    /**
     * Holds a listener's outcome; the fields are volatile so a write from a listener on another
     * thread is seen by the polling waitFor.
     */
    static class Got<T> {
        volatile ResultAPI result;
        volatile T value;
    }

    @Before
    public void fresh() throws Exception {
        HiveTestSupport.start();
        if (jobs == null) {
            jobs = AuthV4JobEndpoints.register(server);
            server.register(UrlKeys.PROFILE_API, "/v4/profile/upload", r -> {
                uploads.add(r.json.put("authorization", r.header("Authorization")));
                return new StubServer.Reply("{\"result_code\":0}");
            });
        }
        // Clears block and maintenance replies that an earlier test may have set.
        jobs.block = null;
        jobs.blockCode = 0;
        jobs.maintenance = new JSONArray();
        assertEquals(0, HiveTestSupport.setupAuthV4().result.errorCode);
        signOut();
    }

    static ResultAPI signOut() {
        Got<Void> g = new Got<>();
        // signOut is asynchronous; the helper blocks until its listener fires and returns that
        // result.
        AuthV4.signOut(r -> g.result = r);
        waitFor(() -> g.result != null);
        return g.result;
    }

    static long guestId() {
        // The guest player id is looked up by the endpoints from the stored device id.
        return HiveTestSupport.authV4.playerId(Property.getInstance().getValue("authv4.did"));
    }

    /** The web page of the dialog shown last, once it is showing. */
    static WebView page() {
        // Waits until the latest dialog is showing and contains a web view, since pages appear
        // asynchronously.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AuthV1Support.webView(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        return AuthV1Support.webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Acts as the page of the dialog shown last: navigates to url. */
    static void navigate(String url) {
        AuthV1Support.navigate(page(), url);
    }

    static void closePage() {
        // page() is called only to wait for the page before dismissing it.
        page();
        ShadowDialog.getLatestDialog().dismiss();
    }

    static AuthV4.PlayerInfo signInHive(String uid) {
        Got<AuthV4.PlayerInfo> g = new Got<>();
        AuthV4.signIn(ProviderType.HIVE, (r, p) -> { g.value = p; g.result = r; });
        // The membership URL carries values built from the uid, e.g. h1 gives session key s-h1,
        // member m-h1 and profile name Nameh1.
        navigate("hive://membership?user_id=" + uid + "&session_key=s-" + uid + "&member=m-" + uid + "&profile_name=Name" + uid);
        waitFor(() -> g.result != null);
        // The result text is the assert message, so a failure shows its details.
        assertEquals(g.result.toString(), 0, g.result.errorCode);
        return g.value;
    }

    @Test
    public void setupThenGuestSignIn() {
        HiveTestSupport.Result setup = HiveTestSupport.setupAuthV4();
        assertEquals(0, setup.result.errorCode);
        // A fresh setup has no stored player, so isAutoSignIn is false, and it offers GUEST then
        // HIVE.
        assertFalse(setup.isAutoSignIn);
        assertEquals(Property.getInstance().getValue("authv4.did"), setup.did);
        assertEquals(List.of(ProviderType.GUEST, ProviderType.HIVE), setup.providers);

        HiveTestSupport.Result in = HiveTestSupport.signInGuest();
        assertEquals(0, in.result.errorCode);
        long id = guestId();
        assertEquals(id, in.player.playerId);
        assertEquals("tok-" + id, in.player.playerToken);
        assertEquals("Guest" + id, in.player.playerName);
        assertTrue(in.player.providerInfoData.isEmpty());
        assertEquals(id, AuthV4.getPlayerInfo().playerId);
        // No log line may contain the player token.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("tok-" + id)));
        assertTrue(AuthV4.isAutoSignIn());
        AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
        assertEquals("v4", account.vidType);
        // The v4 account's vid is the player id as a string.
        assertEquals(String.valueOf(id), account.vid);

        // A stored session must be signed out before another sign-in.
        assertEquals(-1, HiveTestSupport.signInGuest().result.errorCode);
    }

    @Test
    public void setupShowsNoticesAndAgreementPages() throws Exception {
        // The terms entry is shown and required; the privacy entry is not shown but is still
        // stored as agreed, with its scheme.
        JSONObject terms = new JSONObject().put("type", "terms").put("show", true).put("view_mode", "require")
                .put("url", "http://127.0.0.1/terms").put("review_url", "http://127.0.0.1/review");
        JSONObject hidden = new JSONObject().put("type", "privacy").put("show", false).put("scheme", "c2s://activeuser?privacy");
        JSONArray agreements = new JSONArray().put(terms).put(hidden);
        JSONArray notices = new JSONArray().put(new JSONObject().put("title", "Notice").put("action", 3));
        // This handler adds the agreements and a notice to the normal reply, so setup shows a
        // notice alert first and then the terms page.
        server.register(UrlKeys.PROVISION, "/provision/get-info", r -> {
            JSONObject reply = new JSONObject(HiveTestSupport.authV4.getInfo(r).body);
            reply.getJSONObject("data").put("agreement", agreements).put("maintenance", notices);
            return new StubServer.Reply(reply.toString());
        });
        try {
            HiveTestSupport.Result setup = new HiveTestSupport.Result();
            AuthV4.setup((r, auto, did, list) -> setup.result = r);
            // The notice is an AlertDialog; its positive button lets setup move on to the terms
            // page.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Navigating to the terms scheme records agreement, and setup reports only after that.
            navigate("c2s://activeuser?terms=agreed");
            waitFor(() -> setup.result != null);
            assertEquals(0, setup.result.errorCode);
            JSONArray agreed = new JSONArray(Property.getInstance().getValue("authv4.agreement_agreed_data"));
            assertEquals("c2s://activeuser?terms=agreed", agreed.getJSONObject(0).getString("scheme"));
            // The hidden privacy entry is stored second, after the agreed terms.
            assertEquals("privacy", agreed.getJSONObject(1).getString("type"));
            assertEquals("http://127.0.0.1/review", Property.getInstance().getValue("authv4.agreement_review_url"));

            // Setup also ends when no agreement can be shown at all.
            notices.remove(0);
            agreements.remove(0);
            assertEquals(0, HiveTestSupport.setupAuthV4().result.errorCode);
        } finally {
            // Restores the normal handler even when an assertion fails, since later tests use the
            // same server.
            server.register(UrlKeys.PROVISION, "/provision/get-info", HiveTestSupport.authV4::getInfo);
        }
    }

    @Test
    public void storedPlayerSignsInAutomatically() {
        // AUTO with no stored player fails with -1.
        assertEquals(-1, HiveTestSupport.signIn(ProviderType.AUTO).result.errorCode);
        long hiveId = signInHive("auto1").playerId;

        HiveTestSupport.Result setup = HiveTestSupport.setupAuthV4();
        // A stored HIVE player makes the next setup report isAutoSignIn, and AUTO then signs it in
        // again with the same token and HIVE account.
        assertTrue(setup.isAutoSignIn);
        HiveTestSupport.Result auto = HiveTestSupport.signIn(ProviderType.AUTO);
        assertEquals(0, auto.result.errorCode);
        assertEquals(hiveId, auto.player.playerId);
        assertEquals("tok-" + hiveId, auto.player.playerToken);
        assertEquals("auto1", auto.player.providerInfoData.get(ProviderType.HIVE).providerUserId);
    }

    @Test
    public void hiveSignInUploadsProfileAndClosedPageCancels() {
        uploads.clear();
        AuthV4.PlayerInfo player = signInHive("h1");
        assertEquals("h1", player.providerInfoData.get(ProviderType.HIVE).providerUserId);
        // The player name stays Guest plus the id; the HIVE profile name goes only into the
        // upload.
        assertEquals("Guest" + player.playerId, AuthV4.getPlayerInfo().playerName);
        waitFor(() -> !uploads.isEmpty());
        JSONObject upload = uploads.get(0);
        assertEquals("HIVE", upload.optString("idp_id"));
        assertEquals("Nameh1", upload.optString("profile_name"));
        assertEquals(player.playerId, upload.optLong("player_id"));
        // The upload is authorized with the player token.
        assertEquals("tok-" + player.playerId, upload.optString("authorization"));

        signOut();
        Got<AuthV4.PlayerInfo> g = new Got<>();
        AuthV4.signIn(ProviderType.HIVE, (r, p) -> g.result = r);
        // Dismissing the HIVE page without a membership URL ends the sign-in with -6 and leaves no
        // player.
        closePage();
        waitFor(() -> g.result != null);
        assertEquals(-6, g.result.errorCode);
        assertNull(AuthV4.getPlayerInfo());
    }

    @Test
    public void signInPickerPage() {
        Got<AuthV4.PlayerInfo> closed = new Got<>();
        // Closing the picker ends with -6, while choosing GUEST on it signs the guest in.
        AuthV4.showSignIn((r, p) -> closed.result = r);
        closePage();
        waitFor(() -> closed.result != null);
        assertEquals(-6, closed.result.errorCode);

        Got<AuthV4.PlayerInfo> g = new Got<>();
        AuthV4.showSignIn((r, p) -> { g.value = p; g.result = r; });
        navigate("hive://signin?idp=GUEST");
        waitFor(() -> g.result != null);
        assertEquals(0, g.result.errorCode);
        assertEquals(guestId(), g.value.playerId);
    }

    @Test
    public void signOutAndConnectWhileSignedOut() {
        HiveTestSupport.signInGuest();
        assertEquals(0, signOut().errorCode);
        assertNull(AuthV4.getPlayerInfo());
        assertFalse(AuthV4.isAutoSignIn());
        // Sign-out empties the stored player JSON.
        assertEquals("", Property.getInstance().getValue("authv4.player_info_json"));

        Got<AuthV4.PlayerInfo> g = new Got<>();
        AuthV4.connect(ProviderType.HIVE, (r, p) -> g.result = r);
        waitFor(() -> g.result != null);
        // connect needs a signed-in player and fails with -9 without one.
        assertEquals(-9, g.result.errorCode);
    }

    @Test
    public void profilesAndProfilePage() {
        Got<Void> none = new Got<>();
        // Showing a profile before any sign-in fails with -1.
        AuthV4.showProfile(1, r -> none.result = r);
        waitFor(() -> none.result != null);
        assertEquals(-1, none.result.errorCode);

        long id = signInHive("p1").playerId;
        Got<ArrayList<AuthV4.ProfileInfo>> profiles = new Got<>();
        // Profiles come back for both ids in request order; 777 comes back as Guest777.
        AuthV4.getProfile(new ArrayList<>(List.of(id, 777L)), (r, list) -> { profiles.value = list; profiles.result = r; });
        waitFor(() -> profiles.result != null);
        assertEquals(0, profiles.result.errorCode);
        assertEquals(2, profiles.value.size());
        assertEquals("Guest777", profiles.value.get(1).playerName);

        // A HIVE player without a stored session fetches one before its own profile page.
        Property.getInstance().setValue("authv4.hive_session", "");
        Got<Void> shown = new Got<>();
        // With the session emptied, showProfile fetches sess-p1 and stores it before the page
        // opens; closing the page ends with 0.
        AuthV4.showProfile(id, r -> shown.result = r);
        closePage();
        waitFor(() -> shown.result != null);
        assertEquals(0, shown.result.errorCode);
        assertEquals("sess-p1", Property.getInstance().getValue("authv4.hive_session"));
    }

    @Test
    public void cafeInquiryTermsAndAdultPages() {
        HiveTestSupport.signInGuest();
        Got<Void> cafe = new Got<>();
        AuthV4.showCafe(r -> cafe.result = r);
        // The cafe, inquiry and terms pages end with 0 when dismissed, while the adult check waits
        // for its result URL.
        closePage();
        waitFor(() -> cafe.result != null);
        assertEquals(0, cafe.result.errorCode);

        Got<Void> inquiry = new Got<>();
        AuthV4.showInquiry(r -> inquiry.result = r);
        closePage();
        waitFor(() -> inquiry.result != null);
        assertEquals(0, inquiry.result.errorCode);

        Got<Void> terms = new Got<>();
        AuthV4.showTerms(r -> terms.result = r);
        closePage();
        waitFor(() -> terms.result != null);
        assertEquals(0, terms.result.errorCode);

        Got<Void> adult = new Got<>();
        AuthV4.showAdultConfirm(r -> adult.result = r);
        navigate("c2s://adultconfirm?result=success");
        waitFor(() -> adult.result != null);
        assertEquals(0, adult.result.errorCode);

        signOut();
        Got<Void> signedOut = new Got<>();
        AuthV4.showAdultConfirm(r -> signedOut.result = r);
        waitFor(() -> signedOut.result != null);
        // Without a signed-in player the adult check fails with -9.
        assertEquals(-9, signedOut.result.errorCode);
    }

    /**
     * maintenance selects checkMaintenance or checkBlacklist; with useUI the result is held back
     * until the alert's positive button is pressed.
     */
    static Got<ArrayList<AuthV4.AuthV4MaintenanceInfo>> check(boolean maintenance, boolean useUI) {
        Got<ArrayList<AuthV4.AuthV4MaintenanceInfo>> g = new Got<>();
        AuthV4.AuthV4MaintenanceListener l = (r, list) -> { g.value = list; g.result = r; };
        if (maintenance) AuthV4.checkMaintenance(useUI, l); else AuthV4.checkBlacklist(useUI, l);
        if (useUI) {
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            // No result may arrive while the alert is still open.
            assertNull(g.result);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitFor(() -> g.result != null);
        return g;
    }

    @Test
    public void maintenanceChecksWithAndWithoutUI() throws Exception {
        assertTrue(check(true, false).value.isEmpty());
        jobs.maintenance = new JSONArray().put(new JSONObject().put("title", "Down").put("message", "Back soon").put("action", 3));
        Got<ArrayList<AuthV4.AuthV4MaintenanceInfo>> quiet = check(true, false);
        assertEquals(0, quiet.result.errorCode);
        assertEquals("Down", quiet.value.get(0).title);
        assertEquals(AuthV4.AuthV4MaintenanceActionType.DONE, quiet.value.get(0).action);
        Got<ArrayList<AuthV4.AuthV4MaintenanceInfo>> shown = check(true, true);
        assertEquals(0, shown.result.errorCode);
        assertEquals("Back soon", shown.value.get(0).message);
    }

    @Test
    public void blacklistChecksWithAndWithoutUI() throws Exception {
        HiveTestSupport.signInGuest();
        Got<ArrayList<AuthV4.AuthV4MaintenanceInfo>> clear = check(false, false);
        assertEquals(0, clear.result.errorCode);
        assertTrue(clear.value.isEmpty());

        jobs.block = new JSONObject().put("block_category_title", "Blocked").put("block_msg", "No entry")
                .put("remaining_time_msg", "for good").put("block_category_action", 3);
        Got<ArrayList<AuthV4.AuthV4MaintenanceInfo>> quiet = check(false, false);
        assertEquals(0, quiet.result.errorCode);
        // The message joins block_msg and remaining_time_msg with a blank line, and remainingTime
        // comes back as -1.
        assertEquals("No entry\n\nfor good", quiet.value.get(0).message);
        assertEquals(-1, quiet.value.get(0).remainingTime);

        // With blockCode 2001 the check with UI ends with -12 but still returns the block info.
        jobs.blockCode = 2001;
        Got<ArrayList<AuthV4.AuthV4MaintenanceInfo>> shown = check(false, true);
        assertEquals(-12, shown.result.errorCode);
        assertEquals("Blocked", shown.value.get(0).title);
    }

    @Test
    public void emptyProfileReplyStillEndsSignIn() throws Exception {
        // An empty data array from get-player must not stop guest sign-in; the normal handler is
        // restored in finally.
        server.register(UrlKeys.PROFILE_API, "/v4/profile/get-player", r -> new StubServer.Reply("{\"result_code\":0,\"data\":[]}"));
        try {
            HiveTestSupport.Result in = HiveTestSupport.signInGuest();
            assertEquals(0, in.result.errorCode);
            assertEquals(guestId(), in.player.playerId);
        } finally {
            server.register(UrlKeys.PROFILE_API, "/v4/profile/get-player", AuthV4Endpoints::getPlayer);
        }
    }

    @Test
    public void resetWipesEverythingAndSignInNeedsSetup() {
        HiveTestSupport.signInGuest();
        String did = Property.getInstance().getValue("authv4.did");
        AuthV4.reset();
        // reset is asynchronous; isSetup turning false marks it done, after which sign-in fails
        // with -7 until setup runs again.
        waitFor(() -> !AuthV4Impl.getInstance().isSetup());
        assertNull(AuthV4.getPlayerInfo());
        assertFalse(AuthV4.isAutoSignIn());
        assertEquals(-7, HiveTestSupport.signInGuest().result.errorCode);

        HiveTestSupport.Result setup = HiveTestSupport.setupAuthV4();
        assertEquals(0, setup.result.errorCode);
        // Reset drops the device id, so the next setup reports a different one.
        assertFalse(did.equals(setup.did));
    }
}
