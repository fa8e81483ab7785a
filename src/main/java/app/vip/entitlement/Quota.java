/*
 * Immutable usage bucket holding a name, total and remaining count; a negative remaining prints as
 * ∞, for example correct_total=38/50.
 */
package app.vip.entitlement;

/** 单个配额桶 */
public final class Quota {

    public final String name;
    public final long remaining;
    public final long total;

    public Quota(String name, long remaining, long total) {
        this.name = name;
        this.remaining = remaining;
        this.total = total;
    }

    @Override
    public String toString() {
        return name + "=" + total + "/" + (remaining < 0 ? "∞" : String.valueOf(remaining));
    }
}
