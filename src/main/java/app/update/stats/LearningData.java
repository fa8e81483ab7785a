package app.update.stats;

import androidx.annotation.Keep;

/**
 * Study counts of the chosen period next to the period before it, as the study report endpoint
 * returns them (parsed with Gson).
 */
@Keep
public class LearningData {
    public int questionCount;
    public int lastQuestionCount;
    public int knowledgeCount;
    public int lastKnowledgeCount;
    public int correctCount;
    public int lastCorrectCount;
}
