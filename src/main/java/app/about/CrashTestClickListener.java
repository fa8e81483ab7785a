/*
 * Singleton dialog click listener that hands the confirm click to
 * AboutUsFragment.onCrashConfirmClick; should that call return, throw null raises a
 * NullPointerException.
 */
package app.about;

import android.content.DialogInterface;

import edu.zenveza.learningmachineandroidapp.mine.AboutUsFragment;

public final class CrashTestClickListener implements DialogInterface.OnClickListener {
    public static final CrashTestClickListener INSTANCE = new CrashTestClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AboutUsFragment.onCrashConfirmClick(dialog, which);
        // 崩溃自检：上面的调用不会正常返回
        throw null;
    }
}
