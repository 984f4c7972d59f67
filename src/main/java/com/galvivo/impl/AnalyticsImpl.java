/*
 * Routes app analytics to the Adjust, Partytrack and Tune SDKs and to the in-house log transfer.
 * initialize reads the configured trackers and starts each SDK whose id and key are present. It
 * records that tracker's event-name map and enable flag, then reports install, update and open.
 * sendEvent and sendRevenueEvent look up each enabled tracker's mapped name for a logical event
 * name and forward it, and install and update also produce a JSON first-open log. The enable flags
 * and event maps are shared by every send method and lifecycle hook, so no tracker is active until
 * initialize has filled them.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustReferrerReceiver;
import com.galvivo.Analytics;
import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.analytics.AnalyticsLogTransfer;
import com.tune.Tune;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;
import com.tune.TuneTracker;
import com.tune.ma.application.TuneActivity;

import it.partytrack.sdk.ReferrerReceiver;
import it.partytrack.sdk.Track;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsImpl {
    private static final AnalyticsImpl analyticsImpl = new AnalyticsImpl();
    private List<AnalyticsRevenue> analyticsRevenues = null;

    /**
     * Enable flag per tracking-type value; a missing or false entry makes every send and lifecycle
     * method skip that tracker.
     */
    private Map<String, Boolean> isEnableTrackers = new HashMap<String, Boolean>();
    /**
     * Per tracker-type value, maps a logical event name such as an AnalyticsDefineEvent value
     * ("Purchase") to the name that tracker expects; filled only for trackers that passed their
     * id/key checks in initialize.
     */
    private Map<String, Map<String, String>> trackerEvents = new HashMap<String, Map<String, String>>();

    /**
     * Obtains the log transfer singleton at construction, ahead of the initialize call made on it
     * later.
     */
    private AnalyticsImpl() {
        AnalyticsLogTransfer.getInstance();
    }

    public static AnalyticsImpl getInstance() {
        return analyticsImpl;
    }

    public void initialize() {
        Context context = Configuration.getContext();
        Configuration.ZoneType zone = Configuration.getZone();
        Boolean useLog = Configuration.getUseLog();

        // Every known type starts disabled, so a tracker becomes active only if its branch below
        // reaches the final put.
        for (Analytics.TrackingType trackerType : Analytics.TrackingType.values()) {
            isEnableTrackers.put(trackerType.getValue(), false);
        }

        List<Analytics.Tracker> trackers = Configuration.getTrackers();
        // A null or empty tracker list leaves everything disabled, but log transfer setup and the
        // install/update/open reporting below still run.
        if (trackers != null && trackers.isEmpty() == false) {
            for (Analytics.Tracker tracker : trackers) {
                Analytics.TrackingType trackerType = tracker.trackingType;
                if (trackerType == Analytics.TrackingType.ADJUST) {
                    // Adjust needs only a key; a null or empty key skips it and leaves it
                    // disabled.
                    if (tracker.key == null || tracker.key.equals("") == true)
                    {
                        continue;
                    }

                    Map<String, String> events = tracker.trackerEvents;
                    trackerEvents.put(Analytics.TrackingType.ADJUST.getValue(),events);
                    String environment;
                    // Only the REAL zone uses the production environment; every other zone reports
                    // to the sandbox.
                    if (zone == Configuration.ZoneType.REAL) {
                        environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
                    } else {
                        environment = AdjustConfig.ENVIRONMENT_SANDBOX;
                    }
                    String appToken = tracker.key;
                    AdjustConfig config = new AdjustConfig(context, appToken, environment);
                    Adjust.onCreate(config);
                }
                else if (trackerType == Analytics.TrackingType.PARTYTRACK) {
                    // Partytrack needs both id and key; either one null or empty skips it.
                    if (tracker.id == null || tracker.id.equals("") == true ||
                        tracker.key == null || tracker.key.equals("") == true)
                    {
                        continue;
                    }

                    Map<String, String> events = tracker.trackerEvents;
                    trackerEvents.put(Analytics.TrackingType.PARTYTRACK.getValue(),events);

                    Track.setDebugMode(useLog);
                    if (Boolean.TRUE.equals(tracker.disableAdvertisementOptimize)) {
                        Track.disableAdvertisementOptimize();
                    }
                    try {
                        // The id must parse as an int; for example "abc" throws
                        // NumberFormatException, which is caught below so this tracker stays
                        // disabled while the loop goes on to the others.
                        int appId = Integer.parseInt(tracker.id);
                        String appKey = tracker.key;
                        Track.start(context, appId, appKey);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        // leave the tracker disabled when it failed to start
                        continue;
                    }
                }
                else if (trackerType == Analytics.TrackingType.TUNE) {
                    if (tracker.id == null || tracker.id.equals("") == true ||
                        tracker.key == null || tracker.key.equals("") == true)
                    {
                        continue;
                    }

                    Map<String, String> events = tracker.trackerEvents;
                    trackerEvents.put(Analytics.TrackingType.TUNE.getValue(),events);

                    String appId = tracker.id;
                    String appKey = tracker.key;
                    // Facebook event logging is switched on here, and the SDK's debug mode follows
                    // the configured useLog flag.
                    Tune mobileAppTracker = Tune.init(context, appId, appKey);
                    mobileAppTracker.setFacebookEventLogging(true, context, false);
                    mobileAppTracker.setDebugMode(useLog);
                    if (useLog) {
                    }
                }

                // Reached by every tracker not skipped by a continue, including a type that
                // matches none of the three branches.
                isEnableTrackers.put(trackerType.getValue(), true);
            }
        }

        AnalyticsLogTransfer.getInstance().initialize();

        // Runs after the log transfer is initialized, because install or update reporting sends a
        // log through it.
        sendInstallOrUpdate();
    }

    /**
     * Both overloads hand the data unchanged to the log transfer singleton.
     */
    public void sendAnalyticsLog(Map<String,Object> logData) {
        AnalyticsLogTransfer analyticsLogTransfer = AnalyticsLogTransfer.getInstance();
        analyticsLogTransfer.sendAnalyticsLog(logData);
    }

    public void sendAnalyticsLog(JSONObject logData) {
        AnalyticsLogTransfer analyticsLogTransfer = AnalyticsLogTransfer.getInstance();
        analyticsLogTransfer.sendAnalyticsLog(logData);
    }

    public void setEnableTracker(Analytics.TrackingType type, Boolean enable) {
        if (isEnableTrackers != null) {
            isEnableTrackers.put(type.getValue(), enable);
        }
        else {
            Logger.d("isEnableTrackers was null");
        }
    }

    /**
     * Sends one logical event to each enabled tracker that has a mapping for it; a tracker with no
     * mapping for the name is skipped. Only Install and Update go on past the tracker dispatch to
     * build a hive_first_open log.
     */
    public void sendEvent(String eventName) {
        Auth.Account account = Auth.getAccount();
        AuthV4.PlayerInfo playerInfo = AuthV4.getPlayerInfo();

        String key = Analytics.TrackingType.ADJUST.getValue();
        Boolean val = isEnableTrackers.get(key);
        if (val != null && val == true) {
            Map<String, String> trackingEvent = trackerEvents.get(key);
            if (trackingEvent != null) {
                String event = trackingEvent.get(eventName);
                if (event != null) {
                    AdjustEvent adjustEvent = new AdjustEvent(event);
                    if (adjustEvent != null) {
                        Adjust.trackEvent(adjustEvent);
                    }
                }
            }
        }

        key = Analytics.TrackingType.PARTYTRACK.getValue();
        val = isEnableTrackers.get(key);
        if (val != null && val == true) {
            Map<String, String> trackingEvent = trackerEvents.get(key);
            if (trackingEvent != null) {
                String event = trackingEvent.get(eventName);
                if (event != null) {
                    Track.event(event);
                }
            }
        }

        key = Analytics.TrackingType.TUNE.getValue();
        val = isEnableTrackers.get(key);
        if (val != null && val == true) {
            Map<String, String> trackingEvent = trackerEvents.get(key);
            if (trackingEvent != null) {
                String event = trackingEvent.get(eventName);
                Tune mobileAppTracker = Tune.getInstance();
                if (event != null && mobileAppTracker != null) {
                    // The Tune user id comes from the AuthV4 player id when present, otherwise
                    // from the account vid; if neither exists the event is measured without
                    // setting one.
                    if (playerInfo != null) {
                        mobileAppTracker.setUserId(String.valueOf(playerInfo.playerId));
                    }
                    else if (account != null && account.vid != null) {
                        mobileAppTracker.setUserId(account.vid);
                    }
                    mobileAppTracker.measureEvent(event);
                }
            }
        }

        String installType;
        // Any other name, for example "Open" or "Login", ends the method here after the tracker
        // dispatch.
        if (eventName.equals(AnalyticsDefineEvent.INSTALL.getValue())) {
            installType = "install";
        }
        else if (eventName.equals(AnalyticsDefineEvent.UPDATE.getValue())) {
            installType = "update";
        }
        else {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            // Loads the shared properties on first use so the stored auth.referrer can be read.
            if (Property.getInstance().isLoaded() == false) {
                Property.getInstance().loadProperties(Configuration.getContext());
            }

            json.put("category","hive_first_open");
            json.put("referrer", Property.getInstance().getValue("auth.referrer"));
            json.put("adid", Android.getAdvertisingId());
            json.put("installType", installType);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        sendAnalyticsLog(json);
    }

    public void setAnalyticsRevenues(List<AnalyticsRevenue> analyticsRevenues) {
        this.analyticsRevenues = analyticsRevenues;
    }

    /**
     * Uses the "Purchase" name, so Adjust and Tune send this only if their event maps contain a
     * "Purchase" key.
     */
    public void sendRevenueEvent(AnalyticsRevenue revenue) {
        sendRevenueEvent(AnalyticsDefineEvent.PURCHASE.getValue(), revenue);
    }

    /**
     * Reports a purchase to each enabled tracker: Adjust with the mapped event name plus revenue
     * and order id, Partytrack as a payment, and Tune as a purchase event with one item.
     */
    public void sendRevenueEvent(String eventName, AnalyticsRevenue analyticsRevenue) {
        Auth.Account account = Auth.getAccount();
        AuthV4.PlayerInfo playerInfo = AuthV4.getPlayerInfo();

        String key = Analytics.TrackingType.ADJUST.getValue();
        Boolean val = isEnableTrackers.get(key);
        if (val != null && val == true) {
            Map<String, String> trackingEvent = trackerEvents.get(key);
            if (trackingEvent != null) {
                String event = trackingEvent.get(eventName);
                AdjustEvent adjustEvent = new AdjustEvent(event);
                // Revenue comes from getPriceDouble in the revenue's currency, and refId is
                // attached as the order id.
                adjustEvent.setRevenue(analyticsRevenue.getPriceDouble(), analyticsRevenue.currency);
                adjustEvent.setOrderId(analyticsRevenue.refId);
                Adjust.trackEvent(adjustEvent);
            }
        }

        key = Analytics.TrackingType.PARTYTRACK.getValue();
        val = isEnableTrackers.get(key);
        if (val != null && val == true) {
            // Partytrack uses no event mapping; the payment is sent whenever the tracker is
            // enabled, with the float price and item count.
            Track.payment(analyticsRevenue.description, analyticsRevenue.getPriceFloat(), analyticsRevenue.currency, analyticsRevenue.itemCount);
        }

        key = Analytics.TrackingType.TUNE.getValue();
        val = isEnableTrackers.get(key);
        if (val != null && val == true) {
            Map<String, String> trackingEvent = trackerEvents.get(key);
            if (trackingEvent != null) {
                String event = trackingEvent.get(eventName);
                Tune mobileAppTracker = Tune.getInstance();
                if (event != null && mobileAppTracker != null) {
                    // One event item carrying the description as its name and itemCount as its
                    // quantity.
                    TuneEventItem tuneItem = new TuneEventItem(analyticsRevenue.description).withQuantity(analyticsRevenue.itemCount);
                    List<TuneEventItem> items = new ArrayList<TuneEventItem>();
                    items.add(tuneItem);

                    if (playerInfo != null) {
                        mobileAppTracker.setUserId(String.valueOf(playerInfo.playerId));
                    }
                    else if (account != null && account.vid != null) {
                        mobileAppTracker.setUserId(account.vid);
                    }

                    // The Tune event name is always "purchase"; the mapped name only decides
                    // whether anything is sent.
                    TuneEvent tuneEvent = new TuneEvent("purchase").withAdvertiserRefId(analyticsRevenue.refId).withEventItems(items).withRevenue(analyticsRevenue.getPriceDouble()).withCurrencyCode(analyticsRevenue.currency);
                    mobileAppTracker.measureEvent(tuneEvent);
                }
            }
        }
    }

    /**
     * Compares the app version stored in this class's own properties with the running version.
     * Nothing stored means Install, a different value means Update, and a match means Open. For
     * example stored "1.2.0" and running "1.3.0" sends Update, stores "1.3.0", and the next launch
     * on that version resolves to Open.
     */
    private void sendInstallOrUpdate() {
        Property prop = new Property(getClass().getSimpleName());
        prop.loadProperties();

        AnalyticsDefineEvent installType = AnalyticsDefineEvent.OPEN;
        String appVer = prop.getValue("appVer", "");
        // An empty stored version means no install has been recorded yet.
        if (appVer.length() == 0) {
            installType = AnalyticsDefineEvent.INSTALL;
        }
        else {
            if (TextUtils.equals(appVer, Android.getAppVersion(Configuration.getContext())) == false) {
                installType = AnalyticsDefineEvent.UPDATE;
            }
        }

        if (installType != AnalyticsDefineEvent.OPEN) {
            sendEvent(installType.getValue());

            // Millisecond-precision timestamp saved alongside the type that was just sent.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
            Date date = cal.getTime();
            String nowTimestamp = dateFormat.format(date);

            // Storing the current version is what keeps the same install or update from being
            // reported again on the next launch.
            prop.setValue("appVer", Android.getAppVersion(Configuration.getContext()));
            prop.setValue("recentlySentType", installType.getValue());
            prop.setValue("sentTime", nowTimestamp);

            // The three values are persisted together only when Install or Update was sent.
            prop.writeProperties();
        }

        // Open is sent on every initialize, after Install or Update when one applies.
        sendEvent(AnalyticsDefineEvent.OPEN.getValue());
    }

    public void sendReviewClick(String buttonType) {
        JSONObject json = new JSONObject();
        try {
            json.put("category", "hive_review_click");
            json.put("buttontype", buttonType.toLowerCase(Locale.US));
            // Android reports portrait as 1, which maps to "1"; every other orientation value is
            // sent as "2".
            json.put("orient", Configuration.getContext().getResources().getConfiguration().orientation == 1 ? "1" : "2");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        sendAnalyticsLog(json);
    }

    public void sendSessionTimespan(long startSec, long lengthSec) {
        JSONObject json = new JSONObject();
        try {
            json.put("category", "hive_session_timespan");
            json.put("session_start", startSec);
            // Start and length are put as numbers, not strings.
            json.put("session_length", lengthSec);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        sendAnalyticsLog(json);
    }

    public void sendLoginServerSelectLog() {
        JSONObject json = new JSONObject();
        try {
            json.put("category", "hive_login_server_select_log");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        sendAnalyticsLog(json);
    }

    /**
     * Forwards resume only to Adjust and Tune when enabled; Tune also needs an existing instance.
     */
    public void onResume(Activity activity) {
        String key = Analytics.TrackingType.ADJUST.getValue();
        Boolean val = isEnableTrackers.get(key);
        if (val != null && val == true) {
            Adjust.onResume();
        }

        key = Analytics.TrackingType.TUNE.getValue();
        val = isEnableTrackers.get(key);
        if (val != null && val == true) {
            Tune mobileAppTracker = Tune.getInstance();
            if (mobileAppTracker != null) {
                TuneActivity.onResume(activity);
            }
        }
    }

    public void onPause(Activity activity) {
        String key = Analytics.TrackingType.ADJUST.getValue();
        Boolean val = isEnableTrackers.get(key);
        if (val != null && val == true) {
            Adjust.onPause();
        }
    }

    /**
     * Reads the tracker list from a freshly parsed configuration file, so it does not rely on
     * initialize having run. It hands the referrer intent to the receiver of every configured
     * tracker type, regardless of its key or enable flag.
     */
    public void onReferrerReceive(Context context, Intent intent) {
        ConfigurationImpl configurationImpl = new ConfigurationImpl();
        configurationImpl.parseXmlConfigurationFile();

        List<Analytics.Tracker> trackers = configurationImpl.getTrackers();
        if (trackers != null && trackers.isEmpty() == false) {
            for (Analytics.Tracker tracker : trackers) {
                Analytics.TrackingType trackerType = tracker.trackingType;
                if (trackerType == Analytics.TrackingType.ADJUST) {
                    AdjustReferrerReceiver adjustRecv = new AdjustReferrerReceiver();
                    adjustRecv.onReceive(context, intent);
                }
                else if (trackerType == Analytics.TrackingType.TUNE) {
                    TuneTracker tuneRecv = new TuneTracker();
                    tuneRecv.onReceive(context, intent);
                }
                else if (trackerType == Analytics.TrackingType.PARTYTRACK) {
                    ReferrerReceiver partyRecv = new ReferrerReceiver();
                    partyRecv.onReceive(context, intent);
                }
            }
        }
    }

    /**
     * Logical event names; the string values are the keys looked up in each tracker's event map.
     */
    public enum AnalyticsDefineEvent {
        OPEN("Open"),
        LOGIN("Login"),
        INSTALL("Install"),
        UPDATE("Update"),
        PURCHASE("Purchase"),
        TUTORIAL_COMPLETE("TutorialComplete");

        private String value;
        AnalyticsDefineEvent(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Purchase data for revenue events; itemCount defaults to 1 when the caller does not set it.
     */
    public static class AnalyticsRevenue {
        public String pid;
        public String title;
        public String description;
        public String formattedString;
        public long amountMicros;
        public String currency;
        public int itemCount = 1;
        public String refId;
        public String price;

        /**
         * Price order: the price text if set, otherwise amountMicros, otherwise formattedString,
         * otherwise 0.
         */
        public float getPriceFloat() {
            float ret = 0.f;
            if (price == null) {
                if (amountMicros != 0) {
                    // Micros are millionths of the currency unit; for example 1990000 becomes
                    // 1.99.
                    ret = Float.valueOf(amountMicros / 1000000.0f);
                }
                else if (formattedString != null) {
                    // Removes everything but digits and dots, so "$4.99" becomes "4.99"; text with
                    // no digits leaves an empty string, for which Float.valueOf throws
                    // NumberFormatException.
                    ret = Float.valueOf(formattedString.replaceAll("[^0-9.]", ""));
                }
            }
            else {
                try {
                    NumberFormat nf = NumberFormat.getInstance();
                    // Parsing follows the default locale; in a US locale "1,299.00" gives 1299.0,
                    // and "4.99 USD" gives 4.99 because parsing stops at the first character it
                    // cannot use.
                    Number num = nf.parse(price);
                    ret = num.floatValue();
                } catch (Exception e) {
                    // Reached when parsing fails, for example on a leading "$" in "$4.99", which
                    // the stripped text turns into 4.99.
                    ret = Float.valueOf(price.replaceAll("[^0-9.]", ""));
                }
            }
            return ret;
        }

        /**
         * Same rules and order as getPriceFloat, with double precision.
         */
        public double getPriceDouble() {
            double ret = 0.0d;
            if (price == null) {
                if (amountMicros != 0) {
                    ret = Double.valueOf(amountMicros / 1000000.0d);
                }
                else if (formattedString != null) {
                    ret = Double.valueOf(formattedString.replaceAll("[^0-9.]", ""));
                }
            }
            else {
                try {
                    NumberFormat nf = NumberFormat.getInstance();
                    Number num = nf.parse(price);
                    ret = num.doubleValue();
                } catch (Exception e) {
                    ret = Double.valueOf(price.replaceAll("[^0-9.]", ""));
                }
            }
            return ret;
        }
    }
}
