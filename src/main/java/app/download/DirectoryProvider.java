/*
 * Abstract source of a directory path for a Context, with a factory that picks the implementation
 * from a static flag and the session's role.
 */
package app.download;

import android.content.Context;

import app.user.display.UserNameProvider;
import app.user.display.UserTitleProvider;
import app.util.UserSession;

public abstract class DirectoryProvider {

    public abstract String getDirectory(Context context);

    /**
     * The flag is static and mutable, so it affects every later create call; while it is false,
     * create returns a UserNameProvider whatever the role.
     */
    public static boolean useScopedStorage = false;

    public static DirectoryProvider create() {

        return (useScopedStorage && UserSession.hasTeacherRole())
                ? new UserTitleProvider()
                : new UserNameProvider();

    }
}
