/*
 * Drives the promotion features on top of PromotionNetwork. Each operation sends a request and
 * hops back to the main looper with runOnMainThread before touching results or UI. Page lists come
 * from requestWebviewInfos, which turns a failed reply into a null list. Those lists feed the
 * promotion dialog, view info, badges and the offerwall state. Review and exit prompts are
 * AlertDialogs built from their own replies, and each button press is reported back to the server.
 * The time a page kind was shown is saved in Property, and getBadgeInfo later reads it to suppress
 * badges already seen.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.promotion.PromotionDialog;
import com.galvivo.impl.promotion.PromotionNetwork;
import com.galvivo.impl.promotion.PromotionNetwork.ResponseInit.WebviewInfo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Promotion implementation: pages from /api/init shown in a PromotionDialog, review and exit
 * prompts, badges and app-invitation data. Listeners are called on the main looper.
 */
public class PromotionImpl {
    /** result_code of a successful promotion server reply */
    private static final int RESULT_CODE_SUCCESS = 0;

    /**
     * Eager singleton; the private constructor below keeps it the only instance.
     */
    private static PromotionImpl instance = new PromotionImpl();
    public static PromotionImpl getInstance() { return instance; }

    private PromotionImpl() {
    }

    /**
     * Internal callback of requestWebviewInfos; a null list means the request or the server reply
     * failed.
     */
    private interface WebviewInfoListener {
        void onWebviewInfo(ResultAPI result, ArrayList<WebviewInfo> webviewInfos);
    }

    /**
     * volatile because getOfferwallState may read it from any thread, while it is written on the
     * main looper.
     */
    private volatile Promotion.OfferwallState offerwallState = Promotion.OfferwallState.UNKNOWN;
    /**
     * The promotion dialog currently tracked for resizePromotionView; it is cleared on dismiss
     * only if no newer dialog has replaced it.
     */
    private PromotionDialog promotionDialog = null;

    public void initialize() {
        offerwallState = Promotion.OfferwallState.UNKNOWN;
        // Starts as UNKNOWN and stays so until an offerwall reply succeeds.
        updateOfferwallState();
    }

    public void setLoggedIn(boolean isLoggedIn) {
        Logger.i(Promotion.TAG, "setLoggedIn : " + isLoggedIn);
        if (isLoggedIn) {
            // Logging in refreshes the offerwall state; logging out leaves the last value.
            updateOfferwallState();
        }
    }

    public void onResume(Activity activity) {
        Logger.i(Promotion.TAG, "onResume");
    }

    public void resizePromotionView() {
        if (promotionDialog != null) {
            promotionDialog.resize();
        }
    }

    public void setAdditionalInfo(String info) {
        PromotionNetwork.setAddtionalInfo(info);
    }

    public void showPromotion(Promotion.PromotionViewType type, Boolean isForced, Promotion.PromotionViewListener listener) {
        // The view type is mapped through its string value; a null isForced counts as not forced.
        showWebviews("", Promotion.PromotionWebviewType.get(type.getValue()), Boolean.TRUE.equals(isForced), listener);
    }

    public void showCustomContents(Promotion.PromotionCustomType type, String tags, Promotion.PromotionViewListener listener) {
        // Custom contents always count as forced, so pages switched off for automatic display
        // still show.
        showWebviews(tags, toWebviewType(type), true, listener);
    }

    public void showOfferwall(Promotion.PromotionViewListener listener) {
        showWebviews("", Promotion.PromotionWebviewType.OFFERWALL, true, listener);
    }

    public Promotion.OfferwallState getOfferwallState() {
        return offerwallState;
    }

