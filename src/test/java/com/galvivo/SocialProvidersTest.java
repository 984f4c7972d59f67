/*
 * Robolectric tests of SocialHive before auth initialization and of SocialFacebook, SocialGoogle
 * and ProviderGoogle. Calls that need a user screen start an activity for result on the host
 * activity. The answer helper waits for that intent, checks its action and feeds back a result
 * code and extras as the user would, and done then waits for the listener. @Before starts the host
 * activity and logs Facebook out, so each test begins signed out of Facebook. The extras passed to
 * answer carry the ids and names that the tests then expect in the returned profiles.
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
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.galvivo.HiveTestSupport.Got;
import com.galvivo.SocialFacebook.ProfileFacebook;
import com.galvivo.SocialFacebook.SocialFacebookMessage;
import com.galvivo.SocialFacebook.SocialFacebookPostContents;
import com.galvivo.base.Property;
import com.galvivo.impl.SocialGoogleImpl;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.games.Games;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** SocialFacebook, SocialGoogle and ProviderGoogle through the Facebook and Google Play services stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SocialProvidersTest {
    HiveTestSupport.HostActivity activity;

    @Before
    public void start() throws Exception {
        activity = HiveTestSupport.start();
        // Logging out first means every Facebook call below must pass through the login screen
        // before its own step.
        LoginManager.getInstance().logOut();
    }

    /** Waits for the screen the SDK starts for result with this action and answers it as the user would. */
    void answer(String action, int resultCode, Intent data) throws Exception {
        // One-slot array so the polling lambda can keep the intent it found.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult removes the intent it returns, so two answer calls in a
        // row wait for two separate screens.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(action, started[0].intent.getAction());
        // SocialGoogle keeps its request for the result only after its "connect" thread has started the screen.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "connect".equals(t.getName())));
        // Sending the result against the captured intent lets the shadow match it to the request
        // code the SDK used.
        shadowOf(activity).receiveResult(started[0].intent, resultCode, data);
    }

    void facebookLogin(int resultCode, Intent data) throws Exception {
        answer(LoginManager.ACTION_LOGIN, resultCode, data);
    }

    /**
     * Waits on the result, then returns the value, which is null when the call failed.
     */
    static <T> T done(Got<T> g) {
        waitFor(() -> g.result != null);
        return g.value;
    }

    @Test
    public void socialHiveBeforeAuthInitializeAnswersMinus7() {
        Got<Object> g = new Got<>();
        SocialHive.getMyProfile((r, p) -> g.result = r);
        assertEquals(-7, g.result.errorCode);
        g.result = null;
        SocialHive.getFriends(SocialHive.FriendType.IN_GAME, (r, p) -> g.result = r);
        assertEquals(-7, g.result.errorCode);
        g.result = null;
        SocialHive.showHiveDialog(SocialHive.HiveDialogType.HOME, null, r -> g.result = r);
        assertEquals(-7, g.result.errorCode);
    }

    /** A sandbox of its own (other instrumentation), where nothing but the @Before activity has run yet. */
    @Test
    @Config(instrumentedPackages = "com.facebook")
    public void activityCreateSetsTheFacebookSdkUp() {
        // Nothing is called here, so this only checks that the @Before activity setup initialized
        // the Facebook SDK.
        assertTrue(FacebookSdk.isInitialized());
    }

    @Test
    public void facebookProfileSignsInFirst() throws Exception {
        assertFalse(SocialFacebook.isLogin());
        Got<List<ProfileFacebook>> g = new Got<>();
        SocialFacebook.getMyProfile((r, p) -> { g.value = p; g.result = r; });
        // The profile request first opens the login screen. The uid and name asserted below come
        // from these result extras.
        facebookLogin(Activity.RESULT_OK, new Intent().putExtra("user_id", "fb42").putExtra("name", "Kim"));
        List<ProfileFacebook> me = done(g);
        assertEquals(0, g.result.errorCode);
        assertEquals(1, me.size());
        assertEquals("fb42", me.get(0).uid);
        assertEquals("Kim", me.get(0).username);
        assertEquals("ko", me.get(0).language);
        assertEquals("KR", me.get(0).country);
        assertTrue(SocialFacebook.isLogin());
    }

    @Test
    public void facebookFriends() throws Exception {
        Got<List<ProfileFacebook>> g = new Got<>();
        SocialFacebook.getFriends((r, p) -> { g.value = p; g.result = r; });
        facebookLogin(Activity.RESULT_OK, new Intent().putExtra("friends", "fb1,fb2"));
        List<ProfileFacebook> friends = done(g);
        assertEquals(0, g.result.errorCode);
        assertEquals("fb1", friends.get(0).uid);
        assertEquals("fb2", friends.get(1).uid);
    }

    @Test
    public void facebookMessageInvitationAndPost() throws Exception {
        SocialFacebookMessage message = new SocialFacebookMessage();
        message.message = "come play";
        message.recipients = new String[] {"fb1"};
        Got<Void> sent = new Got<>();
        SocialFacebook.sendMessageFacebook(message, r -> sent.result = r);
        // Sending a message needs two screens in order: login, then the game-request screen.
        facebookLogin(Activity.RESULT_OK, null);
        answer("com.facebook.share.GAME_REQUEST", Activity.RESULT_OK, null);
        done(sent);
        assertEquals(0, sent.result.errorCode);

        Got<List<String>> invited = new Got<>();
        // Login already happened earlier in this test, so the invitation needs only the
        // game-request screen.
        SocialFacebook.showInvitationDialog(new SocialFacebookMessage(), (r, to) -> { invited.value = to; invited.result = r; });
        answer("com.facebook.share.GAME_REQUEST", Activity.RESULT_OK, null);
        assertNotNull(done(invited));
        assertEquals(0, invited.result.errorCode);

        SocialFacebookPostContents post = new SocialFacebookPostContents();
        post.contentURL = "http://127.0.0.1/game";
        post.imageURL = "http://127.0.0.1/img.png";
        Got<Void> posted = new Got<>();
        SocialFacebook.postFacebook(post, r -> posted.result = r);
        answer("com.facebook.share.SHARE", Activity.RESULT_OK, null);
        done(posted);
        assertEquals(0, posted.result.errorCode);
        // A successful share is also expected to carry a non-empty message.
        assertFalse(posted.result.errorMessage.isEmpty());
    }

    @Test
    public void facebookCancelledOrFailedStepsAnswerTheirCodes() throws Exception {
        Got<List<ProfileFacebook>> profile = new Got<>();
        SocialFacebook.getMyProfile((r, p) -> { profile.value = p; profile.result = r; });
        // A cancelled login gives -6 with a null list.
        facebookLogin(Activity.RESULT_CANCELED, null);
        assertNull(done(profile));
        assertEquals(-6, profile.result.errorCode);

        Got<List<ProfileFacebook>> friends = new Got<>();
        SocialFacebook.getFriends((r, p) -> friends.result = r);
        // RESULT_FIRST_USER is neither OK nor cancel. It yields -99 and leaves Facebook logged
        // out, so the next call logs in again.
        facebookLogin(Activity.RESULT_FIRST_USER, null);
        done(friends);
        assertEquals(-99, friends.result.errorCode);
        assertFalse(SocialFacebook.isLogin());

        Got<Void> sent = new Got<>();
        SocialFacebook.sendMessageFacebook(new SocialFacebookMessage(), r -> sent.result = r);
        facebookLogin(Activity.RESULT_OK, null);
        // Login succeeds here, but cancelling the game-request screen still fails the send with
        // -6.
        answer("com.facebook.share.GAME_REQUEST", Activity.RESULT_CANCELED, null);
        done(sent);
        assertEquals(-6, sent.result.errorCode);

        Got<List<String>> invited = new Got<>();
        SocialFacebook.showInvitationDialog(new SocialFacebookMessage(), (r, to) -> { invited.value = to; invited.result = r; });
        answer("com.facebook.share.GAME_REQUEST", Activity.RESULT_CANCELED, null);
        assertNull(done(invited));
        assertEquals(-6, invited.result.errorCode);
    }

    @Test
    public void googleProfileSignsInOnceThenAnswersFromTheAccount() throws Exception {
        // Disconnecting ensures the first profile call opens the sign-in screen.
        SocialGoogleImpl.getInstance().disconnect();
        Got<List<SocialGoogle.ProfileGoogle>> g = new Got<>();
        SocialGoogle.getMyProfile((r, p) -> { g.value = p; g.result = r; });
        answer(GoogleSignInApi.ACTION_SIGN_IN, Activity.RESULT_OK,
                new Intent().putExtra("id", "g77").putExtra("email", "g77@example.com").putExtra("display_name", "Lee"));
        SocialGoogle.ProfileGoogle me = done(g).get(0);
        assertEquals(0, g.result.errorCode);
        assertEquals("g77", me.userId);
        assertEquals("g77@example.com", me.email);
        assertEquals("Lee", me.displayName);
        // With no photo in the sign-in result, the image URL is expected to be an empty string
        // rather than null.
        assertEquals("", me.profileImageUrl);

        Got<List<SocialGoogle.ProfileGoogle>> again = new Got<>();
        SocialGoogle.getMyProfile((r, p) -> { again.value = p; again.result = r; });
        assertEquals("g77", done(again).get(0).userId);
        // The second call is answered from the signed-in account without starting another screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void googleProfileCancelledOrOverTheRetryLimit() throws Exception {
        SocialGoogleImpl.getInstance().disconnect();
        Got<List<SocialGoogle.ProfileGoogle>> g = new Got<>();
        SocialGoogle.getMyProfile((r, p) -> { g.value = p; g.result = r; });
        answer(GoogleSignInApi.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertNull(done(g));
        assertEquals(-6, g.result.errorCode);

        // With social.pgs.retry_count set to 3, the next call fails with -2 without a screen and
        // writes the count back to "0".
        Property.getInstance().setValue("social.pgs.retry_count", "3");
        Got<List<SocialGoogle.ProfileGoogle>> over = new Got<>();
        SocialGoogle.getMyProfile((r, p) -> over.result = r);
        done(over);
        assertEquals(-2, over.result.errorCode);
        assertEquals("0", Property.getInstance().getValue("social.pgs.retry_count"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void googleGamesSignInFirstThenAchievementsAndLeaderboards() throws Exception {
        Got<Void> shown = new Got<>();
        ProviderGoogle.showAchievements(r -> shown.result = r);
        answer(GoogleSignInApi.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
        done(shown);
        // Cancelling the sign-in that showAchievements triggers reports -8.
        assertEquals(-8, shown.result.errorCode);

        ProviderGoogle.achievementsReveal("ach-1");
        // achievementsReveal also needs sign-in first. Once it succeeds, the queued reveal reaches
        // Games.calls, which is waited for before the next calls.
        answer(GoogleSignInApi.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent());
        waitFor(() -> !Games.calls.isEmpty());
        // The empty id is left out of the expected calls, so an empty achievement id is not
        // forwarded.
        ProviderGoogle.achievementsUnlock("");
        ProviderGoogle.achievementsUnlock("ach-1");
        ProviderGoogle.achievementsIncrement("ach-2", 5);
        ProviderGoogle.leaderboardsSubmitScore("lb-1", 1200L);
        assertEquals(Arrays.asList("reveal ach-1", "unlock ach-1", "increment ach-2 5", "submitScore lb-1 1200"), Games.calls);

        Got<Void> achievements = new Got<>();
        ProviderGoogle.showAchievements(r -> achievements.result = r);
        // Closing the achievements screen with CANCELED still counts as success, with code 0.
        answer(Games.Achievements.ACTION_SHOW, Activity.RESULT_CANCELED, null);
        done(achievements);
        assertEquals(0, achievements.result.errorCode);
        Got<Void> leaderboards = new Got<>();
        ProviderGoogle.showLeaderboards(r -> leaderboards.result = r);
        answer(Games.Leaderboards.ACTION_SHOW, Activity.RESULT_OK, null);
        done(leaderboards);
        assertEquals(0, leaderboards.result.errorCode);
    }
}
