/*
 * Holds one immutable string, readable as the field or through getValue.
 */
package app.update;

public class ValueHolder2 {
    public final String value;

    public ValueHolder2(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
