package app.update.stats;

import androidx.annotation.Keep;

/**
 * How many knowledge points of the period are mastered well, fairly and poorly (parsed with
 * Gson).
 */
@Keep
public class LearningSiteStatistics {
    public int goodCount;
    public int fairCount;
    public int poorCount;
}
