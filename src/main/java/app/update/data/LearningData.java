package app.update.data;

import androidx.annotation.Keep;

/**
 * The study report's period counts; the fields are those of {@link app.update.stats.LearningData},
 * so the report views take it as it is.
 */
@Keep
public class LearningData extends app.update.stats.LearningData {
}
