/*
 * Runs device verification at startup and then tracks app usage sessions. verifier() picks one
 * path: a provisioning download when the app version differs from the one stored, otherwise a DID
 * update when device identifiers changed or no DID is stored, otherwise no request. Every path
 * starts session tracking and posts the listener to the main looper. Session state lives in the
 * singleton's fields and is mirrored into Property under the SESSION keys. startSession must run
 * before onActivityStarted and onActivityStoped do anything. Closed sessions are sent through
 * Provision.sessionLog, or through AnalyticsImpl in V4 mode.
 */
package com.galvivo.impl.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient.HttpClientResponse;
import com.galvivo.base.HttpClient.HttpRequestListener;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.auth.Provision.ResponseDownload;
import com.galvivo.impl.auth.Provision.ResponseSessionLog;
import com.galvivo.impl.auth.Provision.ResponseUpdataDid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthVerifier {

	/**
	 * Eagerly created singleton; all session fields below are shared by every caller of
	 * getInstance().
	 */
	private static AuthVerifier authVerifier = new AuthVerifier();

	public static AuthVerifier getInstance(){
		return authVerifier;
	}

	/**
	 * Closed sessions, each {"start", "length"} in seconds, waiting to be sent. The field stays
	 * null until loadSessions fills it from SESSION_DATA.
	 */
	private JSONArray sessions = null;
	/**
	 * The open session; "start" is set when it is created and "length" is recomputed on every
	 * stop.
	 */
	private JSONObject lastSession = null;
	/**
	 * -1 means the value has not been loaded yet; loadSessions only reads Property while these
	 * fields still hold -1.
	 */
	private long lastStopTime = -1;
	private long lastSendTime = -1;

	/**
	 * Seconds between a stop and the next start; if this gap is exceeded, the open session is
	 * closed and a new one begins.
	 */
	protected static final int SESSION_DEFAULT_ONE_LIMIT_TIME = 10; // 10sec
	/**
	 * Defaults apply when the stored limits are missing or unparsable. A send becomes due at this
	 * many closed sessions, or after session_max_time seconds since the last send.
	 */
	private int session_max_num = 1;
	private int session_max_time = 0;
	/**
	 * Stays false until startSession runs, so activity callbacks are ignored before verification.
	 */
	private boolean isSessionExecuted = false;

	private boolean isAuthV4 = false;

	private AuthVerifier() {
		super();
	}

	/**
	 * Whether or not the request succeeds, and even when errno is nonzero, each branch still calls
	 * startSession and posts the listener.
	 */
	public void verifier(final OnAuthVerifiedListener listener){

		Logger.i(Auth.TAG, "[AuthVerifier] verifier()");

		// checkDID is consulted only when no download is needed; a download response refreshes the
		// identifiers itself.
		if(checkDownload()){
			Provision.getInstance().download(new HttpRequestListener() {
				@Override
				public void onHttpRequest(ResultAPI result, HttpClientResponse httpClientResponse) {
					if(result.isSuccess()){

						Logger.w(Auth.TAG, "[AuthVerifier] [checkDownload] request success : " + result.toString());

						Context context = Configuration.getContext();

						ResponseDownload response = new ResponseDownload(httpClientResponse.content);

						Logger.i(Auth.TAG, "[AuthVerifier] [Response download] " + response.toString());

						if(response.errno != 0){
							// failure
						}else{

							if(!Property.getInstance().isLoaded()){
								Property.getInstance().loadProperties(context);
							}

							// check update
							Property.getInstance().setValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION, Android.getAppVersion(context));

							String mac = Android.getMacAddress(context);
							String mdn = Android.getMobileDeviceNumber(context);
							String deviceId = Android.getDeviceID(context);
							String androidId = Android.getAndroidId(context);
							String osVersion = Android.getOSVersion();
							String isRooting = String.valueOf(Android.isRooting());

							String did = Property.getInstance().getValue(AuthKeys.DID);

							// DID check key value
							if(!TextUtils.isEmpty(mac)){
								Property.getInstance().setValue(AuthKeys.DIDCHECK_MAC, mac);
							}
							if(!TextUtils.isEmpty(mdn)){
								Property.getInstance().setValue(AuthKeys.DIDCHECK_MDN, mdn);
							}
							if(!TextUtils.isEmpty(deviceId)){
								Property.getInstance().setValue(AuthKeys.DIDCHECK_DEVICE_ID, deviceId);
							}
							if(!TextUtils.isEmpty(androidId)){
								Property.getInstance().setValue(AuthKeys.DIDCHECK_ANDROID_ID, androidId);
							}
							if(!TextUtils.isEmpty(osVersion)){
								Property.getInstance().setValue(AuthKeys.DIDCHECK_OS_VERSION, osVersion);
							}
							if(!TextUtils.isEmpty(isRooting)){
								Property.getInstance().setValue(AuthKeys.DIDCHECK_IS_ROOTING, isRooting);
							}

							// DID value
							if(TextUtils.isEmpty(did)){
								Property.getInstance().setValue(AuthKeys.DID, response.did);
							}

							Property.getInstance().setValue(AuthKeys.SESSION_LIMIT_NUM, String.valueOf(response.session_max_num));
							Property.getInstance().setValue(AuthKeys.SESSION_LIMIT_TIME, String.valueOf(response.session_max_time));

							// Property is written explicitly only when it is not autosaving; the
							// same pattern follows every batch of setValue calls below.
							if(!Property.getInstance().isAutosave()){
								Property.getInstance().writeProperties(context);
							}
						}
					}
					startSession();

					// Posting to the main looper runs the listener on the main thread, after
					// startSession has completed on the callback thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							listener.onAuthVerifiedListener();
						}
					});
				}
			});
		}else if(checkDID()){
			Provision.getInstance().updateDid(new HttpRequestListener() {
				@Override
				public void onHttpRequest(ResultAPI result, HttpClientResponse httpClientResponse) {
					if(result.isSuccess()){

						Logger.w(Auth.TAG, "[AuthVerifier] [updateDid] request success : " + result.toString());

						Context context = Configuration.getContext();

						ResponseUpdataDid response = new ResponseUpdataDid(httpClientResponse.content);

						Logger.i(Auth.TAG, "[AuthVerifier] [Response UpdataDid] " + response.toString());

						if(response.errno != 0){
							// failure
						}else{

							String mac = Android.getMacAddress(context);
							String mdn = Android.getMobileDeviceNumber(context);
							String deviceId = Android.getDeviceID(context);
							String androidId = Android.getAndroidId(context);
							String osVersion = Android.getOSVersion();
							String isRooting = String.valueOf(Android.isRooting());

							if(!Property.getInstance().isLoaded()){
								Property.getInstance().loadProperties(context);
							}

							// Every identifier is written, with empty values normalized to "", so
							// the next checkDID finds a match.
							Property.getInstance().setValue(AuthKeys.DIDCHECK_MAC, TextUtils.isEmpty(mac) ? "" : mac);
							Property.getInstance().setValue(AuthKeys.DIDCHECK_MDN, TextUtils.isEmpty(mdn) ? "" : mdn);
							Property.getInstance().setValue(AuthKeys.DIDCHECK_DEVICE_ID, TextUtils.isEmpty(deviceId) ? "" : deviceId);
							Property.getInstance().setValue(AuthKeys.DIDCHECK_ANDROID_ID, TextUtils.isEmpty(androidId) ? "" : androidId);
							Property.getInstance().setValue(AuthKeys.DIDCHECK_OS_VERSION, TextUtils.isEmpty(osVersion) ? "" : osVersion);
							Property.getInstance().setValue(AuthKeys.DIDCHECK_IS_ROOTING, TextUtils.isEmpty(isRooting) ? "" : isRooting);

							if(!Property.getInstance().isAutosave()){
								Property.getInstance().writeProperties(context);
							}
						}
					}

					startSession();

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							listener.onAuthVerifiedListener();
						}
					});
				}
			});
		}else {
			startSession();

			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onAuthVerifiedListener();
				}
			});
		}
	}

	/**
	 * Returns true when no version is stored (first run) or the trimmed versions differ. For
	 * example, stored "1.2 " and current "1.2" give false. An exception during the comparison
	 * leaves the result false.
	 */
	private boolean checkDownload(){

		Logger.i(Auth.TAG, "[AuthVerifier] checkDownload()");

		boolean isUpdatedVersion = false;
		if(!Property.getInstance().isLoaded()){
			Property.getInstance().loadProperties(Configuration.getContext());
		}
		String propVersion = Property.getInstance().getValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION);
		String curVersion = Android.getAppVersion(Configuration.getContext());

		try{
			if(propVersion != null) {
				if (!TextUtils.equals(propVersion.trim(), curVersion.trim())) {
					isUpdatedVersion = true;
				} else {
					isUpdatedVersion = false;
				}
			}else{
				isUpdatedVersion = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		if(isUpdatedVersion)
			Logger.d(Auth.TAG, "[AuthVerifier][checkDownload] isUpdatedVersion true : updated app had been installed");
		else
			Logger.d(Auth.TAG, "[AuthVerifier][checkDownload] isUpdatedVersion false : current version is " + curVersion);

		return isUpdatedVersion;
	}

	/**
	 * Every identifier is compared rather than returning early, so the log reflects the combined
	 * result. An empty stored DID alone is enough to force an update.
	 */
	private Boolean checkDID(){

		Logger.i(Auth.TAG, "[AuthVerifier] checkDID()");

		boolean isUpdate = false;
		Context context = Configuration.getContext();

		String mac = Android.getMacAddress(context);
		String mdn = Android.getMobileDeviceNumber(context);
		String deviceId = Android.getDeviceID(context);
		String androidId = Android.getAndroidId(context);
		String osVersion = Android.getOSVersion();
		String isRooting = String.valueOf(Android.isRooting());

		if(!Property.getInstance().isLoaded()){
			Property.getInstance().loadProperties(context);
		}

		String storedMac = Property.getInstance().getValue(AuthKeys.DIDCHECK_MAC);
		String storedMdn = Property.getInstance().getValue(AuthKeys.DIDCHECK_MDN);
		String storedDeviceId = Property.getInstance().getValue(AuthKeys.DIDCHECK_DEVICE_ID);
		String storedAndroidId = Property.getInstance().getValue(AuthKeys.DIDCHECK_ANDROID_ID);
		String storedOsVersion = Property.getInstance().getValue(AuthKeys.DIDCHECK_OS_VERSION);
		String storedDid = Property.getInstance().getValue(AuthKeys.DID);
		String storedIsRooting = Property.getInstance().getValue(AuthKeys.DIDCHECK_IS_ROOTING);

		if(!isEquals(mac, storedMac))
			isUpdate = true;
		if(!isEquals(mdn, storedMdn))
			isUpdate = true;
		if(!isEquals(deviceId, storedDeviceId))
			isUpdate = true;
		if(!isEquals(androidId, storedAndroidId))
			isUpdate = true;
		if(!isEquals(osVersion, storedOsVersion))
			isUpdate = true;
		if(!isEquals(isRooting, storedIsRooting))
			isUpdate = true;

		if(TextUtils.isEmpty(storedDid))
			isUpdate = true;

		Logger.i(Auth.TAG, "[AuthVerifier] checkDID() : " + isUpdate);

		return isUpdate;
	}

	/**
	 * Null and empty strings are treated as the same value.
	 */
	private boolean isEquals(String a, String b){

		String aa = TextUtils.isEmpty(a) ? "" : a;
		String bb = TextUtils.isEmpty(b) ? "" : b;

		return TextUtils.equals(aa, bb);
	}

	/**
	 * Non-V4 entry point, used by verifier(); it always returns true.
	 */
	public Boolean startSession(){
		startSession(false);
		return true;
	}

	/**
	 * Integer.valueOf on a missing or non-numeric value throws, which selects the defaults of 1
	 * session and 0 seconds. Calling onActivityStarted here loads the session state and may send
	 * it immediately.
	 */
	public Boolean startSession(boolean isAuthV4){
		this.isAuthV4 = isAuthV4;

		if(!Property.getInstance().isLoaded()){
			Property.getInstance().loadProperties(Configuration.getContext());
		}

		try{
			session_max_num = Integer.valueOf(Property.getInstance().getValue(AuthKeys.SESSION_LIMIT_NUM));
		}catch(Exception e){
			session_max_num = 1;
		}

		try{
			session_max_time = Integer.valueOf(Property.getInstance().getValue(AuthKeys.SESSION_LIMIT_TIME));
		}catch(Exception e){
			session_max_time = 0;
		}

		Logger.d(Auth.TAG, "SessionCheck initialize");
		isSessionExecuted = true;

		onActivityStarted();
		return true;
	}

	/**
	 * State is loaded before the check because lastSendSessionTimeCheck reads the fields that
	 * loadSessions fills.
	 */
	public void onActivityStarted(){
		if(isSessionExecuted) {
			Logger.d(Auth.TAG, "SessionCheck Started");
			loadSessions();

			if (lastSendSessionTimeCheck()) {
				sendSessions();
			}
		}else{
			Logger.d(Auth.TAG, "SessionCheck not Started : isExecuted false");
		}
	}
	/**
	 * Records the stop time and the open session's length so the next start can measure the gap.
	 */
	public void onActivityStoped(){
		if(isSessionExecuted) {
			Logger.d(Auth.TAG, "SessionCheck Stoped");
			saveSessions();
		}else{
			Logger.d(Auth.TAG, "SessionCheck not Stoped : isExecuted false");
		}
	}

	/**
	 * First, if the open session stopped more than 10 seconds ago, it is closed. For example,
	 * lastStopTime 100 and now 115 give a gap of 15, so the session is pushed and a new one starts
	 * at 115. At now 105 the old session continues. Next, a send is due if the time since the last
	 * send exceeds session_max_time or the number of closed sessions reaches session_max_num. An
	 * empty DID always vetoes the send.
	 */
	private boolean lastSendSessionTimeCheck(){
		Logger.d(Auth.TAG, "lastSendSessionTimeCheck");
		boolean ret = false;

		if(lastSession != null && sessions != null) {
			long gap = getCurrentTime() - lastStopTime;
			if(gap > SESSION_DEFAULT_ONE_LIMIT_TIME){
				Logger.d(Auth.TAG, "after one session limit time ("+SESSION_DEFAULT_ONE_LIMIT_TIME+"sec)");
				// session push
				sessions.put(lastSession);

				lastSession = new JSONObject();
				try {
					lastSession.put("start", getCurrentTime());
					lastSession.put("length", 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Together with the cleared stored value, -1 marks that the new session has no
				// recorded stop yet.
				lastStopTime = -1;

				Property.getInstance().setValue(AuthKeys.SESSION_DATA, sessions.toString());
				// Cleared so that a restart does not reload the pushed session as the open one.
				Property.getInstance().setValue(AuthKeys.SESSION_LAST_SESSION, "");
				Property.getInstance().setValue(AuthKeys.SESSION_LAST_STOP_TIME, "");

				if(!Property.getInstance().isAutosave()){
					Property.getInstance().writeProperties(Configuration.getContext());
				}
			}else{
				// one session limit time(req. 10sec)
				Logger.d(Auth.TAG, "before one session limit time ("+SESSION_DEFAULT_ONE_LIMIT_TIME+"sec)");
			}
		}

		long gap = getCurrentTime() - lastSendTime;
		if(gap > session_max_time){
			Logger.d(Auth.TAG, "after interval time ("+session_max_time+"sec)");
			ret = true;
		}else{
			Logger.d(Auth.TAG, "before interval time ("+session_max_time+"sec)");
		}

		// Only closed sessions count here. With the default limit of 1, a single pushed session
		// makes a send due.
		if(sessions.length() >= session_max_num){
			Logger.d(Auth.TAG, "sessions over : " + sessions.length() + " / " + session_max_num);
			ret = true;
		}else{
			Logger.d(Auth.TAG, "sessions not over : " + sessions.length() + " / " + session_max_num);
		}

		// V4 mode reads the DID from a different key than AuthKeys.DID.
		String did = Property.getInstance().getValue(isAuthV4 ? "authv4.did" : AuthKeys.DID);
		if(TextUtils.isEmpty(did)){
			Logger.d(Auth.TAG, "DID is Empty");
			ret = false;
		}

		return ret;
	}

	/**
	 * In non-V4 mode, state is cleared only on a successful response with errno 0, and the
	 * server's limits replace the current ones. In V4 mode, each session goes to AnalyticsImpl and
	 * the list is cleared at once, leaving the limits unchanged.
	 */
	private void sendSessions(){
		Logger.d(Auth.TAG, "sendSessions");

		if(sessions != null && sessions.length() > 0) {
			if(!isAuthV4) {
				Provision.getInstance().sessionLog(new HttpRequestListener() {
					@Override
					public void onHttpRequest(ResultAPI result, HttpClientResponse httpClientResponse) {
						if(result.isSuccess()){

							Logger.w(Auth.TAG, "[AuthVerifier] [sendSessions] request success : " + result.toString());

							ResponseSessionLog response = new ResponseSessionLog(httpClientResponse.content);

							Logger.i(Auth.TAG, "[AuthVerifier] [sendSessions UpdataDid Data]" + response.toString());

							if(response.errno != 0){
								// failure
							}else{

								sessions = new JSONArray();
								lastSendTime = getCurrentTime();

								session_max_num = response.session_max_num;
								session_max_time = response.session_max_time;

								Property.getInstance().setValue(AuthKeys.SESSION_DATA, "");
								Property.getInstance().setValue(AuthKeys.SESSION_LAST_SEND_TIME, String.valueOf(lastSendTime));

								Property.getInstance().setValue(AuthKeys.SESSION_LIMIT_NUM, String.valueOf(response.session_max_num));
								Property.getInstance().setValue(AuthKeys.SESSION_LIMIT_TIME, String.valueOf(response.session_max_time));

								if(!Property.getInstance().isAutosave()){
									Property.getInstance().writeProperties(Configuration.getContext());
								}
							}
						}
					}
				});
			}else if(isAuthV4){

				if(sessions != null) {
					try {
						for (int i = 0; i < sessions.length(); i++) {
							// A malformed entry throws and ends the loop, yet the list is still
							// cleared below.
							JSONObject data = sessions.getJSONObject(i);
							AnalyticsImpl.getInstance().sendSessionTimespan(data.getLong("start"), data.getLong("length"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				sessions = new JSONArray();
				lastSendTime = getCurrentTime();

				Property.getInstance().setValue(AuthKeys.SESSION_DATA, "");
				Property.getInstance().setValue(AuthKeys.SESSION_LAST_SEND_TIME, String.valueOf(lastSendTime));

				if(!Property.getInstance().isAutosave()){
					Property.getInstance().writeProperties(Configuration.getContext());
				}
			}
		}else{
			Logger.d(Auth.TAG, "non-exist session data");
		}
	}

	/**
	 * Each of the four fields is read from Property only while still unset (null or -1), so
	 * in-memory state wins after the first load. A parse failure falls back to fresh values.
	 */
	private void loadSessions(){

		Logger.d(Auth.TAG, "loadSessions");

		try {
			if(sessions == null) {
				String session_data = Property.getInstance().getValue(AuthKeys.SESSION_DATA);
				if (TextUtils.isEmpty(session_data)) {
					sessions = new JSONArray();
				} else {
					sessions = new JSONArray(session_data);
				}
			}
			Logger.d(Auth.TAG, "loaded Sessions : " + sessions.toString());
		} catch (Exception e) {
			Logger.d(Auth.TAG, e.toString());
			Logger.d(Auth.TAG, "load Sessions failed");
			sessions = new JSONArray();
		}

		try {
			if(lastSession == null) {
				String session_lastSession = Property.getInstance().getValue(AuthKeys.SESSION_LAST_SESSION);
				if (TextUtils.isEmpty(session_lastSession)) {
					lastSession = new JSONObject();
					// A new session that starts now with length 0.
					lastSession.put("start", getCurrentTime());
					lastSession.put("length", 0);
				} else {
					lastSession = new JSONObject(session_lastSession);
				}
			}
			Logger.d(Auth.TAG, "loaded lastSession : " + lastSession.toString());

		} catch (Exception e) {
			try {
				Logger.d(Auth.TAG, "load lastSession create");
				lastSession = new JSONObject();
				lastSession.put("start", getCurrentTime());
				lastSession.put("length", 0);
			} catch (Exception e1) {
				e1.printStackTrace();
				Logger.d(Auth.TAG, "load lastSession failed");
			}
		}

		try {
			if(lastStopTime == -1) {
				String session_lastStopTime = Property.getInstance().getValue(AuthKeys.SESSION_LAST_STOP_TIME);
				if (TextUtils.isEmpty(session_lastStopTime)) {
					// On the very first start, the stop time is set to now, so the gap is 0 and
					// the session continues.
					lastStopTime = getCurrentTime();
					Property.getInstance().setValue(AuthKeys.SESSION_LAST_STOP_TIME, String.valueOf(getCurrentTime()));
					if(!Property.getInstance().isAutosave()){
						Property.getInstance().writeProperties(Configuration.getContext());
					}
				} else {
					lastStopTime = Long.parseLong(session_lastStopTime);
				}
			}
			Logger.d(Auth.TAG, "loaded lastStopTime : " + lastStopTime);
		} catch (Exception e) {
			Logger.d(Auth.TAG, "load lastStopTime failed : " + e.toString());
			lastStopTime = getCurrentTime();
			Property.getInstance().setValue(AuthKeys.SESSION_LAST_STOP_TIME, String.valueOf(getCurrentTime()));
			if(!Property.getInstance().isAutosave()){
				Property.getInstance().writeProperties(Configuration.getContext());
			}
		}

		try {
			if(lastSendTime == -1) {
				String session_lastSendTime = Property.getInstance().getValue(AuthKeys.SESSION_LAST_SEND_TIME);
				if (TextUtils.isEmpty(session_lastSendTime)) {
					// On first use, the send timer starts now, so a time-based send waits
					// session_max_time seconds.
					lastSendTime = getCurrentTime();
					Property.getInstance().setValue(AuthKeys.SESSION_LAST_SEND_TIME, String.valueOf(getCurrentTime()));
					if(!Property.getInstance().isAutosave()){
						Property.getInstance().writeProperties(Configuration.getContext());
					}
				} else {
					lastSendTime = Long.parseLong(session_lastSendTime);
				}
			}
			Logger.d(Auth.TAG, "loaded lastSendTime : " + lastSendTime);
		} catch (Exception e) {
			Logger.d(Auth.TAG, "load lastSendTime failed : " + e.toString());
			lastSendTime = getCurrentTime();
			Property.getInstance().setValue(AuthKeys.SESSION_LAST_SEND_TIME, String.valueOf(getCurrentTime()));
			if(!Property.getInstance().isAutosave()){
				Property.getInstance().writeProperties(Configuration.getContext());
			}
		}
	}
	/**
	 * The length is stop minus start. For example, start 100 and stop 160 give a length of 60. The
	 * session and stop time are persisted so that loadSessions can restore them after a restart.
	 */
	private void saveSessions(){

		Logger.d(Auth.TAG, "saveSessions");

		lastStopTime = getCurrentTime();

		try{
			if(lastSession != null) {
				lastSession.put("length", (lastStopTime - lastSession.getLong("start")));
			}
			Logger.d(Auth.TAG, "saved last session : " + lastSession.toString());
			Property.getInstance().setValue(AuthKeys.SESSION_LAST_SESSION, lastSession.toString());
			Property.getInstance().setValue(AuthKeys.SESSION_LAST_STOP_TIME, String.valueOf(lastStopTime));
			if(!Property.getInstance().isAutosave()){
				Property.getInstance().writeProperties(Configuration.getContext());
			}
		}catch(Exception e){
			Logger.d(Auth.TAG, "save Sessions failed : " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Epoch seconds; all session times and both limits are compared in seconds.
	 */
	private long getCurrentTime(){
		return System.currentTimeMillis()/1000; // ms -> s
	}

	/**
	 * Posted to the main thread by each branch of verifier().
	 */
	public interface OnAuthVerifiedListener {
		void onAuthVerifiedListener();
	}
}