    public void getViewInfo(Promotion.PromotionCustomType type, String identifier, final Promotion.PromotionViewInfoListener listener) {
        // Fetched without forcing, and the pages are only described, never shown.
        requestWebviewInfos(identifier, toWebviewType(type), false, new WebviewInfoListener() {
            @Override
            public void onWebviewInfo(ResultAPI result, ArrayList<WebviewInfo> webviewInfos) {
                ArrayList<Promotion.PromotionViewInfo> viewInfos = null;
                if (webviewInfos != null) {
                    viewInfos = new ArrayList<>();
                    for (WebviewInfo webviewInfo : webviewInfos) {
                        // the same POST body that a promotion view sends to the page
                        JSONObject paramPromotion = new JSONObject();
                        try {
                            paramPromotion.put("content_key", webviewInfo.content_key);
                            paramPromotion.put("pid", webviewInfo.pid);
                            paramPromotion.put("type_webview", webviewInfo.type_webview);
                            // Always "off" here, the not-forced value, because the caller opens
                            // the page itself.
                            paramPromotion.put("forced", "off");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Wraps the page parameters in PromotionNetwork's common request object,
                        // whose string the caller posts to the page URL.
                        String postString = PromotionNetwork.getInstance().generateRequestObject(paramPromotion).toString();
                        viewInfos.add(new Promotion.PromotionViewInfo(webviewInfo.url, postString));
                    }
                }
                if (listener != null) {
                    // A failed request gives a null list, while a successful reply with no pages
                    // gives an empty list.
                    listener.onReceiveInfo(result, viewInfos);
                }
            }
        });
    }

    public void getBadgeInfo(final Promotion.PromotionBadgeInfoListener listener) {
        // ALL requests every page kind at once, so one reply covers every badge target.
        requestWebviewInfos("", Promotion.PromotionWebviewType.ALL, false, new WebviewInfoListener() {
            @Override
            public void onWebviewInfo(ResultAPI result, ArrayList<WebviewInfo> webviewInfos) {
                ArrayList<Promotion.PromotionBadge> badges = null;
                if (webviewInfos != null) {
                    badges = new ArrayList<>();
                    // Seconds since the epoch, the same unit as the badge dates and the stored
                    // show times.
                    long now = System.currentTimeMillis() / 1000;
                    for (WebviewInfo webviewInfo : webviewInfos) {
                        Promotion.PromotionBadgeTarget target = toBadgeTarget(webviewInfo.type_webview);
                        // Skips pages with no badge target, no badge, or outside the badge window:
                        // with startdate 1000 and expire 2000, a badge is live for now from 1000
                        // to 2000 inclusive.
                        if (target == null || webviewInfo.badge == null
                                || now < webviewInfo.badge.startdate || now > webviewInfo.badge.expire) {
                            continue;
                        }
                        // no badge when that kind of page was shown after the badge started
                        String timeShown = Property.getInstance().getValue(target.getPromotionKey());
                        // With startdate 1000, a stored show time of 1200 hides the badge, while
                        // 900, or no stored time, keeps it.
                        if (!TextUtils.isEmpty(timeShown) && Long.parseLong(timeShown) >= webviewInfo.badge.startdate) {
                            continue;
                        }
                        badges.add(new Promotion.PromotionBadge(target, webviewInfo.content_key, webviewInfo.badge.type_badge));
                    }
                }
                if (listener != null) {
                    listener.onReceiveInfo(result, badges);
                }
            }
        });
    }

    public void getAppInvitationData(final Promotion.AppInvitationDataListener listener) {
        PromotionNetwork.getInstance().appInvitationData(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(final ResultAPI result, final HttpClient.HttpClientResponse response) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ResultAPI retResult = result;
                        Promotion.AppInvitationData data = null;
                        // Parsing is attempted only after a successful request; on failure the
                        // original result passes through with null data.
                        if (result.isSuccess()) {
                            try {
                                data = new Promotion.AppInvitationData(response.content);
                            } catch (Exception e) {
                                Logger.w(Promotion.TAG, "getAppInvitationData : " + e);
                                // A reply that cannot be parsed is turned into a failure, with the
                                // data left null.
                                retResult = new ResultAPI(ResultAPI.RESPONSE_FAIL, "invalid app invitation data");
                            }
                        }
                        if (listener != null) {
                            listener.onAppInvitationData(retResult, data);
                        }
                    }
                });
            }
        });
    }

    public void showReview(final Promotion.PromotionViewListener listener) {
        PromotionNetwork.getInstance().apiReview(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(final ResultAPI result, final HttpClient.HttpClientResponse response) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed request is reported as CLOSED without any dialog.
                        if (!result.isSuccess()) {
                            callback(listener, result, Promotion.PromotionViewResultType.CLOSED);
                            return;
                        }
                        final PromotionNetwork.ResponseReview review = new PromotionNetwork.ResponseReview(response.content);
                        Logger.i(Promotion.TAG, "apiReview : " + review);
                        final Activity activity = HiveActivity.getRecentActivity();
                        // The server's own result_code is checked separately from the HTTP
                        // outcome.
                        if (review.result_code != RESULT_CODE_SUCCESS) {
                            callback(listener, new ResultAPI(ResultAPI.RESPONSE_FAIL, review.result_message), Promotion.PromotionViewResultType.CLOSED);
                        } else if (review.state != 1) {
                            // nothing to ask
                            callback(listener, new ResultAPI(), Promotion.PromotionViewResultType.CLOSED);
                        } else if (activity == null) {
                            callback(listener, noActivityResult(), Promotion.PromotionViewResultType.CLOSED);
                        } else {
                            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Each of the three buttons sends its own key from the review
                                    // reply back to the server.
                                    String button = (which == DialogInterface.BUTTON_POSITIVE) ? review.key_ok
                                            : (which == DialogInterface.BUTTON_NEGATIVE) ? review.key_no : review.key_next;
                                    // The click report is sent whatever happens next, and its
                                    // outcome is only logged.
                                    PromotionNetwork.getInstance().apiReviewClick(button, logListener("apiReviewClick"));
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // Only the positive button opens the review URL.
                                        openUrl(activity, review.url);
                                    }
                                    callback(listener, new ResultAPI(), Promotion.PromotionViewResultType.CLOSED);
                                }
                            };
                            new AlertDialog.Builder(activity)
                                    .setTitle(review.label_title)
                                    .setMessage(review.label_msg)
                                    .setPositiveButton(label(review.label_ok, review.key_ok), onClick)
                                    .setNegativeButton(label(review.label_no, review.key_no), onClick)
                                    .setNeutralButton(label(review.label_next, review.key_next), onClick)
                                    .setCancelable(false)
                                    .show();
                            // The listener hears OPENED right after the dialog shows, and CLOSED
                            // again later when a button is pressed.
                            callback(listener, new ResultAPI(), Promotion.PromotionViewResultType.OPENED);
                        }
                    }
                });
            }
        });
    }

    public void showExit(final Promotion.PromotionViewListener listener) {
        PromotionNetwork.getInstance().apiMoregames(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(final ResultAPI result, final HttpClient.HttpClientResponse response) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // without the server's answer a plain exit prompt is still offered
                        final PromotionNetwork.ResponseMoregames moregames = new PromotionNetwork.ResponseMoregames(result.isSuccess() ? response.content : null);
                        Logger.i(Promotion.TAG, "apiMoregames : " + moregames);
                        final Activity activity = HiveActivity.getRecentActivity();
                        if (activity == null) {
                            callback(listener, noActivityResult(), Promotion.PromotionViewResultType.CLOSED);
                            return;
                        }
                        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String button = (which == DialogInterface.BUTTON_POSITIVE) ? moregames.key_close
                                        : (which == DialogInterface.BUTTON_NEGATIVE) ? moregames.key_cancel : moregames.key_more;
                                PromotionNetwork.getInstance().apiMoregamesClick(button, logListener("apiMoregamesClick"));
                                if (which == DialogInterface.BUTTON_NEUTRAL) {
                                    openUrl(activity, moregames.url);
                                }
                                // Only the positive close button asks the game to exit; the cancel
                                // and more-games buttons both report CLOSED.
                                callback(listener, new ResultAPI(), (which == DialogInterface.BUTTON_POSITIVE)
                                        ? Promotion.PromotionViewResultType.NEED_TO_EXIT : Promotion.PromotionViewResultType.CLOSED);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                .setMessage(label(moregames.label_msg, "Exit?"))
                                .setPositiveButton(label(moregames.label_close, moregames.key_close), onClick)
                                .setNegativeButton(label(moregames.label_cancel, moregames.key_cancel), onClick)
                                .setCancelable(false);
                        // The more-games button appears only when the reply holds a URL to open.
                        if (!TextUtils.isEmpty(moregames.url)) {
                            builder.setNeutralButton(label(moregames.label_more, moregames.key_more), onClick);
                        }
                        builder.show();
                        callback(listener, new ResultAPI(), Promotion.PromotionViewResultType.OPENED);
                    }
                });
            }
        });
    }

    private void updateOfferwallState() {
        // Not forced, so the state reflects what the server offers without overriding page
        // settings.
        requestWebviewInfos("", Promotion.PromotionWebviewType.OFFERWALL, false, new WebviewInfoListener() {
            @Override
            public void onWebviewInfo(ResultAPI result, ArrayList<WebviewInfo> webviewInfos) {
                // A failed request leaves the state as it was; an empty list means DISABLED.
                if (webviewInfos != null) {
                    offerwallState = webviewInfos.isEmpty() ? Promotion.OfferwallState.DISABLED : Promotion.OfferwallState.ENABLED;
                }
            }
        });
    }

    private void showWebviews(String contentKey, final Promotion.PromotionWebviewType type, final boolean forced, final Promotion.PromotionViewListener listener) {
        requestWebviewInfos(contentKey, type, forced, new WebviewInfoListener() {
            @Override
            public void onWebviewInfo(ResultAPI result, ArrayList<WebviewInfo> webviewInfos) {
                // An offerwall reply also refreshes the state that updateOfferwallState keeps.
                if (type == Promotion.PromotionWebviewType.OFFERWALL && webviewInfos != null) {
                    offerwallState = webviewInfos.isEmpty() ? Promotion.OfferwallState.DISABLED : Promotion.OfferwallState.ENABLED;
                }
                ArrayList<WebviewInfo> shownInfos = new ArrayList<>();
                if (webviewInfos != null) {
                    for (WebviewInfo webviewInfo : webviewInfos) {
                        // Unless forced, pages that PromotionDialog reports as switched off for
                        // automatic display by content key and pid are dropped.
                        if (forced || !PromotionDialog.isOffAuto(webviewInfo.content_key, webviewInfo.pid)) {
                            shownInfos.add(webviewInfo);
                        }
                    }
                }
                Activity activity = HiveActivity.getRecentActivity();
                // A successful reply is still turned into a failure when nothing is left to show
                // or there is no activity to show it on.
                if (result.isSuccess() && shownInfos.isEmpty()) {
                    result = new ResultAPI(ResultAPI.RESPONSE_FAIL, "no promotion to show");
                } else if (result.isSuccess() && activity == null) {
                    result = noActivityResult();
                }
                if (!result.isSuccess()) {
                    callback(listener, result, Promotion.PromotionViewResultType.CLOSED);
                    return;
                }

                // The forced flag reaches the dialog as "on" or "off".
                final PromotionDialog dialog = new PromotionDialog(activity, shownInfos, forced ? "on" : "off");
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The identity check keeps a dismissal of an older dialog from clearing a
                        // newer one.
                        if (promotionDialog == dialog) {
                            promotionDialog = null;
                        }
                        // Every dismissal reports CLOSED, after the OPENED reported below.
                        callback(listener, new ResultAPI(), Promotion.PromotionViewResultType.CLOSED);
                    }
                });
                promotionDialog = dialog;
                dialog.show();

                // time of showing, read by getBadgeInfo
                Promotion.PromotionBadgeTarget target = toBadgeTarget(type.getValue());
                if (target != null) {
                    // The epoch seconds are saved under the target's promotion key and written out
                    // at once; getBadgeInfo compares them against the badge start.
                    Property.getInstance().setValue(target.getPromotionKey(), String.valueOf(System.currentTimeMillis() / 1000));
                    Property.getInstance().writeProperties();
                }
                callback(listener, new ResultAPI(), Promotion.PromotionViewResultType.OPENED);
            }
        });
    }

    /**
     * Calls /api/init; the listener gets the pages on the main looper, or null on failure.
     */
    private void requestWebviewInfos(String contentKey, Promotion.PromotionWebviewType type, boolean forced, final WebviewInfoListener listener) {
        // apiInit receives the content key, type and forced flag; its listener may run on any
        // thread, so the result is posted to the main looper.
        PromotionNetwork.getInstance().apiInit(contentKey, type, forced, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(final ResultAPI result, final HttpClient.HttpClientResponse response) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The listener gets null on an HTTP failure as well as on a server
                        // result_code failure, so callers can tell a failure from an empty
                        // success.
                        if (!result.isSuccess()) {
                            listener.onWebviewInfo(result, null);
                            return;
                        }
                        PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(response.content);
                        Logger.i(Promotion.TAG, "apiInit : " + responseInit);
                        // A failed server result_code becomes RESPONSE_FAIL carrying the server's
                        // message.
                        if (responseInit.result_code != RESULT_CODE_SUCCESS) {
                            listener.onWebviewInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, responseInit.result_message), null);
                        } else {
                            listener.onWebviewInfo(result, responseInit.webview_infos);
                        }
                    }
                });
            }
        });
    }

    /**
     * VIEW, BOARD and SPOT map directly, and any other custom type falls back to DIRECT.
     */
    private static Promotion.PromotionWebviewType toWebviewType(Promotion.PromotionCustomType type) {
        switch (type) {
            case VIEW:
                return Promotion.PromotionWebviewType.CUSTOM_VIEW;
            case BOARD:
                return Promotion.PromotionWebviewType.CUSTOM_BOARD;
            case SPOT:
                return Promotion.PromotionWebviewType.SPOT;
            default:
                return Promotion.PromotionWebviewType.DIRECT;
        }
    }

    /**
     * Only news, notice, custom view and custom board pages have badges; any other value,
     * including null, yields null and is skipped by callers.
     */
    private static Promotion.PromotionBadgeTarget toBadgeTarget(String typeWebview) {
        if (Promotion.PromotionWebviewType.NEWS.getValue().equals(typeWebview)) {
            return Promotion.PromotionBadgeTarget.NEWS;
        } else if (Promotion.PromotionWebviewType.NOTICE.getValue().equals(typeWebview)) {
            return Promotion.PromotionBadgeTarget.NOTICE;
        } else if (Promotion.PromotionWebviewType.CUSTOM_VIEW.getValue().equals(typeWebview)) {
            return Promotion.PromotionBadgeTarget.CUSTOMVIEW;
        } else if (Promotion.PromotionWebviewType.CUSTOM_BOARD.getValue().equals(typeWebview)) {
            return Promotion.PromotionBadgeTarget.CUSTOMBOARD;
        }
        return null;
    }

    /**
     * Logs every outcome before calling the listener, which may be null.
     */
    private static void callback(Promotion.PromotionViewListener listener, ResultAPI result, Promotion.PromotionViewResultType resultType) {
        Logger.i(Promotion.TAG, "onPromotionView : " + resultType + ", " + result);
        if (listener != null) {
            listener.onPromotionView(result, resultType);
        }
    }

    private static ResultAPI noActivityResult() {
        // NEED_INITIALIZE signals that no HiveActivity is available to host the UI.
        return new ResultAPI(ResultAPI.NEED_INITIALIZE, "HiveActivity.getRecentActivity() is null");
    }

    private static String label(String label, String defaultLabel) {
        // Null or empty text falls back to the given default, which for the prompt buttons is the
        // server key itself.
        return TextUtils.isEmpty(label) ? defaultLabel : label;
    }

    private static void openUrl(Activity activity, String url) {
        try {
            // A URL no installed app can open is only logged, so the button press still completes.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.w(Promotion.TAG, "openUrl : " + e);
        }
    }

    /**
     * Used for the fire-and-forget click reports, whose outcome is only logged.
     */
    private static HttpClient.HttpRequestListener logListener(final String apiName) {
        return new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                Logger.i(Promotion.TAG, apiName + " : " + result);
            }
        };
    }

    private static void runOnMainThread(Runnable runnable) {
        // Always posts, even on the main thread, so listeners run after the current call stack
        // rather than inside it.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
