/*
 * Implements the DirectoryProvider hook by returning app.util.UserSession.schoolName. Before
 * returning, it fills the shared currentUser from the stored profile via Gson when none is loaded
 * yet. A call therefore also primes that field for other readers such as UserNameProvider.
 */
package app.user.display;

import android.content.Context;
import android.text.TextUtils;

import com.ralvirix.common.bean.ComUserInfo;
import com.google.gson.Gson;

import app.download.DirectoryProvider;
import app.util.UserSession;

import org.json.JSONObject;

public class UserTitleProvider extends DirectoryProvider {
    @Override
    public String getDirectory(Context context) {
        String schoolname = UserSession.schoolName;
        if (UserSession.currentUser == null) {
            JSONObject user = app.prefs.UserSession.getUserObject(context);
            if (user != null) {
                UserSession.currentUser = new Gson().fromJson(user.toString(), ComUserInfo.class);
            }
        }

        String classname = UserSession.className;
        String name, id;
        if (UserSession.currentUser == null) {
            return schoolname;
        }
        if (TextUtils.isEmpty(UserSession.currentUser.name)) {
            if (!TextUtils.isEmpty(UserSession.currentUser.userId)) {
                id = UserSession.currentUser.userId;
            }
        } else {
            name = UserSession.currentUser.name;
        }

        return schoolname;
    }
}
