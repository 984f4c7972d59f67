/*
 * Holds, in one eagerly created shared instance, the base address of each backend service for each
 * of three zones, and answers lookups against whichever zone the configuration currently reports.
 * The constructor fills a map from zone name ("test", "sandbox", "real") to a map from short
 * service key to address, drawing keys from UrlKeys and addresses from UrlConsts. getUrl and
 * setUrl read and overwrite entries of the current zone only, while copyUrlMap and debugPrint
 * expose a zone named by the caller. getMirrorUrl separately rewrites an address to a replacement
 * host taken from a JSON property. The map-touching methods that take string keys are synchronized
 * on the instance, and the enum overloads pass through them.
 */
package com.galvivo.base;

import android.text.TextUtils;

import com.galvivo.Configuration;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对外提供API的Url存储
 */

public class UrlManager {
	/**
	 * Log tag used by debugPrint; it is a public, non-final instance field, so code outside the
	 * class can reassign it.
	 */
	public String TAG = UrlManager.class.getSimpleName();

	/**
	 * Created when the class is initialised, so the table exists before any caller can reach
	 * getInstance and there is no lazy-creation race.
	 */
	private static final UrlManager urlManager = new UrlManager();

	/**
	 * The outer key is the zone name compared against Configuration.ZoneType.getValue(), and the
	 * inner key is a UrlKeys value string. After construction it holds three inner maps, each with
	 * one entry per UrlKeys constant, but setUrl can add further keys to an inner map.
	 */
	private Map<String, Map<String, String>> mapUrl;

	/**
	 * Public names for services. The string each carries is the key stored in every zone map, so
	 * two constants must never share a value, or one zone entry would overwrite the other.
	 */
	public enum UrlKeys {
		ACTIVEUSER("au"),
		LOGINCENTER("lc"),
		SOCIAL_API("sc_api"),
		SOCIAL_WEB("sc_web"),
        SOCIAL_API_CN("sc_api_cn"),
        SOCIAL_WEB_CN("sc_web_cn"),
        SOCIAL_FRIEND_API("sc_fri_api_cn"),
        SOCIAL_FRIEND_WEB("sc_fri_web_cn"),
		PROMOTION("pmtn"),
        NEW_PROMOTION("new_pmtn"),
        PROMOTION_OFFERWALL("pmtn_wall"),
        PROMOTION_ACQUISITION("pmtn_acquisition"),
        USER_ENGAGEMENT_COUPON("ue_coupon"),
		PUSH("push"),
		IAP("iap"),
        IAPV4("iapv4"),
        IAP_LEBI_API("iap_lebi"),
        IAP_LEBI_WEB("iap_lebi_charge"),
		ANALYTICS("analytics"),
		ADULT_CONFIRM("adult_confirm"),
        AUTHV4("authv4"),
        PROVISION("provision"),
        PROFILE_WEB("profile_web"),
        PROFILE_API("profile_api"),
        MEMBERSHIP("membership");

		private String value;
        UrlKeys(String value) {
            this.value = value;
        }
		/**
		 * Returns the short key string that getUrl(String), setUrl(String, String) and the zone
		 * maps use.
		 */
		public String getValue() {
			return value;
		}
	}

	/**
	 * Address for each service and zone, paired with the same key string as the matching UrlKeys
	 * constant. Adding a service means adding a UrlKeys constant, three constants here and three
	 * puts in the constructor. Missing a put leaves getUrl returning null for that service in that
	 * zone.
	 */
	private enum UrlConsts {
		ACTIVEUSER_TEST(        UrlKeys.ACTIVEUSER.getValue(),"http://test.activeuser.corp-net.example"),
		ACTIVEUSER_SANDBOX(     UrlKeys.ACTIVEUSER.getValue(),"http://sandbox-activeuser.platform.example"),
		ACTIVEUSER_REAL(        UrlKeys.ACTIVEUSER.getValue(),"http://activeuser.platform.example"),

