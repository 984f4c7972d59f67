/*
 * Holds the SDK settings in one shared instance. The values are filled lazily from the raw XML
 * resource hive_config the first time any XML-backed getter or setter runs with a context
 * available. After that, setters overwrite individual values. Every accessor is synchronized, so
 * the lazy parse and later reads and writes do not interleave. toMap gathers the values into a
 * map, with permissions and trackers converted to JSON. The country and time zone are kept apart
 * from the XML and never trigger a load.
 */
package com.galvivo.impl;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.galvivo.Analytics;
import com.galvivo.Configuration;
import com.galvivo.base.Resource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * SDK settings, read from the raw resource hive_config (XML) and changed by the setters.
 * Nothing here logs through Logger, which reads getUseLog().
 */
public class ConfigurationImpl {
    private static final String TAG = "HIVE";
    /**
     * Eager singleton, created when the class loads; the public constructor still allows separate
     * instances, each with its own state and its own lazy load.
     */
    private static final ConfigurationImpl instance = new ConfigurationImpl();

    /**
     * Wraps a JSON description of a time zone; a null argument becomes an empty object so
     * toJSONObject never returns null.
     */
    public static class HiveTimeZone {
        private JSONObject json;

        public HiveTimeZone(JSONObject json) {
            this.json = json == null ? new JSONObject() : json;
        }

        public JSONObject toJSONObject() {
            return json;
        }
    }

    /**
     * Set once a hive_config stream has been opened, whether or not parsing then succeeds.
     */
    private boolean loaded = false;
    private String referenceSDKVersion = "";
    private String appId = "";
    /**
     * Defaults used until the XML or a setter supplies a value; an element the XML omits keeps
     * these.
     */
    private Configuration.ZoneType zone = Configuration.ZoneType.SANDBOX;
    private String serverId = null;
    private String hiveLanguage = "";
    private Boolean useLog = true;
    private Boolean usePush = false;
    private Map<Configuration.HIVEPermissionType, Object> permissions = new HashMap<>();
    private String company = "";
    private String channel = "";
    private String market = "";
    private String hiveCountry = null;
    private int httpConnectTimeout = 10000;
    private int httpReadTimeout = 10000;
    private int maxGameLogSize = 0;
    private List<Analytics.Tracker> trackers = new ArrayList<>();
    /**
     * Captured when the instance is built, from the device zone at that moment; it is not
     * refreshed if the device zone changes later.
     */
    private HiveTimeZone hiveTimeZone = defaultTimeZone();

    public ConfigurationImpl() {
    }

    public static ConfigurationImpl getInstance() {
        return instance;
    }

