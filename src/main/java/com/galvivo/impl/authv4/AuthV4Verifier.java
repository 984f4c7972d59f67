/*
 * Tells whether the app version or the device's reported environment differs from the snapshot
 * last saved in the Property store. checkDownload compares the current app version with a saved
 * one, and saveCheckDownloadResult stores that version. checkDeviceChanged reads twelve device
 * attributes into static fields and compares each with its saved value, adding the app version
 * check. saveDeviceInfo later persists those same fields on a background thread. The static fields
 * are shared by these calls and the getters, so they hold the latest snapshot, or null before the
 * first check.
 */
package com.galvivo.impl.authv4;

import android.content.Context;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.auth.AuthVerifier;

public class AuthV4Verifier {
    /**
     * Set by each checkDownload call. saveCheckDownloadResult writes whatever the latest check
     * read, so a prior checkDownload is what fills it.
     */
    private static String curVersion;
    private static String country;
    private static String language;
    private static String gameLanguage;
    private static String deviceModel;
    private static String osVersion;
    private static String osApiLevel;
    private static String isRooting;
    private static String advertisingId;;
    private static String mac;
    private static String deviceId;
    private  static String androidId;
    private static String mdn;
    private static boolean isCheckDownloadExecuted = false;
    private static boolean isCheckDeviceChangedExecuted = false;

    public static void startSession() {
        AuthVerifier.getInstance().startSession(true);
    }

