/*
 * Gives short names to layout view ids; every field copies one R.id id unchanged. A class of the
 * same simple name in app.common holds other ids, so the import decides which set a caller gets.
 */
package app.res;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the view ids (R.id) that code outside R reads under these names; each is an alias of the R field.
 */
public final class ViewIds {
    public static final int totalTime = R.id.totalTime;
    public static final int timeContainer = R.id.timeContainer;
    public static final int firstTime = R.id.firstTime;
    public static final int secondTime = R.id.secondTime;
    public static final int weakPoints = R.id.weakPoints;
    public static final int header = R.id.header;
    public static final int summary = R.id.summary;
    public static final int questionCount = R.id.questionCount;
    public static final int questionChange = R.id.questionChange;
    public static final int knowledgeCount = R.id.knowledgeCount;
    public static final int knowledgeChange = R.id.knowledgeChange;
    public static final int correctRate = R.id.correctRate;
    public static final int correctRateChange = R.id.correctRateChange;
    public static final int learned = R.id.learned;
    public static final int pieChart = R.id.pieChart;
    public static final int root = R.id.root;
    public static final int divider = R.id.divider;
    /**
     * firstBar and secondBar, like firstTime and secondTime, are separate ids for paired views;
     * swapping them swaps which view a caller fills.
     */
    public static final int firstBar = R.id.firstBar;
    public static final int secondBar = R.id.secondBar;
}
