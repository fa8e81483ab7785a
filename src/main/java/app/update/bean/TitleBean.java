/*
 * Wraps a single name set at construction, which stays publicly writable.
 */
package app.update.bean;

public class TitleBean {
    public String name;

    public TitleBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
