/*
 * Holds a start and an end time as longs; nothing here orders them.
 */
package app.update.bean;

public class TimeRange {
    public long startTime;
    public long endTime;
}