		LOGINCENTER_TEST(       UrlKeys.LOGINCENTER.getValue(),"http://test-logincenter.corp-net.example"),
		LOGINCENTER_SANDBOX(    UrlKeys.LOGINCENTER.getValue(),"http://sandbox-logincenter.platform.example"),
		LOGINCENTER_REAL(       UrlKeys.LOGINCENTER.getValue(),"http://logincenter.platform.example"),

		SOCIAL_API_TEST(        UrlKeys.SOCIAL_API.getValue(),"http://test-api.corp.example"),
		SOCIAL_API_SANDBOX(     UrlKeys.SOCIAL_API.getValue(),"http://sandbox-api.corp.example"),
		SOCIAL_API_REAL(        UrlKeys.SOCIAL_API.getValue(),"http://api.corp.example"),

        SOCIAL_API_CN_TEST(     UrlKeys.SOCIAL_API_CN.getValue(),"http://test-api.platform.example"),
        SOCIAL_API_CN_SANDBOX(  UrlKeys.SOCIAL_API_CN.getValue(),"http://sandbox-api.platform.example"),
        SOCIAL_API_CN_REAL(     UrlKeys.SOCIAL_API_CN.getValue(),"http://api.platform.example"),

		SOCIAL_WEB_TEST(        UrlKeys.SOCIAL_WEB.getValue(),"http://test-hub.corp.example"),
		SOCIAL_WEB_SANDBOX(     UrlKeys.SOCIAL_WEB.getValue(),"http://sandbox-hub.corp.example"),
		SOCIAL_WEB_REAL(        UrlKeys.SOCIAL_WEB.getValue(),"http://hub.corp.example"),

        SOCIAL_WEB_CN_TEST(     UrlKeys.SOCIAL_WEB_CN.getValue(),"http://test-hub.platform.example"),
        SOCIAL_WEB_CN_SANDBOX(  UrlKeys.SOCIAL_WEB_CN.getValue(),"http://sandbox-hub.platform.example"),
        SOCIAL_WEB_CN_REAL(     UrlKeys.SOCIAL_WEB_CN.getValue(),"http://hub.platform.example"),

        SOCIAL_FRIEND_API_TEST      (UrlKeys.SOCIAL_FRIEND_API.getValue(),  "http://test-friend-api.platform.example/api"),
        SOCIAL_FRIEND_API_SANDBOX   (UrlKeys.SOCIAL_FRIEND_API.getValue(),  "http://sandbox-friend-api.platform.example/api"),
        SOCIAL_FRIEND_API_REAL      (UrlKeys.SOCIAL_FRIEND_API.getValue(),  "http://friend-api.platform.example/api"),

        SOCIAL_FRIEND_WEB_TEST      (UrlKeys.SOCIAL_FRIEND_WEB.getValue(),  "http://test-friend-hub.platform.example"),
        SOCIAL_FRIEND_WEB_SANDBOX   (UrlKeys.SOCIAL_FRIEND_WEB.getValue(),  "http://sandbox-friend-hub.platform.example"),
        SOCIAL_FRIEND_WEB_REAL      (UrlKeys.SOCIAL_FRIEND_WEB.getValue(),  "http://friend-hub.platform.example"),

		PROMOTION_TEST(         UrlKeys.PROMOTION.getValue(),"http://test.mercury.corp.example"),
		PROMOTION_SANDBOX(      UrlKeys.PROMOTION.getValue(),"http://sandbox-m-mercury.platform.example"),
		PROMOTION_REAL(         UrlKeys.PROMOTION.getValue(),"http://m-mercury.platform.example"),

        NEW_PROMOTION_TEST(         UrlKeys.NEW_PROMOTION.getValue(),"http://test-promotion.platform.example"),
        NEW_PROMOTION_SANDBOX(      UrlKeys.NEW_PROMOTION.getValue(),"http://sandbox-promotion.platform.example"),
        NEW_PROMOTION_REAL(         UrlKeys.NEW_PROMOTION.getValue(),"http://promotion.platform.example"),

