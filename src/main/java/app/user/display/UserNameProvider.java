/*
 * Supplies a display name for the current user through the DirectoryProvider hook. When the shared
 * currentUser in app.util.UserSession is still null, it fills it from the stored profile via Gson.
 * It returns the user's name, falling back to userId and then to "", so an empty name with userId
 * "42" gives "42", and no profile gives "".
 */
package app.user.display;

import android.content.Context;
import android.text.TextUtils;

import com.ralvirix.common.bean.ComUserInfo;
import com.google.gson.Gson;

import app.download.DirectoryProvider;
import app.util.UserSession;

import org.json.JSONObject;

public class UserNameProvider extends DirectoryProvider {
    @Override
    public String getDirectory(Context context) {
        if (UserSession.currentUser == null) {
            JSONObject user = app.prefs.UserSession.getUserObject(context);
            if (user != null) {
                UserSession.currentUser = new Gson().fromJson(user.toString(), ComUserInfo.class);
            }
        }
        if (UserSession.currentUser == null) {
            return "";
        }
        String id = UserSession.currentUser.userId;
        String name = UserSession.currentUser.name;
        if (TextUtils.isEmpty(id)) {
            id = "";
        }
        if (TextUtils.isEmpty(name)) {
            name = id;
        }
        return name;
    }
}
