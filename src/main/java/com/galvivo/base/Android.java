/*
 * Static helpers whose only state is a cached advertising id. Most device reads catch failures and
 * return null, 0 or an empty string instead of throwing. runOnMainThread either runs a task inline
 * or posts it to the main looper. The conversion half works in pairs: fieldToJSON and toJSONValue
 * turn public instance fields, enums, maps, collections and arrays into org.json values;
 * jsonToMap, jsonToList and fromJSONValue turn JSON back into plain maps and lists; fromJSON and
 * toFieldValue fill a typed object's fields by name. serialize and deserialize round-trip Java
 * serialization through hex text.
 */
package com.galvivo.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Device and app facts, main-thread posting, and object/JSON conversions.
 */
public class Android {
    private static final String TAG = "Android";
    /**
     * Volatile because the background thread in updateAdvertisingId writes it and any thread reads
     * it; null until the first successful fetch.
     */
    private static volatile String advertisingId = null;

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getOSVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getAppVersion(Context context) {
        try {
            // Any failure, such as the package not being found, gives null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getDeviceID(Context context) {
        try {
            // Catches Throwable so a SecurityException when the phone-state permission is missing,
            // or any other error, gives null.
            return telephony(context).getDeviceId();
        } catch (Throwable e) {
            return null;
        }
    }

    public static String getMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifi.getConnectionInfo().getMacAddress();
        } catch (Throwable e) {
            return null;
        }
    }

    public static String getMobileDeviceNumber(Context context) {
        try {
            return telephony(context).getLine1Number();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Null and failure are both turned into "" so the country and network code helpers can call
     * length() without checks.
     */
    private static String getNetworkOperator(Context context) {
        try {
            String operator = telephony(context).getNetworkOperator();
            return operator == null ? "" : operator;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * The operator string is the three-digit country code followed by the network code: "310260"
     * gives "310" here and "260" from getMobileNetworkCode; strings shorter than three characters
     * give "" for both.
     */
    public static String getMobileCountryCode(Context context) {
        String operator = getNetworkOperator(context);
        return operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    public static String getMobileNetworkCode(Context context) {
        String operator = getNetworkOperator(context);
        return operator.length() > 3 ? operator.substring(3) : "";
    }

    public static String getNetworkCountryIso(Context context) {
        try {
            return telephony(context).getNetworkCountryIso();
        } catch (Throwable e) {
            return null;
        }
    }

    public static Point getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // x is the width and y the height in pixels, read from the context's resource display
        // metrics.
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean isRooting() {
        // True as soon as any one of these paths exists; only existence is checked.
        String[] paths = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk" };
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    public static boolean isBluestack(Context context) {
        // Lower-cased with Locale.US so the match does not depend on the device's default locale.
        String build = (Build.MANUFACTURER + " " + Build.MODEL + " " + Build.BRAND).toLowerCase(Locale.US);
        return build.contains("bluestacks") || new File("/data/bluestacks.prop").exists();
    }

    /** Fetches the advertising id in the background and keeps it for getAdvertisingId(). */
    public static void updateAdvertisingId(Activity activity) {
        // The thread keeps only the application context, not the activity.
        final Context context = activity.getApplicationContext();
        // getAdvertisingIdInfo blocks and must not run on the main thread, so the fetch gets its
        // own thread and the method returns at once.
        new Thread(new Runnable() {
            public void run() {
                String id = getSyncAdvertisingID(context);
                // A failed fetch returns null and leaves any earlier id in place.
                if (id != null) advertisingId = id;
            }
        }).start();
    }

    /**
     * Can still be null right after updateAdvertisingId, until the background fetch finishes.
     */
    public static String getAdvertisingId() {
        return advertisingId;
    }

    public static String getSyncAdvertisingID(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            Logger.w(TAG, "advertising id: " + e);
            return null;
        }
    }

    /**
     * Failure reads as false, the same as tracking not being limited.
     */
    public static boolean getSyncIsLimitAdTracking(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
        } catch (Exception e) {
            Logger.w(TAG, "limit ad tracking: " + e);
            return false;
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        // On the main looper the task runs before this returns; from any other thread it is only
        // queued and this returns at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /** Java serialization as hex text; "" on failure. */
    public static String serialize(Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes.toByteArray()) {
                // Two lower-case hex digits per byte, with negative bytes printed as unsigned: -1
                // gives "ff", 10 gives "0a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.w(TAG, "serialize: " + e);
            // Any failure, such as an object that is not Serializable, is logged and gives "".
            return "";
        }
    }

    public static Object deserialize(String hex) throws Exception {
        // Each pair of hex characters becomes one byte, so a trailing odd character is ignored;
        // bad hex throws NumberFormatException to the caller.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * getFields already returns only public fields, so this check in effect drops static
     * constants.
     */
    private static boolean isDataField(Field field) {
        int modifiers = field.getModifiers();
        return Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers);
    }

    /** Public non-static fields, by Java name. Enums are written by name(). */
    public static JSONObject fieldToJSON(Object object) {
        JSONObject json = new JSONObject();
        // A null object gives an empty JSON object, not null.
        if (object == null) return json;
        for (Field field : object.getClass().getFields()) {
            if (!isDataField(field)) continue;
            try {
                // org.json removes the key when put is given null, so null fields are left out
                // rather than written as JSON null; a field that fails is logged and the rest are
                // still written.
                json.put(field.getName(), toJSONValue(field.get(object)));
            } catch (Exception e) {
                Logger.w(TAG, "fieldToJSON " + field.getName() + ": " + e);
            }
        }
        return json;
    }

    /**
     * Goes through JSON, so enums come back as names, nested DataModel values as maps and int
     * fields as Long.
     */
    public static Map<String, Object> fieldToMap(Object object) {
        return jsonToMap(fieldToJSON(object));
    }

    private static Object toJSONValue(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof Enum) return ((Enum<?>) value).name();
        // Values typed DataModel are walked recursively by their public fields.
        if (value instanceof DataModel) return fieldToJSON(value);
        if (value instanceof Map) return mapToJSON((Map<?, ?>) value);
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) array.put(toJSONValue(item));
            return array;
        }
        // Reflection on Array handles both object and primitive arrays.
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) array.put(toJSONValue(Array.get(value, i)));
            return array;
        }
        // Any other type is stored as its toString text and is not turned back into that type.
        return value.toString();
    }

    public static Object mapToJSON(Map<?, ?> map) {
        JSONObject json = new JSONObject();
        if (map == null) return json;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            try {
                // Enum keys use name(), others String.valueOf, so a null key becomes "null"; keys
                // that map to the same text leave only the last one written.
                json.put(String.valueOf(entry.getKey() instanceof Enum ? ((Enum<?>) entry.getKey()).name() : entry.getKey()), toJSONValue(entry.getValue()));
            } catch (Exception e) {
                Logger.w(TAG, "mapToJSON: " + e);
            }
        }
        return json;
    }

    /** Integral numbers become Long, JSON null becomes null; null in gives null out. */
    public static Map<String, Object> jsonToMap(JSONObject json) {
        // Unlike jsonToList, which gives an empty list for null input.
        if (json == null) return null;
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJSONValue(json.opt(key)));
        }
        return map;
    }

    public static List<Object> jsonToList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJSONValue(array.opt(i)));
        }
        return list;
    }

    private static Object fromJSONValue(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) return jsonToMap((JSONObject) value);
        if (value instanceof JSONArray) return jsonToList((JSONArray) value);
        // Small integral types are widened to Long, so 5 read as an Integer becomes 5L; Long and
        // Double values are passed on unchanged.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        return value;
    }

    /** A new cls (public no-arg constructor) with its public fields set from json by name. */
    public static <T> T fromJSON(JSONObject json, Class<T> cls) {
        if (json == null) return null;
        try {
            // Needs an accessible no-arg constructor; without one the exception is caught below
            // and null is returned.
            T object = cls.newInstance();
            for (Field field : cls.getFields()) {
                // Fields with no key in json keep the values the constructor gave them.
                if (!isDataField(field) || !json.has(field.getName())) continue;
                try {
                    // A field that fails to convert or set is logged and keeps its prior value,
                    // while the others are still filled.
                    field.set(object, toFieldValue(json.get(field.getName()), field.getType()));
                } catch (Exception e) {
                    Logger.w(TAG, "fromJSON " + field.getName() + ": " + e);
                }
            }
            return object;
        } catch (Exception e) {
            Logger.w(TAG, "fromJSON " + cls.getSimpleName() + ": " + e);
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object toFieldValue(Object value, Class<?> type) {
        // Null for a primitive field makes field.set throw, so that field keeps its default.
        if (value == null || value == JSONObject.NULL) return null;
        if (type == String.class) return value.toString();
        // Expects a JSON number: the text "5" for an int field throws ClassCastException and the
        // field is skipped.
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type == long.class || type == Long.class) return ((Number) value).longValue();
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        if (type == float.class || type == Float.class) return ((Number) value).floatValue();
        // Non-boolean values are read as text, so only "true" in any letter case gives true.
        if (type == boolean.class || type == Boolean.class) return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
        // The value must equal a constant's name exactly; an unknown name throws and the field is
        // skipped.
        if (type.isEnum()) return Enum.valueOf((Class<Enum>) type, value.toString());
        if (type.isArray() && value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // Builds an array of the field's component type, converting each element by the same
            // rules.
            Object result = Array.newInstance(type.getComponentType(), array.length());
            for (int i = 0; i < array.length(); i++) {
                Array.set(result, i, toFieldValue(array.opt(i), type.getComponentType()));
            }
            return result;
        }
        if (Map.class.isAssignableFrom(type) && value instanceof JSONObject) return jsonToMap((JSONObject) value);
        if (List.class.isAssignableFrom(type) && value instanceof JSONArray) return jsonToList((JSONArray) value);
        // Any other JSON object is read as a nested object of the field's own type through
        // fromJSON.
        if (value instanceof JSONObject) return fromJSON((JSONObject) value, type);
        return value;
    }
}