        PROMOTION_OFFERWALL_TEST(UrlKeys.PROMOTION_OFFERWALL.getValue(),"http://test.wall.corp.example"),
        PROMOTION_OFFERWALL_SANDBOX(UrlKeys.PROMOTION_OFFERWALL.getValue(),"http://sandbox-m-wall.platform.example"),
        PROMOTION_OFFERWALL_REAL(UrlKeys.PROMOTION_OFFERWALL.getValue(),"http://m-wall.platform.example"),

        PROMOTION_ACQUISITION_TEST(UrlKeys.PROMOTION_ACQUISITION.getValue(),"http://test-promotion.platform.example/ua/"),
        PROMOTION_ACQUISITION_SANDBOX(UrlKeys.PROMOTION_ACQUISITION.getValue(),"http://sandbox-promotion.platform.example/ua/"),
        PROMOTION_ACQUISITION_REAL(UrlKeys.PROMOTION_ACQUISITION.getValue(),"http://promotion.platform.example/ua/"),

        USER_ENGAGEMENT_COUPON_TEST     (UrlKeys.USER_ENGAGEMENT_COUPON.getValue(),"http://test.event.corp.example/ci/coupon_page/version2/submit"),
        USER_ENGAGEMENT_COUPON_SANDBOX  (UrlKeys.USER_ENGAGEMENT_COUPON.getValue(),"http://sandbox-coupon.platform.example/ci/coupon_page/version2/submit"),
        USER_ENGAGEMENT_COUPON_REAL     (UrlKeys.USER_ENGAGEMENT_COUPON.getValue(),"http://coupon.platform.example/ci/coupon_page/version2/submit"),

        PUSH_TEST(              UrlKeys.PUSH.getValue(),"http://test-push.platform.example/api"),
		PUSH_SANDBOX(           UrlKeys.PUSH.getValue(),"http://sandbox-push.platform.example/api"),
		PUSH_REAL(              UrlKeys.PUSH.getValue(),"http://push.platform.example/api"),

		IAP_TEST(               UrlKeys.IAP.getValue(),"http://test-billing-iap.corp-net.example/api/call"),
		IAP_SANDBOX(            UrlKeys.IAP.getValue(),"https://sandbox-billing-iap.platform.example/api/call"),
		IAP_REAL(               UrlKeys.IAP.getValue(),"https://billing-iap.platform.example/api/call"),

        IAPV4_TEST(            UrlKeys.IAPV4.getValue(),"http://test-billing-iap.corp-net.example/api_v4/call"),
        IAPV4_SANDBOX(         UrlKeys.IAPV4.getValue(),"https://sandbox-billing-iap.platform.example/api_v4/call"),
        IAPV4_REAL(            UrlKeys.IAPV4.getValue(),"https://billing-iap.platform.example/api_v4/call"),

        IAP_LEBI_API_TEST(      UrlKeys.IAP_LEBI_API.getValue(), "http://test-m-billapp.platform.example/module/api"),
        IAP_LEBI_API_SANDBOX(   UrlKeys.IAP_LEBI_API.getValue(), "https://sandbox-m-billapp.platform.example/module/api"),
        IAP_LEBI_API_REAL(      UrlKeys.IAP_LEBI_API.getValue(), "https://m-billapp.platform.example/module/api"),

        IAP_LEBI_WEB_TEST(      UrlKeys.IAP_LEBI_WEB.getValue(), "http://test-m-bill.platform.example/cn/login/BillLogin.jsp"),
        IAP_LEBI_WEB_SANDBOX(   UrlKeys.IAP_LEBI_WEB.getValue(), "https://sandbox-m-bill.platform.example/cn/login/BillLogin.jsp"),
        IAP_LEBI_WEB_REAL(      UrlKeys.IAP_LEBI_WEB.getValue(), "https://m-bill.platform.example/cn/login/BillLogin.jsp"),

		ANALYTICS_TEST(         UrlKeys.ANALYTICS.getValue(), "http://test-analytics-log.gamesvc.example"),
		ANALYTICS_SANDBOX(      UrlKeys.ANALYTICS.getValue(), "http://sandbox-analytics-log.gamesvc.example"),
		ANALYTICS_REAL(         UrlKeys.ANALYTICS.getValue(), "http://analytics-log.gamesvc.example"),

