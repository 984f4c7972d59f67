/*
 * Tests AuthV4 sign-in, connect, disconnect, conflict handling, provider checks and friend lookup
 * for the Facebook and Google providers. A provider screen is simulated by waiting for the
 * activity started for result with that provider's action, then calling
 * HiveActivity.onActivityResult with a result intent that carries the account id. The shared
 * AuthV4JobEndpoints object records player links under keys such as FACEBOOK:fb-s1, and a profile
 * upload handler collects request bodies in uploads. Each test starts from a fresh setup with no
 * signed-in player and signs out again afterwards.
 */
package com.galvivo;

import static com.galvivo.AuthV4Test.navigate;
import static com.galvivo.AuthV4Test.signOut;
import static com.galvivo.HiveTestSupport.server;
import static com.galvivo.HiveTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.galvivo.AuthV4.PlayerInfo;
import com.galvivo.AuthV4.ProviderType;
import com.galvivo.AuthV4Test.Got;
import com.galvivo.base.UrlManager.UrlKeys;
import com.galvivo.stubserver.AuthV4JobEndpoints;
import com.galvivo.stubserver.StubServer;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** AuthV4 jobs through the Facebook and Google stand-ins: sign-in, connect, conflicts, checks, friends. */
@RunWith(RobolectricTestRunner.class)
public class AuthV4ProviderTest {
    /**
     * Registered on the first test only and reused by the rest; its links map keys like
     * GOOGLE:g-s1 to player ids.
     */
    static AuthV4JobEndpoints jobs;
    /**
     * Copy-on-write so that additions from the upload handler are safe while the test thread polls
     * the list.
     */
    static final List<JSONObject> uploads = new CopyOnWriteArrayList<>();
    Activity activity;

    @Before
    public void fresh() throws Exception {
        // The returned host activity is what started() inspects for launched provider screens.
        activity = HiveTestSupport.start();
        if (jobs == null) {
            jobs = AuthV4JobEndpoints.register(server);
            server.register(UrlKeys.PROFILE_API, "/v4/profile/upload", r -> {
                uploads.add(r.json);
                return new StubServer.Reply("{\"result_code\":0}");
            });
        }
        // Setup must succeed before any sign-in; signOut then clears a player left by an earlier
        // test, and uploads is emptied so each test sees only its own.
        assertEquals(0, HiveTestSupport.setupAuthV4().result.errorCode);
        signOut();
        uploads.clear();
    }

    @After
    public void end() {
        signOut();
    }

    /** The request code of the next activity started for result with this action. */
    int started(String action) {
        // code stays -1 until an intent with the wanted action turns up;
        // getNextStartedActivityForResult consumes each intent, so ones with other actions are
        // passed over.
        int[] code = {-1};
        waitFor(() -> {
            ShadowActivity.IntentForResult s = shadowOf(activity).getNextStartedActivityForResult();
            if (s != null && action.equals(s.intent.getAction())) code[0] = s.requestCode;
            return code[0] >= 0;
        });
        return code[0];
    }

    /** Acts as the Google sign-in screen: signs in account id, or cancels when id is null. */
    void google(String id) {
        // A null intent answers as a cancel, which the tests expect to end with -8, while the
        // Facebook cancel uses RESULT_CANCELED.
        HiveActivity.onActivityResult(activity, started(GoogleSignInApi.ACTION_SIGN_IN), Activity.RESULT_OK,
                id == null ? null : new Intent().putExtra("id", id));
    }

    /** Acts as the Facebook login screen. */
    void facebook(int resultCode, String id, String friends) {
        // friends is a comma-separated account id list, or null for none.
        HiveActivity.onActivityResult(activity, started(LoginManager.ACTION_LOGIN), resultCode,
                new Intent().putExtra("user_id", id).putExtra("friends", friends));
    }

