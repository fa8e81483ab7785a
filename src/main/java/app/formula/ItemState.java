/*
 * Holds an enabled flag, false by default, and a label that starts empty.
 */
package app.formula;

public class ItemState {

    public boolean enabled = false;
    public String label = "";
}
