/*
 * Builds a native Android alert dialog on Unity's current activity and sends each button press and
 * each cancellation to one listener. The constructor only creates the dialog, so a caller creates
 * an Alert once and then calls show() or dismiss() as needed.
 */
package com.melravo.unity.nativealerts;

import android.app.AlertDialog;

import com.unity3d.player.UnityPlayer;

public class Alert {
    AlertDialog alertDialog;

    public Alert(String title, String message, String positive,
                 String neutral, String negative, boolean cancelable,
                 DialogEventListener dialogEventListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);

        builder.setTitle(title)
                .setCancelable(cancelable)
                .setMessage(message);

        // A null label leaves that button out, and when cancelable is false with all three labels
        // null, only dismiss() can close the dialog.
        if (positive != null) {
            // The which value is Android's button constant (BUTTON_POSITIVE, BUTTON_NEUTRAL or
            // BUTTON_NEGATIVE), passed on unchanged.
            builder.setPositiveButton(positive, (dialog, which) -> dialogEventListener.onClicked(which));
        }
        if (neutral != null) {
            builder.setNeutralButton(neutral, (dialog, which) -> dialogEventListener.onClicked(which));
        }

        if (negative != null) {
            builder.setNegativeButton(negative, (dialog, which) -> dialogEventListener.onClicked(which));
        }

        // A button press does not call onCanceled; it fires on back or an outside touch, and only
        // while cancelable.
        builder.setOnCancelListener(dialog -> dialogEventListener.onCanceled());

        alertDialog = builder.create();
    }

    public void show() {
        // Closes any window already showing before it opens again.
        dismiss();

        alertDialog.show();
    }

    public void dismiss() {
        if (alertDialog != null) {
            // dismiss() releases the dialog's window; a later show() can still reopen it.
            alertDialog.dismiss();
        }
    }
}