    static Got<PlayerInfo> signIn(ProviderType type) {
        Got<PlayerInfo> g = new Got<>();
        // value is set before result, so once waitFor sees a result the value is already there.
        AuthV4.signIn(type, (r, p) -> { g.value = p; g.result = r; });
        return g;
    }

    static Got<PlayerInfo> connect(ProviderType type) {
        Got<PlayerInfo> g = new Got<>();
        AuthV4.connect(type, (r, p) -> { g.value = p; g.result = r; });
        return g;
    }

    /**
     * Waits only for result, since value may stay null.
     */
    static <T> Got<T> done(Got<T> g) {
        waitFor(() -> g.result != null);
        return g;
    }

    long signInGoogle(String id) {
        Got<PlayerInfo> g = signIn(ProviderType.GOOGLE);
        google(id);
        assertEquals(0, done(g).result.errorCode);
        // Returns the new player's id, which callers compare with links and tokens.
        return g.value.playerId;
    }

    long signInFacebook(String id, String friends) {
        Got<PlayerInfo> g = signIn(ProviderType.FACEBOOK);
        facebook(Activity.RESULT_OK, id, friends);
        assertEquals(0, done(g).result.errorCode);
        return g.value.playerId;
    }

    @Test
    public void facebookSignInUploadsProfileAndSignOutLogsOut() {
        Got<PlayerInfo> cancelled = signIn(ProviderType.FACEBOOK);
        facebook(Activity.RESULT_CANCELED, null, null);
        // A cancelled Facebook screen ends with -6.
        assertEquals(-6, done(cancelled).result.errorCode);

        long id = signInFacebook("fb-s1", null);
        assertEquals("fb-s1", AuthV4.getPlayerInfo().providerInfoData.get(ProviderType.FACEBOOK).providerUserId);
        // The link key is the provider name, a colon, then the account id.
        assertEquals(id, (long) jobs.links.get("FACEBOOK:fb-s1"));
        waitFor(() -> !uploads.isEmpty());
        assertEquals("FACEBOOK", uploads.get(0).optString("idp_id"));
        assertEquals("Facebook User", uploads.get(0).optString("profile_name"));

        assertEquals(0, signOut().errorCode);
        // Sign-out also clears the Facebook access token.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void googleSignInAndCancelledSignIn() {
        Got<PlayerInfo> cancelled = signIn(ProviderType.GOOGLE);
        google(null);
        assertEquals(-8, done(cancelled).result.errorCode);
        assertNull(AuthV4.getPlayerInfo());

        long id = signInGoogle("g-s1");
        assertEquals("g-s1", AuthV4.getPlayerInfo().providerInfoData.get(ProviderType.GOOGLE).providerUserId);
        // The player token is "tok-" plus the player id.
        assertEquals("tok-" + id, AuthV4.getPlayerInfo().playerToken);
        waitFor(() -> !uploads.isEmpty());
        assertEquals("GOOGLE", uploads.get(0).optString("idp_id"));
    }

