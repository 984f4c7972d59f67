/*
 * Runs one JUnit test through the Lebi and OneStore markets in a fixed order, since each private
 * step relies on state the previous one left in the SDK and the stub server: the market list, the
 * saved market choice, the Lebi balance and the revenue count. The test method sets up both
 * markets on the stub server and the OneStore plugin, then calls the steps. Each step starts an
 * SDK call that returns a Got, plays the screen the SDK opens (selection page, charge dialog and
 * page, OneStore activity) through IAPTestSupport, then awaits the result code. Revenue events are
 * counted through the Analytics shadow's list.
 */
package com.galvivo;

import static com.galvivo.IAPTestSupport.ShadowAnalytics.revenues;
import static com.galvivo.IAPTestSupport.click;
import static com.galvivo.IAPTestSupport.dialog;
import static com.galvivo.IAPTestSupport.initialize;
import static com.galvivo.IAPTestSupport.navigate;
import static com.galvivo.IAPTestSupport.openIapActivity;
import static com.galvivo.IAPTestSupport.purchase;
import static com.galvivo.IAPTestSupport.restore;
import static com.galvivo.IAPTestSupport.shop;
import static com.galvivo.IAPTestSupport.showMarketSelection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.galvivo.HiveTestSupport.Got;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.iap.IAPActivity;
import com.galvivo.impl.iap.IAPConstants.Action.ACTIVITY_ACTION_NAME;
import com.galvivo.impl.iap.lebi.LebiStoreChargeDialog;
import com.galvivo.stubserver.IapEndpoints;
import com.skplanet.dodo.IapPlugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** IAP v1 on Lebi and OneStore with the market selection page, one flow (the SDK keeps its context and stores for the whole JVM). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IAPTestSupport.ShadowAnalytics.class, instrumentedPackages = "com.galvivo.impl.AnalyticsImpl")
public class IAPLebiOneStoreTest {
    /**
     * Stub IAP endpoints; the steps read the requests they recorded and change their Lebi balance,
     * held purchase and market list.
     */
    private IapEndpoints iap;
    private HiveTestSupport.HostActivity host;

    @Test
    public void lebiAndOneStoreJobs() throws Exception {
        host = HiveTestSupport.start();
        iap = IapEndpoints.register(HiveTestSupport.server);
        HiveTestSupport.setupAuthV4();
        HiveTestSupport.signInGuest();
        // Market 3 sells gold with an empty app id and market 4 sells ruby under app id OA001; the
        // selection page later sends these ids as market_id, and 3 is what ends up saved as
        // iap.selected_market.
        iap.market(3, "", "gold").market(4, "OA001", "ruby");
        iap.marketSelectUrl = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP) + "/market-select";
        iap.addLebiItem("gold", "Gold", 100);
        // Starts below the gold price of 100, so the Lebi steps reach the charge page and the
        // charge dialog.
        iap.lebiBalance = 30;
        // Registers ruby with the OneStore plugin under the same app id as market 4, so the
        // OneStore screens can find it.
        IapPlugin.addProduct("OA001", "ruby", "Ruby", 1200);

