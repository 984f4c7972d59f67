package com.galvivo;

import static com.galvivo.HiveTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.vending.billing.BillingStore;
import com.galvivo.HiveTestSupport.Got;
import com.galvivo.impl.UserEngagementImpl;
import com.galvivo.impl.iap.IAPConstants.Action.ACTIVITY_ACTION_NAME;
import com.galvivo.impl.iapv4.IAPV4LogSender;
import com.galvivo.stubserver.IapV4Endpoints;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IAPV4 on the Play Store: one flow, since the SDK's market singletons live for the whole JVM. */
@RunWith(RobolectricTestRunner.class)
public class IAPV4PlayStoreTest {

    static Got<List<IAPV4.IAPV4Type>> connect() {
        Got<List<IAPV4.IAPV4Type>> got = new Got<>();
        IAPV4.marketConnect((r, v) -> got.set(r, v, 0));
        return got.await();
    }

    static Got<List<IAPV4.IAPV4Product>> products() {
        Got<List<IAPV4.IAPV4Product>> got = new Got<>();
        IAPV4.getProductInfo((r, list, balance) -> got.set(r, list, balance));
        return got.await();
    }

    static Got<IAPV4.IAPV4Receipt> purchase(String pid) {
        Got<IAPV4.IAPV4Receipt> got = new Got<>();
        IAPV4.purchase(pid, "info-" + pid, (r, v) -> got.set(r, v, 0));
        return got;
    }

    static Got<List<IAPV4.IAPV4Receipt>> restore() {
        Got<List<IAPV4.IAPV4Receipt>> got = new Got<>();
        IAPV4.restore((r, v) -> got.set(r, v, 0));
        return got.await();
    }

    static Got<String> finish(String pid) {
        Got<String> got = new Got<>();
        IAPV4.transactionFinish(pid, (r, v) -> got.set(r, v, 0));
        return got.await();
    }

