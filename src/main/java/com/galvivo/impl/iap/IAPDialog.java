/*
 * Builds an alert from an IAPNetwork.Response, using its title, a message made of the text plus
 * the email and mdn lines, and a single positive button whose click may open a URL before
 * dismissing.
 */
package com.galvivo.impl.iap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.galvivo.base.Logger;

/**
 * Shows the server's notice (notice_msg_info) after a purchase. Its one button acts on btn_action as the
 * maintenance popup does: 1 opens btn_redirect_url, 2 and 3 close the notice. The given listener runs when it closes.
 */
public class IAPDialog extends AlertDialog {
    private static final int ACTION_OPEN_URL = 1;

    public IAPDialog(final Context context, final IAPNetwork.Response response, DialogInterface.OnDismissListener onDismissListener) {
        super(context);
        setTitle(response.title);

        // A null message becomes empty; email and mdn are each appended on a new line only when
        // non-empty.
        StringBuilder message = new StringBuilder(response.message == null ? "" : response.message);
        if (!TextUtils.isEmpty(response.email)) {
            message.append("\n").append(response.email);
        }
        if (!TextUtils.isEmpty(response.mdn)) {
            message.append("\n").append(response.mdn);
        }
        setMessage(message.toString());

        // An empty button label falls back to "OK".
        setButton(BUTTON_POSITIVE, TextUtils.isEmpty(response.button) ? "OK" : response.button, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only action 1 with a non-empty URL opens anything; every other action just
                // dismisses.
                if (response.buttonAction == ACTION_OPEN_URL && !TextUtils.isEmpty(response.buttonUrl)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.buttonUrl));
                        // NEW_TASK lets the view intent start even when context is not an
                        // Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        // A URL that cannot be opened is only logged, and the dialog is still
                        // dismissed.
                        Logger.w("[HiveIAP] IAPDialog open url error: " + e.toString());
                    }
                }
                dismiss();
            }
        });
        // The listener runs on every dismissal, whether from the button or any other close.
        setOnDismissListener(onDismissListener);
    }
}
