package app.update.bean;

import androidx.annotation.Keep;

/**
 * Period study counts next to the period before (the fields of app.update.stats.LearningData).
 */
@Keep
public class StudyStatsRecord extends app.update.stats.LearningData {
}
