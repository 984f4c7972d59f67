package com.galvivo.impl.iap.lebi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Tells the user the Lebi balance is too low for the purchase and offers the charge page. "Charge" calls onCharge;
 * "Cancel", back or a touch outside calls onCancel. Exactly one of them runs per dialog.
 */
public class LebiStoreChargeDialog extends AlertDialog {

    public interface LebiChargeListener {
        void onCharge();

        void onCancel();
    }

    public LebiStoreChargeDialog(Context context, int balance, final LebiChargeListener listener) {
        super(context);
        setTitle("Lebi");
        setMessage("Your Lebi balance (" + balance + ") is not enough for this item. Charge Lebi now?");
        setButton(BUTTON_POSITIVE, "Charge", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                listener.onCharge();
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancel", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                listener.onCancel();
            }
        });
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.onCancel();
            }
        });
    }
}
