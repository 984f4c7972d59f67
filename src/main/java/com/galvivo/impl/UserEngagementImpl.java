/*
 * Routes engagement URIs to promotion screens once the user is both logged in and marked ready.
 * processURI accepts a URI only when its path matches an InterworkApi entry and appends it to
 * pendingURIs. processPendingURIs flushes the whole list whenever both flags are true, posting
 * each URI to the main looper, where executeURI picks the promotion call from the path. The
 * outcome comes back through sendEvent as a PROMOTION_VIEW event for the EngagementListener. The
 * flags and the pending list change only inside the synchronized entry points.
 */
package com.galvivo.impl;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.UserEngagement;
import com.galvivo.base.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles engagement URIs (deep links and interwork links of promotion pages). A URI is held until
 * the user is logged in and the game has declared itself ready, then run on the main looper.
 */
public class UserEngagementImpl {
    private static final String TAG = "UserEngagement";

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same flags and pending list.
     */
    private static UserEngagementImpl instance = new UserEngagementImpl();
    public static UserEngagementImpl getInstance() { return instance; }

    private UserEngagementImpl() {
    }

    public enum InterworkTarget {
        PROMOTION
    }

    /**
     * APIs reachable by the path of an engagement URI, e.g. interwork://hive/promotion/show?type=news
     */
    public enum InterworkApi {
        PROMOTION_SHOW("/promotion/show", InterworkTarget.PROMOTION),           // query type=banner|news|notice
        PROMOTION_CUSTOM("/promotion/custom", InterworkTarget.PROMOTION),       // query type=view|board|spot|direct, key
        PROMOTION_OFFERWALL("/promotion/offerwall", InterworkTarget.PROMOTION);

        private String path;
        private InterworkTarget target;

        InterworkApi(String path, InterworkTarget target) {
            this.path = path;
            this.target = target;
        }

        public InterworkTarget getInterworkTarget() { return target; }

        /**
         * Matches the path exactly, slashes included: "/promotion/show" gives PROMOTION_SHOW,
         * while "/promotion/show/" or a null path gives null, which processURI treats as not an
         * engagement URI.
         */
        public static InterworkApi getInterworkApi(String path) {
            for (InterworkApi api : values()) {
                if (api.path.equals(path)) {
                    return api;
                }
            }
            return null;
        }
    }

    private UserEngagement.EngagementListener engagementListener = null;
    private boolean isLoggedIn = false;
    private boolean isReady = false;
    /**
     * URIs accepted while not both logged in and ready, kept in arrival order and emptied each
     * time they are posted.
     */
    private ArrayList<String> pendingURIs = new ArrayList<>();

    public void setEngagementListener(UserEngagement.EngagementListener listener) {
        engagementListener = listener;
    }

    public UserEngagement.EngagementListener getEngagementListener() {
        return engagementListener;
    }

    /**
     * Either flag change retries the flush, so whichever of login and readiness comes last
     * releases the held URIs; setting a flag back to false makes later URIs wait again.
     */
    public synchronized void setLoggedIn(boolean loggedIn) {
        isLoggedIn = loggedIn;
        processPendingURIs();
    }

    public synchronized ResultAPI setEngagementReady(boolean ready) {
        isReady = ready;
        processPendingURIs();
        return new ResultAPI();
    }

    /**
     * @return true when the URI names a known API; it is then run now or once logged in and ready.
     */
    public synchronized boolean processURI(String uri) {
        if (TextUtils.isEmpty(uri) || InterworkApi.getInterworkApi(Uri.parse(uri).getPath()) == null) {
            Logger.i(TAG, "processURI : not an engagement URI : " + uri);
            return false;
        }
        pendingURIs.add(uri);
        processPendingURIs();
        return true;
    }

    /**
     * Called only from the synchronized methods, so it runs under the instance lock and no URI can
     * be added while the list is posted and cleared.
     */
    private void processPendingURIs() {
        if (!isLoggedIn || !isReady) {
            Logger.i(TAG, "processPendingURIs : held (loggedIn=" + isLoggedIn + ", ready=" + isReady + ") " + pendingURIs);
            return;
        }
        for (final String uri : pendingURIs) {
            // Each URI becomes its own main-looper message, posted in list order, so the promotion
            // calls run on the main thread after this lock is released.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    executeURI(uri);
                }
            });
        }
        pendingURIs.clear();
    }

    private void executeURI(final String uriString) {
        Logger.i(TAG, "executeURI : " + uriString);
        Uri uri = Uri.parse(uriString);
        Promotion.PromotionViewListener listener = new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType resultType) {
                sendEvent(result, uriString, resultType);
            }
        };

        // The path was already matched when the URI was accepted, so getInterworkApi returns a
        // constant here.
        switch (InterworkApi.getInterworkApi(uri.getPath())) {
            case PROMOTION_SHOW: {
                Promotion.PromotionViewType type = Promotion.PromotionViewType.get(uri.getQueryParameter("type"));
                // An unknown or missing type query still reaches the listener, as an INVALID_PARAM
                // result with CLOSED, instead of being dropped.
                if (type == null) {
                    sendEvent(new ResultAPI(ResultAPI.INVALID_PARAM, "unknown promotion type"), uriString, Promotion.PromotionViewResultType.CLOSED);
                } else {
                    PromotionImpl.getInstance().showPromotion(type, true, listener);
                }
                break;
            }
            case PROMOTION_CUSTOM: {
                Promotion.PromotionCustomType type = Promotion.PromotionCustomType.get(uri.getQueryParameter("type"));
                if (type == null) {
                    sendEvent(new ResultAPI(ResultAPI.INVALID_PARAM, "unknown custom type"), uriString, Promotion.PromotionViewResultType.CLOSED);
                } else {
                    PromotionImpl.getInstance().showCustomContents(type, uri.getQueryParameter("key"), listener);
                }
                break;
            }
            case PROMOTION_OFFERWALL:
                PromotionImpl.getInstance().showOfferwall(listener);
                break;
        }
    }

    private void sendEvent(final ResultAPI result, String uri, Promotion.PromotionViewResultType resultType) {
        final JSONObject param = new JSONObject();
        try {
            param.put("uri", uri);
            param.put("resultType", resultType.name());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the message runs, not when it is posted; if none is
                // set then, the event is discarded.
                if (engagementListener != null) {
                    engagementListener.onEngagement(result, UserEngagement.EngagementEventType.PROMOTION_VIEW, param);
                }
            }
        });
    }
}
