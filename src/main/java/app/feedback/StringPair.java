/*
 * Plain mutable holder for a label string and a value string, with no logic.
 */
package app.feedback;

public class StringPair {
    public String label;
    public String value;
}
