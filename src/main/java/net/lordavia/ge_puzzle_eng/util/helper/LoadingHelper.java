/*
 * Keeps at most one loading dialog in a static field. progressON dismisses any earlier dialog
 * before showing a new one that cannot be cancelled; progressOFF dismisses it and forgets it.
 */
package net.lordavia.ge_puzzle_eng.util.helper;

import android.app.Activity;
import android.app.Dialog;

import net.lordavia.ge_puzzle_eng.R;

/**
 * One loading dialog for the whole app.
 */
public class LoadingHelper {
    private static Dialog progressDialog;

    public static void progressON(Activity activity, String message) {
        progressOFF();
        progressDialog = new Dialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.dialog_loading);
        progressDialog.show();
    }

    public static void progressOFF() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The field is cleared even when the dialog is not showing, so the next progressON starts
        // fresh.
        progressDialog = null;
    }
}
