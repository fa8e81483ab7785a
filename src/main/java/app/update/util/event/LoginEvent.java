package app.update.util.event;

import app.update.KeyHolder;

/**
 * Posted through EventBus when a login step finishes; the message says which one ("success",
 * "grade_ok", "password_ok"). It is a KeyHolder, so subscribers waiting for the key get it too.
 */
public class LoginEvent extends KeyHolder {

    public LoginEvent(String message) {
        super(message);
    }

    public String getMessage() {
        return getKey();
    }

    public String getInfo() {
        return getKey();
    }
}