		ADULT_CONFIRM_TEST(     UrlKeys.ADULT_CONFIRM.getValue(), "http://test-adult-auth.corp-net.example/api/call"),
		ADULT_CONFIRM_SANDBOX(  UrlKeys.ADULT_CONFIRM.getValue(), "http://sandbox-adult-auth.platform.example/api/call"),
		ADULT_CONFIRM_REAL(     UrlKeys.ADULT_CONFIRM.getValue(), "http://adult-auth.platform.example/api/call"),

        AUTHV4_TEST             (UrlKeys.AUTHV4.getValue(), "http://test-auth.platform.example"),
        AUTHV4_SANDBOX          (UrlKeys.AUTHV4.getValue(), "http://sandbox-auth.platform.example"),
        AUTHV4_REAL             (UrlKeys.AUTHV4.getValue(), "http://auth.platform.example"),

        PROVISION_TEST          (UrlKeys.PROVISION.getValue(), "http://test-provision.platform.example"),
        PROVISION_SANDBOX       (UrlKeys.PROVISION.getValue(), "http://sandbox-provision.platform.example"),
        PROVISION_REAL          (UrlKeys.PROVISION.getValue(), "http://provision.platform.example"),

        PROFILE_WEB_TEST        (UrlKeys.PROFILE_WEB.getValue(), "http://test-profile.platform.example"),
        PROFILE_WEB_SANDBOX     (UrlKeys.PROFILE_WEB.getValue(), "http://sandbox-profile.platform.example"),
        PROFILE_WEB_REAL        (UrlKeys.PROFILE_WEB.getValue(), "http://profile.platform.example"),

        PROFILE_API_TEST        (UrlKeys.PROFILE_API.getValue(), "http://test-api-profile.platform.example"),
        PROFILE_API_SANDBOX     (UrlKeys.PROFILE_API.getValue(), "http://sandbox-api-profile.platform.example"),
        PROFILE_API_REAL        (UrlKeys.PROFILE_API.getValue(), "http://api-profile.platform.example"),

        MEMBERSHIP_TEST         (UrlKeys.MEMBERSHIP.getValue(), "http://test-member.platform.example"),
        MEMBERSHIP_SANDBOX      (UrlKeys.MEMBERSHIP.getValue(), "http://sandbox-member.platform.example"),
        MEMBERSHIP_REAL         (UrlKeys.MEMBERSHIP.getValue(), "http://member.platform.example")

		;

        /**
         * Same string as the matching UrlKeys value.
         */
        private String value;
        private String url;
        UrlConsts(String value,String url){
            this.value = value;
            this.url = url;
        }

        public String getValue() {
            return value;
        }

        public String getUrl() {
            return url;
        }
    }

