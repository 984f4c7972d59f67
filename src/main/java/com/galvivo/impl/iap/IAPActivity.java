/*
 * Dispatches on the intent action that started the activity and gives each store flow a single
 * answer. onCreate turns the action string into an ACTIVITY_ACTION_NAME and starts a web page, a
 * Play purchase flow or a OneStore request. Every path ends in report(), including back press,
 * onDestroy and each error branch. The isReported flag means only the first of these calls reaches
 * a store listener; report then finishes the activity. The fields action, playStoreHelper and
 * oneStorePlugin are set during onCreate and read again by onActivityResult, onDestroy and report.
 */
package com.galvivo.impl.iap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvivo.IAP;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.iap.IAPConstants.Action.ACTIVITY_ACTION_NAME;
import com.galvivo.impl.iap.google.PlayStoreHelper;
import com.galvivo.impl.iap.google.PlayStorePurchase;
import com.galvivo.impl.iap.google.PlayStoreResult;
import com.galvivo.impl.iap.onestore.OneStore;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the store screens the IAP markets start by intent action: the market selection page, the Play purchase flow,
 * the Lebi charge page and the OneStore product info and payment. Each action reports its result once, on the main
 * thread, to the listener its store left for it, and then the activity finishes.
 *
 * The web pages end by navigating to an "iap" link: iap://select?market_id=N picks a market, iap://close closes
 * the page (market selection: canceled).
 */
public class IAPActivity extends Activity {
    /**
     * Given to launchPurchaseFlow and matched again in onActivityResult, so a result carrying any
     * other request code goes to the superclass.
     */
    private static final int PLAYSTORE_REQUEST_CODE = 10001;
    private static final String RESULT_SCHEME = "iap";

    /**
     * Stays null when onCreate finds no matching action; report returns at once while it is null,
     * so an unknown action finishes without answering any store.
     */
    private ACTIVITY_ACTION_NAME action = null;
    /**
     * Set by the first report; later calls, such as the one from onDestroy after a normal result,
     * are ignored.
     */
    private boolean isReported = false;
    private PlayStoreHelper playStoreHelper = null;
    private IapPlugin oneStorePlugin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Logger.v("[HiveIAP] IAPActivity onCreate: " + intent.getAction());

        // The loop does not break, but the enum values are distinct, so at most one constant
        // matches; a null intent action matches none.
        for (ACTIVITY_ACTION_NAME name : ACTIVITY_ACTION_NAME.values()) {
            if (name.getValue().equals(intent.getAction())) {
                action = name;
            }
        }
        if (action == null) {
            Logger.w("[HiveIAP] IAPActivity unknown action: " + intent.getAction());
            finish();
            return;
        }