    private static HiveTimeZone defaultTimeZone() {
        JSONObject json = new JSONObject();
        try {
            TimeZone tz = TimeZone.getDefault();
            json.put("id", tz.getID());
            // getOffset gives milliseconds including daylight saving at the current instant, so
            // dividing by 1000 stores seconds; a zone at UTC+9 gives 32400.
            json.put("offset", tz.getOffset(System.currentTimeMillis()) / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HiveTimeZone(json);
    }

    /** The configured values are read from the XML once, as soon as a context is known. */
    private void load() {
        // Without a context nothing is read and loaded stays false, so a later call retries once a
        // context exists.
        if (!loaded && Configuration.getContext() != null) {
            parseXmlConfigurationFile();
        }
    }

    /**
     * Public and callable directly; calling it again re-reads the XML over the current values,
     * replacing trackers but adding to the existing permissions map.
     */
    public synchronized Boolean parseXmlConfigurationFile() {
        Context context = Configuration.getContext();
        InputStream in = context == null ? null : Resource.openRawResource(context, "hive_config");
        if (in == null) {
            Log.e(TAG, "hive_config not found");
            return false;
        }
        // Marked before parsing, so a parse error still counts as loaded and load() does not retry
        // on every accessor call.
        loaded = true;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            String section = null;
            Analytics.Tracker tracker = null;
            // A fresh list, so trackers from an earlier parse or from setTrackers are discarded.
            trackers = new ArrayList<>();
            // Walks pull events; only START_TAG and the closing of permissions matter, while text
            // is pulled explicitly through nextText below.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG) {
                    // Closing permissions leaves the section, so later sibling elements go to
                    // setValue again.
                    if ("permissions".equals(parser.getName())) section = null;
                    continue;
                }
                if (event != XmlPullParser.START_TAG) continue;
                String name = parser.getName();
                // The root element at depth 1 and the trackers wrapper carry no values themselves,
                // only their children do.
                if (parser.getDepth() == 1 || "trackers".equals(name)) continue;
                if ("permissions".equals(name)) {
                    section = name;
                } else if ("tracker".equals(name)) {
                    tracker = new Analytics.Tracker();
                    for (Analytics.TrackingType type : Analytics.TrackingType.values()) {
                        // The type attribute is matched case-insensitively against each
                        // TrackingType value; with no match the field keeps whatever the Tracker
                        // constructor set.
                        if (type.getValue().equalsIgnoreCase(parser.getAttributeValue(null, "type"))) tracker.trackingType = type;
                    }
                    tracker.name = parser.getAttributeValue(null, "name");
                    tracker.id = parser.getAttributeValue(null, "id");
                    tracker.key = parser.getAttributeValue(null, "key");
                    // A missing attribute gives null, and Boolean.parseBoolean(null) is false.
                    tracker.disableAdvertisementOptimize = Boolean.parseBoolean(parser.getAttributeValue(null, "disableAdvertisementOptimize"));
                    trackers.add(tracker);
                } else if ("event".equals(name) && tracker != null) {
                    // An event element is attached to the most recent tracker element before it;
                    // an event that appears before any tracker is ignored.
                    tracker.trackerEvents.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
                } else if ("permissions".equals(section)) {
                    for (Configuration.HIVEPermissionType type : Configuration.HIVEPermissionType.values()) {
                        // Inside permissions, an element whose name equals a HIVEPermissionType
                        // value becomes that permission's Boolean flag; an element matching no
                        // type is skipped and its text stays unread.
                        if (type.getValue().equals(name)) permissions.put(type, Boolean.parseBoolean(parser.nextText().trim()));
                    }
                } else {
                    // nextText needs a text-only element, so an unrecognised element with child
                    // elements here throws, which ends the parse through the catch with the values
                    // set so far kept.
                    setValue(name, parser.nextText().trim());
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "hive_config parse error: " + e);
            return false;
        } finally {
            try { in.close(); } catch (Exception ignore) { }
        }
    }

    /**
     * Maps one element name to its field; unknown names are ignored, and a non-numeric timeout or
     * log size throws NumberFormatException out to the parser's catch.
     */
    private void setValue(String name, String text) {
        switch (name) {
            case "appId": appId = text; break;
            case "zone":
                for (Configuration.ZoneType type : Configuration.ZoneType.values()) {
                    // A case-insensitive match on the ZoneType values; text that matches none
                    // leaves the zone unchanged.
                    if (type.getValue().equalsIgnoreCase(text)) zone = type;
                }
                break;
            case "serverId": serverId = text; break;
            case "useLog": useLog = Boolean.parseBoolean(text); break;
            case "usePush": usePush = Boolean.parseBoolean(text); break;
            case "gameLanguage": hiveLanguage = text; break;
            case "company": company = text; break;
            case "channel": channel = text; break;
            case "market": market = text; break;
            case "httpConnectTimeout": httpConnectTimeout = Integer.parseInt(text); break;
            case "httpReadTimeout": httpReadTimeout = Integer.parseInt(text); break;
            case "maxGameLogSize": maxGameLogSize = Integer.parseInt(text); break;
            case "referenceSDKVersion": referenceSDKVersion = text; break;
            default: break;
        }
    }