    @Test
    public void connectAndDisconnectFacebook() {
        long guest = HiveTestSupport.signInGuest().player.playerId;
        Got<PlayerInfo> c = connect(ProviderType.FACEBOOK);
        facebook(Activity.RESULT_OK, "fb-c1", null);
        assertEquals(0, done(c).result.errorCode);
        // connect reports success without a PlayerInfo; the connected account appears on the
        // current player instead.
        assertNull(c.value);
        assertEquals("fb-c1", AuthV4.getPlayerInfo().providerInfoData.get(ProviderType.FACEBOOK).providerUserId);
        assertEquals(guest, (long) jobs.links.get("FACEBOOK:fb-c1"));
        // A second connect of an already connected provider fails with -1.
        assertEquals(-1, done(connect(ProviderType.FACEBOOK)).result.errorCode);

        Got<Void> d = new Got<>();
        AuthV4.disconnect(ProviderType.FACEBOOK, r -> d.result = r);
        assertEquals(0, done(d).result.errorCode);
        assertNull(AuthV4.getPlayerInfo().providerInfoData.get(ProviderType.FACEBOOK));
        // Disconnect removes the link at the endpoints and clears the Facebook token.
        assertNull(jobs.links.get("FACEBOOK:fb-c1"));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    /** Signs the guest in and connects GOOGLE account id, which another player already has. */
    PlayerInfo conflictOnConnect(String id) {
        // A separate player takes the Google account first; after sign-out the guest connects it,
        // and the -11 result carries that other player in value.
        long other = signInGoogle(id);
        signOut();
        HiveTestSupport.signInGuest();
        Got<PlayerInfo> c = connect(ProviderType.GOOGLE);
        google(id);
        assertEquals(-11, done(c).result.errorCode);
        assertEquals(other, c.value.playerId);
        assertEquals(id, c.value.providerInfoData.get(ProviderType.GOOGLE).providerUserId);
        return c.value;
    }

    @Test
    public void conflictSettledBySelectingEitherPlayer() {
        conflictOnConnect("g-k1");
        long guest = AuthV4.getPlayerInfo().playerId;
        Got<PlayerInfo> bind = new Got<>();
        // Selecting the current guest keeps it and binds g-k1 to it, moving the link away from the
        // other player.
        AuthV4.selectConflict(guest, (r, p) -> { bind.value = p; bind.result = r; });
        assertEquals(0, done(bind).result.errorCode);
        assertEquals(guest, bind.value.playerId);
        assertEquals("g-k1", bind.value.providerInfoData.get(ProviderType.GOOGLE).providerUserId);
        assertEquals(guest, (long) jobs.links.get("GOOGLE:g-k1"));

        signOut();
        long other = conflictOnConnect("g-k2").playerId;
        Got<PlayerInfo> sw = new Got<>();
        // Selecting the other player switches to it; this path opens the Google screen again, so
        // google() must answer before the result arrives.
        AuthV4.selectConflict(other, (r, p) -> { sw.value = p; sw.result = r; });
        google("g-k2");
        assertEquals(0, done(sw).result.errorCode);
        assertEquals(other, sw.value.playerId);
        assertEquals(other, AuthV4.getPlayerInfo().playerId);
    }

    @Test
    public void conflictDroppedOrChosenOnPage() {
        conflictOnConnect("g-r1");
        long guest = AuthV4.getPlayerInfo().playerId;
        Got<Void> dropped = new Got<>();
        // resolveConflict drops the pending conflict without linking, so a later selectConflict
        // has nothing to settle and fails with -1.
        AuthV4.resolveConflict(r -> dropped.result = r);
        assertEquals(0, done(dropped).result.errorCode);
        assertNull(AuthV4.getPlayerInfo().providerInfoData.get(ProviderType.GOOGLE));
        Got<PlayerInfo> again = new Got<>();
        AuthV4.selectConflict(guest, (r, p) -> again.result = r);
        assertEquals(-1, done(again).result.errorCode);

        Got<PlayerInfo> c = connect(ProviderType.GOOGLE);
        google("g-r1");
        PlayerInfo conflict = done(c).value;
        // These two maps describe the players the selection page is built from.
        Map<String, Object> mine = new HashMap<>(Map.of("player_id", guest, "name", "me"));
        Map<String, Object> theirs = new HashMap<>(Map.of("player_id", conflict.playerId, "name", "them"));
        Got<PlayerInfo> cancel = new Got<>();
        AuthV4.showConflictSelection(mine, theirs, (r, p) -> cancel.result = r);
        // A cancel action on the page ends with -6.
        navigate("hive://selectidp?action=cancel");
        assertEquals(-6, done(cancel).result.errorCode);

        c = connect(ProviderType.GOOGLE);
        google("g-r1");
        done(c);
        Got<PlayerInfo> chosen = new Got<>();
        AuthV4.showConflictSelection(mine, theirs, (r, p) -> { chosen.value = p; chosen.result = r; });
        // Choosing the guest's id on the page binds g-r1 to the guest.
        navigate("hive://selectidp?action=success&playerid=" + guest);
        assertEquals(0, done(chosen).result.errorCode);
        assertEquals("g-r1", chosen.value.providerInfoData.get(ProviderType.GOOGLE).providerUserId);
        assertEquals(guest, (long) jobs.links.get("GOOGLE:g-r1"));
    }

    @Test
    public void checkProviderReadsTheDeviceAccountOnly() {
        Got<AuthV4.ProviderInfo> g = new Got<>();
        // checkProvider only reads the device account: no player is signed in afterwards and no
        // link is made.
        AuthV4.checkProvider(ProviderType.GOOGLE, (r, info) -> { g.value = info; g.result = r; });
        google("g-p1");
        assertEquals(0, done(g).result.errorCode);
        assertEquals(ProviderType.GOOGLE, g.value.providerType);
        assertEquals("g-p1", g.value.providerUserId);
        assertNull(AuthV4.getPlayerInfo());
        assertNull(jobs.links.get("GOOGLE:g-p1"));

        Got<AuthV4.ProviderInfo> guest = new Got<>();
        AuthV4.checkProvider(ProviderType.GUEST, (r, info) -> guest.result = r);
        // Checking GUEST fails with -1.
        assertEquals(-1, done(guest).result.errorCode);
    }

    @Test
    public void providerChangedListenerHearsNewDeviceAccount() {
        signInGoogle("g-d1");
        Got<AuthV4.ProviderInfo> changed = new Got<>();
        AuthV4.setProviderChangedListener((r, info) -> { changed.value = info; changed.result = r; });
        // After onStop and onStart, the Google screen answering with g-d2 is reported to the
        // changed listener.
        HiveActivity.onStop(activity);
        HiveActivity.onStart(activity);
        google("g-d2");
        assertEquals(0, done(changed).result.errorCode);
        assertEquals(ProviderType.GOOGLE, changed.value.providerType);
        assertEquals("g-d2", changed.value.providerUserId);
    }

    @Test
    public void facebookFriendsMappedToPlayerIds() {
        long friend = signInFacebook("fb-f2", null);
        signOut();
        // Of the two friends only fb-f2 has a player, so the result maps just that account to its
        // player id.
        signInFacebook("fb-f1", "fb-f2,fb-f3");
        Got<Map<String, Long>> g = new Got<>();
        AuthV4.getProviderFriendsList(ProviderType.FACEBOOK, (r, type, ids) -> { g.value = ids; g.result = r; });
        assertEquals(0, done(g).result.errorCode);
        assertEquals(Map.of("fb-f2", friend), g.value);

        Got<Map<String, Long>> google = new Got<>();
        AuthV4.getProviderFriendsList(ProviderType.GOOGLE, (r, type, ids) -> { google.value = ids; google.result = r; });
        // A Google friend list ends with -2 and no map.
        assertEquals(-2, done(google).result.errorCode);
        assertNull(google.value);
    }

    @Test
    public void unsupportedProvidersAnswerNotSupported() {
        // Each of these providers fails sign-in with -2 without opening a screen, so done()
        // returns without interaction.
        for (ProviderType type : new ProviderType[] {ProviderType.QQ, ProviderType.WEIBO, ProviderType.VK,
                ProviderType.WECHAT, ProviderType.APPLE}) {
            Got<PlayerInfo> g = done(signIn(type));
            assertEquals(type + " " + g.result, -2, g.result.errorCode);
            assertNull(g.value);
        }
        HiveTestSupport.signInGuest();
        // Connecting an unsupported provider also fails with -2 and leaves the guest with no
        // providers.
        assertEquals(-2, done(connect(ProviderType.QQ)).result.errorCode);
        assertTrue(AuthV4.getPlayerInfo().providerInfoData.isEmpty());
    }
}
