/*
 * Pairs an id and a label with a count.
 */
package app.update.bean;

public class StatBean {
    public int id;
    public String label;
    public int count;
}
