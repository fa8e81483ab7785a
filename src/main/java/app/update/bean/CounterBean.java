/*
 * Three answer counters starting at zero; total is not derived from the other two.
 */
package app.update.bean;

public class CounterBean {
    public int correct = 0;
    public int wrong = 0;
    public int total = 0;
}
