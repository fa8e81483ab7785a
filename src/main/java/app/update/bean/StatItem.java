package app.update.bean;

import androidx.annotation.Keep;

/**
 * One row of the comparison histogram: what is counted, and its count now and before.
 */
@Keep
public class StatItem {
    public String content;
    public int previousCount;
    public int currentCount;
}
