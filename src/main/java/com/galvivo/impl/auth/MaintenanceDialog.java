/*
 * Copies either maintenance info type into one set of final fields, so show and onButton work the
 * same way for both. show builds a non-cancelable AlertDialog whose one button runs onButton, and
 * onButton dismisses the dialog on every branch, which triggers the stored dismiss listener.
 */
package com.galvivo.impl.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.HiveActivity;
import com.galvivo.base.Logger;

/**
 * Maintenance or blacklist notice with one button. OPEN_URL opens the url, DONE only closes, and
 * EXIT (or an unknown v4 action) closes and finishes the app's activities. The dismiss listener
 * fires once, when the dialog closes. It may be built on any thread; show() runs on the main
 * looper.
 */
public class MaintenanceDialog {
    private final Context context;
    private final String title;
    private final String message;
    private final String button;
    private final int action;
    private final String url;
    private final DialogInterface.OnDismissListener onDismissListener;

    public MaintenanceDialog(Context context, Auth.AuthMaintenanceInfo info, DialogInterface.OnDismissListener listener) {
        this.context = context;
        this.title = info.title;
        this.message = info.message;
        this.button = info.button;
        // A null action is treated as EXIT.
        this.action = info.action == null ? Auth.AuthMaintenanceActionType.EXIT.getValue() : info.action.getValue();
        this.url = info.url;
        this.onDismissListener = listener;
    }

    public MaintenanceDialog(Context context, AuthV4.AuthV4MaintenanceInfo info, DialogInterface.OnDismissListener listener) {
        this.context = context;
        this.title = info.title;
        // The period is appended only when both dates are present. Example: message "M", startDate
        // "S", endDate "E" gives "M\n\nS ~ E"; if either date is empty, the message is used
        // unchanged.
        this.message = (TextUtils.isEmpty(info.startDate) || TextUtils.isEmpty(info.endDate)) ? info.message : info.message + "\n\n" + info.startDate + " ~ " + info.endDate;
        this.button = info.button;
        // A null v4 action becomes the v4 EXIT value, which onButton then compares against the
        // Auth action values.
        this.action = info.action == null ? AuthV4.AuthV4MaintenanceActionType.EXIT.getValue() : info.action.getValue();
        this.url = info.url;
        this.onDismissListener = listener;
    }

    public void show() {
        // The dialog is always posted, even from the main thread, so it appears after the current
        // message has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                final AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .create();
                // The listener is attached to the dialog itself, so it runs after each
                // dialog.dismiss call in onButton.
                dialog.setOnDismissListener(onDismissListener);
                // Empty or null button text falls back to "OK".
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, TextUtils.isEmpty(button) ? "OK" : button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        onButton(dialog);
                    }
                });
                dialog.show();
            }
        });
    }

    private void onButton(AlertDialog dialog) {
        Logger.i(Auth.TAG, "[MaintenanceDialog] action : " + action);
        if (action == Auth.AuthMaintenanceActionType.OPEN_URL.getValue()) {
            if (!TextUtils.isEmpty(url)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // startActivity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                } catch (Exception e) {
                    Logger.w(Auth.TAG, "[MaintenanceDialog] open url : " + e.toString());
                }
            }
            // With OPEN_URL the dialog closes even when url is empty and nothing was opened.
            dialog.dismiss();
        } else if (action == Auth.AuthMaintenanceActionType.DONE.getValue()) {
            dialog.dismiss();
        } else {
            dialog.dismiss();
            // A non-activity context falls back to the most recent activity; if there is none, the
            // dialog still closes but nothing is finished.
            Activity activity = (context instanceof Activity) ? (Activity) context : HiveActivity.getRecentActivity();
            if (activity != null) {
                activity.finishAffinity();
            }
        }
    }
}
