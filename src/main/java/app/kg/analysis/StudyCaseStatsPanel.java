/*
 * Fills a study statistics screen of the given activity by writing styled text, proportional bars
 * and a pie chart into views it looks up once by id. The constructor calls findViews, and after
 * that showSummary, showComparison and showTimeBar each write into their own group of the cached
 * view fields. Each of them can be called in any order. showSummary and showComparison take their
 * own period argument, where "day" and "week" pick a period word and any other value leaves it
 * empty. Numbers are emphasized with size, color and bold spans at character offsets computed from
 * the built strings.
 */
package app.kg.analysis;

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

import edu.zenveza.learningmachineandroidapp.activity.StudyCaseActivity;
import edu.zenveza.learningmachineandroidapp.method.Piechart.MyPieChart;

import app.chart.pie.PercentFormatter;
import app.study.view.CenteredImageSpan;
import app.resid.ColorRes;
import app.resid.MiscIds;
import app.resid.ViewIds;
import app.update.data.LearningData;
import app.update.data.LearningSiteStatistics;
import app.util.AppUtils;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StudyCaseStatsPanel {
    public StudyCaseActivity activity;
    public String period;//统计周期

    public TextView totalTimeText;//总共的时间
    public LinearLayout timeBarLayout;//时间条对应的布局
    public TextView firstTimeText;//第一个时间条的文本
    public TextView secondTimeText;//第二个时间条文本
    public RelativeLayout firstBar;//第一个时间条矩形条
    public RelativeLayout secondBar;//第二个时间条矩形条
    public TextView subtitleText;//标题文本
    public LinearLayout statsLayout;//统计信息的布局
    public TextView knowledgeCountText;//学会知识点的数量
    public TextView knowledgeChangeText;//相比上一周期学习了知识点变化的数量
    public TextView questionCountText;//答题数量
    public TextView questionChangeText;//相比上一周期做题的数量变化
    public TextView accuracyText;//正确率
    public TextView accuracyChangeText;//相比上一周期的正确率变化
    public TextView learnedText;//已学习多少知识点的文本
    public MyPieChart pieChart;//饼图
    public TextView weakCountText;//多少薄弱知识点未学会,需要重点关注的文本文字
    public ConstraintLayout rootLayout;//供本面板使用的根布局
    public View divider;//分割线


    /**
     * Views are looked up immediately, so the activity must already have its content view set;
     * otherwise the fields stay null and the show methods throw NullPointerException.
     */
    public StudyCaseStatsPanel(StudyCaseActivity activity, String period) {
        this.activity = activity;
        this.period = period;
        findViews();
    }


    /**
     * Each generic findViewById result is cast to its field's type on assignment, so an id
     * pointing to a view of another class fails here with ClassCastException.
     */
    public void findViews() {
        totalTimeText = activity.findViewById(ViewIds.totalTime);
        timeBarLayout = activity.findViewById(ViewIds.timeBarLayout);
        firstTimeText = activity.findViewById(ViewIds.firstTime);
        weakCountText = activity.findViewById(ViewIds.weakCount);
        secondTimeText = activity.findViewById(ViewIds.secondTime);
        subtitleText = activity.findViewById(ViewIds.subtitle);
        statsLayout = activity.findViewById(ViewIds.statsLayout);
        questionCountText = activity.findViewById(ViewIds.questionCount);
        questionChangeText = activity.findViewById(ViewIds.questionChange);
        knowledgeCountText = activity.findViewById(ViewIds.knowledgeCount);
        knowledgeChangeText = activity.findViewById(ViewIds.knowledgeChange);
        accuracyText = activity.findViewById(ViewIds.accuracy);
        accuracyChangeText = activity.findViewById(ViewIds.accuracyChange);
        learnedText = activity.findViewById(ViewIds.learnedCount);
        pieChart = activity.findViewById(ViewIds.pieChart);
        rootLayout = activity.findViewById(ViewIds.rootLayout);
        divider = activity.findViewById(ViewIds.divider);
        firstBar = activity.findViewById(ViewIds.firstBar);
        secondBar = activity.findViewById(ViewIds.secondBar);
    }


    //显示标题信息和饼图
    public void showSummary(LearningSiteStatistics bean, String period) {
        // A null period throws NullPointerException at the String switch.
        String time = "";
        switch (period) {
            case "day":
                time = "今天";
                break;
            case "week":
                time = "本周";
                break;
        }
        //显示标题文本
        SpannableString spannableString = new SpannableString(
                "你" + time + "学会了" + (bean.fairCount + bean.goodCount) + "个知识点");
        // The count starts after one character, the period word and three characters. The last 4
        // characters are the trailing unit text, so only the count is enlarged and bolded. This
        // also holds when the period word is empty.
        spannableString.setSpan(
                new RelativeSizeSpan(1.5f),
                4 + time.length(), spannableString.length() - 4,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // For "day" and a total of 7 the string is 11 characters long and both spans cover index 6
        // to 7, the single digit.
        spannableString.setSpan(
                new StyleSpan(Typeface.BOLD),
                4 + time.length(), spannableString.length() - 4,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        learnedText.setText(spannableString);
        //显示剩余多少个弱项知识点未学会的提示文本
        spannableString = new SpannableString("剩余"
                + bean.poorCount + "个弱项知识点未学会，需要重点关注出错知识点必须时考虑针对性的补习。");
        // The number starts right after the two-character prefix, so its span runs from 2 to 2
        // plus its digit count; e.g. 12 weak points gives 2 to 4.
        String str = String.valueOf(bean.poorCount);
        spannableString.setSpan(
                new RelativeSizeSpan(1.5f),
                2, str.length() + 2,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(
                new ForegroundColorSpan(activity.getColor(ColorRes.warning)),
                2, str.length() + 2,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(
                new StyleSpan(Typeface.BOLD),
                2, str.length() + 2,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        weakCountText.setText(spannableString);
        //显示饼图
        showMasteryChart(bean);
    }


    /**
     * Shows this period's knowledge count, question count and accuracy, each with a change line
     * comparing it to the previous period's values held in the same LearningData. An increase or
     * no change gets a dark green color and the up arrow. A drop gets the warning color, the down
     * arrow and the absolute value.
     */
    public void showComparison(LearningData current, String period) {
        String distance = "";
        switch (period) {
            case "day":
                distance = "昨天";
                break;
            case "week":
                distance = "上周";
                break;
        }
        SpannableString spannableString;
        // Both arrows are decoded on every call, and one span instance per direction is reused by
        // every change line that goes that way.
        Bitmap upArrow = BitmapFactory.decodeResource(activity.getResources(),
                MiscIds.arrowUp);//比上次多时对应的箭头img
        Bitmap downArrow = BitmapFactory.decodeResource(activity.getResources(),
                MiscIds.arrowDown);//比上次少时对应的箭头img
        //进行处理图像
        upArrow = AppUtils.scaleBitmap(upArrow,
                AppUtils.dpToPx(activity, 10),
                AppUtils.dpToPx(activity, 14));
        //创建一个图像对象(图像span）
        CenteredImageSpan upSpan = new CenteredImageSpan(activity, upArrow);
        //处理第二个图像
        downArrow = AppUtils.scaleBitmap(downArrow,
                AppUtils.dpToPx(activity, 10),
                AppUtils.dpToPx(activity, 14));
        //创建一个图像对象
        CenteredImageSpan downSpan = new CenteredImageSpan(activity, downArrow);
        //设置学习了多少知识点的文本
        spannableString = new SpannableString(current.knowledgeCount + "个");
        spannableString.setSpan(
                new RelativeSizeSpan(1.5f),
                0, spannableString.length() - 1,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(
                new ForegroundColorSpan(activity.getColor(ColorRes.statValue)),
                0, spannableString.length() - 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        knowledgeCountText.setText(spannableString);
        //设置学习了多少知识点与上次相比较的文本
        int diff = current.knowledgeCount - current.lastKnowledgeCount;
        if (diff >= 0) {
            // With a two-character period word the space sits at index 3, so the image span 3 to 4
            // replaces it with the arrow. The color span runs from the arrow to just before the
            // unit; e.g. "比昨天 5个" is 6 characters and gets color 3 to 5.
            spannableString = new SpannableString("比" + distance + " " + diff + "个");
            spannableString.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#1B7A1D")),
                    3, spannableString.length() - 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(
                    upSpan,
                    3, 4,
                    1);
            knowledgeChangeText.setText(spannableString);
        } else {
            // Math.abs drops the minus sign because the down arrow already shows the direction;
            // e.g. 3 now and 8 before gives "比昨天 5个".
            spannableString = new SpannableString("比" + distance + " "
                    + Math.abs(diff) + "个");
            spannableString.setSpan(
                    new ForegroundColorSpan(activity.getColor(ColorRes.warning)),
                    3, spannableString.length() - 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(
                    downSpan,
                    3, 4,
                    1);
            knowledgeChangeText.setText(spannableString);
        }
        //设置答题了多少题文本
        spannableString = new SpannableString(current.questionCount + "题");
        spannableString.setSpan(
                new RelativeSizeSpan(1.5f),
                0, spannableString.length() - 1,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(
                new ForegroundColorSpan(activity.getColor(ColorRes.statValue)),
                0, spannableString.length() - 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        questionCountText.setText(spannableString);
        //设置答题的题目数量相比上次的变化
        diff = current.questionCount - current.lastQuestionCount;
        if (diff >= 0) {
            spannableString = new SpannableString("比" + distance + " " + diff + "题");
            spannableString.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#1B7A1D")),
                    3, spannableString.length() - 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(
                    upSpan,
                    3, 4,
                    1);
            questionChangeText.setText(spannableString);
        } else {
            spannableString = new SpannableString("比" + distance + " "
                    + Math.abs(diff) + "题");
            spannableString.setSpan(
                    new ForegroundColorSpan(activity.getColor(ColorRes.warning)),
                    3, spannableString.length() - 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(
                    downSpan,
                    3, 4,
                    1);
            questionChangeText.setText(spannableString);
        }
        //设置正确率的文本
        float accuracy = 0;
        // Without this guard a zero question count would make the float division yield NaN; either
        // count being zero leaves the accuracy at 0, e.g. 45 correct of 60 gives 75.0.
        if (current.correctCount != 0 && current.questionCount != 0) {
            accuracy = (float) current.correctCount / current.questionCount * 100;
        }
        // Two fixed decimals, so 75.0 prints as "75.00". DecimalFormat uses the default locale's
        // symbols and HALF_EVEN rounding.
        DecimalFormat df = new DecimalFormat("0.00");
        spannableString = new SpannableString(df.format(accuracy) + "%");
        spannableString.setSpan(
                new RelativeSizeSpan(1.5f),
                0, spannableString.length() - 1,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(
                new ForegroundColorSpan(activity.getColor(ColorRes.statValue)),
                0, spannableString.length() - 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        accuracyText.setText(spannableString);
        //设置正确率的变化文本
        float lastAccuracy = 0;
        // The previous accuracy follows the same zero rule, so a previous period with no questions
        // compares against 0.
        if (current.lastCorrectCount != 0 && current.lastQuestionCount != 0) {
            lastAccuracy = (float) current.lastCorrectCount / current.lastQuestionCount * 100;
        }
        // The difference is in percentage points; e.g. 75 now and 80 before gives -5, shown as
        // "5.00%" with the down arrow.
        float accuracyDiff = accuracy - lastAccuracy;
        if (accuracyDiff >= 0) {
            spannableString = new SpannableString("比" + distance + " " + df.format(accuracyDiff) + "%");
            // Unlike the count lines, the color span runs to the full length and so also colors
            // the "%" sign.
            spannableString.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#1B7A1D")),
                    3, spannableString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(
                    upSpan,
                    3, 4,
                    1);
            accuracyChangeText.setText(spannableString);
        } else {
            spannableString = new SpannableString("比" + distance + " "
                    + df.format(Math.abs(accuracyDiff)) + "%");
            spannableString.setSpan(
                    new ForegroundColorSpan(activity.getColor(ColorRes.warning)),
                    3, spannableString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(
                    downSpan,
                    3, 4,
                    1);
            accuracyChangeText.setText(spannableString);
        }
    }

    /**
     * 显示两段时间及总时间，并按比例设置时间条
     *
     * @param lgTime 第一段时间对应的秒数
     * @param zsTime 第二段时间对应的秒数
     */
    public void showTimeBar(long lgTime, long zsTime) {
        // The bar area is made visible here, so it stays in whatever visibility the layout gives
        // it until this method runs.
        timeBarLayout.setVisibility(View.VISIBLE);
        long total = lgTime + zsTime;
        totalTimeText.setText(formatDuration(total));
        firstTimeText.setText(formatDuration(lgTime));
        secondTimeText.setText(formatDuration(zsTime));
        //设置比例
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) firstBar.getLayoutParams();
        params.width = 0;
        params.weight = lgTime;
        firstBar.setLayoutParams(params);
        params = (LinearLayout.LayoutParams) secondBar.getLayoutParams();
        params.width = 0;
        params.weight = zsTime;
        secondBar.setLayoutParams(params);
    }


    //显示饼图
    public final void showMasteryChart(LearningSiteStatistics bean) {
        List<PieEntry> pieEntries = new ArrayList<>();
        float high = bean.goodCount;
        float middle = bean.fairCount;
        float low = bean.poorCount;
        float total = high + middle + low;
        float highPercent = high;
        float middlePercent = middle;
        float lowPercent = low;

        if (total > 0) {
            highPercent = new BigDecimal(high * 100 / total).setScale(1, RoundingMode.HALF_DOWN).floatValue();
            // With no middle items, low takes the remainder; when low is also 0, high is already
            // 100 and low ends at 0.
            if (middle == 0) {
                lowPercent = 100 - highPercent;
            } else if (low == 0) {
                // With no low items middle takes the remainder and low stays 0.
                middlePercent = 100 - highPercent;
            } else {
                middlePercent = new BigDecimal(middle * 100 / total).setScale(1, RoundingMode.HALF_DOWN).floatValue();
                // E.g. 1, 1 and 1 gives 33.3 and 33.3, and low gets about 33.4 after float
                // subtraction.
                lowPercent = 100 - highPercent - middlePercent;
            }
        }

        // Entry order must match the color order added below: good, normal, then poor.
        pieEntries.add(new PieEntry(highPercent, "掌握较好"));
        pieEntries.add(new PieEntry(middlePercent, "掌握一般"));
        pieEntries.add(new PieEntry(lowPercent, "掌握较差"));

        PieDataSet pieDataSet = new PieDataSet(pieEntries, "");
        pieChart.setNoDataText("暂无知识点掌握程度数据");
        pieChart.setVisibility(View.VISIBLE);
        pieChart.setRotationAngle(45);
        pieChart.setRotationEnabled(true);
        pieChart.getDescription().setEnabled(false);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setDrawCenterText(true);
        // The float total is cast back to int for the count in the center label.
        pieChart.setCenterText("学习知识点" + (int) total + "个");
        pieChart.setCenterTextSize(10);
        pieChart.setCenterTextColor(activity.getColor(ColorRes.chartCenterText));
        pieChart.setExtraOffsets(10, 50, 10, 50);
        // The chart then shows each slice as a percentage of the slice sum, which matches the
        // values because they already add up to about 100.
        pieChart.setUsePercentValues(true);
        pieChart.setDrawEntryLabels(false);
        pieChart.setEntryLabelTextSize(24);
        // 关闭图例
        pieChart.getLegend().setEnabled(false);
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(activity.getResources().getColor(ColorRes.masteryGood));
        colors.add(activity.getResources().getColor(ColorRes.masteryNormal));
        colors.add(activity.getResources().getColor(ColorRes.masteryPoor));
        pieDataSet.setColors(colors);
        pieDataSet.setValueFormatter(new PercentFormatter(pieChart));
        pieDataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        pieDataSet.setValueLineColor(Color.BLACK);
        pieDataSet.setValueLinePart2Length(0.6f);

        PieData data = new PieData(pieDataSet);
        data.setDrawValues(true);
        data.setValueTextSize(16);
        data.setValueTextColor(activity.getColor(ColorRes.chartValueText));
        pieChart.setData(data);

        // notifyDataSetChanged recomputes the chart from the new data, and invalidate redraws it.
        pieChart.notifyDataSetChanged();
        pieChart.invalidate();
    }


    /**
     * Breaks a second count greedily into days, hours, minutes and seconds and skips any unit that
     * comes out as zero. E.g. 90061 gives "1天1时1分1秒" and 86460 gives "1天1分". Zero or a negative
     * count returns an empty string.
     */
    public final String formatDuration(long seconds) {
        StringBuffer sb = new StringBuffer();
        long day = 0, hours = 0, mins = 0, secs = 0;
        if (seconds >= 24 * 3600) {
            day = seconds / (24 * 3600);
            sb.append(day + "天");
            seconds -= (day * 24 * 3600);
        }
        if (seconds >= 3600) {
            hours = seconds / 3600;
            sb.append(hours + "时");
            seconds -= (hours * 3600);
        }
        // After whole hours are removed, fewer than 60 seconds left skips the minutes, so 3600
        // yields just "1时".
        if (seconds >= 60) {
            mins = seconds / 60;
            sb.append(mins + "分");
            seconds -= (mins * 60);
        }
        if (seconds >= 1) {
            secs = seconds / 1;
            sb.append(secs + "秒");
        }
        return sb.toString();
    }
}
