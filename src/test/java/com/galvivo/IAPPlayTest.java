/*
 * Runs one JUnit test through the Google Play IAP v1 flow in a fixed order, with each private step
 * depending on the SDK and stub-server state the previous one left: the market list, an owned
 * purchase and the session. Before Play is made bindable, initialize is checked against missing
 * auth and an empty market list. After that, the steps list products, buy unpaid and paid items
 * through the buy screen that BillingStore answers, leave a purchase open for restore, and check
 * broadcast handling and teardown. Results come back through Got objects from IAPTestSupport, and
 * revenue events through the Analytics shadow's list.
 */
package com.galvivo;

import static com.galvivo.IAPTestSupport.ShadowAnalytics.revenues;
import static com.galvivo.IAPTestSupport.answerBuyScreen;
import static com.galvivo.IAPTestSupport.click;
import static com.galvivo.IAPTestSupport.dialog;
import static com.galvivo.IAPTestSupport.initialize;
import static com.galvivo.IAPTestSupport.openIapActivity;
import static com.galvivo.IAPTestSupport.purchase;
import static com.galvivo.IAPTestSupport.restore;
import static com.galvivo.IAPTestSupport.shop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.galvivo.HiveTestSupport.Got;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.UserEngagementImpl;
import com.galvivo.impl.iap.IAPActivity;
import com.galvivo.impl.iap.IAPConstants.Action.ACTIVITY_ACTION_NAME;
import com.galvivo.impl.iap.IAPDialog;
import com.galvivo.stubserver.IapEndpoints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** IAP v1 on Google Play, one flow (the SDK keeps its context and stores for the whole JVM). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IAPTestSupport.ShadowAnalytics.class, instrumentedPackages = "com.galvivo.impl.AnalyticsImpl")
public class IAPPlayTest {
    /**
     * Used to send broadcasts and to inspect the receivers that stay registered.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private IapEndpoints iap;

    @Test
    public void playStoreJobs() throws Exception {
        HiveTestSupport.HostActivity host = HiveTestSupport.start();
        iap = IapEndpoints.register(HiveTestSupport.server);

        // Before AuthV4 setup, initialize answers -7.
        initialize().await().assertCode(-7);
        HiveTestSupport.setupAuthV4();
        HiveTestSupport.signInGuest();
        // a server listing no market answers instead of leaving initialize waiting
        initialize().await().assertCode(-8);

        // The billing service must be bindable before initialize can report Play.
        IAPTestSupport.makePlayBindable();
        BillingStore.addProduct("gem100", 1_990_000, "USD", "100 gems", "A bag of gems");
        // Market 2 lists two pids, but the store only knows gem100; gem_unlisted is what drives
        // the -8 case in purchaseRulesAndErrors.
        iap.market(2, "", "gem100", "gem_unlisted");
        initializeFindsPlay();
        shopListsStoreProducts();
        badgeAndBalance();
        unpaidPurchaseEndsAsTheStoreSays();
        paidPurchaseWithNoticeDeliveredOnResume(host);
        purchaseRulesAndErrors();
        restoreFinishesAnOwnedPurchase();
        purchasesUpdatedBroadcastRaisesIapUpdated(host);
        destroyEndsTheSession(host);
    }

    private void initializeFindsPlay() throws Exception {
        Got<List<IAP.IAPType>> g = initialize().await().assertCode(0);
        assertEquals(Collections.singletonList(IAP.IAPType.GOOGLE_PLAYSTORE), g.value);
        // The market request reports that the billing service bound.
        assertTrue(iap.last("market").getBoolean("google_service_available"));
    }

    private void shopListsStoreProducts() throws Exception {
        Got<IAP.IAPShop> g = shop("main").assertCode(0);
        // The location code is sent upper-cased: main becomes MAIN.
        assertEquals("MAIN", iap.last("shop").getString("location_code"));
        // Both listed pids appear, even gem_unlisted, which the store does not sell.
        assertEquals(2, g.value.productList.size());
        IAP.IAPProduct gem = g.value.productList.get(0);
        assertEquals("game.gem100", gem.gamePid);
        assertEquals("gem100", gem.marketPid);
        assertEquals("USD", gem.currency);
        // The store price of 1,990,000 micros becomes 1.99.
        assertEquals(1.99, gem.price, 1e-9);
        // number holds the shop balance, which is 0 on Play.
        assertEquals(0, g.number);
    }

    private void badgeAndBalance() throws Exception {
        Got<IAP.IAPBadge> badge = new Got<>();
        // The badge helper is built inline, with 0 as its number.
        IAP.getBadgeInfo("main", (r, b) -> badge.set(r, b, 0));
        badge.await().assertCode(0);
        assertTrue(badge.value.badgeExist);
        assertEquals("main", iap.last("shop_badge").getString("location_code"));

        Got<Void> balance = IAPTestSupport.balance(false);
        // Not awaited: on Play the balance answers at once with -2.
        assertTrue(balance.called);
        balance.assertCode(-2);
    }

    private void unpaidPurchaseEndsAsTheStoreSays() throws Exception {
        // gem100 is not marked paid yet, so the store's answer is treated as cancelled and the
        // purchase ends with -6.
        Got<IAP.IAPReceipt> g = purchase("game.gem100", "info-1");
        answerBuyScreen(ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION);
        g.await().assertCode(-6);
        assertEquals("game.gem100", iap.last("purchase_check").getString("pid"));
        // The purchase log arrives after the callback, so the test waits for it before checking
        // the null receipt.
        HiveTestSupport.waitFor(() -> iap.requests("purchase").size() == 1);
        JSONObject log = iap.last("purchase");
        assertEquals(0, log.getInt("market_purchase_status"));
        assertTrue(log.isNull("receipt"));
        assertTrue(revenues.isEmpty());
    }

    private void paidPurchaseWithNoticeDeliveredOnResume(HiveTestSupport.HostActivity host) throws Exception {
        BillingStore.markPaid("gem100");
        // The server attaches a notice to the purchase reply, and the SDK shows it as a dialog.
        iap.notice = new JSONObject().put("title", "Thanks").put("message", "Gems added").put("btn_action", 3);
        Got<IAP.IAPReceipt> g = purchase("game.gem100", "info-2");
        // Pausing before the store answers makes the SDK hold the result until onResume.
        HiveActivity.onPause(host);
        ActivityController<IAPActivity> c = answerBuyScreen(ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION);
        assertTrue(c.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the main looper first, so a posted callback would have run; g.called staying false
        // shows the result is held.
        assertFalse(g.called);
        HiveActivity.onResume(host);

        IAPDialog notice = dialog(IAPDialog.class);
        // After resume the notice is on screen, but the result waits for the notice to be
        // confirmed.
        assertFalse(g.called);
        click(notice, AlertDialog.BUTTON_POSITIVE);
        g.await().assertCode(0);
        assertEquals("game.gem100", g.value.product.gamePid);
        assertTrue(g.value.iapTransactionId.startsWith("T"));
        assertEquals("info-2", g.value.additionalInfo);

        JSONObject sent = iap.last("purchase");
        // request_type is 1 for a purchase; the restore step expects 2.
        assertEquals(1, sent.getInt("request_type"));
        assertEquals("info-2", sent.getString("additionalinfo"));
        assertEquals("gem100", new JSONObject(sent.getJSONObject("receipt").getString("purchase_data")).getString("productId"));

        assertEquals(1, revenues.size());
        AnalyticsImpl.AnalyticsRevenue revenue = revenues.get(0);
        assertEquals("game.gem100", revenue.pid);
        assertEquals("USD", revenue.currency);
        // The revenue keeps the store's price in micros, 1,990,000.
        assertEquals(1_990_000, revenue.amountMicros);
        assertTrue(revenue.refId, revenue.refId.startsWith("GPA."));
        // consumed: nothing left to restore
        assertEquals(10, restore().result.errorCode);
    }

    private void purchaseRulesAndErrors() throws Exception {
        // A pid the shop does not list fails with -1 and opens no screen.
        purchase("game.unknown", null).await().assertCode(-1);
        // in the shop, but the store does not sell it
        Got<IAP.IAPReceipt> g = purchase("game.gem_unlisted", null);
        openIapActivity(ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION);
        g.await().assertCode(-8);
        // the server leaves the transaction open: the purchase stays owned, the next buy needs a restore
        BillingStore.markPaid("gem100");
        // Makes the stub leave the next purchase open; the store still marks gem100 as owned.
        iap.holdNextPurchase = 1000001;
        g = purchase("game.gem100", "info-3");
        answerBuyScreen(ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION);
        g.await().assertCode(-8);
        g = purchase("game.gem100", null);
        // Only the activity is opened; the buy screen is not answered before the -10 arrives.
        openIapActivity(ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION);
        g.await().assertCode(-10);
    }

    private void restoreFinishesAnOwnedPurchase() throws Exception {
        // Counts events first, so the restore adds exactly one.
        int before = revenues.size();
        Got<IAP.IAPReceipt[]> g = restore().assertCode(0);
        assertEquals(1, g.number);
        assertEquals("game.gem100", g.value[0].product.gamePid);
        // The restored receipt carries the info-3 given to the purchase the server left open.
        assertEquals("info-3", g.value[0].additionalInfo);
        assertEquals(2, iap.last("purchase").getInt("request_type"));
        assertEquals(before + 1, revenues.size());
        assertEquals(10, restore().result.errorCode);
    }

    private void purchasesUpdatedBroadcastRaisesIapUpdated(HiveTestSupport.HostActivity host) {
        List<UserEngagement.EngagementEventType> events = new ArrayList<>();
        UserEngagementImpl.getInstance().setEngagementListener((r, type, json) -> events.add(type));
        Intent updated = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        // While the host runs, one broadcast raises one IAP_UPDATED event.
        app.sendBroadcast(updated);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(UserEngagement.EngagementEventType.IAP_UPDATED), events);

        HiveActivity.onPause(host);
        // Two broadcasts sent while paused raise nothing until resume, and then only one more
        // event, so the total reaches 2, not 3.
        app.sendBroadcast(updated);
        app.sendBroadcast(updated);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        HiveActivity.onResume(host);
        assertEquals(2, events.size());
    }

    private void destroyEndsTheSession(HiveTestSupport.HostActivity host) {
        // Idling lets the work that onDestroy posted run before the checks.
        HiveActivity.onDestroy(host);
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy, shop answers -7 and the PURCHASES_UPDATED receiver is no longer
        // registered.
        shop("main").assertCode(-7);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(w -> w.intentFilter.hasAction("com.android.vending.billing.PURCHASES_UPDATED")));
    }
}
