/*
 * Helpers the IAP tests share to call the SDK and to play, under Robolectric, the screens it
 * opens. Calls whose result may need a screen answered first (initialize, showMarketSelection,
 * purchase, balance) return an unawaited Got; shop and restore await before they return.
 * openIapActivity takes the next started activity, so opens must come in the order the SDK starts
 * activities. answerBuyScreen, chargePage and navigate build on it to feed the SDK store answers,
 * page closes and URL navigations. The Analytics shadow collects revenue events in a static list
 * that the tests count.
 */
package com.galvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.BillingStore;
import com.galvivo.HiveTestSupport.Got;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.iap.IAPActivity;
import com.galvivo.impl.iap.IAPConstants.Action.ACTIVITY_ACTION_NAME;
import com.galvivo.stubserver.IapEndpoints;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** IAP job helpers: listener results, the IAPActivity the SDK starts, its web page, the revenue events sent. */
final class IAPTestSupport {
    /** Makes the Play billing stand-in resolvable and bindable, as the Play Store app is on a device. */
    static void makePlayBindable() {
        // Registers the com.android.vending package and a service resolving the billing BIND
        // intent to BillingService, so the SDK can find it.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        vending.applicationInfo = new ApplicationInfo();
        vending.applicationInfo.packageName = vending.packageName;
        shadowOf(app.getPackageManager()).installPackage(vending);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(vending.packageName);
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = vending.packageName;
        resolve.serviceInfo.name = BillingService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolve);
        // As on a device: unbinding does not report a disconnect.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Binding that intent hands the SDK a new BillingStore as the service, over the app
        // context.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(vending.packageName, BillingService.class.getName()), new BillingStore(app));
    }

    /** Records the revenue events IAP hands to Analytics. */
    @Implements(AnalyticsImpl.class)
    public static class ShadowAnalytics {
        /**
         * Static, so events add up across steps and the tests compare counts before and after; the
         * copy-on-write list lets the test read it while events are added.
         */
        static final List<AnalyticsImpl.AnalyticsRevenue> revenues = new CopyOnWriteArrayList<>();

        /**
         * Replaces the real method, so events are recorded here and not sent.
         */
        @Implementation
        protected void sendRevenueEvent(AnalyticsImpl.AnalyticsRevenue revenue) {
            revenues.add(revenue);
        }
    }

    private IAPTestSupport() {
    }

    /**
     * Unawaited, because the OneStore product screen may have to be opened before initialize can
     * answer.
     */
    static Got<List<IAP.IAPType>> initialize() {
        Got<List<IAP.IAPType>> g = new Got<>();
        IAP.initialize((r, list) -> g.set(r, list, 0));
        return g;
    }

    static Got<List<IAP.IAPType>> showMarketSelection() {
        Got<List<IAP.IAPType>> g = new Got<>();
        IAP.showMarketSelection((r, list) -> g.set(r, list, 0));
        return g;
    }

    static Got<IAP.IAPShop> shop(String locationCode) {
        Got<IAP.IAPShop> g = new Got<>();
        // The balance goes into number, so callers read it as shop.number.
        IAP.getShopInfo(locationCode, (r, shop, balance) -> g.set(r, shop, balance));
        return g.await();
    }

    static Got<IAP.IAPReceipt> purchase(String pid, String additionalInfo) {
        Got<IAP.IAPReceipt> g = new Got<>();
        IAP.purchase(pid, additionalInfo, (r, receipt) -> g.set(r, receipt, 0));
        return g;
    }

    static Got<IAP.IAPReceipt[]> restore() {
        Got<IAP.IAPReceipt[]> g = new Got<>();
        // number is the receipt count, or 0 when receipts is null.
        IAP.restoreRecipt((r, receipts) -> g.set(r, receipts, receipts == null ? 0 : receipts.length));
        return g.await();
    }

    /**
     * charge picks showCharge over getBalanceInfo; either way the total goes into number, and
     * nothing is awaited, since the charge page must be played first.
     */
    static Got<Void> balance(boolean charge) {
        Got<Void> g = new Got<>();
        if (charge) IAP.showCharge((r, total) -> g.set(r, null, total));
        else IAP.getBalanceInfo((r, total) -> g.set(r, null, total));
        return g;
    }

    /** Waits for the IAPActivity the SDK starts with this action and runs it up to resumed. */
    static ActivityController<IAPActivity> openIapActivity(ACTIVITY_ACTION_NAME action) {
        // A one-slot array, so the lambda can hand out the intent it found.
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes each started intent once, so repeated calls follow the
        // SDK's start order.
        HiveTestSupport.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(IAPActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(action.getValue(), next[0].getAction());
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(IAPActivity.class, next[0]).setup();
    }

    /** Runs the Play buy screen the IAPActivity started with this action and hands the store's answer back to it. */
    static ActivityController<IAPActivity> answerBuyScreen(ACTIVITY_ACTION_NAME action) {
        ActivityController<IAPActivity> c = openIapActivity(action);
        // The SDK starts the buy screen from the IAPActivity; its request code is needed to return
        // the answer.
        ShadowActivity.IntentSenderRequest request = shadowOf(c.get()).getLastIntentSenderRequest();
        Intent buyScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BillingStore.ACTION_BUY, buyScreen.getAction());
        Intent data = BillingStore.answer(buyScreen);
        // A missing RESPONSE_CODE defaults to 6, so only an explicit 0 counts as RESULT_OK.
        boolean ok = data.getIntExtra("RESPONSE_CODE", 6) == 0;
        shadowOf(c.get()).callOnActivityResult(request.requestCode, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        return c;
    }

    /** Acts as the Lebi charge page (the user pays amount, then closes it) and the game coming back to the front. */
    static void chargePage(IapEndpoints lebi, int amount, HiveTestSupport.HostActivity host) {
        // Pausing first makes the SDK hold the charge result until the onResume at the end.
        HiveActivity.onPause(host);
        ActivityController<IAPActivity> c = openIapActivity(ACTIVITY_ACTION_NAME.LEBISTORE_ACTION);
        assertEquals(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP_LEBI_WEB), c.getIntent().getStringExtra("show_charge_url"));
        // The body must carry the vid of the first signed-in player as a form field.
        String vid = String.valueOf(HiveTestSupport.authV4.players.values().iterator().next());
        assertTrue(Arrays.asList(c.getIntent().getStringExtra("show_charge_body_data").split("&")).contains("vid=" + vid));
        // The stub balance is raised before the page closes, so the SDK reads the new total on
        // resume.
        lebi.chargeLebi(amount);
        navigate(c.get(), "iap://close");
        assertTrue(c.get().isFinishing());
        HiveActivity.onResume(host);
    }

    /** Acts as the IAPActivity's web page navigating to url. */
    static void navigate(IAPActivity activity, String url) {
        // The page's WebView is the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The dialog on screen now, of this type. */
    static <T extends Dialog> T dialog(Class<T> type) {
        // Waits until the newest dialog is of this type and showing, because the SDK may show it
        // after a delay.
        HiveTestSupport.waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles the main looper, so work posted by the click has run when this returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
