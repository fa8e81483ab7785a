package app.update;

/**
 * EventBus payload carrying one key string, e.g. "password_ok" once a parent password is set.
 * Subscribers to KeyHolder also receive its subclasses.
 */
public class KeyHolder {
    private final String key;

    public KeyHolder(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
