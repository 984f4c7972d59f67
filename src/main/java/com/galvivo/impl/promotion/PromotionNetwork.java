/*
 * Builds and sends the promotion server's JSON requests and parses its JSON replies into objects
 * with public fields. Each api method gives its own promotion fields to generateRequestObject,
 * which adds a "user" block of account and device data and a "game" block of app data. The method
 * then posts the request string to the NEW_PROMOTION base URL plus a fixed path and hands the
 * reply to the caller's listener. The Response classes take that reply text and log parse failures
 * instead of throwing them, so callers see default field values. A static additional-info string
 * set through setAddtionalInfo is copied into every request's game block.
 */
package com.galvivo.impl.promotion;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.ConfigurationImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionNetwork {

	// ============================================
	// singleton pattern
	// ============================================
	private static PromotionNetwork promotionNetwork = new PromotionNetwork();
	public static PromotionNetwork getInstance() { return promotionNetwork; }

	private PromotionNetwork() {
	}

	// ============================================
	// inner classes
	// ============================================

	/**
	 * class for ResponseInit
	 */
	public static class ResponseInit {
		/**
		 * Unparsed reply text, kept as received even when parsing fails.
		 */
		public String rawdata = null;

		public int result_code;
		public String result_message;
		public int count;

		/**
		 * Starts empty and stays empty if "webview" is absent or parsing stops before the array is
		 * reached.
		 */
		public ArrayList<WebviewInfo> webview_infos = new ArrayList<WebviewInfo>();
		/**
		 * One webview entry. Its constructor uses opt getters, so missing string keys become ""
		 * and missing numbers become 0; a missing "badge" object leaves badge null.
		 */
		public static class WebviewInfo {
			public String rawdata = null;

			public String url = null;
			public String type_webview = null;
			public String content_key = null;
			public int pid = 0;
			public int state = 0;
			public Badge badge = null;
			/**
			 * Read with throwing getters: a missing key stops parsing there, keeping fields read
			 * before it and leaving the rest null or 0.
			 */
			public static class Badge {
				public String rawdata = null;

				public String type_badge;
				public int startdate;
				public int expire;

				public Badge(JSONObject jsonObj) {
					rawdata = jsonObj.toString();

					try {
						type_badge = jsonObj.getString("type_badge");
						startdate = jsonObj.getInt("startdate");
						expire = jsonObj.getInt("expire");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public String toString() {
					return "type_badge=" + type_badge + ", startdate=" + startdate + ", expire=" + expire;
				}
			}
			public String style = null;

			public WebviewInfo(JSONObject jsonObj) {
				rawdata = jsonObj.toString();

				url = jsonObj.optString("url");
				type_webview = jsonObj.optString("type_webview");
				content_key = jsonObj.optString("content_key");
				pid = jsonObj.optInt("pid");
				state = jsonObj.optInt("state");
				JSONObject jsonObjBadge = jsonObj.optJSONObject("badge");
				if (jsonObjBadge != null) {
					badge = new Badge(jsonObjBadge);
				} else {
					badge = null;
				}
				style = jsonObj.optString("style");
			}

			@Override
			public String toString() {
				StringBuilder retVal = new StringBuilder();

				retVal.append("url_landing=").append(url)
						.append(", type_webview=").append(type_webview)
						.append(", content_key=").append(content_key)
						.append(", pid=").append(pid)
						.append(", state_activation=").append(state)
						.append(", badge={").append((badge!=null)?badge.toString():null).append("}")
						.append(", style=").append(style)
				;

				return retVal.toString();
			}
		}
		public ResponseInit(String responseContent) {
			rawdata = responseContent;

			try {
				// parsing
				JSONObject jsonObj = new JSONObject(rawdata);
				// These three use throwing getters, so if any of them is missing the catch skips
				// the webview array entirely and webview_infos stays empty.
				result_code = jsonObj.getInt("result_code");
				result_message = jsonObj.getString("result_message");
				count = jsonObj.getInt("count");

				// parsing webview_info
				JSONArray jsonArrayWebview = jsonObj.optJSONArray("webview");
				if (jsonArrayWebview != null) {
					for (int i=0; i<jsonArrayWebview.length(); i++) {
						// Each entry is inserted at index 0, which reverses the server's order: an
						// array [A, B, C] becomes the list [C, B, A]. If an element is not an
						// object, getJSONObject throws and the loop ends with only the entries
						// added so far.
						WebviewInfo webviewInfo = new WebviewInfo(jsonArrayWebview.getJSONObject(i));

						// arrange the array in order to meet the priorities
						webview_infos.add(0, webviewInfo);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public String toString() {
			StringBuilder retVal = new StringBuilder();

			retVal.append("result_code=").append(result_code)
					.append(", result_message=").append(result_message)
					.append(", count_webview=").append(count)
					.append(", webview=[")
			;

			for (int i=0; i<((webview_infos==null)?0:webview_infos.size()); i++) {
				if (i>0) {
					retVal.append(", ");
				}
				retVal.append("{");
				retVal.append(webview_infos.get(i).toString());
				retVal.append("}");
			}

			retVal.append("]");

			return retVal.toString();
		}
	}

	/**
	 * class for ResponseReview
	 */
	public static class ResponseReview {
		/**
		 * A value of -1 or null means the field was never filled in, for example because the reply
		 * was empty or not valid JSON.
		 */
		public int result_code = -1;
		public String result_message = null;
		public int state = -1;
		public String url = null;
		public String language = null;
		public String label_title = null;
		public String label_msg = null;
		/**
		 * Each key_ constant equals the default text of the label field that follows it, so an
		 * absent label falls back to its key.
		 */
		public final String key_ok = "ok";
		public String label_ok = null;
		public final String key_no = "no";
		public String label_no = null;
		public final String key_next = "next";
		public String label_next = null;

		private String originalJson = null;

		public ResponseReview(String responseContent) {
			originalJson = responseContent;

			try {
				// An empty or null reply is turned into a JSONException so the shared catch
				// handles it, leaving every field at its initial -1 or null.
				if (TextUtils.isEmpty(originalJson)) throw new JSONException("responseContent is null");
				// parsing
				JSONObject jsonObj = new JSONObject(originalJson);
				// The opt getters fall back to 0 or "", so valid JSON that lacks these keys gives
				// result_code 0, not -1.
				result_code = jsonObj.optInt("result_code");
				result_message = jsonObj.optString("result_message");
				state = jsonObj.optInt("state");

				// The URL and labels are read only when state is 1; any other state leaves them
				// null. Labels also stay null when "label" is absent. When it is present, missing
				// ok/no/next text defaults to the key name and missing title or msg becomes "".
				if (state == 1) {
					url = jsonObj.optString("url");
					// parsing language
					JSONObject jsonObjLabel = jsonObj.optJSONObject("label");
					if (jsonObjLabel != null) {
						label_title = jsonObjLabel.optString("title");
						label_msg = jsonObjLabel.optString("msg");
						label_ok = jsonObjLabel.optString("ok", "ok");
						label_no = jsonObjLabel.optString("no", "no");
						label_next = jsonObjLabel.optString("next", "next");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public String toString() {
			StringBuilder retVal = new StringBuilder();

			retVal.append("result_code=").append(result_code)
					.append(", result_message=").append(result_message)
					.append(", state=").append(state)
			;

			if (state == 1) {
				retVal.append("url=").append(url)
						.append("label:{")
						.append("label_title=").append(label_title)
						.append("label_msg=").append(label_msg)
						.append("label_ok=").append(label_ok)
						.append("label_no=").append(label_no)
						.append("label_next").append(label_next)
						.append("}")
				;
			}

			return retVal.toString();
		}
	}

	/**
	 * class for ResponseMoregames
	 */
	public static class ResponseMoregames {
		public int result_code = -1;
		public String result_message = null;
		public String url = null;
		public String language = null;
		public String label_msg = null;
		public final String key_more = "more";
		public String label_more = null;
		public final String key_close = "close";
		public String label_close = null;
		public final String key_cancel = "cancel";
		public String label_cancel = null;

		private String originalJson = null;

		public ResponseMoregames(String responseContent) {
			originalJson = responseContent;

			try {
				if (TextUtils.isEmpty(originalJson)) throw new JSONException("responseContent is null");
				// parsing
				JSONObject jsonObj = new JSONObject(originalJson);
				// Parsed with opt getters, so these keys fall back to 0 or "" and never throw.
				result_code = jsonObj.optInt("result_code");
				result_message = jsonObj.optString("result_message");

				// The URL is read whatever the result code is.
				url = jsonObj.optString("url");

				// parsing language
				JSONObject jsonObjLabel = jsonObj.optJSONObject("label");
				// Without a label object, all four labels stay null. When it is present, msg
				// defaults to "Exit?" and each button label defaults to its key name.
				if (jsonObjLabel != null) {
					label_msg = jsonObjLabel.optString("msg", "Exit?");
					label_more = jsonObjLabel.optString("more", "more");
					label_close = jsonObjLabel.optString("close", "close");
					label_cancel = jsonObjLabel.optString("cancel", "cancel");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public String toString() {
			StringBuilder retVal = new StringBuilder();

			retVal.append("result_code=").append(result_code)
					.append(", result_message=").append(result_message)
					.append("url=").append(url)
					.append("label:{")
					.append("label_msg=").append(label_msg)
					.append("label_more=").append(label_more)
					.append("label_close=").append(label_close)
					.append("label_cancel=").append(label_cancel)
					.append("}")
			;

			return retVal.toString();
		}
	}

	/**
	 * class for ResponseReviewClick
	 */
	public static class ResponseReviewClick {
		public int result_code = -1;
		public String result_message = null;

		private String originalJson = null;

		public ResponseReviewClick(String responseContent) {
			originalJson = responseContent;

			try {
				if (TextUtils.isEmpty(originalJson)) throw new JSONException("responseContent is null");
				// parsing
				JSONObject jsonObj = new JSONObject(originalJson);
				// Throwing getters: a reply without result_code keeps -1, and a reply with a code
				// but no message keeps the code and leaves the message null.
				result_code = jsonObj.getInt("result_code");
				result_message = jsonObj.getString("result_message");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * class for ResponseMoregamesClick
	 */
	public static class ResponseMoregamesClick {
		public int result_code = -1;
		public String result_message = null;

		private String originalJson = null;

		public ResponseMoregamesClick(String responseContent) {
			originalJson = responseContent;

			try {
				if (TextUtils.isEmpty(originalJson)) throw new JSONException("responseContent is null");
				// parsing
				JSONObject jsonObj = new JSONObject(originalJson);
				// Same rules as the review click reply: a missing code keeps -1, and a missing
				// message leaves it null after the code is read.
				result_code = jsonObj.getInt("result_code");
				result_message = jsonObj.getString("result_message");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// ============================================
	// variables
	// ============================================
	private static String addtionalInfo = null;


	// ============================================
	// functions
	// ============================================
	/**
	 * generate JSONObject for request.
	 */
	public JSONObject generateRequestObject(JSONObject jsonObjPromotion) {
		// The context is needed for the lazy property load and the device queries below.
		Context context = Configuration.getContext();
		JSONObject param = new JSONObject();

		try {
			JSONObjectCI paramUser = new JSONObjectCI();
			Auth.Account account = Auth.getAccount();
			// uid is null when Auth has no signed-in account.
			paramUser.put("uid", (account != null) ? account.uid : null);
			paramUser.put(JSONObjectCI.KEY.VID);

			// If VID is still empty after the put above, a fixed fallback value is stored and
			// vid_type is set to "v1".
			if (TextUtils.isEmpty(paramUser.optString(JSONObjectCI.KEY.VID.getValue()))) {
				paramUser.put(JSONObjectCI.KEY.VID.getValue(), "-703");
				paramUser.put("vid_type", "v1");
			}

			String gameServerId = ConfigurationImpl.getInstance().getServerId();
			// A null server id is sent as an empty string.
			if (gameServerId == null) {
				gameServerId = "";
			}
			paramUser.put("world", gameServerId);

			// if property is not loaded yet, load properties.
			if (!Property.getInstance().isLoaded()) {
				Property.getInstance().loadProperties(context);
			}
			String did = Property.getInstance().getValue("auth.did");
			paramUser.put("did", did);

			paramUser.put("mac", Android.getMacAddress(context));
			paramUser.put("mcc", Android.getMobileCountryCode(context));
			paramUser.put("advertising_id", Android.getAdvertisingId());

			paramUser.put("imei", Android.getDeviceID(context));

			Object hiveCountry = ConfigurationImpl.getInstance().getHiveCountry();
			// A missing country is written as an explicit JSON null rather than left out.
			paramUser.put("country", (hiveCountry == null) ? JSONObject.NULL : hiveCountry);

			Point size = Android.getDisplaySize(context);
			// Display size is sent as strings: a 1080x1920 display gives width "1080" and height
			// "1920".
			paramUser.put("width", String.valueOf(size.x));
			paramUser.put("height", String.valueOf(size.y));
			paramUser.put("device", Android.getDeviceModel());
			paramUser.put("os_version", Android.getOSVersion());

			JSONObject paramGame = new JSONObject();
			paramGame.put("appid", Configuration.getAppId());
			paramGame.put("app_version", Android.getAppVersion(context));
			paramGame.put("app_versioncode", Android.getAppVersionCode(context));
			paramGame.put("lib_version", JSONObject.NULL);
			// sdk_version is moved from the user block into the game block: it is copied here and
			// then removed from user.
			paramGame.put("sdk_version", paramUser.get("sdk_version"));
			paramUser.remove("sdk_version");
			paramGame.put("addtionalinfo", getAddtionalInfo());

			param.put("user", paramUser);
			param.put("game", paramGame);
			param.put("promotion", jsonObjPromotion);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return param;
	}


	/**
	 * Promotion init API
	 *
	 * @param forced create
	 * @param listener response
	 */
	public void apiInit(String content_key, Promotion.PromotionWebviewType type_webview, Boolean forced, HttpClient.HttpRequestListener listener) {
		// forced is unboxed and type_webview is dereferenced, so both must be non-null. true is
		// sent as "on", and pid is always 0 for init.
		JSONObject jsonObjPromotion = new JSONObject();	// Promotion
		try {
			jsonObjPromotion.put("content_key", content_key);
			jsonObjPromotion.put("pid", 0);
			jsonObjPromotion.put("type_webview", type_webview.getValue());
			jsonObjPromotion.put("forced", (forced) ? "on" : "off");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject param = generateRequestObject(jsonObjPromotion);
		String requestJson = param.toString();		// request string

		// Endpoint is the NEW_PROMOTION base URL plus "/api/init"; the listener receives the raw
		// reply for ResponseInit to parse.
		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/init");
		httpClient.requestHttp(requestJson, listener);
	}

	/**
	 * user appreviation API
	 */
	public void apiReview(HttpClient.HttpRequestListener listener) {
		// Passing null makes param.put remove "promotion", so this request carries only the user
		// and game blocks.
		JSONObject param = generateRequestObject(null);
		String requestJson = param.toString();		// request string

		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/review");
		httpClient.requestHttp(requestJson, listener);
	}

	/**
	 * user appreviation click API
	 */
	public void apiReviewClick(String userSelected, HttpClient.HttpRequestListener listener) {
		JSONObject jsonObjPromotion = new JSONObject();	// Promotion
		try {
			// The button the user chose, such as one of ResponseReview's key_ values, is sent as
			// type_button.
			jsonObjPromotion.put("type_button", userSelected);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject param = generateRequestObject(jsonObjPromotion);
		String requestJson = param.toString();		// request string

		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/review/click");
		httpClient.requestHttp(requestJson, listener);

		// The same choice is also reported to analytics once the request call returns.
		AnalyticsImpl.getInstance().sendReviewClick(userSelected);
	}

	/**
	 * 추가 광고 API
	 */
	public void apiMoregames(HttpClient.HttpRequestListener listener) {
		// Like apiReview, it sends no promotion block; the reply is meant for ResponseMoregames.
		JSONObject param = generateRequestObject(null);
		String requestJson = param.toString();		// request string

		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/moregames");
		httpClient.requestHttp(requestJson, listener);
	}

	/**
	 * 추가 광고 클릭 API
	 */
	public void apiMoregamesClick(String userSelected, HttpClient.HttpRequestListener listener) {
		JSONObject jsonObjPromotion = new JSONObject();	// Promotion
		try {
			// The chosen button is sent as type_button, like in apiReviewClick but without the
			// analytics report.
			jsonObjPromotion.put("type_button", userSelected);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject param = generateRequestObject(jsonObjPromotion);
		String requestJson = param.toString();		// request string

		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/moregames/click");
		httpClient.requestHttp(requestJson, listener);
	}

	/**
	 * APPINVITATION 이벤트를 호출해야 하는지 여부를 조회하는 api 호출하기
	 */
	public void appInvitationData(HttpClient.HttpRequestListener listener) {
		// Sends only the user and game blocks to "/ua/user"; the listener gets the reply unparsed.
		JSONObject param = generateRequestObject(null);
		String requestJson = param.toString();		// request string

		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/ua/user");
		httpClient.requestHttp(requestJson, listener);
	}

	/**
	 * Maps null, "" and the literal text "null" to JSONObject.NULL, so they serialize as JSON
	 * null; any other string is returned unchanged.
	 */
	private static Object checkNull(String s) {
		Object retVal = s;

		if (TextUtils.isEmpty(s)) {
			retVal = JSONObject.NULL;
		} else if (TextUtils.equals("null", s)) {
			retVal = JSONObject.NULL;
		}

		return retVal;
	}

	public static void setAddtionalInfo(String add) {
		// Kept in a static field, so the value applies to every later request until it is
		// replaced.
		addtionalInfo = add;
	}

	public static String getAddtionalInfo() {
		// Null or empty becomes "", so the game block always carries a string.
		return TextUtils.isEmpty(addtionalInfo)?"":addtionalInfo;
	}
}
