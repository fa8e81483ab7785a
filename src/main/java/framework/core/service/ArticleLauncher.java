package framework.core.service;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Opens the article screen through the opener the application installs, so modules that cannot
 * see that screen can still start it.
 */
public class ArticleLauncher {

    public interface Opener {
        void open(Context context, Bundle data);
    }

    public static Opener opener;

    public static void setOpener(Opener articleOpener) {
        opener = articleOpener;
    }

    /**
     * Without an installed opener the request is only logged.
     */
    public static void open(Context context, Bundle data) {
        if (opener == null) {
            Log.w("ArticleLauncher", "no opener installed");
            return;
        }
        opener.open(context, data);
    }
}
