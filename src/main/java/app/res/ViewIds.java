package app.res;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the view ids (R.id) that code outside R reads under these names; each is an alias of the R field.
 */
public final class ViewIds {
    public static final int totalTime = R.id.total_time;
    public static final int timeContainer = R.id.time_container;
    public static final int firstTime = R.id.first_time;
    public static final int secondTime = R.id.second_time;
    public static final int weakPoints = R.id.weak_points;
    public static final int header = R.id.header;
    public static final int summary = R.id.summary;
    public static final int questionCount = R.id.question_count;
    public static final int questionChange = R.id.question_change;
    public static final int knowledgeCount = R.id.knowledge_count;
    public static final int knowledgeChange = R.id.knowledge_change;
    public static final int correctRate = R.id.correct_rate;
    public static final int correctRateChange = R.id.correct_rate_change;
    public static final int learned = R.id.learned;
    public static final int pieChart = R.id.pie_chart;
    public static final int root = R.id.root;
    public static final int divider = R.id.divider;
    public static final int firstBar = R.id.first_bar;
    public static final int secondBar = R.id.second_bar;
}
