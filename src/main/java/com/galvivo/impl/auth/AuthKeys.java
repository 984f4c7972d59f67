/*
 * String constants that name every key this auth package reads and writes through Property, each
 * carrying the "auth." prefix. AuthVerifier uses the DID, DIDCHECK, SESSION, download-check and
 * limit keys to persist provisioning and session state between runs.
 */
package com.galvivo.impl.auth;

public class AuthKeys {

	/**
	 * Constants are grouped by concern: authorization state, account and guest identities, DID and
	 * session limits, referrer and permission flags, session tracking, device fingerprint,
	 * download check, and agreements.
	 */
	public static final String IS_AUTHORIZED = "auth.isAuthorized";

	public static final String ACCOUNT_VID = "auth.account_vid";
	public static final String ACCOUNT_SESSION_KEY = "auth.account_session_key";
	public static final String ACCOUNT_VID_TYPE = "auth.account_vid_type";
	public static final String GUEST_VID = "auth.guest_vid";
	public static final String GUEST_SESSION_KEY = "auth.guest_session_key";
	public static final String GUEST_VID_TYPE = "auth.guest_vid_type";


	/**
	 * SESSION_LIMIT_NUM and SESSION_LIMIT_TIME hold numbers stored as strings; AuthVerifier parses
	 * them and falls back to defaults when parsing fails.
	 */
	public static final String DID = "auth.did";
	public static final String SESSION_LIMIT_NUM = "auth.session_limit_num";
	public static final String SESSION_LIMIT_TIME = "auth.session_limit_time";

	public static final String INSTALL_REFERRER = "auth.referrer";
	public static final String IS_SENT_REFERRER = "auth.is_sent_referrer";
	public static final String IS_CHECKED_PERMISSION = "auth.is_checked_permission";

	/**
	 * Session keys hold a JSON array of closed sessions, the open session as a JSON object, and
	 * times in epoch seconds, all as strings.
	 */
	public static final String SESSION_DATA = "auth.session_data";
	public static final String SESSION_LAST_SESSION = "auth.session_last_session";
	public static final String SESSION_LAST_STOP_TIME = "auth.session_last_stop_time";
	public static final String SESSION_LAST_SEND_TIME = "auth.session_last_send_time";

	/**
	 * Device identifiers recorded after a successful provisioning response; AuthVerifier compares
	 * current values against these to decide whether the DID must be updated.
	 */
	public static final String DIDCHECK_MAC= "auth.didcheck_mac";
	public static final String DIDCHECK_MDN= "auth.didcheck_mdn";
	public static final String DIDCHECK_DEVICE_ID= "auth.didcheck_device_id";
	public static final String DIDCHECK_ANDROID_ID= "auth.didcheck_android_id";
	public static final String DIDCHECK_OS_VERSION= "auth.didcheck_os_version";
	public static final String DIDCHECK_IS_ROOTING= "auth.didcheck_is_rooting";

	/**
	 * The app version recorded at the last successful download; a mismatch with the running
	 * version triggers a new download.
	 */
	public static final String DOWNLOAD_CHECK_APP_VERSION = "auth.download_check_app_ver";

	public static final String AGREEMENT_VERSION = "auth.agreement_version";
	public static final String AGREEMENT_SCHEME_DATA = "auth.agreement_data";
	public static final String AGREEMENT_REVIEW_URL = "auth.agreement_review_url";
	public static final String AGREEMENT_LOCAL_FILE_NAME = "auth.agreement_local_file";
	public static final String AGREEMENT_LOCAL_VERSION = "auth.agreement_local_ver";
	public static final String AGREEMENT_EX_SCHEME_DATA = "auth.agreement_ex_data";
	public static final String AGREEMENT_EX_STATE = "auth.agreement_ex_state";
	public static final String AGREEMENT_PRIVACY_STATE = "auth.agreement_privacy_state";

}