        initializeFindsBothMarkets();
        marketSelectionPage();
        lebiShopBalanceAndChargePage();
        lebiPurchaseThroughTheChargeDialog();
        // The balance is 80 after the charge-dialog step; raising it to 100 covers the price of
        // 100, so this purchase shows no charge dialog and needs no store screen (null).
        unfinishedTransactionNeedsRestore("game.gold", () -> iap.lebiBalance = 100, null);
        // A second selection picks market 4, which switches the session to OneStore for every step
        // after this.
        Got<List<IAP.IAPType>> oneStore = showMarketSelection();
        navigate(openIapActivity(ACTIVITY_ACTION_NAME.PAYMENT_ACTION).get(), "iap://select?market_id=4");
        assertEquals(Collections.singletonList(IAP.IAPType.ONESTORE), oneStore.await().assertCode(0).value);
        oneStoreShopAndPurchase();
        // For OneStore, paying marks ruby as paid in the plugin, and the purchase has to go
        // through the ONESTORE_PURCHASE_ACTION screen.
        unfinishedTransactionNeedsRestore("game.ruby", () -> IapPlugin.markPaid("OA001", "ruby"), ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_ACTION);
        savedChoiceIsKeptByTheNextInitialize();
    }

    private void savedChoiceIsKeptByTheNextInitialize() {
        Got<List<IAP.IAPType>> g = initialize();
        // The OneStore product screen must still be opened before initialize can answer.
        openIapActivity(ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_ACTION);
        g.await().assertCode(0);
        // no selection page: the shop comes from the market chosen before
        assertEquals("game.ruby", shop("lobby").assertCode(0).value.productList.get(0).gamePid);
    }

    private void initializeFindsBothMarkets() {
        Got<List<IAP.IAPType>> g = initialize();
        // OneStore reads its products through its SDK screen
        ActivityController<IAPActivity> c = openIapActivity(ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_ACTION);
        // The extra carries the app id given to market 4 in the setup.
        assertEquals("OA001", c.getIntent().getStringExtra("hiveiap_onestore_marketappid"));
        g.await().assertCode(0);
        // Compared as sets, so the order in which the markets are listed does not matter.
        assertEquals(new HashSet<>(Arrays.asList(IAP.IAPType.HIVE_LEBI, IAP.IAPType.ONESTORE)), new HashSet<>(g.value));
        // two markets and none chosen yet
        purchase("game.gold", null).await().assertCode(-8);
    }

    /** Closing the page chooses nothing; a choice made while the game is in the background reaches it on resume. */
    private void marketSelectionPage() throws Exception {
        Got<List<IAP.IAPType>> g = showMarketSelection();
        // The page is opened with PAYMENT_ACTION; its intent carries the page URL and a JSON body
        // that includes the game language.
        ActivityController<IAPActivity> c = openIapActivity(ACTIVITY_ACTION_NAME.PAYMENT_ACTION);
        assertEquals(iap.marketSelectUrl, c.getIntent().getStringExtra("market_select_url"));
        assertEquals("en", new JSONObject(c.getIntent().getStringExtra("market_select_body_data")).getString("game_language"));
        // Closing the page yields -6 with a null list.
        navigate(c.get(), "iap://close");
        g.await().assertCode(-6);
        assertNull(g.value);

        g = showMarketSelection();
        // The host is paused before the page answers, so the SDK has to hold the result.
        HiveActivity.onPause(host);
        c = openIapActivity(ACTIVITY_ACTION_NAME.PAYMENT_ACTION);
        navigate(c.get(), "iap://select?market_id=3");
        // Runs the posted main-looper work, so a callback that was only posted would have run by
        // now; g.called staying false shows the result is held.
        ShadowLooper.idleMainLooper();
        assertFalse(g.called);
        HiveActivity.onResume(host);
        g.await().assertCode(0);
        assertTrue(c.get().isFinishing());
        assertEquals(Collections.singletonList(IAP.IAPType.HIVE_LEBI), g.value);
        // The choice is stored as the market id string, which a later initialize reads back.
        assertEquals("3", Property.getInstance().getValue("iap.selected_market"));
    }

    private void lebiShopBalanceAndChargePage() throws Exception {
        // The shop helper puts the callback's third value, the balance, into number: 30 here.
        Got<IAP.IAPShop> shop = shop("lobby").assertCode(0);
        IAP.IAPProduct gold = shop.value.productList.get(0);
        assertEquals("game.gold", gold.gamePid);
        assertEquals("LEBI", gold.currency);
        assertEquals(100, gold.price, 0);
        assertEquals(30, shop.number);

        Got<Void> balance = IAPTestSupport.balance(false).await().assertCode(0);
        assertEquals(30, balance.number);

        // With charge set, the charge page adds 50, so the reported balance is 30 + 50 = 80.
        Got<Void> charged = IAPTestSupport.balance(true);
        IAPTestSupport.chargePage(iap, 50, host);
        charged.await().assertCode(0);
        assertEquals(80, charged.number);
    }

    private void lebiPurchaseThroughTheChargeDialog() throws Exception {
        // balance 80, price 100: the dialog offers the charge page
        Got<IAP.IAPReceipt> g = purchase("game.gold", "a1");
        // The negative button ends the purchase with -6 and opens no charge page.
        click(dialog(LebiStoreChargeDialog.class), AlertDialog.BUTTON_NEGATIVE);
        g.await().assertCode(-6);

        // the user leaves the charge page without paying: Lebi refuses the purchase
        g = purchase("game.gold", "a2");
        click(dialog(LebiStoreChargeDialog.class), AlertDialog.BUTTON_POSITIVE);
        // Paying 0 leaves the balance at 80, below the price of 100, so the purchase ends with -8
        // and nothing is taken.
        IAPTestSupport.chargePage(iap, 0, host);
        g.await().assertCode(-8);
        assertEquals(80, iap.lebiBalance);

        g = purchase("game.gold", "a3");
        click(dialog(LebiStoreChargeDialog.class), AlertDialog.BUTTON_POSITIVE);
        // Charging 100 raises the balance to 180 and the purchase takes 100, which brings it back
        // to 80.
        IAPTestSupport.chargePage(iap, 100, host);
        g.await().assertCode(0);
        assertEquals(80, iap.lebiBalance);
        assertEquals("game.gold", g.value.product.gamePid);
        assertEquals("a3", g.value.additionalInfo);
        // The last purchase request sent; its receipt names the market pid gold.
        JSONObject sent = iap.last("purchase");
        assertEquals("gold", sent.getJSONObject("receipt").getString("billitemid"));
        assertEquals("v4", sent.getJSONObject("receipt").getString("vid_type"));
        assertEquals(1, revenues.size());
        assertEquals("game.gold", revenues.get(0).pid);
        // The revenue amount is in micros: a price of 100 × 1,000,000.
        assertEquals(100_000_000, revenues.get(0).amountMicros);
        // the finished purchase left nothing to restore
        assertEquals(10, restore().result.errorCode);
    }

    /** The server leaves a paid purchase open: the same product then answers -10 until a restore finishes it. */
    private void unfinishedTransactionNeedsRestore(String pid, Runnable pay, ACTIVITY_ACTION_NAME storeScreen) throws Exception {
        // Counts the events first, so the step adds exactly one whichever market ran before.
        int events = revenues.size();
        // Pays on the store side first, so that only the server keeps the purchase from finishing.
        pay.run();
        // Makes the stub leave the next purchase open, so that purchase ends with -8 while the
        // store considers it paid.
        iap.holdNextPurchase = 1000001;
        Got<IAP.IAPReceipt> g = purchase(pid, "held");
        // OneStore purchases need their screen opened; Lebi passes null and needs none.
        if (storeScreen != null) openIapActivity(storeScreen);
        g.await().assertCode(-8);
        // A second buy of the same pid is refused while the first stays open.
        purchase(pid, null).await().assertCode(-10);

        // The restore finishes the open purchase: one receipt carrying its "held" info, a purchase
        // log with request_type 2 and one more revenue event; a second restore then answers 10.
        Got<IAP.IAPReceipt[]> restored = restore().assertCode(0);
        assertEquals(1, restored.number);
        assertEquals(pid, restored.value[0].product.gamePid);
        assertEquals("held", restored.value[0].additionalInfo);
        assertEquals(2, iap.last("purchase").getInt("request_type"));
        assertEquals(events + 1, revenues.size());
        assertEquals(10, restore().result.errorCode);
    }

    private void oneStoreShopAndPurchase() throws Exception {
        Got<IAP.IAPShop> shop = shop("lobby").assertCode(0);
        assertEquals("game.ruby", shop.value.productList.get(0).gamePid);
        assertEquals("KRW", shop.value.productList.get(0).currency);
        // Balance is not awaited: on OneStore it answers -2 at once.
        IAPTestSupport.balance(false).assertCode(-2);

        // ruby is not marked paid yet, so this purchase ends with -8.
        Got<IAP.IAPReceipt> g = purchase("game.ruby", "b1");
        openIapActivity(ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_ACTION);
        g.await().assertCode(-8);
        // The purchase log arrives after the callback, so the test waits for one with
        // market_purchase_status 0.
        HiveTestSupport.waitFor(() -> iap.last("purchase").optInt("market_purchase_status", -1) == 0);

        int events = revenues.size();
        // Marks ruby paid so the next purchase goes through.
        IapPlugin.markPaid("OA001", "ruby");
        g = purchase("game.ruby", "b2");
        ActivityController<IAPActivity> c = openIapActivity(ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_ACTION);
        // The purchase's additionalInfo reaches the OneStore screen as an intent extra.
        assertEquals("b2", c.getIntent().getStringExtra("hiveiap_onestore_additionalInfo"));
        g.await().assertCode(0);
        assertEquals("game.ruby", g.value.product.gamePid);
        assertTrue(g.value.iapTransactionId.startsWith("T"));
        assertEquals("ruby", iap.last("purchase").getString("market_pid"));
        assertEquals(events + 1, revenues.size());
        // The new revenue event sits at index events, the count taken before this purchase.
        assertTrue(revenues.get(events).refId.startsWith("TX"));
        assertEquals(10, restore().result.errorCode);
    }
}