        switch (action) {
            case PAYMENT_ACTION:
            case PAYMENT_V4_ACTION:
                showWebPage(intent.getStringExtra("market_select_url"), intent.getStringExtra("market_select_body_data"));
                break;
            case LEBISTORE_ACTION:
                showWebPage(intent.getStringExtra("show_charge_url"), intent.getStringExtra("show_charge_body_data"));
                break;
            case PLAYSTORE_ACTION:
            case PLAYSTORE_V4_ACTION:
                startPlayStorePurchase(intent);
                break;
            case ONESTORE_PRODUCTINFO_ACTION:
            case ONESTORE_PRODUCTINFO_V4_ACTION:
            case ONESTORE_PURCHASE_ACTION:
            case ONESTORE_PURCHASE_V4_ACTION:
                startOneStore(intent);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.v("[HiveIAP] IAPActivity onActivityResult: " + requestCode + ", " + resultCode);
        // A Play result that the helper does not take is reported as -8. This happens when there
        // is no helper, or the helper rejects it because the request code differs or no flow is
        // pending.
        if (requestCode == PLAYSTORE_REQUEST_CODE
                && (playStoreHelper == null || !playStoreHelper.handleActivityResult(requestCode, resultCode, data))) {
            report(new ResultAPI(-8, "[HiveIAP] PlayStore purchase result not handled"), null);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The superclass is not called; report finishes the activity itself after sending -6
        // (canceled).
        report(new ResultAPI(-6, "[HiveIAP] IAPActivity canceled"), null);
    }

    @Override
    protected void onDestroy() {
        // A screen closed without a result still answers its store once.
        report(new ResultAPI(-6, "[HiveIAP] IAPActivity closed"), null);
        // Releases the OneStore plugin created in startOneStore, after the store has been
        // answered.
        if (oneStorePlugin != null) {
            oneStorePlugin.exit();
        }
        super.onDestroy();
    }

    private void showWebPage(String url, String body) {
        // A missing page URL is reported as -6, so the waiting store still gets an answer.
        if (TextUtils.isEmpty(url)) {
            Logger.w("[HiveIAP] IAPActivity page url is empty");
            report(new ResultAPI(-6, "[HiveIAP] IAPActivity page url is empty"), null);
            return;
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.d("[HiveIAP] IAPActivity shouldOverrideUrlLoading: " + url);
                Uri uri = Uri.parse(url);
                // Links that do not use the "iap" scheme return false, so the WebView loads them
                // normally.
                if (!RESULT_SCHEME.equals(uri.getScheme())) {
                    return false;
                }
                String marketId = uri.getQueryParameter("market_id");
                // The id must be non-empty (isDigitsOnly accepts ""), at most three characters and
                // all digits, so Integer.valueOf cannot overflow. For example
                // "select?market_id=12" reports 12, while "1234", "ab" or host "close" report -6.
                if ("select".equals(uri.getHost()) && !TextUtils.isEmpty(marketId) && marketId.length() < 4 && TextUtils.isDigitsOnly(marketId)) {
                    report(new ResultAPI(0, "success"), Integer.valueOf(marketId));
                } else {
                    report(new ResultAPI(-6, "[HiveIAP] IAPActivity page closed"), null);
                }
                // Returning true keeps the WebView from trying to load the iap link itself.
                return true;
            }
        });
        setContentView(webView);
        // The page is requested by POST; a null body is sent as an empty one.
        webView.postUrl(url, (body == null ? "" : body).getBytes());
    }

    private void startPlayStorePurchase(Intent intent) {
        // PLAYSTORE_ACTION takes the helper from the iap PlayStore and PLAYSTORE_V4_ACTION from
        // the iapv4 PlayStore; both are obtained with a null second argument.
        playStoreHelper = (action == ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION
                ? com.galvivo.impl.iap.google.PlayStore.getInstance(this, null).getGooglePlayHelper()
                : com.galvivo.impl.iapv4.google.PlayStore.getInstance(this, null).getGooglePlayHelper());
        // A null helper is reported as -7 before any purchase is attempted.
        if (playStoreHelper == null) {
            report(new ResultAPI(-7, "[HiveIAP] PlayStore purchase error: billing is not set up"), null);
            return;
        }
        try {
            playStoreHelper.launchPurchaseFlow(this, intent.getStringExtra("hiveiap_marketPid"), PLAYSTORE_REQUEST_CODE,
                    new PlayStoreHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(PlayStoreResult result, PlayStorePurchase purchase) {
                            Logger.i("[HiveIAP] IAPActivity onIabPurchaseFinished: " + result + ", purchase: " + purchase);
                            int code;
                            // Play response codes map to result codes: OK to 0, user canceled to
                            // -6, 7 to -10, and anything else to -8. The purchase object is passed
                            // along in every case and is null on failure.
                            switch (result.getResponse()) {
                                case PlayStoreHelper.BILLING_RESPONSE_RESULT_OK:
                                    code = 0;
                                    break;
                                case PlayStoreHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
                                    code = -6;
                                    break;
                                case 7:     // item already owned
                                    code = -10;
                                    break;
                                default:
                                    code = -8;
                                    break;
                            }
                            report(new ResultAPI(code, "[HiveIAP] PlayStore purchase: " + result), purchase);
                        }
                    }, intent.getStringExtra("hiveiap_developer_payload"));
        } catch (Exception e) {
            Logger.w("[HiveIAP] PlayStore launchPurchaseFlow error: " + e.toString());
            report(new ResultAPI(-8, "[HiveIAP] PlayStore purchase error: " + e.toString()), null);
        }
    }

    private void startOneStore(Intent intent) {
        // The development-mode extra defaults to false, which selects RELEASE_MODE.
        oneStorePlugin = IapPlugin.getPlugin(this,
                intent.getBooleanExtra("hiveiap_onestore_isdevelop", false) ? IapPlugin.DEVELOPMENT_MODE : IapPlugin.RELEASE_MODE);
        IapPlugin.RequestCallback callback = new IapPlugin.RequestCallback() {
            @Override
            public void onResponse(IapResponse response) {
                String data = response.getContentToString();
                Logger.i("[HiveIAP] IAPActivity OneStore onResponse: " + data);
                Response parsed = ConverterFactory.getConverter().fromJson(data);
                // Only result code "0000" counts as success; success and failure both pass the raw
                // response text on as data.
                if (parsed != null && parsed.result != null && "0000".equals(parsed.result.code)) {
                    report(new ResultAPI(0, "success"), data);
                } else {
                    // The error text falls back to "invalid response" when the reply cannot be
                    // parsed or has no result.
                    String code = (parsed != null && parsed.result != null) ? parsed.result.code + " " + parsed.result.message : "invalid response";
                    report(new ResultAPI(-8, "[HiveIAP] OneStore error: " + code), data);
                }
            }

            @Override
            public void onError(String reqid, String errcode, String errmsg) {
                Logger.w("[HiveIAP] IAPActivity OneStore onError: " + reqid + ", " + errcode + ", " + errmsg);
                report(new ResultAPI(-8, "[HiveIAP] OneStore error: " + errcode + " " + errmsg), null);
            }
        };
        String appId = intent.getStringExtra("hiveiap_onestore_marketappid");
        // The two product-info actions send a product info request for the app id; the two
        // purchase actions send a payment request that also carries the market product id.
        if (action == ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_ACTION || action == ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_V4_ACTION) {
            oneStorePlugin.sendProductInfoRequest(callback, appId);
        } else {
            oneStorePlugin.sendPaymentRequest(callback, appId, intent.getStringExtra("hiveiap_onestore_market_pid"));
        }
    }

    /**
     * Answers the store that started this screen, once, and finishes. data is the chosen market id (market
     * selection), the PlayStorePurchase (Play) or the OneStore response text (OneStore).
     */
    private void report(ResultAPI result, Object data) {
        // Runs at most once per activity, and not at all when onCreate matched no action.
        if (isReported || action == null) {
            return;
        }
        isReported = true;
        Logger.i("[HiveIAP] IAPActivity report " + action + ": " + result);
        Intent intent = getIntent();

        switch (action) {
            case PAYMENT_ACTION: {
                List<IAP.IAPType> iapTypeList = null;
                // data is the Integer market id from the page, or null. When no IAP type is found,
                // a success result becomes -8 and the list stays null; a failure result is passed
                // on unchanged with a null list.
                IAP.IAPType iapType = (data == null ? null : IAPImpl.IAPMarket.marketIdToIAPType((Integer) data));
                if (iapType != null) {
                    iapTypeList = new ArrayList<IAP.IAPType>();
                    iapTypeList.add(iapType);
                } else if (result.isSuccess()) {
                    result = new ResultAPI(-8, "[HiveIAP] IAPActivity invalid market id: " + data);
                }
                IAPImpl.getInstance().internalOnShowPaymentListener.onIAPMarketInfo(result, iapTypeList);
                break;
            }
            case PAYMENT_V4_ACTION: {
                List<IAPV4.IAPV4Type> iapTypeList = null;
                IAPV4.IAPV4Type iapType = (data == null ? null : IAPV4Impl.IAPV4Market.marketIdToIAPType((Integer) data));
                if (iapType != null) {
                    iapTypeList = new ArrayList<IAPV4.IAPV4Type>();
                    iapTypeList.add(iapType);
                } else if (result.isSuccess()) {
                    result = new ResultAPI(-8, "[HiveIAP] IAPActivity invalid market id: " + data);
                }
                IAPV4Impl.getInstance().internalOnShowPaymentListener.onIAPV4MarketInfo(result, iapTypeList);
                break;
            }
            case PLAYSTORE_ACTION:
                // The Play listeners receive the pid and market pid extras from the starting
                // intent, along with the purchase, which is null on any failure.
                com.galvivo.impl.iap.google.PlayStore.getInstance(this, null).getOnPurchaseFinishedListener().onPurchaseFinishedListener(
                        result, intent.getStringExtra("hiveiap_pid"), intent.getStringExtra("hiveiap_marketPid"), (PlayStorePurchase) data);
                break;
            case PLAYSTORE_V4_ACTION:
                com.galvivo.impl.iapv4.google.PlayStore.getInstance(this, null).getOnPurchaseFinishedListener().onPurchaseFinishedListener(
                        result, intent.getStringExtra("hiveiap_pid"), intent.getStringExtra("hiveiap_marketPid"), (PlayStorePurchase) data);
                break;
            case ONESTORE_PRODUCTINFO_ACTION:
                // The OneStore product info listeners get the response text parsed again into a
                // Response object.
                OneStore.getInstance(this, null).getOnProductInfoFinishedListener().onOneStoreProductInfoFinishiedListener(
                        result, ConverterFactory.getConverter().fromJson((String) data));
                break;
            case ONESTORE_PRODUCTINFO_V4_ACTION:
                com.galvivo.impl.iapv4.onestore.OneStore.getInstance(this, null).getOnProductInfoFinishedListener().onOneStoreProductInfoFinishiedListener(
                        result, ConverterFactory.getConverter().fromJson((String) data));
                break;
            case ONESTORE_PURCHASE_ACTION:
                // The OneStore purchase listeners receive the pid, market pid and additionalInfo
                // extras from the starting intent, along with the raw response text.
                OneStore.getInstance(this, null).getOnPurchaseFinishedListener().onOneStorePurchaseFinishedListener(result,
                        intent.getStringExtra("hiveiap_onestore_pid"), intent.getStringExtra("hiveiap_onestore_market_pid"),
                        intent.getStringExtra("hiveiap_onestore_additionalInfo"), (String) data);
                break;
            case ONESTORE_PURCHASE_V4_ACTION:
                com.galvivo.impl.iapv4.onestore.OneStore.getInstance(this, null).getOnPurchaseFinishedListener().onOneStorePurchaseFinishedListener(result,
                        intent.getStringExtra("hiveiap_onestore_pid"), intent.getStringExtra("hiveiap_onestore_market_pid"),
                        intent.getStringExtra("hiveiap_onestore_additionalInfo"), (String) data);
                break;
            default:
                break;
        }
        // Skips finish when the activity is already finishing, for example when report runs from
        // onDestroy after an earlier finish.
        if (!isFinishing()) {
            finish();
        }
    }
}