    /**
     * Compares the current app version with the one saved for the given check.
     * @param isPrepare use the prepare-download saved version instead of the regular one
     * @return true when no version was saved or the saved version differs, otherwise false
     */
    public static boolean checkDownload(boolean isPrepare) {
        Logger.i(com.galvivo.AuthV4.TAG, "[AuthV4Verifier] checkDownload(), isPrepare: " + isPrepare);

        boolean isUpdatedVersion = false;
        String preValue;
        if (isPrepare) {
            preValue = Property.getInstance().getValue(AuthV4Keys.PREPARE_DOWNLOAD_CHECK_APP_VERSION);
        } else {
            preValue = Property.getInstance().getValue(AuthV4Keys.DOWNLOAD_CHECK_APP_VERSION);
        }

        curVersion = Android.getAppVersion(Configuration.getContext());
        // No saved version, as on a first run, counts as updated.
        if(preValue == null) {
            isUpdatedVersion = true;
        } else {
            // If curVersion is null, trim() throws, the exception is caught, and the result stays
            // false.
            try {
                // Surrounding whitespace is ignored: a saved "1.2.0 " against a current "1.2.0"
                // gives false.
                isUpdatedVersion = !TextUtils.equals(preValue.trim(), curVersion.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(isUpdatedVersion) {
            Logger.d(com.galvivo.AuthV4.TAG, "[AuthV4Verifier][checkDownload] isUpdatedVersion true : updated app had been installed. " + curVersion);
        } else {
            Logger.d(com.galvivo.AuthV4.TAG, "[AuthV4Verifier][checkDownload] isUpdatedVersion false : current version is " + curVersion);
        }

        return isUpdatedVersion;
    }

    public static synchronized boolean saveCheckDownloadResult(boolean isPrepare) {
        Logger.i(com.galvivo.AuthV4.TAG, "[AuthV4Verifier] saveCheckDownloadResult(), isPrepare: " + isPrepare);

        if(isCheckDownloadExecuted == true) {
            checkDownload(isPrepare);
        }

        if (isPrepare) {
            Property.getInstance().setValue(AuthV4Keys.PREPARE_DOWNLOAD_CHECK_APP_VERSION, curVersion);
        } else {
            Property.getInstance().setValue(AuthV4Keys.DOWNLOAD_CHECK_APP_VERSION, curVersion);
        }
        // Returns the result of writeProperties, so true means the store was written.
        return Property.getInstance().writeProperties();
    }

    /**
     *
     * @return true for device changed
     */
    public static synchronized boolean checkDeviceChanged() {
        Logger.i(com.galvivo.AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged()");

        boolean ret = false;
        // Every static device field is refreshed before any comparison. Any single difference, or
        // an app version that differs from the regular download check, gives true.
        Context context = Configuration.getContext();
        country = Android.getCountry();
        language = Android.getLanguage();
        gameLanguage = ConfigurationImpl.getInstance().getHiveLanguage();
        deviceModel = Android.getDeviceModel();;
        osVersion   = Android.getOSVersion();
        osApiLevel = String.valueOf(Android.getOSVersionCode());
        isRooting = String.valueOf(Android.isRooting());
        advertisingId = Android.getSyncAdvertisingID(context);
        mac = Android.getMacAddress(context);
        deviceId = Android.getDeviceID(context);
        androidId = Android.getAndroidId(context);
        mdn = Android.getMobileDeviceNumber(context);
        // Marks the static snapshot as filled, so saveDeviceInfo reuses it instead of reading the
        // device again.
        isCheckDeviceChangedExecuted = true;

        String oldCountry = Property.getInstance().getValue(AuthV4Keys.DEVICECHECK_COUNTRY);
        String oldLanguage = Property.getInstance().getValue(AuthV4Keys.DEVICECHECK_LANGUAGE);
        String oldgameLanguage = Property.getInstance().getValue(AuthV4Keys.DEVICECHECK_GAME_LANGUAGE);
        String oldDeviceModel = Property.getInstance().getValue(AuthV4Keys.DEVICECHECK_DEVICE_MODEL);
        String oldOsVersion = Property.getInstance().getValue(AuthV4Keys.DEVICECHECK_OS_VERSION);
        String oldOsApiLevel = Property.getInstance().getValue(AuthV4Keys.DEVICECHECK_OS_API_LEVEL);
        String oldIsRooting = Property.getInstance().getValue(AuthV4Keys.DEVICECHECK_IS_ROOTING);
        String oldAdvertisingId = Property.getInstance().getValue(AuthV4Keys.DEVICECHECK_ADVERTISING_ID);
        String oldMac = Property.getInstance().getValue(AuthV4Keys.DEVICECHECK_MAC);
        String oldDeviceID = Property.getInstance().getValue(AuthV4Keys.DEVICECHECK_DEVICE_ID);
        String oldAndroidID = Property.getInstance().getValue(AuthV4Keys.DEVICECHECK_ANDROID_ID);
        String oldMDN = Property.getInstance().getValue(AuthV4Keys.DEVICECHECK_MDN);

        // An app update alone counts as a device change, even when every attribute matches.
        if(checkDownload(false)) ret = true;
        // isEquals treats null and empty alike, so a missing saved value against an empty current
        // value is not a change.
        if(!isEquals(country, oldCountry)) ret = true;
        if(!isEquals(language, oldLanguage)) ret = true;
        if(!isEquals(gameLanguage, oldgameLanguage)) ret = true;
        if(!isEquals(deviceModel, oldDeviceModel)) ret = true;
        if(!isEquals(osVersion, oldOsVersion)) ret = true;
        if(!isEquals(osApiLevel, oldOsApiLevel)) ret = true;
        if(!isEquals(isRooting, oldIsRooting)) ret = true;
        if(!isEquals(advertisingId, oldAdvertisingId)) ret = true;
        if(!isEquals(mac, oldMac)) ret = true;
        if(!isEquals(deviceId, oldDeviceID)) ret = true;
        if(!isEquals(androidId, oldAndroidID)) ret = true;
        if(!isEquals(mdn, oldMDN)) ret = true;

        Logger.i(com.galvivo.AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged() : " + ret);
        return ret;
    }

    public static synchronized void saveDeviceInfo() {
        Logger.i(com.galvivo.AuthV4.TAG, "[AuthV4Verifier] saveDeviceInfo()");

        // The class lock covers only starting this thread. The writes run later on the new thread,
        // where checkDeviceChanged takes the lock itself if it runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Without a prior check the static fields are still null, so the snapshot is read
                // here before anything is stored.
                if(isCheckDeviceChangedExecuted == false) checkDeviceChanged();

                Property.getInstance().setValue(AuthV4Keys.DEVICECHECK_COUNTRY, country);
                Property.getInstance().setValue(AuthV4Keys.DEVICECHECK_LANGUAGE, language);
                Property.getInstance().setValue(AuthV4Keys.DEVICECHECK_GAME_LANGUAGE, gameLanguage);
                Property.getInstance().setValue(AuthV4Keys.DEVICECHECK_DEVICE_MODEL, deviceModel);
                Property.getInstance().setValue(AuthV4Keys.DEVICECHECK_OS_VERSION, osVersion);
                Property.getInstance().setValue(AuthV4Keys.DEVICECHECK_OS_API_LEVEL, osApiLevel);
                Property.getInstance().setValue(AuthV4Keys.DEVICECHECK_IS_ROOTING, isRooting);
                Property.getInstance().setValue(AuthV4Keys.DEVICECHECK_ADVERTISING_ID, advertisingId);
                Property.getInstance().setValue(AuthV4Keys.DEVICECHECK_MAC, mac);
                Property.getInstance().setValue(AuthV4Keys.DEVICECHECK_DEVICE_ID, deviceId);
                Property.getInstance().setValue(AuthV4Keys.DEVICECHECK_ANDROID_ID, androidId);
                Property.getInstance().setValue(AuthV4Keys.DEVICECHECK_MDN, mdn);

                // All twelve values go out in one write after they are set.
                Property.getInstance().writeProperties();
            }
        }).start();
    }

    /**
     * Holds the version read by the latest checkDownload, or null before any call.
     */
    public static String getCurVersion() {
        return curVersion;
    }

    /**
     * This getter and the ones below return the snapshot from the latest checkDeviceChanged, and
     * each returns null until it runs.
     */
    public static String getCountry() {
        return country;
    }

    public static String getLanguage() {
        return language;
    }

    public static String getGameLanguage() {
        return gameLanguage;
    }

    public static String getDeviceModel() {
        return deviceModel;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    public static String getOsApiLevel() {
        return osApiLevel;
    }

    public static String getIsRooting() {
        return isRooting;
    }

    public static String getAdvertisingId() {
        return advertisingId;
    }

    public static String getMac() {
        return mac;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getAndroidId() {
        return androidId;
    }

    public static String getMdn() {
        return mdn;
    }

    /**
     * Compares two strings, treating null and empty as equal.
     */
    private static boolean isEquals(String src, String target) {
        String dest = TextUtils.isEmpty(src) ? "" : src;
        String targ = TextUtils.isEmpty(target) ? "" : target;
        // The comparison is case-sensitive, so "KR" and "kr" count as different.
        return TextUtils.equals(dest, targ);
    }
}