    /**
     * Triggers the lazy load, then copies the current values into a new map; referenceSDKVersion,
     * the country and the time zone are not included.
     */
    public synchronized Map<String, Object> toMap() {
        load();
        Map<String, Object> map = new HashMap<>();
        JSONObject jsonPermissions = new JSONObject();
        JSONArray jsonTrackers = new JSONArray();
        try {
            for (Map.Entry<Configuration.HIVEPermissionType, Object> entry : permissions.entrySet()) {
                // Permission keys are written as their string values, for example the same names
                // the XML uses.
                jsonPermissions.put(entry.getKey().getValue(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (trackers != null) {
            for (Analytics.Tracker tracker : trackers) {
                // Each Tracker serialises itself; a null list from setTrackers yields an empty
                // JSON array.
                jsonTrackers.put(tracker.toJSON());
            }
        }
        map.put("appId", appId);
        map.put("serverId", serverId);
        map.put("zone", zone.getValue());
        map.put("useLog", useLog);
        map.put("usePush", usePush);
        map.put("gameLanguage", hiveLanguage);
        map.put("permissions", jsonPermissions);
        map.put("company", company);
        map.put("channel", channel);
        map.put("market", market);
        map.put("httpConnectTimeout", httpConnectTimeout);
        map.put("httpReadTimeout", httpReadTimeout);
        map.put("maxGameLogSize", maxGameLogSize);
        map.put("trackers", jsonTrackers);
        return map;
    }

    public synchronized String getReferenceSDKVersion() { load(); return referenceSDKVersion; }

    public synchronized String getAppId() { load(); return appId; }
    /**
     * Setters load first, so a lazy parse can never run afterwards and overwrite a value the
     * caller has just set.
     */
    public synchronized void setAppId(String appId) { load(); this.appId = appId; }

    public synchronized Configuration.ZoneType getZone() { load(); return zone; }
    /**
     * A null zone is ignored and the previous zone is kept.
     */
    public synchronized void setZone(Configuration.ZoneType zone) { load(); if (zone != null) this.zone = zone; }

    public synchronized String getServerId() { load(); return serverId; }
    public synchronized void setServerId(String serverId) { load(); this.serverId = serverId; }

    public synchronized String getHiveLanguage() { load(); return hiveLanguage; }
    /**
     * A null language is stored as "" and the stored value is returned.
     */
    public synchronized String setHiveLanguage(String lang, boolean b) {
        load();
        hiveLanguage = lang == null ? "" : lang;
        return hiveLanguage;
    }

    public synchronized Boolean getUseLog() { load(); return useLog; }
    /**
     * Only Boolean.TRUE enables logging; null and false both store false.
     */
    public synchronized void setUseLog(Boolean useLog) { load(); this.useLog = Boolean.TRUE.equals(useLog); }

    public synchronized Boolean getUsePush() { load(); return usePush; }
    public synchronized void setUsePush(Boolean usePush) { load(); this.usePush = Boolean.TRUE.equals(usePush); }

    /**
     * Returns the live map, so changes the caller makes to it change the configuration directly.
     */
    public synchronized Map<Configuration.HIVEPermissionType, Object> getPermissions() { load(); return permissions; }
    public synchronized void setPermissions(Map<Configuration.HIVEPermissionType, Object> permissions) {
        load();
        // A null map is replaced by an empty one, so toMap can always iterate it.
        this.permissions = permissions == null ? new HashMap<Configuration.HIVEPermissionType, Object>() : permissions;
    }

    public synchronized String getCompany() { load(); return company; }
    public synchronized void setCompany(String company) { load(); this.company = company == null ? "" : company; }

    public synchronized String getChannel() { load(); return channel; }
    public synchronized void setChannel(String channel) { load(); this.channel = channel; }

    public synchronized String getMarket() { load(); return market; }
    public synchronized void setMarket(String market) { load(); this.market = market; }

    /**
     * Not part of hive_config, so there is no load() here.
     */
    public synchronized String getHiveCountry() { return hiveCountry; }
    public synchronized void setHiveCountry(String hiveCountry) { this.hiveCountry = hiveCountry; }

    public synchronized int getHttpConnectTimeout() { load(); return httpConnectTimeout; }
    public synchronized void setHttpConnectTimeout(int ms) { load(); httpConnectTimeout = ms; }

    public synchronized int getHttpReadTimeout() { load(); return httpReadTimeout; }
    public synchronized void setHttpReadTimeout(int ms) { load(); httpReadTimeout = ms; }

    public synchronized int getMaxGameLogSize() { load(); return maxGameLogSize; }
    public synchronized void setMaxGameLogSize(int size) { load(); maxGameLogSize = size; }

    public synchronized List<Analytics.Tracker> getTrackers() { load(); return trackers; }
    public synchronized void setTrackers(List<Analytics.Tracker> trackers) { load(); this.trackers = trackers; }

    public synchronized HiveTimeZone getHiveTimeZone() { return hiveTimeZone; }
    /**
     * A null time zone is ignored and the previous one is kept.
     */
    public synchronized void setHiveTimeZone(HiveTimeZone hiveTimeZone) { if (hiveTimeZone != null) this.hiveTimeZone = hiveTimeZone; }
}
