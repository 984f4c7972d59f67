/*
 * Robolectric tests that drive SocialHive's static calls against the endpoints that
 * SocialEndpoints registers, checking both the ResultAPI each callback reports and what the server
 * recorded. Each test starts from signedInToHive, which initializes auth v1 and accepts the terms
 * page if one is launched, and which logs in as ME only while myVid is still null. The static
 * helpers profiles, friends and send turn the listener-style API into blocking calls. Each of them
 * fills a Got from the callback and then polls with waitFor, so a test reads top to bottom. The
 * social and myVid fields are static, so registration and login are kept between tests and reused.
 */
package com.galvivo;

import static com.galvivo.AuthV1Support.done;
import static com.galvivo.HiveTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.galvivo.HiveTestSupport.Got;
import com.galvivo.SocialHive.FriendType;
import com.galvivo.SocialHive.HiveDialogType;
import com.galvivo.SocialHive.HiveRelationRoute;
import com.galvivo.SocialHive.MessageContent;
import com.galvivo.SocialHive.ProfileHive;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.base.UrlManager.UrlKeys;
import com.galvivo.impl.SocialHiveImpl;
import com.galvivo.impl.auth.UserAgreeDialog;
import com.galvivo.stubserver.SocialEndpoints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialHiveTest {
    /**
     * Hive uid that hiveLogin signs in as, and that the profile and message assertions expect the
     * server to return.
     */
    static final String ME = "7001";
    static SocialEndpoints social;
    static String myVid;
    HiveTestSupport.HostActivity activity;

    /** Auth v1 initialized (terms accepted the first time) and, once per run, signed in to Hive as ME. */
    @Before
    public void signedInToHive() throws Exception {
        activity = AuthV1Support.start();
        // Because of this null check, later tests reuse the same endpoints and their accumulated
        // messages, which is why message checks read the last entry instead of a fixed index.
        if (social == null) social = SocialEndpoints.register(HiveTestSupport.server, AuthV1Support.auth);
        AuthV1Support.Res init = AuthV1Support.initialize();
        // One-slot array so the polling lambda can keep the intent it found.
        Intent[] terms = new Intent[1];
        // Waits until initialize either finishes or starts an activity. The || short-circuits, so
        // once init.result is set no further activity is polled, and terms[0] stays null on runs
        // where no terms page is shown.
        waitFor(() -> init.result != null
                || (terms[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (terms[0] != null) {
            Activity page = Robolectric.buildActivity(UserAgreeDialog.class, terms[0]).setup().get();
            // Loading the agree URL in the page's WebView plays the user's acceptance, after which
            // initialize can complete and done waits for its result.
            AuthV1Support.navigate(AuthV1Support.webView(page.getWindow().getDecorView()), "c2s://activeuser/agree?terms=1");
            done(init);
        }
        // Checked on both paths, with or without a terms page.
        assertEquals(0, init.result.errorCode);
        if (myVid == null) {
            AuthV1Support.Res login = AuthV1Support.login(Auth.LoginType.ACCOUNT);
            // The login request is started first, and hiveLogin then answers it as ME before done
            // waits for the result.
            AuthV1Support.hiveLogin(null, ME);
            done(login);
            assertEquals(login.result.toString(), Auth.LoginType.ACCOUNT, login.type);
            myVid = login.current.vid;
        }
    }

    /**
     * The listener stores both the list and the result. Polling stops on the result alone, so a
     * failed call returns a Got whose value may be null.
     */
    static Got<List<ProfileHive>> profiles(java.util.function.Consumer<SocialHive.ProfileListener> call) {
        Got<List<ProfileHive>> g = new Got<>();
        call.accept((r, p) -> { g.value = p; g.result = r; });
        waitFor(() -> g.result != null);
        return g;
    }

    static Got<List<ProfileHive>> friends(FriendType type) {
        return profiles(l -> SocialHive.getFriends(type, l));
    }

    /**
     * The invite flag picks sendInvitationMessage or sendMessage. Both report only a ResultAPI,
     * which is returned once it arrives.
     */
    static ResultAPI send(MessageContent m, boolean invite) {
        Got<Void> g = new Got<>();
        if (invite) SocialHive.sendInvitationMessage(m, r -> g.result = r);
        else SocialHive.sendMessage(m, r -> g.result = r);
        waitFor(() -> g.result != null);
        return g.result;
    }

    /**
     * Linear search by uid that returns null when no entry matches.
     */
    static ProfileHive byUid(List<ProfileHive> list, String uid) {
        for (ProfileHive p : list) if (uid.equals(p.uid)) return p;
        return null;
    }

    @Test
    public void myProfileIsReadAndChangedWithTheWebCookies() {
        // Besides the profile fields, this checks that the request carried did from the auth.did
        // property, hub_ck1 and the app id in its cookie, as recorded by social.lastCookie.
        Got<List<ProfileHive>> me = profiles(SocialHive::getMyProfile);
        assertEquals(me.result.toString(), 0, me.result.errorCode);
        ProfileHive p = me.value.get(0);
        assertEquals(ME, p.uid);
        assertEquals(myVid, p.vid);
        assertEquals("Hive " + ME, p.userName);
        String cookie = social.lastCookie;
        assertTrue(cookie, cookie.contains("did=" + Property.getInstance().getValue("auth.did")));
        assertTrue(cookie, cookie.contains("hub_ck1=") && cookie.contains("appid=" + Configuration.getAppId()));

        Got<List<ProfileHive>> set = profiles(l -> SocialHive.setMyProfile("gone fishing", l));
        assertEquals(0, set.result.errorCode);
        assertEquals("gone fishing", profiles(SocialHive::getMyProfile).value.get(0).comment);
        // An empty comment is expected to fail with -1 rather than clear the field.
        assertEquals(-1, profiles(l -> SocialHive.setMyProfile("", l)).result.errorCode);
    }

    @Test
    public void friendsOfEachTypeComeWithTheirVids() {
        // ALL_GAME holds two friends. IN_GAME keeps only the one whose gameFriend flag is true,
        // and OUT_GAME only the other.
        Got<List<ProfileHive>> all = friends(FriendType.ALL_GAME);
        assertEquals(0, all.result.errorCode);
        assertEquals(2, all.value.size());
        ProfileHive alice = byUid(all.value, "2001");
        ProfileHive bob = byUid(all.value, "2002");
        assertEquals("a2001", alice.vid);
        assertEquals(HiveRelationRoute.HIVE, alice.relationRoute);
        assertTrue(alice.gameFriend);
        assertEquals("0", bob.vid);
        assertEquals(HiveRelationRoute.FACEBOOK, bob.relationRoute);
        assertFalse(bob.gameFriend);

        Got<List<ProfileHive>> in = friends(FriendType.IN_GAME);
        assertEquals(1, in.value.size());
        assertEquals("a2001", in.value.get(0).vid);
        assertTrue(in.value.get(0).gameFriend);
        Got<List<ProfileHive>> out = friends(FriendType.OUT_GAME);
        assertEquals(1, out.value.size());
        assertEquals("Bob", out.value.get(0).userName);
        assertFalse(out.value.get(0).gameFriend);
    }

    @Test
    public void profilesByVidKeepUnknownVidsAsPlaceholders() {
        // Results keep the request order. The unknown vid still yields an entry that holds that
        // vid with a null uid, and an empty vid array fails with -1.
        Got<List<ProfileHive>> got = profiles(l -> SocialHive.getProfiles(new String[] {"a2001", "nobody"}, l));
        assertEquals(0, got.result.errorCode);
        assertEquals(2, got.value.size());
        assertEquals("2001", got.value.get(0).uid);
        assertEquals("a2001", got.value.get(0).vid);
        assertEquals("Alice", got.value.get(0).userName);
        assertEquals("nobody", got.value.get(1).vid);
        assertNull(got.value.get(1).uid);
        assertEquals(-1, profiles(l -> SocialHive.getProfiles(new String[0], l)).result.errorCode);
    }

    @Test
    public void messageInvitationAndBadge() throws Exception {
        MessageContent m = new MessageContent("a2001," + myVid, null, "hi", "http://img", "http://thumb", true);
        assertEquals(0, send(m, false).errorCode);
        JSONObject sent = social.messages.get(social.messages.size() - 1);
        List<String> to = new ArrayList<>(Arrays.asList(sent.getString("uid").split(",")));
        to.sort(null);
        assertEquals(Arrays.asList("2001", ME), to);
        assertEquals("hi", sent.getString("text"));
        assertTrue(sent.getBoolean("push"));
        assertFalse(sent.getBoolean("invite"));

        Got<SocialHive.SocialBadge> badge = new Got<>();
        SocialHive.getBadgeInfo((r, b) -> { badge.value = b; badge.result = r; });
        waitFor(() -> badge.result != null);
        assertEquals(0, badge.result.errorCode);
        // After one message to a list that includes ME, the badge count is expected to be 1.
        assertEquals(1, badge.value.messageCount);

        // The invitation is addressed by uid "2002" in the second argument rather than by vid. The
        // INVITED list afterwards holds that uid.
        assertEquals(0, send(new MessageContent(null, "2002", "join us", null, null, false), true).errorCode);
        assertTrue(social.messages.get(social.messages.size() - 1).getBoolean("invite"));
        Got<List<ProfileHive>> invited = friends(FriendType.INVITED);
        assertEquals(0, invited.result.errorCode);
        assertEquals("2002", invited.value.get(0).uid);

        // Three rejected sends: an empty MessageContent, an invitation with no recipient, and an
        // unknown uid. The last one also checks that social.messages did not grow.
        assertEquals(-1, send(new MessageContent(), false).errorCode);
        assertEquals(-1, send(new MessageContent(null, null, "x", null, null, null), true).errorCode);
        int before = social.messages.size();
        assertEquals(-1, send(new MessageContent(null, "9999", "x", null, null, null), false).errorCode);
        assertEquals(before, social.messages.size());
    }

    @Test
    public void hiveDialogsOfEachTypeOpenTheirPageAndReportTheClose() {
        String web = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_WEB_CN);
        String friendWeb = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_FRIEND_WEB);
        // Each row holds a dialog type, an optional vid and the expected URL. The vid a2001
        // becomes uid 2001 in the path, and a null vid gives the bare section path.
        Object[][] cases = {
                {HiveDialogType.HOME, null, web + "/home"}, {HiveDialogType.GAME, null, web + "/game"},
                {HiveDialogType.CAFE, null, web + "/cafe"}, {HiveDialogType.INQUIRY, null, web + "/inquiry"},
                {HiveDialogType.USER, "a2001", web + "/profile/2001"}, {HiveDialogType.USER, null, web + "/profile"},
                {HiveDialogType.MESSAGE, "a2001", friendWeb + "/message/view/2001"},
                {HiveDialogType.MESSAGE, null, friendWeb + "/message"}};
        for (Object[] c : cases) {
            // The latest dialog is kept so newDialog can wait for one that differs from it.
            Dialog previous = ShadowDialog.getLatestDialog();
            Got<Void> closed = new Got<>();
            SocialHive.showHiveDialog((HiveDialogType) c[0], (String) c[1], r -> closed.result = r);
            Dialog dialog = AuthV1Support.newDialog(previous);
            WebView page = AuthV1Support.webView(dialog.getWindow().getDecorView());
            assertEquals(c[2], shadowOf(page).getLastLoadedUrl());
            AuthV1Support.navigate(page, "hive://close");
            waitFor(() -> closed.result != null);
            assertEquals(0, closed.result.errorCode);
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void activityAndPermissionResultsReachTheirRequestOnce() {
        List<String> got = new ArrayList<>();
        // Three requests are registered: an activity request that started (4242), one whose
        // Request returned false (4244), and a permission request (4243).
        SocialHiveImpl.ActivityRequestManager.sendRequest(new SocialHiveImpl.ActivityResult() {
            public boolean Request() { return true; }
            public int RequestCode() { return 4242; }
            public void onActivityResult(int code, int res, Intent data) { got.add("result " + res); }
        });
        SocialHiveImpl.ActivityRequestManager.sendRequest(new SocialHiveImpl.ActivityResult() {
            public boolean Request() { return false; }
            public int RequestCode() { return 4244; }
            public void onActivityResult(int code, int res, Intent data) { got.add("not started"); }
        });
        SocialHiveImpl.ActivityRequestManager.sendRequest(new SocialHiveImpl.PermissionsResult() {
            public boolean Request() { return true; }
            public int RequestCode() { return 4243; }
            public void onRequestPermissionsResult(int code, String[] p, int[] g) { got.add("permission " + p[0]); }
        });
        // The expected list shows the rules. 4243 and 4244 get nothing through onActivityResult,
        // and only the first 4242 activity result is delivered. The permission result for 4242 is
        // ignored, and only the first permission result for 4243 arrives, so each request is
        // answered once.
        HiveActivity.onActivityResult(activity, 4243, Activity.RESULT_OK, null);
        HiveActivity.onActivityResult(activity, 4244, Activity.RESULT_OK, null);
        HiveActivity.onActivityResult(activity, 4242, Activity.RESULT_OK, null);
        HiveActivity.onActivityResult(activity, 4242, Activity.RESULT_CANCELED, null);
        HiveActivity.onRequestPermissionsResult(activity, 4242, new String[] {"a"}, new int[] {0});
        HiveActivity.onRequestPermissionsResult(activity, 4243, new String[] {"b"}, new int[] {0});
        HiveActivity.onRequestPermissionsResult(activity, 4243, new String[] {"c"}, new int[] {0});
        assertEquals(Arrays.asList("result " + Activity.RESULT_OK, "permission b"), got);
    }

    @Test
    public void aRequestTheServerCannotTieToAHiveUserFails() {
        // Without cookies the server cannot match a Hive user. Each call then reports its own
        // code: -99 with a null list, -8, and -1 with a message.
        CookieManager.getInstance().removeAllCookies(null);
        Got<List<ProfileHive>> me = profiles(SocialHive::getMyProfile);
        assertEquals(-99, me.result.errorCode);
        assertNull(me.value);
        assertEquals(-8, profiles(l -> SocialHive.setMyProfile("x", l)).result.errorCode);
        Got<List<ProfileHive>> friends = friends(FriendType.ALL_GAME);
        assertEquals(-1, friends.result.errorCode);
        assertEquals("not signed in to Hive", friends.result.errorMessage);
    }

    @Test
    public void anEmptyReplyIsAFailure() {
        // Empty bodies make both sending and the badge fail with -1. The finally block resets the
        // switch because social is shared with later tests.
        social.emptyReplies = true;
        try {
            assertEquals(-1, send(new MessageContent(null, "2001", "x", null, null, null), false).errorCode);
            Got<SocialHive.SocialBadge> badge = new Got<>();
            SocialHive.getBadgeInfo((r, b) -> { badge.value = b; badge.result = r; });
            waitFor(() -> badge.result != null);
            assertEquals(-1, badge.result.errorCode);
            assertNull(badge.value);
        } finally {
            social.emptyReplies = false;
        }
    }
}
