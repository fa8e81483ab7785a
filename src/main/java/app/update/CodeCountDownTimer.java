package app.update;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

public class CodeCountDownTimer extends CountDownTimer {
    public final TextView button;

    public Context context;

    public CodeCountDownTimer(TextView button,Context context) {
        // Runs 60 seconds, ticking every second; onTick shows whole seconds left, so 59,999 ms
        // shows 59.
        super(60000, 1000);
        this.button = button;
        this.context = context;
    }

    /**
     * Counts down millisInFuture instead of 60 seconds, e.g. the wait the server asks for before a
     * new code.
     */
    public CodeCountDownTimer(TextView button, Context context, long millisInFuture) {
        super(millisInFuture, 1000);
        this.button = button;
        this.context = context;
    }

    /**
     * Puts the button back to its clickable "get code" state, as when a countdown finishes.
     */
    public static void reset(TextView button, Context context) {
        new CodeCountDownTimer(button, context).onFinish();
    }

    public static void resetButton(TextView button, Context context) {
        reset(button, context);
    }

    /**
     * 更新按钮显示的文本和可点击状态
     */
    public final void updateButton(String text, boolean isClickable) {
        // With a null button every update does nothing. Otherwise context must be non-null to
        // resolve the colors.
        if (button != null) {
            button.setText(text);
            button.setClickable(isClickable);
            if (isClickable) {
                button.setTextColor(context.getColor(ColorIds.enabledText));
            } else {
                button.setTextColor(context.getColor(ColorIds.disabledText));
            }
        }
    }

    /**
     * 倒计时结束时调用
     */
    @Override
    public void onFinish() {
        updateButton( "      获取验证码      ", true);

    }

    /**
     * 倒计时过程中每秒调用
     *
     * @param millisUntilFinished 剩余时间（毫秒）
     */
    @Override
    public void onTick(long millisUntilFinished) {
        updateButton("重新获取（" + (millisUntilFinished / 1000) + "秒）", false);
    }
}
