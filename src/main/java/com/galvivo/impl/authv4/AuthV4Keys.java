/*
 * Names the keys under which authv4 values are kept in the Property store, each one a string that
 * starts with authv4. AuthV4Verifier in this document reads and writes the download-check and
 * devicecheck keys.
 */
package com.galvivo.impl.authv4;

public class AuthV4Keys {
    /**
     * These strings are the stored names, so changing one leaves values saved under the old name
     * unreadable.
     */
    public static final String AGREEMENT_VERSION_TERMS         = "authv4.agreement_version_terms";
    public static final String AGREEMENT_IS_SENT               = "authv4.agreement_is_sent";
    public static final String AGREEMENT_AGREED_DATA           = "authv4.agreement_agreed_data";
    public static final String AGREEMENT_LOCAL_VERSION         = "authv4.agreement_local_ver";
    public static final String AGREEMENT_REVIEW_URL            = "authv4.agreement_review_url";
    public static final String AGREEMENT_SENT_PLAYER_LIST      = "authv4.agreement_sent_player_list";
    public static final String AGREEMENT_LOCAL_FILE_NAME       = "authv4.agreement_local_file";

    /**
     * Saved app version for the regular and the prepare download checks. checkDownload(isPrepare)
     * compares against one of them, and saveCheckDownloadResult(isPrepare) overwrites the same
     * one.
     */
    public static final String DOWNLOAD_CHECK_APP_VERSION   = "authv4.download_check_app_ver";
    public static final String PREPARE_DOWNLOAD_CHECK_APP_VERSION   = "authv4.prepare_download_check_app_ver";

    public static final String HIVE_SESSION                 = "authv4.hive_session";
    public static final String HIVE_UID                     = "authv4.hive_uid";
    public static final String HIVE_MEMBER_SESSION          = "authv4.hive_member_session";
    public static final String HIVE_PROFILE_IMG             = "authv4.hive_profile_img";
    public static final String HIVE_PROFILE_NAME            ="authv4.hive_profile_name";

    public static final String DID                          = "authv4.did";
    public static final String PLAYER_INFO_SERIALIZE        = "authv4.player_info_json";

    /**
     * One key per device attribute, twelve in all. checkDeviceChanged compares the current value
     * with each one, and saveDeviceInfo writes every one of them.
     */
    public static final String DEVICECHECK_COUNTRY          = "authv4.devicecheck_country";
    public static final String DEVICECHECK_LANGUAGE         = "authv4.devicecheck_language";
    public static final String DEVICECHECK_GAME_LANGUAGE    = "authv4.devicecheck_game_language";
    public static final String DEVICECHECK_DEVICE_MODEL     = "authv4.devicecheck_device_model";
    public static final String DEVICECHECK_OS_VERSION       = "authv4.devicecheck_os_version";
    public static final String DEVICECHECK_OS_API_LEVEL     = "authv4.devicecheck_os_api_level";
    public static final String DEVICECHECK_IS_ROOTING       = "authv4.devicecheck_is_rooting";
    public static final String DEVICECHECK_ADVERTISING_ID   = "authv4.devicecheck_advertising_id";
    public static final String DEVICECHECK_MAC              = "authv4.devicecheck_mac";
    public static final String DEVICECHECK_DEVICE_ID        = "authv4.devicecheck_device_id";
    public static final String DEVICECHECK_ANDROID_ID       = "authv4.devicecheck_android_id";
    public static final String DEVICECHECK_MDN              = "authv4.devicecheck_mdn";

    public static final String MIRROR_SERVER_DOMAIN         = "authv4.mirror_server_domain";
}
