/*
 * Shows a dialog with the navigation bar hidden in immersive mode. show() marks the window not
 * focusable, sets the immersive flags on its decor view, shows the dialog, then makes the window
 * focusable again; the two constructors only pass their arguments to Dialog.
 */
package app.cache;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * 显示时隐藏导航栏、保持沉浸式状态的自定义 Dialog
 */
public class FullScreenDialog extends Dialog {

    /**
     * 构造函数，初始化全屏对话框
     *
     * @param context   上下文环境
     * @param themeResId 主题资源ID
     */
    public FullScreenDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * 构造函数，初始化全屏对话框
     *
     * @param context 上下文环境
     */
    public FullScreenDialog(Context context) {
        super(context);
    }

    /**
     * 显示对话框并隐藏导航栏
     */
    @Override
    public void show() {
        if (getWindow() != null) {
            // 显示期间暂时不可获取焦点，避免弹窗打断沉浸式状态
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            );
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
            super.show();
            // Focus is given back only after super.show(), when the window is already on screen
            // with the immersive flags set; if getWindow() is null, nothing is shown at all.
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            );
        }
    }
}
