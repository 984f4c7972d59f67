/*
 * Defines fixed string keys, each beginning with "push.", so related push settings and state share
 * one prefix.
 */
package com.galvivo.impl.push;

/**
 * All fields are compile-time constant Strings, so callers inline their values; changing a value
 * needs callers recompiled too.
 */
public class PushKeys {

    public static final String SENDERID = "push.senderid";
    public static final String COUNTRY = "push.country";
    public static final String LANGUAGE = "push.language";
    public static final String USE_LOG = "push.use_log";
    public static final String USE_PUSH = "push.use_push";
    public static final String USE_NOTICE = "push.use_notice";
    public static final String USE_NOTICE_NIGHT = "push.use_notice_night";
    public static final String USE_TEST_SERVER = "push.use_test_server";
    public static final String USE_VIBRATION = "push.use_vibration";
    public static final String USE_SOUND = "push.use_sound";
    public static final String SUPPORT_EMAIL = "push.support_email";
    public static final String RECEIVED_PUSH = "push.received_push";
    public static final String SAVED_DELAY_ELAPSED_TIME = "push.saved_delay_elapsed_time";
    public static final String SAVED_DELAY_CURRENT_TIME = "push.saved_delay_current_time";

    /**
     * Three registration flags, one per provider, pair with the three registration-ID keys below.
     */
    public static final String IS_REGISTERED_GCM = "push.is_registered_gcm";
    public static final String IS_REGISTERED_AMAZON = "push.is_registered_amazon";
    public static final String IS_REGISTERED_JPUSH = "push.is_registered_jpush";

    public static final String IS_GCM_ENABLED_ON_RUNNING = "push.is_gcm_enabled_on_running";
    /**
     * The stored value reads "local_push" although the constant name omits "push"; callers see
     * only the value.
     */
    public static final String IS_LOCAL_ENABLED_ON_RUNNING = "push.is_local_push_enabled_on_running";
    public static final String ENABLE_LOGGING = "push.enable_logging";

    /**
     * This key carries a "_gcm" suffix in its value though its constant name has none.
     */
    public static final String REGID = "push.regid_gcm";
    public static final String REGID_AMAZON = "push.regid_amazon";
    public static final String REGID_JPUSH = "push.regid_jpush";
}
