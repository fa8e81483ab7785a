package app.update.data;

import androidx.annotation.Keep;

import java.io.Serializable;

/**
 * The student picked from a class; passed back as the "userInfo" extra. A user without a
 * studentId is identified by userId.
 */
@Keep
public class UserInfo implements Serializable {
    public String userId;
    public String studentId;
    public String userName;
}
