/*
 * Holds two public mutable strings, first and second, with no behaviour.
 */
package app.feedback.view;

public class StringPair {
    public String first;
    public String second;
}
