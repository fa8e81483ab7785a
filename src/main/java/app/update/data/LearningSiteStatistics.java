package app.update.data;

import androidx.annotation.Keep;

/**
 * The study report's mastery counts; the fields are those of
 * {@link app.update.stats.LearningSiteStatistics}, so the report views take it as it is.
 */
@Keep
public class LearningSiteStatistics extends app.update.stats.LearningSiteStatistics {
}
