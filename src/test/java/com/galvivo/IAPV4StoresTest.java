package com.galvivo;

import static com.galvivo.HiveTestSupport.waitFor;
import static com.galvivo.IAPTestSupport.navigate;
import static com.galvivo.IAPTestSupport.openIapActivity;
import static com.galvivo.IAPV4PlayStoreTest.finish;
import static com.galvivo.IAPV4PlayStoreTest.products;
import static com.galvivo.IAPV4PlayStoreTest.purchase;
import static com.galvivo.IAPV4PlayStoreTest.restore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.galvivo.HiveTestSupport.Got;
import com.galvivo.base.Property;
import com.galvivo.impl.iap.IAPConstants.Action.ACTIVITY_ACTION_NAME;
import com.galvivo.impl.iap.lebi.LebiStoreChargeDialog;
import com.galvivo.stubserver.IapEndpoints;
import com.galvivo.stubserver.IapV4Endpoints;
import com.skplanet.dodo.IapPlugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IAPV4 on Lebi and ONE store, chosen on the market selection page: one flow, the market singletons live for the JVM. */
@RunWith(RobolectricTestRunner.class)
public class IAPV4StoresTest {

    static Got<List<IAPV4.IAPV4Type>> selectMarket(String pageLink) {
        Got<List<IAPV4.IAPV4Type>> got = new Got<>();
        IAPV4.showMarketSelection((r, v) -> got.set(r, v, 0));
        navigate(openIapActivity(ACTIVITY_ACTION_NAME.PAYMENT_V4_ACTION).get(), pageLink);
        return got.await();
    }

    static Got<Void> balance(boolean charge) {
        Got<Void> got = new Got<>();
        if (charge) IAPV4.showCharge((r, total) -> got.set(r, null, total));
        else IAPV4.getBalanceInfo((r, total) -> got.set(r, null, total));
        return got;
    }

