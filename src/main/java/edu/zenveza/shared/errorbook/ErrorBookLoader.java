package edu.zenveza.shared.errorbook;

import android.app.Activity;
import android.widget.Toast;

/**
 * Tells the user, on the error-book download page, that the selected questions are being put
 * together into the printable book.
 */
public class ErrorBookLoader {
    private final Activity activity;

    public ErrorBookLoader(Activity activity) {
        this.activity = activity;
    }

    public void showView() {
        if (activity == null || activity.isFinishing()) return;
        Toast.makeText(activity, "错题本生成中，请稍候", Toast.LENGTH_SHORT).show();
    }
}