    /** True once the IAPV4 log sender has no request in flight (it sends one at a time). */
    static boolean logSenderIdle() {
        try {
            Field sending = IAPV4LogSender.class.getDeclaredField("isSending");
            sending.setAccessible(true);
            synchronized (IAPV4LogSender.getInstance()) {
                return !sending.getBoolean(IAPV4LogSender.getInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void playStoreJobs() throws Exception {
        HiveTestSupport.HostActivity host = HiveTestSupport.start();
        IapV4Endpoints iap = IapV4Endpoints.register(HiveTestSupport.server);

        // Connect needs AuthV4 setup first.
        assertEquals(-7, connect().result.errorCode);

        assertTrue(HiveTestSupport.setupAuthV4().result.isSuccess());
        assertTrue(HiveTestSupport.signInGuest().result.isSuccess());

        // Gateway answers: a server code maps to the SDK's code, an empty or unreadable market list fails.
        iap.nextMarketReply = "{\"result\":1000513,\"result_msg\":\"blocked\"}";
        Got<List<IAPV4.IAPV4Type>> refused = connect();
        assertEquals(-13, refused.result.errorCode);
        assertEquals("(1000513) blocked", refused.result.errorMessage);
        iap.nextMarketReply = "{\"result\":0,\"market_list\":[]}";
        assertEquals(-8, connect().result.errorCode);
        iap.nextMarketReply = "<html>busy</html>";
        assertEquals(-5, connect().result.errorCode);

        IAPTestSupport.makePlayBindable();
        BillingStore.addProduct("gem1", 1_990_000L, "USD", "Gem 1", "one gem");
        BillingStore.addProduct("gem2", 4_990_000L, "USD", "Gem 2", "two gems");
        iap.market(2, "", "gem1", "gem2");

        // Market connect through the bound billing service.
        Got<List<IAPV4.IAPV4Type>> connected = connect();
        assertTrue(connected.result.toString(), connected.result.isSuccess());
        assertEquals(Arrays.asList(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE), connected.value);
        assertEquals(4, iap.bodies("market").size());
        assertTrue(iap.bodies("market").get(3).getBoolean("google_service_available"));

        // Product info, built from the Play sku details.
        Got<List<IAPV4.IAPV4Product>> products = products();
        assertTrue(products.result.toString(), products.result.isSuccess());
        assertEquals(2, products.value.size());
        assertEquals("gem1", products.value.get(0).marketPid);
        assertEquals(1.99, products.value.get(0).price, 1e-9);
        assertEquals("USD", products.value.get(0).currency);

        // A pid the product list does not hold is refused before anything is sent.
        assertEquals(-1, purchase("gem9").await().result.errorCode);

        // Purchase, unpaid first, then paid.
        Got<IAPV4.IAPV4Receipt> unpaid = purchase("gem1");
        IAPTestSupport.answerBuyScreen(ACTIVITY_ACTION_NAME.PLAYSTORE_V4_ACTION);
        assertEquals(-6, unpaid.await().result.errorCode);
        assertNull(unpaid.value);

        BillingStore.markPaid("gem1");
        Got<IAPV4.IAPV4Receipt> paid = purchase("gem1");
        IAPTestSupport.answerBuyScreen(ACTIVITY_ACTION_NAME.PLAYSTORE_V4_ACTION);
        assertTrue(paid.await().result.toString(), paid.result.isSuccess());
        IAPV4.IAPV4ReceiptGoogle receipt = (IAPV4.IAPV4ReceiptGoogle) paid.value;
        assertEquals("gem1", receipt.sku);
        assertEquals("info-gem1", receipt.additionalInfo);
        assertEquals(1.99, receipt.gamePrice, 1e-9);
        assertEquals("gem1", new JSONObject(new JSONObject(receipt.hiveiapReceipt).getString("purchase_data")).getString("productId"));

        // The pre-purchase logs of both tries and the purchase log are delivered.
        waitFor(() -> iap.bodies("pre-purchase").size() == 2 && iap.bodies("purchase").size() == 1);
        assertEquals("gem1", iap.bodies("pre-purchase").get(1).getString("market_pid"));
        JSONObject log = iap.bodies("purchase").get(0);
        assertEquals(1, log.getInt("request_type"));
        assertEquals(2, log.getInt("market_id"));
        assertEquals(receipt.hiveiapReceipt, log.getString("hiveiap_receipt"));

        // A purchase that ends while the game is paused is handed over on resume.
        BillingStore.markPaid("gem2");
        Got<IAPV4.IAPV4Receipt> held = purchase("gem2");
        HiveActivity.onPause(host);
        IAPTestSupport.answerBuyScreen(ACTIVITY_ACTION_NAME.PLAYSTORE_V4_ACTION);
        waitFor(() -> iap.bodies("pre-purchase").size() == 3);
        assertFalse(held.called);
        HiveActivity.onResume(host);
        assertEquals("gem2", ((IAPV4.IAPV4ReceiptGoogle) held.await().value).sku);
        // The held result is handed over once: a pause and resume during the next purchase leave it be.
        Got<IAPV4.IAPV4Receipt> owned = purchase("gem1");
        HiveActivity.onPause(host);
        HiveActivity.onResume(host);
        IAPTestSupport.openIapActivity(ACTIVITY_ACTION_NAME.PLAYSTORE_V4_ACTION);
        assertEquals(-10, owned.await().result.errorCode);

        // Finishing consumes the purchase; a refused post-purchase log waits for the next start.
        waitFor(() -> iap.bodies("purchase").size() == 2 && iap.bodies("pre-purchase").size() == 4);
        iap.refuseLogs = 1;
        Got<String> finished = finish("gem1");
        assertTrue(finished.result.toString(), finished.result.isSuccess());
        assertEquals("gem1", finished.value);
        // the sender stops after the refusal, it does not try again by itself
        waitFor(() -> iap.bodies("post-purchase").size() == 1 && logSenderIdle());
        assertEquals(1, iap.bodies("post-purchase").size());
        HiveActivity.onStart(host);
        waitFor(() -> iap.bodies("post-purchase").size() == 2);
        assertEquals(iap.bodies("post-purchase").get(0).toString(), iap.bodies("post-purchase").get(1).toString());

        // Restore gives what is still owned, logged as request_type 2.
        Got<List<IAPV4.IAPV4Receipt>> restored = restore();
        assertEquals(0, restored.result.errorCode);
        assertEquals(1, restored.value.size());
        assertEquals("gem2", ((IAPV4.IAPV4ReceiptGoogle) restored.value.get(0)).sku);
        waitFor(() -> iap.bodies("purchase").size() == 3);
        assertEquals(2, iap.bodies("purchase").get(2).getInt("request_type"));

        // Multiple finish: each pid gets its own result, by index.
        Got<List<ResultAPI>> multi = new Got<>();
        IAPV4.transactionMultiFinish(Arrays.asList("gem2", "gem9"), (results, pids) -> multi.set(null, results, 0));
        multi.await();
        assertEquals(0, multi.value.get(0).errorCode);
        assertEquals(-1, multi.value.get(1).errorCode);
        restored = restore();
        assertEquals(10, restored.result.errorCode);
        assertNull(restored.value);
        assertEquals(-8, finish("gem2").result.errorCode);

        // A store update broadcast becomes one IAP_UPDATED event, also after a second connect.
        List<UserEngagement.EngagementEventType> events = new ArrayList<>();
        UserEngagementImpl.getInstance().setEngagementListener((r, type, json) -> events.add(type));
        assertTrue(connect().result.isSuccess());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        waitFor(() -> !events.isEmpty());
        assertEquals(Arrays.asList(UserEngagement.EngagementEventType.IAP_UPDATED), events);

        // Destroy ends the market session.
        HiveActivity.onDestroy(host);
        assertEquals(-7, purchase("gem1").await().result.errorCode);
    }
}