    @Test
    public void lebiAndOneStoreJobs() throws Exception {
        HiveTestSupport.HostActivity host = HiveTestSupport.start();
        IapV4Endpoints iap = IapV4Endpoints.register(HiveTestSupport.server);
        IapEndpoints lebi = IapEndpoints.register(HiveTestSupport.server);
        assertTrue(HiveTestSupport.setupAuthV4().result.isSuccess());
        assertTrue(HiveTestSupport.signInGuest().result.isSuccess());

        IapPlugin.addProduct("OA1", "os1", "Sword", 1100);
        IapPlugin.addProduct("OA1", "os2", "Shield", 2200);
        lebi.addLebiItem("lb1", "Coins", 50);
        lebi.addLebiItem("lb2", "Chest", 500);
        lebi.lebiBalance = 100;
        iap.market(3, "", "lb1", "lb2").market(4, "OA1", "os1", "os2");
        iap.marketSelectUrl = "http://127.0.0.1:" + HiveTestSupport.server.getPort() + "/iapv4/select";

        // Lebi connects through its API, ONE store through IAPActivity and its SDK.
        Got<List<IAPV4.IAPV4Type>> connected = new Got<>();
        IAPV4.marketConnect((r, v) -> connected.set(r, v, 0));
        openIapActivity(ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_V4_ACTION);
        assertTrue(connected.await().result.toString(), connected.result.isSuccess());
        assertEquals(new HashSet<>(Arrays.asList(IAPV4.IAPV4Type.HIVE_LEBI, IAPV4.IAPV4Type.ONESTORE)), new HashSet<>(connected.value));

        // Two markets and no choice yet: product info opens the selection page; closing it selects nothing.
        Got<List<IAPV4.IAPV4Product>> closed = new Got<>();
        IAPV4.getProductInfo((r, list, balance) -> closed.set(r, list, balance));
        navigate(openIapActivity(ACTIVITY_ACTION_NAME.PAYMENT_V4_ACTION).get(), "iap://close");
        assertEquals(-6, closed.await().result.errorCode);
        assertEquals(-8, purchase("os1").await().result.errorCode);

        // The page selects ONE store, whose products come back.
        Got<List<IAPV4.IAPV4Product>> products = new Got<>();
        IAPV4.getProductInfo((r, list, balance) -> products.set(r, list, balance));
        navigate(openIapActivity(ACTIVITY_ACTION_NAME.PAYMENT_V4_ACTION).get(), "iap://select?market_id=4");
        assertTrue(products.await().result.toString(), products.result.isSuccess());
        assertEquals("4", Property.getInstance().getValue("iapv4.selected_market"));
        assertEquals("os1", products.value.get(0).marketPid);
        assertEquals(1100, products.value.get(0).price, 1e-9);
        assertEquals(-2, balance(false).await().result.errorCode);

        // Purchase on ONE store: unpaid, then paid; a second buy of an unfinished pid is refused.
        Got<IAPV4.IAPV4Receipt> unpaid = purchase("os1");
        openIapActivity(ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_V4_ACTION);
        assertEquals(-8, unpaid.await().result.errorCode);
        IapPlugin.markPaid("OA1", "os1");
        Got<IAPV4.IAPV4Receipt> paid = purchase("os1");
        openIapActivity(ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_V4_ACTION);
        assertTrue(paid.await().result.toString(), paid.result.isSuccess());
        IAPV4.IAPV4ReceiptOneStore oneStoreReceipt = (IAPV4.IAPV4ReceiptOneStore) paid.value;
        assertFalse(oneStoreReceipt.txid.isEmpty());
        assertEquals("info-os1", oneStoreReceipt.additionalInfo);
        assertEquals(oneStoreReceipt.txid, new JSONObject(oneStoreReceipt.hiveiapReceipt).getJSONObject("result").getString("txid"));
        assertEquals(-10, purchase("os1").await().result.errorCode);

        // Restore and finish on ONE store: restore from the stored transaction, finish it once.
        Got<List<IAPV4.IAPV4Receipt>> restored = restore();
        assertEquals(0, restored.result.errorCode);
        assertEquals(oneStoreReceipt.txid, ((IAPV4.IAPV4ReceiptOneStore) restored.value.get(0)).txid);
        assertTrue(finish("os1").result.isSuccess());
        assertEquals(-8, finish("os1").result.errorCode);
        assertEquals(10, restore().result.errorCode);

        // With a selection page, selection always asks; Lebi now.
        Got<List<IAPV4.IAPV4Type>> selected = selectMarket("iap://select?market_id=3");
        assertEquals(Arrays.asList(IAPV4.IAPV4Type.HIVE_LEBI), selected.value);

        // On Lebi: products with the balance, the balance alone.
        Got<List<IAPV4.IAPV4Product>> lebiProducts = products();
        assertEquals("lb1", lebiProducts.value.get(0).marketPid);
        assertEquals(100, lebiProducts.number);
        assertEquals(100, balance(false).await().number);

        // Purchase on Lebi: paid from the balance.
        Got<IAPV4.IAPV4Receipt> coins = purchase("lb1").await();
        assertTrue(coins.result.toString(), coins.result.isSuccess());
        assertEquals("lb1", ((IAPV4.IAPV4ReceiptLebi) coins.value).billItemId);
        assertEquals(50, lebi.lebiBalance);

        // Charge inside a purchase: too little Lebi; declining the charge ends it, charging completes it.
        Got<IAPV4.IAPV4Receipt> declined = purchase("lb2");
        IAPTestSupport.click(IAPTestSupport.dialog(LebiStoreChargeDialog.class), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(-6, declined.await().result.errorCode);
        Got<IAPV4.IAPV4Receipt> chest = purchase("lb2");
        IAPTestSupport.click(IAPTestSupport.dialog(LebiStoreChargeDialog.class), DialogInterface.BUTTON_POSITIVE);
        IAPTestSupport.chargePage(lebi, 1000, host);
        assertTrue(chest.await().result.toString(), chest.result.isSuccess());
        assertEquals("lb2", ((IAPV4.IAPV4ReceiptLebi) chest.value).billItemId);
        assertEquals(550, lebi.lebiBalance);

        // Multiple finish on Lebi: results by index.
        Got<List<ResultAPI>> multi = new Got<>();
        IAPV4.transactionMultiFinish(Arrays.asList("lb1", "lbX", "lb2"), (results, pids) -> multi.set(null, results, 0));
        multi.await();
        assertEquals(0, multi.value.get(0).errorCode);
        assertEquals(-8, multi.value.get(1).errorCode);
        assertEquals(0, multi.value.get(2).errorCode);
        assertEquals(10, restore().result.errorCode);

        // Charge: the charge page reports the new balance once the game is back.
        Got<Void> charged = balance(true);
        IAPTestSupport.chargePage(lebi, 200, host);
        assertEquals(750, charged.await().number);

        // Every purchase and finish was logged to the gateway.
        waitFor(() -> iap.bodies("pre-purchase").size() == 5 && iap.bodies("purchase").size() == 4
                && iap.bodies("post-purchase").size() == 3);
        JSONObject restoreLog = iap.bodies("purchase").get(1);
        assertEquals(2, restoreLog.getInt("request_type"));
        assertEquals(4, restoreLog.getInt("market_id"));
        assertEquals(3, iap.bodies("post-purchase").get(2).getInt("market_id"));
    }
}