	/**
	 * Private, so the single instance in urlManager is the only one. It builds all three zone
	 * tables up front, so later lookups never construct data. Each block stores a fresh inner map,
	 * fetches it straight back and fills it through that reference.
	 */
	private UrlManager() {
		mapUrl = new HashMap<>();

		// Zone names here must equal the strings returned by Configuration.ZoneType.getValue(). A
		// zone whose value is not "test", "sandbox" or "real" finds no table, and getUrl then
		// returns null for every key.
		mapUrl.put("test",new HashMap<String, String>());
		Map<String, String> mapUrlConst = mapUrl.get("test");
		mapUrlConst.put(UrlKeys.ACTIVEUSER.getValue(),              UrlConsts.ACTIVEUSER_TEST.getUrl());
		mapUrlConst.put(UrlKeys.LOGINCENTER.getValue(),             UrlConsts.LOGINCENTER_TEST.getUrl());
		mapUrlConst.put(UrlKeys.SOCIAL_API.getValue(),              UrlConsts.SOCIAL_API_TEST.getUrl());
        mapUrlConst.put(UrlKeys.SOCIAL_API_CN.getValue(),           UrlConsts.SOCIAL_API_CN_TEST.getUrl());
		mapUrlConst.put(UrlKeys.SOCIAL_WEB.getValue(),              UrlConsts.SOCIAL_WEB_TEST.getUrl());
        mapUrlConst.put(UrlKeys.SOCIAL_WEB_CN.getValue(),           UrlConsts.SOCIAL_WEB_CN_TEST.getUrl());
        mapUrlConst.put(UrlKeys.SOCIAL_FRIEND_API.getValue(),       UrlConsts.SOCIAL_FRIEND_API_TEST.getUrl());
        mapUrlConst.put(UrlKeys.SOCIAL_FRIEND_WEB.getValue(),       UrlConsts.SOCIAL_FRIEND_WEB_TEST.getUrl());
		mapUrlConst.put(UrlKeys.PROMOTION.getValue(),               UrlConsts.PROMOTION_TEST.getUrl());
        mapUrlConst.put(UrlKeys.NEW_PROMOTION.getValue(),           UrlConsts.NEW_PROMOTION_TEST.getUrl());
        mapUrlConst.put(UrlKeys.PROMOTION_OFFERWALL.getValue(),     UrlConsts.PROMOTION_OFFERWALL_TEST.getUrl());
        mapUrlConst.put(UrlKeys.PROMOTION_ACQUISITION.getValue(),   UrlConsts.PROMOTION_ACQUISITION_TEST.getUrl());
        mapUrlConst.put(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(),  UrlConsts.USER_ENGAGEMENT_COUPON_TEST.getUrl());
		mapUrlConst.put(UrlKeys.PUSH.getValue(),                    UrlConsts.PUSH_TEST.getUrl());
		mapUrlConst.put(UrlKeys.IAP.getValue(),                     UrlConsts.IAP_TEST.getUrl());
        mapUrlConst.put(UrlKeys.IAPV4.getValue(),                   UrlConsts.IAPV4_TEST.getUrl());
        mapUrlConst.put(UrlKeys.IAP_LEBI_API.getValue(),            UrlConsts.IAP_LEBI_API_TEST.getUrl());
        mapUrlConst.put(UrlKeys.IAP_LEBI_WEB.getValue(),            UrlConsts.IAP_LEBI_WEB_TEST.getUrl());
		mapUrlConst.put(UrlKeys.ANALYTICS.getValue(),               UrlConsts.ANALYTICS_TEST.getUrl());
		mapUrlConst.put(UrlKeys.ADULT_CONFIRM.getValue(),           UrlConsts.ADULT_CONFIRM_TEST.getUrl());
        mapUrlConst.put(UrlKeys.AUTHV4.getValue(),                  UrlConsts.AUTHV4_TEST.getUrl());
        mapUrlConst.put(UrlKeys.PROVISION.getValue(),               UrlConsts.PROVISION_TEST.getUrl());
        mapUrlConst.put(UrlKeys.PROFILE_WEB.getValue(),             UrlConsts.PROFILE_WEB_TEST.getUrl());
        mapUrlConst.put(UrlKeys.PROFILE_API.getValue(),             UrlConsts.PROFILE_API_TEST.getUrl());
        mapUrlConst.put(UrlKeys.MEMBERSHIP.getValue(),              UrlConsts.MEMBERSHIP_TEST.getUrl());

		// Reassigns the same local to the sandbox map; the test map already stored in mapUrl is
		// unaffected.
		mapUrl.put("sandbox", new HashMap<String, String>());
		mapUrlConst = mapUrl.get("sandbox");
		mapUrlConst.put(UrlKeys.ACTIVEUSER.getValue(),              UrlConsts.ACTIVEUSER_SANDBOX.getUrl());
		mapUrlConst.put(UrlKeys.LOGINCENTER.getValue(),             UrlConsts.LOGINCENTER_SANDBOX.getUrl());
		mapUrlConst.put(UrlKeys.SOCIAL_API.getValue(),              UrlConsts.SOCIAL_API_SANDBOX.getUrl());
        mapUrlConst.put(UrlKeys.SOCIAL_API_CN.getValue(),           UrlConsts.SOCIAL_API_CN_SANDBOX.getUrl());
		mapUrlConst.put(UrlKeys.SOCIAL_WEB.getValue(),              UrlConsts.SOCIAL_WEB_SANDBOX.getUrl());
        mapUrlConst.put(UrlKeys.SOCIAL_WEB_CN.getValue(),           UrlConsts.SOCIAL_WEB_CN_SANDBOX.getUrl());
        mapUrlConst.put(UrlKeys.SOCIAL_FRIEND_API.getValue(),       UrlConsts.SOCIAL_FRIEND_API_SANDBOX.getUrl());
        mapUrlConst.put(UrlKeys.SOCIAL_FRIEND_WEB.getValue(),       UrlConsts.SOCIAL_FRIEND_WEB_SANDBOX.getUrl());
		mapUrlConst.put(UrlKeys.PROMOTION.getValue(),               UrlConsts.PROMOTION_SANDBOX.getUrl());
        mapUrlConst.put(UrlKeys.NEW_PROMOTION.getValue(),           UrlConsts.NEW_PROMOTION_SANDBOX.getUrl());
        mapUrlConst.put(UrlKeys.PROMOTION_OFFERWALL.getValue(),     UrlConsts.PROMOTION_OFFERWALL_SANDBOX.getUrl());
        mapUrlConst.put(UrlKeys.PROMOTION_ACQUISITION.getValue(),   UrlConsts.PROMOTION_ACQUISITION_SANDBOX.getUrl());
        mapUrlConst.put(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(),  UrlConsts.USER_ENGAGEMENT_COUPON_SANDBOX.getUrl());
        mapUrlConst.put(UrlKeys.PUSH.getValue(),                    UrlConsts.PUSH_SANDBOX.getUrl());
		mapUrlConst.put(UrlKeys.IAP.getValue(),                     UrlConsts.IAP_SANDBOX.getUrl());
        mapUrlConst.put(UrlKeys.IAPV4.getValue(),                   UrlConsts.IAPV4_SANDBOX.getUrl());
        mapUrlConst.put(UrlKeys.IAP_LEBI_API.getValue(),            UrlConsts.IAP_LEBI_API_SANDBOX.getUrl());
        mapUrlConst.put(UrlKeys.IAP_LEBI_WEB.getValue(),            UrlConsts.IAP_LEBI_WEB_SANDBOX.getUrl());
		mapUrlConst.put(UrlKeys.ANALYTICS.getValue(),               UrlConsts.ANALYTICS_SANDBOX.getUrl());
		mapUrlConst.put(UrlKeys.ADULT_CONFIRM.getValue(),           UrlConsts.ADULT_CONFIRM_SANDBOX.getUrl());
        mapUrlConst.put(UrlKeys.AUTHV4.getValue(),                  UrlConsts.AUTHV4_SANDBOX.getUrl());
        mapUrlConst.put(UrlKeys.PROVISION.getValue(),               UrlConsts.PROVISION_SANDBOX.getUrl());
        mapUrlConst.put(UrlKeys.PROFILE_WEB.getValue(),             UrlConsts.PROFILE_WEB_SANDBOX.getUrl());
        mapUrlConst.put(UrlKeys.PROFILE_API.getValue(),             UrlConsts.PROFILE_API_SANDBOX.getUrl());
        mapUrlConst.put(UrlKeys.MEMBERSHIP.getValue(),              UrlConsts.MEMBERSHIP_SANDBOX.getUrl());

		// Last zone; after this each of the three maps holds one address per UrlKeys constant.
		mapUrl.put("real",new HashMap<String, String>());
		mapUrlConst = mapUrl.get("real");
		mapUrlConst.put(UrlKeys.ACTIVEUSER.getValue(),              UrlConsts.ACTIVEUSER_REAL.getUrl());
		mapUrlConst.put(UrlKeys.LOGINCENTER.getValue(),             UrlConsts.LOGINCENTER_REAL.getUrl());
		mapUrlConst.put(UrlKeys.SOCIAL_API.getValue(),              UrlConsts.SOCIAL_API_REAL.getUrl());
        mapUrlConst.put(UrlKeys.SOCIAL_API_CN.getValue(),           UrlConsts.SOCIAL_API_CN_REAL.getUrl());
		mapUrlConst.put(UrlKeys.SOCIAL_WEB.getValue(),              UrlConsts.SOCIAL_WEB_REAL.getUrl());
        mapUrlConst.put(UrlKeys.SOCIAL_WEB_CN.getValue(),           UrlConsts.SOCIAL_WEB_CN_REAL.getUrl());
        mapUrlConst.put(UrlKeys.SOCIAL_FRIEND_API.getValue(),       UrlConsts.SOCIAL_FRIEND_API_REAL.getUrl());
        mapUrlConst.put(UrlKeys.SOCIAL_FRIEND_WEB.getValue(),       UrlConsts.SOCIAL_FRIEND_WEB_REAL.getUrl());
        mapUrlConst.put(UrlKeys.PROMOTION.getValue(),               UrlConsts.PROMOTION_REAL.getUrl());
        mapUrlConst.put(UrlKeys.NEW_PROMOTION.getValue(),           UrlConsts.NEW_PROMOTION_REAL.getUrl());
        mapUrlConst.put(UrlKeys.PROMOTION_OFFERWALL.getValue(),     UrlConsts.PROMOTION_OFFERWALL_REAL.getUrl());
        mapUrlConst.put(UrlKeys.PROMOTION_ACQUISITION.getValue(),   UrlConsts.PROMOTION_ACQUISITION_REAL.getUrl());
        mapUrlConst.put(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(),  UrlConsts.USER_ENGAGEMENT_COUPON_REAL.getUrl());
		mapUrlConst.put(UrlKeys.PUSH.getValue(),                    UrlConsts.PUSH_REAL.getUrl());
		mapUrlConst.put(UrlKeys.IAP.getValue(),                     UrlConsts.IAP_REAL.getUrl());
        mapUrlConst.put(UrlKeys.IAPV4.getValue(),                   UrlConsts.IAPV4_REAL.getUrl());
        mapUrlConst.put(UrlKeys.IAP_LEBI_API.getValue(),            UrlConsts.IAP_LEBI_API_REAL.getUrl());
        mapUrlConst.put(UrlKeys.IAP_LEBI_WEB.getValue(),            UrlConsts.IAP_LEBI_WEB_REAL.getUrl());
		mapUrlConst.put(UrlKeys.ANALYTICS.getValue(),               UrlConsts.ANALYTICS_REAL.getUrl());
		mapUrlConst.put(UrlKeys.ADULT_CONFIRM.getValue(),           UrlConsts.ADULT_CONFIRM_REAL.getUrl());
        mapUrlConst.put(UrlKeys.AUTHV4.getValue(),                  UrlConsts.AUTHV4_REAL.getUrl());
        mapUrlConst.put(UrlKeys.PROVISION.getValue(),               UrlConsts.PROVISION_REAL.getUrl());
        mapUrlConst.put(UrlKeys.PROFILE_WEB.getValue(),             UrlConsts.PROFILE_WEB_REAL.getUrl());
        mapUrlConst.put(UrlKeys.PROFILE_API.getValue(),             UrlConsts.PROFILE_API_REAL.getUrl());
        mapUrlConst.put(UrlKeys.MEMBERSHIP.getValue(),              UrlConsts.MEMBERSHIP_REAL.getUrl());
	}

