/*
 * Builds JSON requests for a set of gateway calls and parses their replies. Each call gathers
 * stored values from Property, loading it first if needed, and device details from Android and the
 * app configuration. It puts them into a JSONObjectCI whose "api" key names the call, then posts
 * the text to the ACTIVEUSER URL with "/gateway.php" appended, using HttpClient with the MD5 hash
 * type. The reply goes to the caller's HttpRequestListener. The nested Response classes each take
 * raw reply text and copy its fields into public members; on empty or malformed text they fall
 * back to errno -1 and a "[JSONException]" message.
 */
package com.galvivo.impl.auth;

import android.content.Context;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.HttpClient.HttpRequestListener;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.base.UrlManager.UrlKeys;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.ConfigurationImpl.HiveTimeZone;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no request state of its own: every public method builds a fresh parameter object and a
 * fresh HttpClient, so calls do not share data through this instance.
 */
public class Provision {
	
	/**
	 * Provision - 싱글톤
	 */
	private static Provision provision = new Provision();
	
	/**
	 * Returns the single instance, which is created eagerly when the class is initialised, so no
	 * locking is needed here.
	 */
	public static Provision getInstance() {
		return provision;
	}

	/**
	 * Private so getInstance is the only way to obtain an instance.
	 */
	private Provision() {
	}
	
	/**
	 * Provision:get_config api
	 * 정보 조회
	 * @param httpListener : 응답 리스너 <String onRespnose()>
	 */
	public void getConfig(final HttpRequestListener httpListener) {

		// The context is needed both to load the stored properties and for the Android device
		// lookups below.
		final Context context = Configuration.getContext();
		
		// Loads the stored properties on demand, so the reads below see saved values even if
		// nothing else has loaded them yet.
		if(!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}
		
		// May be empty or null; in that case the "did" key is simply left out of the request.
		final String   did              = Property.getInstance().getValue("auth.did");
		
		final String   strAgreementVersion = Property.getInstance().getValue("auth.agreement_version");
		int            agreementVersion  = 0;
		// Parses the stored version: "3" gives 3, while "abc" throws, is caught and leaves 0, and
		// an empty or missing value also leaves 0.
		if (!TextUtils.isEmpty(strAgreementVersion)) {
			try {
				agreementVersion = Integer.valueOf(strAgreementVersion);
			} catch (Exception e) {
				// 숫자가 아니면 0을 사용한다.
			}
		}

		final Integer  intAgreementSms   = 0;

		// A stored "1" becomes Integer 1, and a non-number such as "yes" falls back to
		// JSONObject.NULL. An empty value keeps the initial JSONObject.NULL, the org.json marker
		// for an explicit JSON null, rather than a Java null.
		final String   strAgreementSms   = Property.getInstance().getValue("auth.agreement_ex_state");
		Object         agreementSms      = JSONObject.NULL;
		if (!TextUtils.isEmpty(strAgreementSms)) {
			try {
				agreementSms = Integer.valueOf(strAgreementSms);
			} catch (Exception e) {
				agreementSms = JSONObject.NULL;
			}
		}
		
		// Local wall-clock time in milliseconds. For example, at a zone offset of +9 hours
		// (32,400,000 ms), a clock of 1,000,000 ms gives 33,400,000 here and 33,400 once divided
		// by 1000 below.
		final long     timestamp         = System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis());
		// Zone offset in whole seconds, including any daylight saving in effect now: +9 hours
		// gives 32400, and -5 hours gives -18000.
		final int      timezone_offset   = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;

		// All puts share one try block, so an exception stops the remaining puts. The request is
		// still sent below with whatever keys were added before the failure.
		JSONObjectCI param = new JSONObjectCI();
		try {
			param.put("api", "get_config");
			param.put("appid", Configuration.getAppId());
			param.put("appversion", Android.getAppVersion(context));
			param.put("platform", "A");
			
			// The device id is sent only when one has been stored.
			if (!TextUtils.isEmpty(did)) {
				param.put("did", did);
			}
			param.put("mcc", Android.getMobileCountryCode(context));
			param.put("mdn", Android.getMobileDeviceNumber(context));
			Object country = ConfigurationImpl.getInstance().getHiveCountry();
			// A null country is sent as JSONObject.NULL so the key is still present with a JSON
			// null value.
			param.put("country", country == null ? JSONObject.NULL : country);
			param.put("agreement_version", agreementVersion);
			param.put("agreement_sms", agreementSms);
			// Integer division truncates to whole seconds, e.g. 33,400,999 ms becomes 33400.
			param.put("timestamp", timestamp/1000);
			param.put("timezone_offset", timezone_offset);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The whole parameter object is serialised to JSON text and handed to HttpClient as the
		// request body.
		String requestParams = param.toString();
		String strUrl = UrlManager.getInstance().getUrl(UrlKeys.ACTIVEUSER) + "/gateway.php";
		
		HttpClient httpClient = new HttpClient(strUrl);
		// The reply text is delivered through httpListener; turning it into fields is left to the
		// caller, for example with ResponseGetConfig.
		httpClient.requestHttp(requestParams, Crypto.CryptoHashType.MD5, httpListener);
	}

