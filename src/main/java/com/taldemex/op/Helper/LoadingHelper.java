/*
 * Shows and hides a single loading popup with a transparent background, tracked in one static
 * field.
 */
package com.taldemex.op.Helper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.taldemex.op.R;

public class LoadingHelper {

    /**
     * Only one popup is tracked: startLoading dismisses any earlier one first, and stopLoading
     * does nothing when none is shown.
     */
    private static Dialog loadDialog;

    public static void startLoading(Context context) {
        stopLoading();
        loadDialog = new Dialog(context);
        loadDialog.setContentView(R.layout.popup_loading);
        loadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        loadDialog.show();
    }

    public static void stopLoading(){
        if (loadDialog != null) {
            loadDialog.dismiss();
            loadDialog = null;
        }
    }
}