	/**
	 * Always returns the same instance. Nothing resets the table to its constructed state, so
	 * setUrl overrides last as long as the class stays loaded.
	 */
	public static UrlManager getInstance() {
		return urlManager;
	}

	/**
	 * Resolves the zone on every call rather than caching it, so a zone change in Configuration
	 * takes effect on the next lookup. Returns null both when the zone has no table and when the
	 * key is absent, such as a string not among the UrlKeys values that setUrl never added.
	 * Callers cannot tell these two cases apart.
	 */
	public synchronized String getUrl(String key) {
		Configuration.ZoneType zone = Configuration.getZone();

		Map<String, String> mapUrlConst = mapUrl.get(zone.getValue());

		return (mapUrlConst == null) ? null : mapUrlConst.get(key);
	}

    /**
     * Convenience overload that goes through the synchronized string version, so it shares that
     * method's locking and null results.
     */
    public String getUrl(UrlKeys key) {
        return getUrl(key.getValue());
    }

    public String getMirrorUrl(String originUrl) {
        String mirrorUrl = null;
        String mirrorUrlString = Property.getInstance().getValue("authv4.mirror_server_domain" , "");

        // An empty property value means no mirroring is configured; returning early skips JSON
        // parsing and URL handling.
        if (TextUtils.isEmpty(mirrorUrlString)) {
            return null;
        }

        // A malformed JSON string or a null or malformed originUrl throws inside this block and
        // ends in the catch, leaving mirrorUrl null.
        try {
            JSONObject mirrorUrlJsonObject = new JSONObject(mirrorUrlString);
            URL targetUrl = new URL(originUrl);
            // getHost omits the port and getPath omits the query and fragment, so origins
            // differing only in those share one lookup key and lose those parts in the result. An
            // origin with no path gives just the host as the key.
            String key = targetUrl.getHost() + targetUrl.getPath();
            Iterator<?> iterator = mirrorUrlJsonObject.keys();
            // Linear scan comparing each key by equality. JSON object keys are unique, so at most
            // one can match, and break stops the scan once it does.
            while (iterator.hasNext()) {
                String url = (String) iterator.next();
                if(TextUtils.equals(url, key)) {
                    // Only the protocol is kept from the origin; the mirror value replaces the
                    // host and path entirely.
                    mirrorUrl = targetUrl.getProtocol() +"://" + mirrorUrlJsonObject.getString(url);
                    break;
                }
            }
        } catch (Exception e) {
            // Failures are only printed and never propagated, so a null result is the only signal
            // a caller gets.
            e.printStackTrace();
        }
        return mirrorUrl;
    }

