/*
 * Shows a full-screen tip dialog with fixed text, which closes after one second or when its title
 * view is tapped. The dialog lives in one static field shared by every instance. A new dialog is
 * built only when none is showing, so calls made during that second leave the visible dialog in
 * place.
 */
package app.ui.loading;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.widget.TextView;

import app.cache.FullScreenDialog;
import app.res.LayoutIds;
import app.res.ResourceIdsA;
import app.res.StyleIds;
import app.res.ThemeIds;

/**
 * 显示提示对话框，1秒后自动关闭
 */
@SuppressLint("StaticFieldLeak")
public class LoadingDialog {
    public static Dialog dialog;

    public LoadingDialog(Activity context) {
        try {
            if (dialog == null || !dialog.isShowing()){
                dialog = new FullScreenDialog(context, ThemeIds.themeDefaultId);
                dialog.setContentView(LayoutIds.layoutTipDialogId);
                TextView tView = dialog.findViewById(ResourceIdsA.contentId);
                tView.setText(ResourceIdsA.tipTextId);
                dialog.findViewById(ResourceIdsA.titleId).setOnClickListener(v -> dialog.dismiss());
                dialog.show();
                // The timer captures this dialog rather than the static field, so it never closes
                // a later one. The destroyed check skips dismissing once the activity is gone.
                final Dialog shown = dialog;
                tView.postDelayed(() -> {
                    if (shown.isShowing() && !context.isDestroyed()){
                        shown.dismiss();
                    }
                }, 1000);
            }
        } catch (Exception e) {
            Log.e("AxsEdu", "exception", e);
        }
    }
}
