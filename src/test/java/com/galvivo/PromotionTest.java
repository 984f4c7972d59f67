/*
 * Drives the Promotion API against a stub server under Robolectric, with the test acting as both
 * the user and the web page. Each test opens a view, reads the request the stub received, and
 * steers the dialog by handing URLs to the page's WebViewClient, the way a link click would. The
 * stub endpoints and the offerwall state seen after setup are static, so SDK setup runs once per
 * JVM and later tests only reset the stub settings they change. Events records what a listener
 * received, so a test can wait for a count and then check the order of result types.
 */
package com.galvivo;

import static com.galvivo.HiveTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvivo.Promotion.PromotionViewResultType;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.stubserver.PromotionEndpoints;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    /**
     * Shared by all tests; it is non-null only after the first setUp has registered the endpoints
     * and run SDK setup.
     */
    static PromotionEndpoints promo;
    /**
     * Captured once, right after setup, because later tests change the offerwall state;
     * offerwallStateFollowsTheServer checks this first value.
     */
    static Promotion.OfferwallState stateAfterSetup;
    HiveTestSupport.HostActivity activity;

    /** The results a PromotionViewListener got, in order. */
    static class Events implements Promotion.PromotionViewListener {
        /**
         * Result types are appended in the order the listener was called, so index 0 is the first
         * event (OPENED or CLOSED) and index 1 the one that follows.
         */
        final List<PromotionViewResultType> types = new ArrayList<>();
        /**
         * Holds only the most recent result, so after waitCount(2) it belongs to the second event,
         * not the first.
         */
        ResultAPI last;

        @Override
        public void onPromotionView(ResultAPI result, PromotionViewResultType type) {
            types.add(type);
            last = result;
        }

        /**
         * Uses at least n rather than exactly n, so an extra event arriving early does not make
         * the wait hang.
         */
        void waitCount(int n) {
            waitFor(() -> types.size() >= n);
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = HiveTestSupport.start();
        // The SDK keeps its setup across tests in one JVM, so endpoint registration and auth setup
        // happen only on the first run.
        if (promo == null) {
            promo = PromotionEndpoints.register(HiveTestSupport.server);
            assertTrue(HiveTestSupport.setupAuthV4().result.isSuccess());
            // The offerwall state is filled in asynchronously after setup; waiting for it to leave
            // UNKNOWN makes stateAfterSetup hold the server's answer.
            waitFor(() -> Promotion.getOfferwallState() != Promotion.OfferwallState.UNKNOWN);
            stateAfterSetup = Promotion.getOfferwallState();
        }
        // promo is shared, so the settings individual tests change (noPages, initResultCode,
        // reviewState) are put back here to keep one test's setting from leaking into the next.
        promo.noPages.clear();
        promo.initResultCode = 0;
        promo.reviewState = 1;
    }

    /**
     * Depth-first search in child order; a WebView is matched before the ViewGroup branch, so its
     * own children are never searched, and pages added later in the tree end up later in the list.
     */
    static List<WebView> webViews(View view, List<WebView> found) {
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** The top page of the latest dialog. */
    static WebView topPage() {
        List<WebView> pages = webViews(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
        // Takes the last WebView found, which is the page opened on top, such as a fullscreen page
        // over a banner; with no WebView in the dialog this index is -1 and the call throws.
        return pages.get(pages.size() - 1);
    }

    /** The test acts as the page: it navigates to url. */
    static boolean navigate(WebView page, String url) {
        // Returns the client's answer: true means the SDK handled the link itself, false means the
        // WebView would load it (tel:123 returns false below).
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /**
     * Waits only for the first event, so the caller sees OPENED or an immediate CLOSED before
     * doing anything else.
     */
    Events show(Promotion.PromotionViewType type, boolean forced) {
        Events events = new Events();
        Promotion.showPromotion(type, forced, events);
        events.waitCount(1);
        return events;
    }

    @Test
    public void showPromotionOpensThePageAndItsCloseLinkClosesIt() throws Exception {
        // The additional info set here has to appear in the init request under game.addtionalinfo,
        // with that spelling.
        Promotion.setAdditionalInfo("level=7");
        Events events = show(Promotion.PromotionViewType.NEWS, false);
        assertEquals(PromotionViewResultType.OPENED, events.types.get(0));
        assertTrue(events.last.isSuccess());
        JSONObject request = promo.last("/api/init").json;
        assertEquals("news", request.getJSONObject("promotion").getString("type_webview"));
        // A show that is not forced is sent as "off" in the promotion block of the init request.
        assertEquals("off", request.getJSONObject("promotion").getString("forced"));
        assertEquals("level=7", request.getJSONObject("game").getString("addtionalinfo"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The close link is handled by the SDK (true), which then reports CLOSED as the second
        // event and dismisses the dialog.
        assertTrue(navigate(topPage(), "hive://close"));
        events.waitCount(2);
        assertEquals(PromotionViewResultType.CLOSED, events.types.get(1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bannerPageIsResizedWhenTheConfigurationChanges() {
        Events events = show(Promotion.PromotionViewType.BANNER, true);
        assertEquals(PromotionViewResultType.OPENED, events.types.get(0));
        WebView page = topPage();
        // The banner page is sized to nine tenths of the display width in integer math; a
        // 1000-pixel-wide display would give 900.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width * 9 / 10, page.getLayoutParams().width);

        // Switching to landscape qualifiers changes widthPixels; the next assertion guards that
        // the width really changed, otherwise the resize check would pass without proving
        // anything.
        RuntimeEnvironment.setQualifiers("w900dp-h400dp-land");
        int newWidth = activity.getResources().getDisplayMetrics().widthPixels;
        assertTrue(newWidth != width);
        // Called directly, as the host activity forwards configuration changes; the banner must be
        // re-laid out to nine tenths of the new width.
        HiveActivity.onConfigurationChanged(activity, activity.getResources().getConfiguration());
        assertEquals(newWidth * 9 / 10, page.getLayoutParams().width);
        // Closes the banner so its dialog does not stay open into later tests.
        navigate(page, "hive://close");
    }

    @Test
    public void customContentsAreShownAndViewInfoCarriesThePostBody() throws Exception {
        Events events = new Events();
        Promotion.showCustomContents(Promotion.PromotionCustomType.VIEW, "event7", events);
        events.waitCount(1);
        assertEquals(PromotionViewResultType.OPENED, events.types.get(0));
        // A custom view is requested as type custom_view, with the content key passed to
        // showCustomContents.
        JSONObject request = promo.last("/api/init").json.getJSONObject("promotion");
        assertEquals("custom_view", request.getString("type_webview"));
        assertEquals("event7", request.getString("content_key"));
        navigate(topPage(), "hive://close");
        events.waitCount(2);

        final List<ArrayList<Promotion.PromotionViewInfo>> infos = new ArrayList<>();
        // getViewInfo opens no page; it hands back the URL and the POST body for the game to load
        // itself. The list is a holder because the lambda can only capture effectively final
        // variables.
        Promotion.getViewInfo(Promotion.PromotionCustomType.BOARD, "board1", (result, info) -> infos.add(info));
        waitFor(() -> !infos.isEmpty());
        Promotion.PromotionViewInfo info = infos.get(0).get(0);
        assertTrue(info.url, info.url.endsWith("/page/custom_board/board1"));
        JSONObject post = new JSONObject(info.postString);
        assertEquals("board1", post.getJSONObject("promotion").getString("content_key"));
        assertEquals("custom_board", post.getJSONObject("promotion").getString("type_webview"));
        // The POST body carries the user's device id alongside the promotion block, so a page
        // loaded from this info can identify the user.
        assertTrue(post.getJSONObject("user").has("did"));
    }

    @Test
    public void offerwallStateFollowsTheServer() {
        assertEquals(Promotion.OfferwallState.ENABLED, stateAfterSetup);

        // With the offerwall listed in noPages, showOfferwall closes at once with a failure and
        // the state turns DISABLED; after clearing, the next call opens it and the state turns
        // ENABLED again, so each call updates the state.
        promo.noPages.add("offerwall");
        Events events = new Events();
        Promotion.showOfferwall(events);
        events.waitCount(1);
        assertEquals(PromotionViewResultType.CLOSED, events.types.get(0));
        assertFalse(events.last.isSuccess());
        assertEquals(Promotion.OfferwallState.DISABLED, Promotion.getOfferwallState());

        promo.noPages.clear();
        events = new Events();
        Promotion.showOfferwall(events);
        events.waitCount(1);
        assertEquals(PromotionViewResultType.OPENED, events.types.get(0));
        assertEquals(Promotion.OfferwallState.ENABLED, Promotion.getOfferwallState());
        navigate(topPage(), "hive://close");
    }

    @Test
    public void reviewPromptOpensTheStoreAndReportsTheClick() throws Exception {
        Events events = new Events();
        Promotion.showReview(events);
        events.waitCount(1);
        assertEquals(PromotionViewResultType.OPENED, events.types.get(0));
        // The review prompt is a native AlertDialog, not a web page, so it is driven through its
        // buttons.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rate us", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        events.waitCount(2);
        assertEquals(PromotionViewResultType.CLOSED, events.types.get(1));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id="));
        waitFor(() -> promo.last("/api/review/click") != null);
        assertEquals("ok", promo.last("/api/review/click").json.getJSONObject("promotion").getString("type_button"));

        // With reviewState 0 the prompt is skipped: the listener gets a successful CLOSED and no
        // new dialog appears, which is checked by comparing the latest dialog by identity.
        promo.reviewState = 0;
        Dialog before = ShadowDialog.getLatestDialog();
        events = new Events();
        Promotion.showReview(events);
        events.waitCount(1);
        assertEquals(PromotionViewResultType.CLOSED, events.types.get(0));
        assertTrue(events.last.isSuccess());
        assertTrue(before == ShadowDialog.getLatestDialog());
    }

    @Test
    public void exitPromptAsksToExitOrOpensMoreGames() throws Exception {
        Events events = new Events();
        Promotion.showExit(events);
        events.waitCount(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Quit?", shadowOf(dialog).getMessage().toString());
        // The positive button on the exit prompt reports NEED_TO_EXIT and logs a "close" click to
        // the more-games endpoint.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        events.waitCount(2);
        assertEquals(PromotionViewResultType.NEED_TO_EXIT, events.types.get(1));
        waitFor(() -> promo.last("/api/moregames/click") != null);
        assertEquals("close", promo.last("/api/moregames/click").json.getJSONObject("promotion").getString("type_button"));

        events = new Events();
        Promotion.showExit(events);
        events.waitCount(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        events.waitCount(2);
        assertEquals(PromotionViewResultType.CLOSED, events.types.get(1));
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/moregames"));
    }

    /**
     * Waits for the first badge callback and returns its list; the outer list is only a holder the
     * lambda can add to.
     */
    List<Promotion.PromotionBadge> badges() {
        final List<ArrayList<Promotion.PromotionBadge>> got = new ArrayList<>();
        Promotion.getBadgeInfo((result, info) -> got.add(info));
        waitFor(() -> !got.isEmpty());
        return got.get(0);
    }

    @Test
    public void badgesListUnseenPagesOnly() throws Exception {
        // Resets the stored keys for both targets so that both count as unseen; the badge request
        // then goes out with type_webview "all" and both badges come back.
        Property.getInstance().setValue(Promotion.PromotionBadgeTarget.NEWS.getPromotionKey(), "");
        Property.getInstance().setValue(Promotion.PromotionBadgeTarget.NOTICE.getPromotionKey(), "");
        List<Promotion.PromotionBadge> badges = badges();
        assertEquals(2, badges.size());
        assertEquals("all", promo.last("/api/init").json.getJSONObject("promotion").getString("type_webview"));

        // Showing and closing the news page marks it seen, so the next badge request returns only
        // the notice badge with the stub's key and type.
        Events events = show(Promotion.PromotionViewType.NEWS, true);
        navigate(topPage(), "hive://close");
        events.waitCount(2);
        badges = badges();
        assertEquals(1, badges.size());
        assertEquals(Promotion.PromotionBadgeTarget.NOTICE, badges.get(0).target);
        assertEquals("notice-key", badges.get(0).content_key);
        assertEquals("new", badges.get(0).badgeType);
    }

    @Test
    public void appInvitationDataIsRead() throws Exception {
        final List<Promotion.AppInvitationData> got = new ArrayList<>();
        Promotion.getAppInvitationData((result, data) -> {
            assertTrue(result.isSuccess());
            got.add(data);
        });
        waitFor(() -> !got.isEmpty());
        Promotion.AppInvitationData data = got.get(0);
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, data.qrcode);
        assertTrue(data.inviteFacebookLink.endsWith("?via=facebook"));
        assertEquals(1, data.eachCampaignList.length);
        assertEquals(5, data.eachCampaignList[0].limit);
        assertEquals(0, data.stageCampaignList.length);
    }

    @Test
    public void serverFailuresCloseWithAnError() {
        // A 500 from the init endpoint closes the view with RESPONSE_FAIL, and getViewInfo gets a
        // failure with null info, which String.valueOf turns into "null".
        promo.initResultCode = 500;
        Dialog before = ShadowDialog.getLatestDialog();
        Events events = show(Promotion.PromotionViewType.NOTICE, true);
        assertEquals(PromotionViewResultType.CLOSED, events.types.get(0));
        assertEquals(ResultAPI.RESPONSE_FAIL, events.last.errorCode);
        final List<Object> infos = new ArrayList<>();
        Promotion.getViewInfo(Promotion.PromotionCustomType.SPOT, "s", (result, info) -> {
            assertFalse(result.isSuccess());
            infos.add(String.valueOf(info));
        });
        waitFor(() -> !infos.isEmpty());
        assertEquals("null", infos.get(0));

        // Pointing the promotion URL at a path the stub does not serve makes show fail without
        // opening any dialog; the same failure reaches getAppInvitationData with null data.
        UrlManager.getInstance().setUrl(UrlManager.UrlKeys.NEW_PROMOTION,
                "http://127.0.0.1:" + HiveTestSupport.server.getPort() + "/missing");
        events = show(Promotion.PromotionViewType.NOTICE, true);
        assertEquals(PromotionViewResultType.CLOSED, events.types.get(0));
        assertFalse(events.last.isSuccess());
        assertTrue(before == ShadowDialog.getLatestDialog());

        final List<ResultAPI> ua = new ArrayList<>();
        Promotion.getAppInvitationData((result, data) -> {
            assertNull(data);
            ua.add(result);
        });
        waitFor(() -> !ua.isEmpty());
        assertFalse(ua.get(0).isSuccess());
        // Restores the SDK URLs to the stub server; without this, the missing path set above would
        // remain for every later test in this JVM.
        HiveTestSupport.server.pointUrls();
    }

    @Test
    public void linksInsidePagesDriveTheView() throws Exception {
        Events events = show(Promotion.PromotionViewType.BANNER, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = topPage();

        // A tel: link is not handled by the SDK, so the WebView would load it itself.
        assertFalse(navigate(page, "tel:123"));
        // The text after the question mark is the URL loaded in a new fullscreen page on top of
        // the banner.
        assertTrue(navigate(page, "hive://fullscreen?http://127.0.0.1/full"));
        WebView full = topPage();
        assertEquals("http://127.0.0.1/full", shadowOf(full).getLastLoadedUrl());
        // The bare gobrowser link is consumed but starts nothing, otherwise the next started
        // activity would not be the browser URL; with "1|url" it opens that URL in a browser and
        // closes the fullscreen page, leaving the banner on top and still showing.
        assertTrue(navigate(full, "hive://gobrowser"));
        assertTrue(navigate(full, "hive://gobrowser?1|http://127.0.0.1/browser"));
        assertEquals("http://127.0.0.1/browser", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(page, topPage());
        assertTrue(dialog.isShowing());

        // offauto without an argument is not handled; with "banner-key|1" it closes the banner,
        // and a banner that is not forced then closes at once with a failure.
        assertFalse(navigate(page, "hive://offauto"));
        assertTrue(navigate(page, "hive://offauto?banner-key|1"));
        events.waitCount(2);
        assertFalse(dialog.isShowing());
        Events notForced = show(Promotion.PromotionViewType.BANNER, false);
        assertEquals(PromotionViewResultType.CLOSED, notForced.types.get(0));
        assertFalse(notForced.last.isSuccess());

        show(Promotion.PromotionViewType.NEWS, true);
        Dialog shown = ShadowDialog.getLatestDialog();
        // showOfferwall dismisses the current page right away but opens the offerwall
        // asynchronously, so the test waits for a new latest dialog before reading the init
        // request.
        assertTrue(navigate(topPage(), "hive://showOfferwall"));
        assertFalse(shown.isShowing());
        waitFor(() -> ShadowDialog.getLatestDialog() != shown);
        assertEquals("offerwall", promo.last("/api/init").json.getJSONObject("promotion").getString("type_webview"));
        Dialog offerwall = ShadowDialog.getLatestDialog();

        // An interwork link that asks for the notice page closes the offerwall it was clicked in.
        assertTrue(navigate(topPage(), "interwork://hive/promotion/show?type=notice"));
        assertFalse(offerwall.isShowing());
    }
}