	/**
	 * Provision:get_agreement api
	 * 약관 정보 조회
	 * @param httpListener : 응답 리스너 <String onRespnose()>
	 */
	public void getAgreement(final HttpRequestListener httpListener) {

		// Sends the same parameters as getConfig except timestamp and timezone_offset, under the
		// api name "get_agreement".
		final Context context = Configuration.getContext();

		if(!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}

		final String   did              = Property.getInstance().getValue("auth.did");
		
		final String   strAgreementVersion = Property.getInstance().getValue("auth.agreement_version");
		int            agreementVersion  = 0;
		if (!TextUtils.isEmpty(strAgreementVersion)) {
			try {
				// "3" gives 3; non-numeric text is caught and leaves 0.
				agreementVersion = Integer.valueOf(strAgreementVersion);
			} catch (Exception e) {
				// 숫자가 아니면 0을 사용한다.
			}
		}

		final Integer  intAgreementSms   = 0;

		final String   strAgreementSms   = Property.getInstance().getValue("auth.agreement_ex_state");
		Object         agreementSms      = JSONObject.NULL;
		if (!TextUtils.isEmpty(strAgreementSms)) {
			try {
				// Same rule as in getConfig: a number is sent as an Integer, and anything else as
				// JSONObject.NULL.
				agreementSms = Integer.valueOf(strAgreementSms);
			} catch (Exception e) {
				agreementSms = JSONObject.NULL;
			}
		}
				
		// As in getConfig, an exception ends the puts early, but the partial object is still sent.
		JSONObjectCI param = new JSONObjectCI();
		try {
			param.put("api", "get_agreement");
			param.put("appid", Configuration.getAppId());
			param.put("appversion", Android.getAppVersion(context));
			param.put("platform", "A");
			
			if (!TextUtils.isEmpty(did)) {
				param.put("did", did);
			}
			param.put("mcc", Android.getMobileCountryCode(context));
			param.put("mdn", Android.getMobileDeviceNumber(context));
			Object country = ConfigurationImpl.getInstance().getHiveCountry();
			param.put("country", country == null ? JSONObject.NULL : country);
			param.put("agreement_version", agreementVersion);
			param.put("agreement_sms", agreementSms);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String requestParams = param.toString();
		String strUrl = UrlManager.getInstance().getUrl(UrlKeys.ACTIVEUSER) + "/gateway.php";
		
		HttpClient httpClient = new HttpClient(strUrl);
		httpClient.requestHttp(requestParams, Crypto.CryptoHashType.MD5, httpListener);
	}
		
	/**
	 * Provision:get_notice api
	 * 공지사항 데이터 요청
	 * @param httpListener : 응답 리스너 <String onRespnose()>
	 */
	public void getNotice(final HttpRequestListener httpListener) {

		// Sends device and locale data plus the clock fields, with no agreement values, under the
		// api name "get_notice".
		final Context context = Configuration.getContext();
		
		if(!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}
		
		final String   did              = Property.getInstance().getValue("auth.did");

		// Computed as in getConfig: the local wall-clock milliseconds here, then divided to
		// seconds when put.
		final long     timestamp         = System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis());
		final int      timezone_offset   = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
		
		JSONObjectCI param = new JSONObjectCI();
		try {
			param.put("api", "get_notice");
			param.put("appid", Configuration.getAppId());
			param.put("appversion", Android.getAppVersion(context));
			param.put("platform", "A");

			if (!TextUtils.isEmpty(did)) {
				param.put("did", did);
			}
			param.put("mcc", Android.getMobileCountryCode(context));
			param.put("mdn", Android.getMobileDeviceNumber(context));
			Object country = ConfigurationImpl.getInstance().getHiveCountry();
			param.put("country", country == null ? JSONObject.NULL : country);
			param.put("timestamp", timestamp/1000);
			param.put("timezone_offset", timezone_offset);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String requestParams = param.toString();
		String strUrl = UrlManager.getInstance().getUrl(UrlKeys.ACTIVEUSER) + "/gateway.php";
		
		HttpClient httpClient = new HttpClient(strUrl);
		httpClient.requestHttp(requestParams, Crypto.CryptoHashType.MD5, httpListener);
	}
	
	/**
	 * Provision:download api
	 * 신규 사용자 등록 요청
	 * @param httpListener : 응답 리스너 <String onRespnose()>
	 */
	public void download(final HttpRequestListener httpListener) {

		(new Thread(new Runnable() {
			// Everything in run, including property reads, device lookups and the request, happens
			// on a new thread started per call. download therefore returns at once, and two calls
			// start two independent threads.
			@Override
			public void run() {
				
				final Context context = Configuration.getContext();
				
				if(!Property.getInstance().isLoaded()) {
					Property.getInstance().loadProperties(context);
				}
				
				final String    did = Property.getInstance().getValue("auth.did");
				
				if(!Property.getInstance().isLoaded()) {
					Property.getInstance().loadProperties(context);
				}
				
				// Unlike did, the referrer is put with no emptiness check.
				final String referrer = Property.getInstance().getValue("auth.referrer");
				
				// Built in its own try block so a failure here does not stop the main parameters
				// from being filled.
				final JSONObject versions = new JSONObject();
				try {
					versions.put("hivev4", "4.4.1");
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				
				JSONObjectCI param = new JSONObjectCI();
				try {
					param.put("api", "download");
					param.put("appid", Configuration.getAppId());
					param.put("appversion", Android.getAppVersion(context));
					param.put("platform", "A");

					if (!TextUtils.isEmpty(did)) {
						param.put("did", did);
					}
					// The device identifiers below are read on this background thread at send
					// time, not cached by this class.
					param.put("mac", Android.getMacAddress(context));
					param.put("mdn", Android.getMobileDeviceNumber(context));
					param.put("imei", Android.getDeviceID(context));
					param.put("android_id", Android.getAndroidId(context));
					param.put("osversion", Android.getOSVersion());
					param.put("device", Android.getDeviceModel());
					// Null becomes JSONObject.NULL, as in the other calls, so the key is always
					// present.
					Object country = ConfigurationImpl.getInstance().getHiveCountry();
					param.put("country", country == null ? JSONObject.NULL : country);
					// Both checks are sent as the strings "1" or "0", not as JSON booleans.
					param.put("hacking", Android.isRooting() ? "1" : "0");
					param.put("bluestack", Android.isBluestack(context) ? "1" : "0");
					param.put("referrer", referrer);
					param.put("versions", versions);
					// These lookups run synchronously inside the background thread started above.
					param.put("advertising_id", Android.getSyncAdvertisingID(context));
					param.put("is_limit_ad_tracking", Android.getSyncIsLimitAdTracking(context));
				} catch (Exception e) {
					e.printStackTrace();
				}

				String requestParams = param.toString();
				String strUrl = UrlManager.getInstance().getUrl(UrlKeys.ACTIVEUSER) + "/gateway.php";
				
				HttpClient httpClient = new HttpClient(strUrl);
				// Retries are turned off for this request only; the other calls here leave the
				// HttpClient setting unchanged.
				httpClient.setRetry(false);
				httpClient.requestHttp(requestParams, Crypto.CryptoHashType.MD5, httpListener);
			}
		})).start();
	}

	/**
	 * Provision:get_did api
	 * did 요청
	 * @param httpListener : 응답 리스너 <String onRespnose()>
	 */
	public void getDid(final HttpRequestListener httpListener) {
		
		// The only parameter is the api name: no context, properties or device data are read for
		// this call.
		JSONObjectCI param = new JSONObjectCI();
		try {
			param.put("api", "get_did");
		} catch (Exception e) {
			e.printStackTrace();
		}

		String requestParams = param.toString();
		String strUrl = UrlManager.getInstance().getUrl(UrlKeys.ACTIVEUSER) + "/gateway.php";
		
		HttpClient httpClient = new HttpClient(strUrl);
		httpClient.requestHttp(requestParams, Crypto.CryptoHashType.MD5, httpListener);
	}

	/**
	 * Provision:update_did api
	 * did 업데이트 요청
	 * @param httpListener : 응답 리스너 <String onRespnose()>
	 */
	public void updateDid(final HttpRequestListener httpListener) {

		(new Thread(new Runnable() {
			// Runs on its own new thread like download, so updateDid returns before the request is
			// built.
			@Override
			public void run() {
				
				final Context context = Configuration.getContext();
				
				if(!Property.getInstance().isLoaded()) {
					Property.getInstance().loadProperties(context);
				}
				
				final String    did = Property.getInstance().getValue("auth.did");
				
				JSONObjectCI param = new JSONObjectCI();
				try {
					// Unlike download, this call sends no app version, country, referrer, emulator
					// flag or versions object.
					param.put("api", "update_did");
					param.put("appid", Configuration.getAppId());

					if (!TextUtils.isEmpty(did)) {
						param.put("did", did);
					}

					param.put("platform", "A");
                    param.put("mac", Android.getMacAddress(context));
                    param.put("mdn", Android.getMobileDeviceNumber(context));
                    param.put("imei", Android.getDeviceID(context));
                    param.put("android_id", Android.getAndroidId(context));
                    param.put("osversion", Android.getOSVersion());
                    param.put("device", Android.getDeviceModel());
                    param.put("hacking", Android.isRooting() ? "1" : "0");
                    param.put("advertising_id", Android.getSyncAdvertisingID(context));
                    param.put("is_limit_ad_tracking", Android.getSyncIsLimitAdTracking(context));
				} catch (Exception e) {
					e.printStackTrace();
				}

				String requestParams = param.toString();
				String strUrl = UrlManager.getInstance().getUrl(UrlKeys.ACTIVEUSER) + "/gateway.php";
				
				HttpClient httpClient = new HttpClient(strUrl);
				httpClient.requestHttp(requestParams, Crypto.CryptoHashType.MD5, httpListener);
			}
		})).start();
	}
	
	/**
	 * Provision:session_log api
	 * 사용자 세션 정보를 전송
	 * @param httpListener : 응답 리스너 <String onRespnose()>
	 */
	public void sessionLog(final HttpRequestListener httpListener) {

		// Sends the stored session list, then also forwards each session to analytics.
		final Context context = Configuration.getContext();
		
		if(!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}
		
		final String 	did 		 = Property.getInstance().getValue("auth.did");
				
		if(!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}
		
		// The sessions are stored as JSON array text. An empty value sends no "sessions" key, and
		// unparsable text is printed and treated the same way.
		final String strSessions = Property.getInstance().getValue("auth.session_data");
		JSONArray sessions;
		if (TextUtils.isEmpty(strSessions)) {
			sessions = null;
		} else {
			try {
				sessions = new JSONArray(Property.getInstance().getValue("auth.session_data"));
			} catch (Exception e) {
				e.printStackTrace();
				sessions = null;
			}
		}

		JSONObjectCI param = new JSONObjectCI();
		try {
			param.put("api", "session_log");
			param.put("appid", Configuration.getAppId());
			if (!TextUtils.isEmpty(did)) {
				param.put("did", did);
			}
			// The key is added only when parsing produced an array.
			if (sessions != null) {
				param.put("sessions", sessions);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String requestParams = param.toString();
		String strUrl = UrlManager.getInstance().getUrl(UrlKeys.ACTIVEUSER) + "/gateway.php";
		
		HttpClient httpClient = new HttpClient(strUrl);
		// The request is handed off before the analytics loop, and the loop runs whatever the
		// request's outcome.
		httpClient.requestHttp(requestParams, Crypto.CryptoHashType.MD5, httpListener);
		
		// 세션 시간 정보를 Analytics 로도 전달
		if (sessions != null) {
			try {
				// Each element needs numeric "start" and "length" fields. With
				// [{"start":100,"length":30},{"start":200}], the first sends (100, 30), then the
				// second throws at getLong("length") and ends the loop, leaving earlier elements
				// already forwarded.
				for(int i = 0; i < sessions.length(); i++) {
					JSONObject obj = sessions.getJSONObject(i);
					AnalyticsImpl.getInstance().sendSessionTimespan(obj.getLong("start"), obj.getLong("length"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Provision:agreement api
	 * 약관 동의 정보 전송
	 * @param httpListener : 응답 리스너 <String onRespnose()>
	 */
	public void agreement(final HttpRequestListener httpListener) {

		// Sends the stored agreement answers along with app and locale data under the api name
		// "agreement".
		final Context context = Configuration.getContext();
		
		if(!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}
		
		final String   did              = Property.getInstance().getValue("auth.did");
		
		// Both are sent as stored strings and only when non-empty; either key may be absent from
		// the request.
		final String   agreementData    = Property.getInstance().getValue("auth.agreement_data");
		final String   agreement_exData = Property.getInstance().getValue("auth.agreement_ex_data");
		
		JSONObjectCI param = new JSONObjectCI();
		try {
			param.put("api", "agreement");
			param.put("appid", Configuration.getAppId());
			param.put("appversion", Android.getAppVersion(context));
			param.put("platform", "A");
            
			if (!TextUtils.isEmpty(did)) {
				param.put("did", did);
			}
			param.put("mcc", Android.getMobileCountryCode(context));
			Object country = ConfigurationImpl.getInstance().getHiveCountry();
			param.put("country", country == null ? JSONObject.NULL : country);
			if (!TextUtils.isEmpty(agreementData)) {
				param.put("agreement", agreementData);
			}
			if (!TextUtils.isEmpty(agreement_exData)) {
				param.put("agreement_ex", agreement_exData);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		String requestParams = param.toString();
		String strUrl = UrlManager.getInstance().getUrl(UrlKeys.ACTIVEUSER) + "/gateway.php";
		
		HttpClient httpClient = new HttpClient(strUrl);
		httpClient.requestHttp(requestParams, Crypto.CryptoHashType.MD5, httpListener);
	}

	/**
	 * Provision:referrer api
	 * 마켓 유입 경로 정보 전송
	 * @param httpListener : 응답 리스너 <String onRespnose()>
	 */
	public void referrer(final HttpRequestListener httpListener) {

		// Sends only the app id, app version and stored referrer, with no device id or device
		// data.
		final Context context = Configuration.getContext();
		
		if(!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}
		
		final String   referrer         = Property.getInstance().getValue("auth.referrer");
		
		JSONObjectCI param = new JSONObjectCI();
		try {
			param.put("api", "referrer");
			param.put("appid", Configuration.getAppId());
			param.put("appversion", Android.getAppVersion(context));
			param.put("referrer", referrer);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String requestParams = param.toString();
		String strUrl = UrlManager.getInstance().getUrl(UrlKeys.ACTIVEUSER) + "/gateway.php";
		
		HttpClient httpClient = new HttpClient(strUrl);
		httpClient.requestHttp(requestParams, Crypto.CryptoHashType.MD5, httpListener);
	}


	/**
	 * Fields keep their initial values, such as -1, "" or null, when the matching part of the
	 * reply is absent. The value -1 in errno also marks a parse failure.
	 */
	public static class ResponseGetConfig {
		public int     errno             = -1;			//상태 code
		public String  error             = null;		//에러 메시지
		public String  originalJson      = null;		//원본 응답 json
		public int     agreement_show    = -1;			//약관 동의 팝업 호출 여부, 0:false, 1:true
		public int     agreement_version = -1;          //약관 버전
		public String  agreement_url     = "";		    //약관 본문 url
		public String  agreement_review_url = "";       //약관 본문 미리보기 url
		public int     agreement_ex_show = -1;          //기타 약관 동의 팝업 호출 여부, 0:false, 1:true
		public String  agreement_ex_url  = "";          //기타 약관 본문 url
		public int     notice_show       = -1;			//공지 팝업 호출 여부, 0:false, 1:true
		public String  notice_title      = "";			//공지 title
		public String  notice_message    = "";			//공지 message
		public String  notice_button     = "";			//공지 이동 버튼명
		public int     notice_action     = -1;			//공지 이동 버튼 액션 code
		public String  notice_url        = "";			//공지 이동 버튼 클릭시 이동될 url
		public String  hive_country      = "";    //HIVE country 코드
		public HiveTimeZone timezone = null;

		/**
		 * Keeps the raw text in originalJson before parsing, so callers can inspect it even when
		 * parsing fails.
		 */
		public ResponseGetConfig(String responseContent) {
			originalJson = responseContent;

			try {
				// Empty or null content is turned into a JSONException so it takes the same catch
				// path as malformed JSON.
				if(TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				// The locals are overwritten below by optJSONObject, which yields null when a key
				// is missing or not an object. The local named timezone hides the field of the
				// same name.
				JSONObject jObj      = new JSONObject(originalJson),
						agreement     = new JSONObject(),
						agreement_ex  = new JSONObject(),
						notice        = new JSONObject(),
						timezone      = new JSONObject();

				// getInt throws when errno is missing or not numeric, which sends parsing to the
				// catch block.
				errno             = jObj.getInt("errno");
				error             = jObj.optString("error");
				agreement         = jObj.optJSONObject("agreement");
				agreement_ex      = jObj.optJSONObject("agreement_ex");
				notice            = jObj.optJSONObject("notice");
				String strHiveCountry = jObj.optString("hive_country");
				timezone          = jObj.optJSONObject("timezone");

				//agreement
				if(agreement != null) {
					// optInt yields 0 for a missing key, so agreement_show 0 means the object came
					// without "show", while -1 means no agreement object at all.
					agreement_show    = agreement.optInt("show");
					agreement_version = agreement.optInt("version");
					agreement_url     = agreement.optString("url");
					agreement_review_url = agreement.optString("review_url");
				}

				//agreement_ex
				if(agreement_ex == null) {
					agreement_ex_show = 0;
				} else {
					agreement_ex_show = 1;
					agreement_ex_url  = agreement_ex.optString("url");
				}

				//notice
				if(notice == null) {
					notice_show = 0;
				} else {
					notice_show    = 1;
					notice_title   = notice.optString("title");
					notice_message = notice.optString("message");
					notice_button  = notice.optString("button");
					notice_action  = notice.optInt("action");
					notice_url     = notice.optString("url");
				}

				//hive_country
				if(strHiveCountry != null) {
					hive_country   = strHiveCountry;
				}

				//timezone
				if (timezone != null) {
					// The this qualifier is needed because the local JSONObject named timezone
					// hides the field.
					this.timezone = new HiveTimeZone(timezone);
				}

			} catch(JSONException e) {
				// Fields assigned before the exception keep their parsed values; only errno and
				// error are overwritten. Content such as "abc" fails in the JSONObject
				// constructor, so everything stays at its initial value and errno is -1.
				e.printStackTrace();

				errno = -1;
				error = "[JSONException] " + e.toString();
			}
		}

		@Override
		public String toString() {
			// Leaves out originalJson, hive_country and timezone.
			return "errno=" + errno + ", error=" + error + ", agreement_show=" + agreement_show + ", agreement_version=" + agreement_version + ", agreement_url=" + agreement_url
					+ ", agreement_review_url=" + agreement_review_url
					+ ", agreement_ex_show=" + agreement_ex_show + ", agreement_ex_url=" + agreement_ex_url + ", notice_show=" + notice_show + ", notice_title=" + notice_title
					+ ", notice_message=" + notice_message + ", notice_button=" + notice_button + ", notice_action=" + notice_action + ", notice_url=" + notice_url;
		}
	}
	
	/**
	 * Parses like ResponseGetConfig but without notice fields. The same presence rules apply:
	 * agreement_ex_show is 1 or 0 depending on whether "agreement_ex" exists.
	 */
	public static class ResponseGetAgreement {
		public int     errno             = -1;			//상태 code
		public String  error             = null;		//에러 메시지
		public String  originalJson      = null;		//원본 응답 json
		public int     agreement_show    = -1;			//약관 동의 팝업 호출 여부, 0:false, 1:true
		public int     agreement_version = -1;          //약관 버전
		public String  agreement_url     = "";		    //약관 본문 url
		public String  agreement_review_url = "";       //약관 본문 미리보기 url
		public int     agreement_ex_show = -1;          //기타 약관 동의 팝업 호출 여부, 0:false, 1:true
		public String  agreement_ex_url  = "";          //기타 약관 본문 url      
		public String  hive_country      = "";    //HIVE country 코드
		public HiveTimeZone timezone = null;

		/**
		 * Empty content and malformed JSON both end with errno -1 and an error prefixed by
		 * "[JSONException]".
		 */
		public ResponseGetAgreement(String responseContent) {
			originalJson = responseContent;

			try {
				if(TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jObj      = new JSONObject(originalJson),
						agreement     = new JSONObject(),
						agreement_ex  = new JSONObject(),
						timezone      = new JSONObject();

				errno             = jObj.getInt("errno");
				error             = jObj.optString("error");
				agreement         = jObj.optJSONObject("agreement");
				agreement_ex      = jObj.optJSONObject("agreement_ex");
				String strHiveCountry = jObj.optString("hive_country");
				timezone          = jObj.optJSONObject("timezone");

				//agreement
				if(agreement != null) {
					agreement_show    = agreement.optInt("show");
					agreement_version = agreement.optInt("version");
					agreement_url     = agreement.optString("url");
					agreement_review_url = agreement.optString("review_url");
				}

				//agreement_ex
				if(agreement_ex == null) {
					agreement_ex_show = 0;
				} else {
					agreement_ex_show = 1;
					agreement_ex_url  = agreement_ex.optString("url");
				}

				//hive_country
				if(strHiveCountry != null) {
					hive_country   = strHiveCountry;
				}

				//timezone
				if (timezone != null) {
					// The this qualifier is needed because the local timezone object hides the
					// field.
					this.timezone = new HiveTimeZone(timezone);
				}
			} catch(JSONException e) {
				e.printStackTrace();

				errno = -1;
				error = "[JSONException] " + e.toString();
			}
		}

		@Override
		public String toString() {
			return "errno=" + errno + ", error=" + error + ", agreement_show=" + agreement_show + ", agreement_version=" + agreement_version + ", agreement_url=" + agreement_url
					+ ", agreement_review_url=" + agreement_review_url
					+ ", agreement_ex_show=" + agreement_ex_show + ", agreement_ex_url=" + agreement_ex_url;
		}
	}

	/**
	 * Holds the notice part of a reply. notice_show is 1 when a "notice" object exists and 0 when
	 * it does not.
	 */
	public static class ResponseGetNotice {
		public int     errno          = -1;			//상태 code
		public String  error          = null;		//에러 메시지
		public int     notice_show    = -1;			//공지 팝업 호출 여부, 0:false, 1:true
		public String  notice_title   = "";			//공지 title
		public String  notice_message = "";			//공지 message
		public String  notice_button  = "";			//공지 이동 버튼명
		public int     notice_action  = -1;			//공지 이동 버튼 액션 code
		public String  notice_url     = "";			//공지 이동 버튼 클릭시 이동될 url
		public int     remaining_time = -1;        //공지 남은 시간
		public String  originalJson   = null;		//원본 응답 json

		/**
		 * Only errno is required; all notice fields are optional and fall back to "" or 0 when the
		 * object exists without them.
		 */
		public ResponseGetNotice(String responseContent) {
			originalJson = responseContent;

			try {
				if(TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jObj      = new JSONObject(originalJson),
						notice        = new JSONObject();

				errno             = jObj.getInt("errno");
				error             = jObj.optString("error");
				notice            = jObj.optJSONObject("notice");

				//notice
				if(notice == null) {
					notice_show = 0;
				} else {
					notice_show    = 1;
					notice_title   = notice.optString("title");
					notice_message = notice.optString("message");
					notice_button  = notice.optString("button");
					notice_action  = notice.optInt("action");
					notice_url     = notice.optString("url");
					// Stays -1 when there is no notice object, but becomes 0 when the notice lacks
					// "remaining_time".
					remaining_time = notice.optInt("remaining_time");
				}
			} catch(JSONException e) {
				e.printStackTrace();

				errno = -1;
				error = "[JSONException] " + e.toString();
			}
		}

		@Override
		public String toString() {
			return "errno=" + errno + ", error=" + error + ", notice_show=" + notice_show + ", notice_title=" + notice_title + ", notice_message=" + notice_message
					+ ", notice_button=" + notice_button + ", notice_action=" + notice_action + ", notice_url=" + notice_url
					+ ", remaining_time=" + remaining_time;
		}
	}

    /**
     * Holds the reply to a download request: a device id plus session limits, which default to 1
     * and 0.
     */
    public static class ResponseDownload {
        public int errno = -1; //상태 code
        public String error = null; //에러 메시지
        public String did = null; //HTTP 응답에 포함된 did
        public int session_max_num = 1;
        public int session_max_time = 0;
        public String originalJson = null; //원본 응답 json

        public ResponseDownload(String responseContent) {
            originalJson = responseContent;

            try {
                if(TextUtils.isEmpty(originalJson)) {
                    throw new JSONException("responseContent is null");
                }

                JSONObject jObj = new JSONObject(originalJson),
                    config = new JSONObject();

                errno    = jObj.getInt("errno");
                error    = jObj.optString("error");
                // optString yields "" rather than null when "did" is missing, so did is null only
                // when parsing failed before this line.
                did      = jObj.optString("did");
                config = jObj.optJSONObject("config");

                // Missing config keeps the defaults, and missing keys inside config fall back to
                // the same defaults. For example, {"config":{"session_max_num":5}} gives num 5 and
                // time 0.
                if (config != null) {
                	session_max_num = config.optInt("session_max_num", 1);
               		session_max_time = config.optInt("session_max_time", 0);
                }
            } catch(JSONException e) {
                e.printStackTrace();

                errno = -1;
                error = "[JSONException] " + e.toString();
            }
        }

        @Override
        public String toString() {
            return "errno=" + errno + ", error=" + error + ", did=" + did + ", session_max_num=" + session_max_num + ", session_max_time=" + session_max_time;
        }
    }

	/**
	 * Carries only errno, error and did. A missing "did" gives "", and a parse failure before that
	 * line leaves null.
	 */
	public static class ResponseUpdataDid {
		public int		errno = -1; //상태 code
		public String	error = null; //에러 메시지
		public String	did = null; //HTTP 응답에 포함된 did
		public String originalJson = null; //원본 응답 json

		public ResponseUpdataDid(String responseContent) {
			originalJson = responseContent;

			try {
				if(TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jObj = new JSONObject(originalJson);

				errno    = jObj.getInt("errno");
				error    = jObj.optString("error");
				did      = jObj.optString("did");
			} catch(JSONException e) {
				e.printStackTrace();

				errno = -1;
				error = "[JSONException] " + e.toString();
			}
		}

		@Override
		public String toString() {
			return "errno=" + errno + ", error=" + error + ", did=" + did;
		}
	}
	
    /**
     * Reads the same "config" block as ResponseDownload, with the same defaults of 1 and 0 when
     * the block or its keys are missing.
     */
    public static class ResponseSessionLog {
        public int errno = -1; //상태 code
        public String error = null; //에러 메시지
        public int session_max_num = 1;
        public int session_max_time = 0;
        public String originalJson = null; //원본 응답 json

        public ResponseSessionLog(String responseContent) {
            originalJson = responseContent;

            try {
                if(TextUtils.isEmpty(originalJson)) {
                    throw new JSONException("responseContent is null");
                }

                JSONObject jObj = new JSONObject(originalJson),
                    config = new JSONObject();

                errno    = jObj.getInt("errno");
                error    = jObj.optString("error");
                config = jObj.optJSONObject("config");

                // For {"config":{"session_max_time":600}}, this gives num 1 and time 600.
                if (config != null) {
                	session_max_num = config.optInt("session_max_num", 1);
               		session_max_time = config.optInt("session_max_time", 0);
                }
            } catch(JSONException e) {
                e.printStackTrace();

                errno = -1;
                error = "[JSONException] " + e.toString();
            }
        }

        @Override
        public String toString() {
            return "errno=" + errno + ", error=" + error + ", session_max_num=" + session_max_num + ", session_max_time=" + session_max_time;
        }
    }
   
	/**
	 * Only errno and error are read; a missing errno makes the result errno -1 with a
	 * "[JSONException]" message.
	 */
	public static class ResponseReferrer {
        public int errno = -1; //상태 code
        public String error = null; //에러 메시지
        public String originalJson = null; //원본 응답 json

        public ResponseReferrer(String responseContent) {
            originalJson = responseContent;

            try {
                if(TextUtils.isEmpty(originalJson)) {
                    throw new JSONException("responseContent is null");
                }

                JSONObject jObj = new JSONObject(originalJson);

                errno    = jObj.getInt("errno");
                error    = jObj.optString("error");
            } catch(JSONException e) {
                e.printStackTrace();

                errno = -1;
                error = "[JSONException] " + e.toString();
            }
        }

        @Override
        public String toString() {
            return "errno=" + errno + ", error=" + error;
        }
    }
	
	/**
	 * Same minimal shape as ResponseReferrer: the reply must contain a numeric errno, and error
	 * falls back to "" through optString.
	 */
	public static class ResponseAgreement {
        public int errno = -1; //상태 code
        public String error = null; //에러 메시지
        public String originalJson = null; //원본 응답 json

        public ResponseAgreement(String responseContent) {
            originalJson = responseContent;

            try {
                if(TextUtils.isEmpty(originalJson)) {
                    throw new JSONException("responseContent is null");
                }

                JSONObject jObj = new JSONObject(originalJson);

                errno    = jObj.getInt("errno");
                error    = jObj.optString("error");
            } catch(JSONException e) {
                e.printStackTrace();

                errno = -1;
                error = "[JSONException] " + e.toString();
            }
        }

        @Override
        public String toString() {
            return "errno=" + errno + ", error=" + error;
        }
    }
}
