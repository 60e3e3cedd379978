package com.solnorel.longcube.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.solnorel.longcube.R;

/**
 * Small dialog helpers shared by the screens.
 */
public class UIUtil {

    /**
     * Shows a spinner with the message that only the caller can close, through dismiss().
     */
    public static ProgressDialog showProgressDialog(Context context, String message) {
        return ProgressDialog.show(context, null, message, true, false);
    }

    /**
     * A message dialog, not yet shown: OK runs the listener, Cancel only closes it.
     */
    public static AlertDialog getAlertDialogWithoutTitle(Context context, String message,
                                                         DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