	/**
	 * Overwrites or adds an entry only in the map of the zone that is current at call time. The
	 * other two zones keep their values, so switching zones later brings back their own addresses.
	 * Does nothing if the current zone has no table. Any string key is accepted, and a null value
	 * makes getUrl return null for that key just as a missing key would.
	 */
	public synchronized void setUrl(String key, String value) {
		Configuration.ZoneType zone = Configuration.getZone();

		Map<String, String> mapUrlConst = mapUrl.get(zone.getValue());
		if (mapUrlConst != null) {
			mapUrlConst.put(key, value);
		}
	}

    /**
     * Enum overload that delegates to the synchronized string version.
     */
    public void setUrl(UrlKeys key, String value) {
        setUrl(key.getValue(), value);
    }

    /**
     * Copies the table of the given zone, whatever the current zone is, into the caller's map with
     * putAll. Entries the caller already had under the same keys are replaced and the others are
     * kept. Returns false, leaving urlMap untouched, when that zone has no table. Later setUrl
     * calls do not change what was copied.
     */
    public synchronized Boolean copyUrlMap(Configuration.ZoneType zone, Map<String, String> urlMap) {
        Map<String, String> mapUrlConst = mapUrl.get(zone.getValue());
        if (mapUrlConst == null) {
            return false;
        }

        urlMap.putAll(mapUrlConst);
        return true;
    }

    /**
     * Renders the given zone's table as JSON indented by two spaces, logs it under TAG and returns
     * the text. Returns an empty string when the zone has no table or serialisation fails, whereas
     * an empty table yields "{}".
     */
    public synchronized String debugPrint(Configuration.ZoneType zone) {
        Map<String, String> mapUrlConst = mapUrl.get(zone.getValue());
        if (mapUrlConst == null) {
            return "";
        }

        JSONObject jsonObject = (JSONObject) Android.mapToJSON(mapUrlConst);
        try {
            String strPrint = jsonObject.toString(2);
            Logger.i(TAG, strPrint);
            return strPrint;
        } catch (JSONException e) {
            // The failure is printed rather than thrown, and execution falls through to the
            // empty-string return below.
            e.printStackTrace();
        }
        return "";
    }
}
