package app.update.data;

import androidx.annotation.Keep;

/**
 * Study time of the period in milliseconds: the total, and the first study session.
 */
@Keep
public class LearningTime {
    public long totalTime;
    public long firstTime;
}
