/*
 * Click handler for the push success dialog's button: a click closes the dialog it was built with.
 * The fragment reference is stored but not read here.
 */
package app.zalvelin.schedule;

import android.view.View;

import app.cache.FullScreenDialog;

public class PushSuccessDismissListener implements View.OnClickListener {
    public final ZalveLinFragment2 fragment;
    public final FullScreenDialog dialog;

    public PushSuccessDismissListener(ZalveLinFragment2 fragment, FullScreenDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
