/*
 * Requests the runtime permissions the SDK may use and tells one listener when the request is
 * over. getDeniedPermissionList starts from READ_PHONE_STATE, plus WRITE_EXTERNAL_STORAGE once
 * enabled, and keeps those that the manifest declares and that are not yet granted.
 * requestPermission asks the activity for them, or reports completion straight away when there is
 * nothing to ask. isChecked and checked keep a persisted flag in Property that records the
 * permission step as done.
 */
package com.galvivo.impl.auth;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.HiveActivity;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks once for the runtime permissions the SDK uses. The listener is called when the result
 * comes back through HiveActivity.onRequestPermissionsResult, whatever was granted.
 */
public class CheckPermission {

    /**
     * Tags this class's request, so onRequestPermissionsResult ignores results for any other
     * request code.
     */
    private static final int REQUEST_CODE = 0x4856;

    public interface OnAuthCheckPermissionListener {
        void onAuthCheckPermissionListener();
    }

    private static CheckPermission checkPermission = new CheckPermission();

    /**
     * Off unless setEnableRequestStoragePermission is called, so storage is asked for only when it
     * was enabled before the list is built.
     */
    private boolean isEnableRequestStoragePermission = false;

    private OnAuthCheckPermissionListener listener = null;

    public static CheckPermission getInstance() {
        return checkPermission;
    }

    private CheckPermission() {
    }

    public void setEnableRequestStoragePermission() {
        isEnableRequestStoragePermission = true;
    }

    public boolean isChecked(Context context) {
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }
        return TextUtils.equals("true", Property.getInstance().getValue(AuthKeys.IS_CHECKED_PERMISSION));
    }

    public void checked(Context context) {
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }
        Property.getInstance().setValue(AuthKeys.IS_CHECKED_PERMISSION, "true");
        // Writes the properties out explicitly only when the store is not autosaving.
        if (!Property.getInstance().isAutosave()) {
            Property.getInstance().writeProperties(context);
        }
    }

    public void setListener(OnAuthCheckPermissionListener listener) {
        this.listener = listener;
    }

    /**
     * The candidate permissions that the app declares and that are not granted yet.
     */
    public String[] getDeniedPermissionList(Context context) {
        List<String> candidates = new ArrayList<>();
        candidates.add(Manifest.permission.READ_PHONE_STATE);
        if (isEnableRequestStoragePermission) {
            candidates.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Before Android M, permissions are granted at install time, so nothing is reported as
        // denied; a null context gives the same empty result.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new String[0];
        }
        List<String> denied = new ArrayList<>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            List<String> declared = info.requestedPermissions == null ? new ArrayList<String>() : Arrays.asList(info.requestedPermissions);
            for (String permission : candidates) {
                // A permission missing from the manifest is skipped, since requesting it cannot be
                // granted; with storage enabled but only READ_PHONE_STATE declared and denied, the
                // result is just [READ_PHONE_STATE].
                if (declared.contains(permission) && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
        } catch (Exception e) {
            Logger.w(Auth.TAG, "[CheckPermission] getDeniedPermissionList : " + e.toString());
        }
        return denied.toArray(new String[denied.size()]);
    }

    public void requestPermission(Context context) {
        // Uses the given context when it is an Activity, else the most recent one HiveActivity
        // reports.
        Activity activity = (context instanceof Activity) ? (Activity) context : HiveActivity.getRecentActivity();
        String[] denied = getDeniedPermissionList(context);
        Logger.i(Auth.TAG, "[CheckPermission] requestPermission : " + Arrays.toString(denied));
        if (activity == null || denied.length == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // With no activity, nothing to ask or an old platform, the result path runs at once
            // with empty grants, so the listener still fires.
            onRequestPermissionsResult(REQUEST_CODE, denied, new int[0]);
            return;
        }
        activity.requestPermissions(denied, REQUEST_CODE);
    }

    /**
     * Reached from AuthImpl.onRequestPermissionsResult. The listener is called once per request.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        Logger.i(Auth.TAG, "[CheckPermission] onRequestPermissionsResult : " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
        // The listener is cleared before it is called, so a repeated result does nothing, and a
        // listener set from inside the callback is kept for the next request.
        OnAuthCheckPermissionListener l = listener;
        listener = null;
        l.onAuthCheckPermissionListener();
    }
}
