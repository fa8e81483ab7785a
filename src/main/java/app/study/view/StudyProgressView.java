/*
 * Fills a study-report screen of StudyCaseActivity: the constructor resolves every view by id
 * once, and the show methods then write text, spans, bar weights and a pie chart into them.
 * showSummary writes the learned and weak-point lines and then redraws the chart through
 * updateChart from the same statistics; showDailyComparison writes the knowledge, question and
 * correct-rate figures with their change against the previous period; showTimes fills the duration
 * texts and time bars. resetValues and hideTimes put placeholders back. The period given to the
 * constructor is stored, while the two period-dependent methods read their own argument.
 */
package app.study.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import edu.zenveza.learningmachineandroidapp.activity.StudyCaseActivity;
import edu.zenveza.learningmachineandroidapp.method.Piechart.MyPieChart;

import app.chart.pie.PercentFormatter;
import app.util.AppUtils;
import app.res.AppColors;
import app.res.AppImages;
import app.res.ViewIds;
import app.update.data.LearningData;
import app.update.data.LearningSiteStatistics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StudyProgressView {
    /**
     * Source of every view, color and resource this class uses.
     */
    public StudyCaseActivity activity;
    public String period;

    /**
     * The view fields below are set only by bindViews and stay null for ids the current layout
     * lacks.
     */
    public TextView totalTimeText;
    public RelativeLayout firstBar;
    public RelativeLayout secondBar;

    public TextView firstTimeText;
    public TextView secondTimeText;

    public LinearLayout timeContainer;

    public TextView headerText;

    public LinearLayout summaryLayout;

    public TextView learnedText;
    public TextView weakPointsText;

    public MyPieChart pieChart;

    public View divider;
    public TextView knowledgeCountText;
    public TextView questionCountText;
    public TextView correctRateText;

    public TextView knowledgeChangeText;
    public TextView questionChangeText;
    public TextView correctRateChangeText;

    public ConstraintLayout rootLayout;

    /**
     * bindViews runs here, so the activity's content view must be set before construction or the
     * lookups return null.
     */
    public StudyProgressView(StudyCaseActivity activity, String period) {
        this.activity  = activity;
        this.period = period;
        bindViews();
    }

    /**
     * Finds each view by its ViewIds id; called once, by the constructor.
     */
    public void bindViews() {
        totalTimeText = activity.findViewById(ViewIds.totalTime);
        timeContainer = activity.findViewById(ViewIds.timeContainer);
        firstTimeText = activity.findViewById(ViewIds.firstTime);
        weakPointsText = activity.findViewById(ViewIds.weakPoints);
        secondTimeText = activity.findViewById(ViewIds.secondTime);
        headerText = activity.findViewById(ViewIds.header);
        summaryLayout = activity.findViewById(ViewIds.summary);

        questionCountText = activity.findViewById(ViewIds.questionCount);
        questionChangeText = activity.findViewById(ViewIds.questionChange);
        knowledgeCountText = activity.findViewById(ViewIds.knowledgeCount);
        knowledgeChangeText = activity.findViewById(ViewIds.knowledgeChange);
        correctRateText = activity.findViewById(ViewIds.correctRate);
        correctRateChangeText = activity.findViewById(ViewIds.correctRateChange);
        learnedText = activity.findViewById(ViewIds.learned);
        pieChart = activity.findViewById(ViewIds.pieChart);
        rootLayout = activity.findViewById(ViewIds.root);
        divider = activity.findViewById(ViewIds.divider);

        firstBar = activity.findViewById(ViewIds.firstBar);
        secondBar = activity.findViewById(ViewIds.secondBar);
    }

    public final void updateChart(LearningSiteStatistics data) {
        // Counts are kept in floats and turned into one-decimal percentages in place.
        float goodPercent = data.goodCount, fairPercent = data.fairCount, poorPercent = data.poorCount;
        List<PieEntry> entries = new ArrayList<>();
        float sum = goodPercent + fairPercent + poorPercent;
        // Good and fair round HALF_DOWN to one decimal and the last non-empty slice takes the
        // rest, so the three sum to 100. E.g. 3, 4, 5 of 12: good 25.0, fair 33.3, poor
        // 100-25-33.3 = 41.7 (float-approximate). When the sum is 0 the three zero counts pass on
        // unchanged.
        if (sum > 0) {
            BigDecimal share = new BigDecimal(goodPercent * 100 / sum);
            goodPercent = share.setScale(1, RoundingMode.HALF_DOWN).floatValue();
            // Checked before poor, so with fair and poor both 0 poor gets 100 minus good, which is
            // 0 when good holds everything.
            if (fairPercent == 0.0f) {
                poorPercent = 100.0f - goodPercent;
            } else if (poorPercent == 0.0f) {
                // With no poor items fair takes the remainder and poor stays 0.
                fairPercent = 100.0f - goodPercent;
            } else {
                share = new BigDecimal(fairPercent * 100 / sum);
                fairPercent = share.setScale(1, RoundingMode.HALF_DOWN).floatValue();
                poorPercent = 100.0f - goodPercent - fairPercent;
            }
        }

        entries.add(new PieEntry(goodPercent, "掌握较好"));
        entries.add(new PieEntry(fairPercent, "掌握一般"));
        entries.add(new PieEntry(poorPercent, "掌握较差"));

        // The empty label does not show, since the legend is disabled below.
        PieDataSet pieDataSet = new PieDataSet(entries, "");
        pieChart.setNoDataText("暂无知识点掌握程度数据");
        pieChart.setVisibility(View.VISIBLE);
//        拖动旋转配置
        pieChart.setRotationAngle(45);//初始旋转角度
        pieChart.setRotationEnabled(true);//拖动旋转
        pieChart.getDescription().setEnabled(false);//右下角配置
        pieChart.setDrawHoleEnabled(true);//显示内环
        //设置显示文字
        pieChart.setDrawCenterText(true);
        // The centre text shows the total item count, not a percentage.
        pieChart.setCenterText("学习知识点" + (int)sum + "个");
        pieChart.setCenterTextSize(10);
        pieChart.setCenterTextColor(activity.getColor(AppColors.chartCenterText));
        // The large top and bottom offsets leave room for the values drawn outside the slices.
        pieChart.setExtraOffsets(10, 50, 10, 50);

        //转化为百分比
        pieChart.setUsePercentValues(true);
        pieChart.setDrawEntryLabels(false);//图内无文字

        pieChart.setEntryLabelTextSize(24);//字体大小
        pieChart.getLegend().setEnabled(false);

//        声明颜色列表
        ArrayList<Integer> colors = new ArrayList<>();
        // Color order follows the entry order: good, fair, poor.
        colors.add(activity.getResources().getColor(AppColors.pieGood));
        colors.add(activity.getResources().getColor(AppColors.pieFair));
        colors.add(activity.getResources().getColor(AppColors.piePoor));

//        DataSet配置数据
        pieDataSet.setColors(colors);
        // Value text comes from the project's PercentFormatter bound to this chart.
        pieDataSet.setValueFormatter(new PercentFormatter(pieChart));

        pieDataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        pieDataSet.setValueLineColor(Color.BLACK);
        pieDataSet.setValueLinePart2Length(0.6f);

//        将PieEntry的数据传递给PieChart饼状图控件中
        ChartData<IPieDataSet> pieData = new PieData(pieDataSet);
        pieData.setDrawValues(true);
        pieData.setValueTextSize(16);
        pieData.setValueTextColor(activity.getColor(AppColors.chartValueText));
        pieChart.setData(pieData);

        // notifyDataSetChanged then invalidate makes the chart recompute from the new data and
        // redraw.
        pieChart.notifyDataSetChanged();
        pieChart.invalidate();

    }

    /**
     * Both times are in seconds, as formatDuration expects. The bars share their row's free width
     * in proportion to the two times: learnTime 300 and examTime 100 give the first bar three
     * quarters; both zero leave both bars at zero width.
     */
    public void showTimes(long learnTime, long examTime) {
        timeContainer.setVisibility(View.VISIBLE);
        totalTimeText.setText(formatDuration(learnTime + examTime));
        firstTimeText.setText(formatDuration(learnTime));
        secondTimeText.setText(formatDuration(examTime));

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) firstBar.getLayoutParams();
        // Width 0 lets the weight alone decide the bar's size.
        layoutParams.width = 0;
        layoutParams.weight = learnTime;
        firstBar.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams)secondBar.getLayoutParams();
        layoutParams.width = 0;
        layoutParams.weight = examTime;
        secondBar.setLayoutParams(layoutParams);
    }



    /**
     * today carries both current and previous-period counts; each of the three figures is written
     * as a large highlighted value plus a change line.
     */
    public void showDailyComparison(LearningData today, String period) {
        String referanceName = "";
        // "day" compares with yesterday and "week" with last week; any other period leaves the
        // reference name empty.
        switch (period){
            case "day":
                referanceName = "昨天";
                break;
            case "week":
                referanceName = "上周";
                break;
            default:
                referanceName = "";
                break;
        }

        // Green marks a rise, gray marks no change and the decrease resource color marks a fall.
        int colorOfIncrease = Color.parseColor("#1B7A1D");
        int colorOfDegrease = Color.parseColor("#666666");
        int colorOfDecrease = activity.getColor(AppColors.decrease);

        final SpannableString knowledgeCount = new SpannableString(today.knowledgeCount + "个");
        // Enlarges and highlights every character but the trailing unit, e.g. "12个" gets both
        // spans over 0..2.
        knowledgeCount.setSpan(new RelativeSizeSpan(1.5f), 0, knowledgeCount.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        knowledgeCount.setSpan(new ForegroundColorSpan(activity.getColor(AppColors.highlight)), 0, knowledgeCount.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Both arrow icons are decoded and scaled with AppUtils using 10 dp and 14 dp sizes; one
        // span of each is then shared by all three change lines.
        Bitmap increaseIcon = BitmapFactory.decodeResource(activity.getResources(), AppImages.increase);
        Bitmap decreaseIcon = BitmapFactory.decodeResource(activity.getResources(), AppImages.decrease);
        Bitmap resizeDeIcon = AppUtils.scaleBitmap(decreaseIcon, AppUtils.dpToPx(activity, 10), AppUtils.dpToPx(activity, 14));
        Bitmap resizeInIcon = AppUtils.scaleBitmap(increaseIcon, AppUtils.dpToPx(activity, 10), AppUtils.dpToPx(activity, 14));
        final CenteredImageSpan iSpan = new CenteredImageSpan(activity, resizeInIcon);
        final CenteredImageSpan dSpan = new CenteredImageSpan(activity, resizeDeIcon);
        knowledgeCountText.setText(knowledgeCount);
        // Change against the previous period's count; its sign picks the flat, rise or fall text.
        int dif = today.knowledgeCount - today.lastKnowledgeCount;
        if (dif == 0) {
            final SpannableString upChange = new SpannableString("与" + referanceName + "持平");
            upChange.setSpan(new ForegroundColorSpan(colorOfDegrease), 0, upChange.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            knowledgeChangeText.setText(upChange);
        } else if (dif > 0) {
            // Offset 3 relies on a two-character reference name: in "比昨天 5个" index 3 is the space,
            // which the arrow image covers, and the color runs over " 5" before the unit.
            final SpannableString upChange = new SpannableString("比" + referanceName + " " + dif + "个");
            upChange.setSpan(new ForegroundColorSpan(colorOfIncrease), 3, upChange.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            upChange.setSpan(iSpan, 3, 4, 1);
            knowledgeChangeText.setText(upChange);
        } else {
            // The text shows the magnitude; the down arrow and color carry the sign.
            dif = Math.abs(dif);
            final SpannableString downChange = new SpannableString("比" + referanceName + " " + dif + "个");
            downChange.setSpan(new ForegroundColorSpan(colorOfDecrease), 3, downChange.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            downChange.setSpan(dSpan, 3, 4, 1);
            knowledgeChangeText.setText(downChange);
        }

        // Same layout as the knowledge count, with 题 as the unit.
        final SpannableString questionCount = new SpannableString(today.questionCount + "题");
        questionCount.setSpan(new RelativeSizeSpan(1.5f), 0, questionCount.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        questionCount.setSpan(new ForegroundColorSpan(activity.getColor(AppColors.highlight)), 0, questionCount.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        questionCountText.setText(questionCount);
        dif = today.questionCount - today.lastQuestionCount;
        if (dif == 0) {
            final SpannableString upChange = new SpannableString("与" + referanceName + "持平");
            upChange.setSpan(new ForegroundColorSpan(colorOfDegrease), 0, upChange.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            questionChangeText.setText(upChange);
        } else if (dif > 0) {
            final SpannableString upChange = new SpannableString("比" + referanceName + " " + dif + "题");
            upChange.setSpan(new ForegroundColorSpan(colorOfIncrease), 3, upChange.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            upChange.setSpan(iSpan, 3, 4, 1);
            questionChangeText.setText(upChange);
        } else {
            dif = Math.abs(dif);
            final SpannableString downChange = new SpannableString("比" + referanceName + " " + dif + "题");
            downChange.setSpan(new ForegroundColorSpan(colorOfDecrease), 3, downChange.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            downChange.setSpan(dSpan, 3, 4, 1);
            questionChangeText.setText(downChange);
        }

        // Percent of correct answers, forced to 0 when either count is 0 so no division by zero
        // happens; 7 of 8 gives 87.5, shown as "87.50%".
        float rate = (today.correctCount == 0 || today.questionCount == 0) ? 0 : ((float) today.correctCount / today.questionCount) * 100;
        DecimalFormat df = new DecimalFormat("0.00");
        final SpannableString correctRate = new SpannableString(df.format(rate) + "%");
        correctRate.setSpan(new RelativeSizeSpan(1.5f), 0, correctRate.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        correctRate.setSpan(new ForegroundColorSpan(activity.getColor(AppColors.highlight)), 0, correctRate.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        correctRateText.setText(correctRate);

        float pastRate = (today.lastCorrectCount == 0 || today.lastQuestionCount == 0) ? 0 : ((float) today.lastCorrectCount / today.lastQuestionCount) * 100;
        float difRate = rate - pastRate;
        // Differences below 0.005 percentage points would print as 0.00 with two decimals, so they
        // count as unchanged, e.g. 87.50 against 87.498.
        float tolerance = 0.0050f;
        if (Math.abs(difRate) < tolerance) {
            final SpannableString upChange = new SpannableString("与" + referanceName + "持平");
            upChange.setSpan(new ForegroundColorSpan(colorOfDegrease), 0, upChange.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            correctRateChangeText.setText(upChange);
        } else if (difRate > 0) {
            final SpannableString upChange = new SpannableString("比" + referanceName + " " + df.format(difRate) + "%");
            // Unlike the count lines, the color here runs to the end and includes the % sign.
            upChange.setSpan(new ForegroundColorSpan(colorOfIncrease), 3, upChange.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            upChange.setSpan(iSpan, 3, 4, 1);
            correctRateChangeText.setText(upChange);
        } else {
            final SpannableString downChange = new SpannableString("比" + referanceName + " " + df.format(Math.abs(difRate)) + "%");
            downChange.setSpan(new ForegroundColorSpan(colorOfDecrease), 3, downChange.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            downChange.setSpan(dSpan, 3, 4, 1);
            correctRateChangeText.setText(downChange);
        }
    }

    /**
     * Only "day" and "week" set a word; any other period leaves it empty and the text reads
     * without one. The chart is redrawn last, from the same statistics.
     */
    public void showSummary(LearningSiteStatistics statistics, String period) {
        String word = "";
        switch (period) {
            case "day":
                word = "今天";
                break;
            case "week":
                word = "本周";
                break;
        }

        // fair and good count together as learned; the count starts after "你", the word and "学会了",
        // as in "你今天学会了12个知识点", and length-4 excludes "个知识点".
        SpannableString span = new SpannableString("你" + word + "学会了" + (statistics.fairCount + statistics.goodCount) + "个知识点");
        span.setSpan(new RelativeSizeSpan(1.5f), 4 + word.length(), span.length() - 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        span.setSpan(new StyleSpan(Typeface.BOLD), 4 + word.length(), span.length() - 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        learnedText.setText(span);

        span = new SpannableString("剩余" + statistics.poorCount + "个弱项知识点未学会，需要重点关注出错知识点必须时考虑针对性的补习。");
        String wrongNum = String.valueOf(statistics.poorCount);
        // The count follows the two-character prefix, so its span is 2..2+digits, e.g. poorCount 3
        // covers index 2 only.
        span.setSpan(new RelativeSizeSpan(1.5f), 2, wrongNum.length() + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        span.setSpan(new ForegroundColorSpan(activity.getColor(AppColors.decrease)), 2, wrongNum.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new StyleSpan(Typeface.BOLD), 2, wrongNum.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        weakPointsText.setText(span);
        updateChart(statistics);

    }

    /**
     * Puts "--" in value fields and blanks the change lines; the null checks cover views absent
     * from the layout and any Throwable is swallowed. The chart and time views are left as they
     * are.
     */
    public void resetValues() {
        try {
            if (knowledgeCountText != null) knowledgeCountText.setText("--");
            if (knowledgeChangeText != null) knowledgeChangeText.setText("");
            if (questionCountText != null) questionCountText.setText("--");
            if (questionChangeText != null) questionChangeText.setText("");
            if (correctRateText != null) correctRateText.setText("--");
            if (correctRateChangeText != null) correctRateChangeText.setText("");
            if (learnedText != null) learnedText.setText("--");
            if (weakPointsText != null) weakPointsText.setText("--");
        } catch (Throwable ignored) {}
    }

    /**
     * The bar weights keep their last values; only visibility and texts change.
     */
    public void hideTimes() {
        try {
            if (timeContainer != null) timeContainer.setVisibility(View.GONE);
            if (totalTimeText != null) totalTimeText.setText("--");
            if (firstTimeText != null) firstTimeText.setText("--");
            if (secondTimeText != null) secondTimeText.setText("--");
        } catch (Throwable ignored) {}
    }

    // 把秒数格式化为“天时分秒”
    public final String formatDuration(long second) {
        StringBuffer sb = new StringBuffer();
        // Units whose count is 0 are skipped, e.g. 90061 gives 1天1时1分1秒 and 3601 gives 1时1秒;
        // values below 1, negatives included, give an empty string.
        if (second >= 24 * 60 * 60) {
            long day = second / (24 * 60 * 60);
            sb.append(day + "天");
            second -= day * (24 * 60 * 60);
        }
        if (second >= 60 * 60) {
            long hour = second / (60 * 60);
            sb.append(hour + "时");
            second -= hour * (60 * 60);
        }
        if (second >= 60) {
            long minute = second / 60;
            sb.append(minute + "分");
            second -= minute * 60;
        }
        if (second >= 1) {
            long sec = second / 1;
            sb.append(sec + "秒");
        }
        return sb.toString();
    }
}
