/*
 * Selects detection boxes by label and turns a topic's lines and formula blocks into a JSON
 * layout. filterByLabel maps a requested label onto one or more box label names: "line" picks
 * printed and handwriting boxes, "hwanswer" and "other" pick fixed groups, and any label also
 * matches boxes with exactly that name. buildLayoutJson orders lines by getLeftY, attaches each
 * formula block that overlaps a line, and orders those blocks by getLeftX.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.perspective;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.postprocess.BoxLayoutUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DetectionFilter {

    /**
     * True only when the requested label is "hwanswer" and the box has one of the four answer
     * names. A box named "hwanswer" itself is caught earlier by the exact-name test.
     */
    private static boolean isHandwrittenAnswer(String labelName, String labelID) {
        return labelID.equals("hwanswer") &&
               (labelName.equals("choice_ans") ||
               labelName.equals("fill_ans") ||
               labelName.equals("choice_ans_blank") ||
               labelName.equals("fill_ans_blank"));
    }

    /**
     * Follows the same pattern for "other": eight box names fall under it, and "other" is both the
     * requested label and one of those names.
     */
    private static boolean isOtherLabel(String labelName, String labelID) {
        return labelID.equals("other") &&
               (labelName.equals("sub_title") ||
               labelName.equals("function") ||
               labelName.equals("statistics") ||
               labelName.equals("other_fig") ||
               labelName.equals("table") ||
               labelName.equals("table_title") ||
               labelName.equals("figure_title") ||
               labelName.equals("other"));
    }

    public static List<BoxInfoModel> filterByLabel(DetectionResultModel detectionModel, String label){
        if (detectionModel == null) {
            return null;
        }
        List<BoxInfoModel> allResults = detectionModel.getResults();
        List<BoxInfoModel> filteredResults = new ArrayList<>();
        // The tests are chained with else-if, so a box is added at most once even when it matches
        // several rules. For example, with label "other", a box named "other" is taken by the
        // exact-name branch.
        for(int i = 0; i < allResults.size(); i++){
            // 文本行
            if(label.equals("line") && (allResults.get(i).getLabelName().equals("printed") || allResults.get(i).getLabelName().equals("handwriting"))){
                filteredResults.add(allResults.get(i));
            }else if (allResults.get(i).getLabelName().equals(label)) {
                filteredResults.add(allResults.get(i));
            }else if (isHandwrittenAnswer(allResults.get(i).getLabelName(), label)) {
                // 手写作答
                filteredResults.add(allResults.get(i));
            }else if (isOtherLabel(allResults.get(i).getLabelName(), label)) {
                filteredResults.add(allResults.get(i));
            }
        }
        return filteredResults;
    }

    private static int leftYKey(BoxInfoModel box) {
        return box.getLeftY();
    }

    public static JSONArray buildLayoutJson(List<BoxInfoModel> linesOfTopic, List<BoxInfoModel> formulaBlocksOfTopic){
        
        if (linesOfTopic == null || formulaBlocksOfTopic == null) {
            return null;
        }

        // Sorts the caller's list in place, so linesOfTopic keeps this order after the call.
        Collections.sort(linesOfTopic, Comparator.comparingInt(DetectionFilter::leftYKey));

        JSONArray lines = new JSONArray();

        for(int i = 0; i < linesOfTopic.size(); i++){
            JSONObject line = new JSONObject();
            line.put("lineloc", linesOfTopic.get(i).generateCoordinates());

            // Only the exact name "printed" gives ishw false; "handwriting" and every other name
            // give true.
            if(linesOfTopic.get(i).getLabelName().equals("printed")){
                line.put("ishw", false);
            }
            else
            {
                line.put("ishw", true);
            }

            List<BoxInfoModel> formulaBlockOfLine = new ArrayList<>();
            // Each formula block is tested against each line. A block that overlaps two lines is
            // listed under both, and a block that overlaps no line is left out of the output.
            for(int j = 0; j < formulaBlocksOfTopic.size(); j++){

                boolean isOverLapping = BoxLayoutUtil.isOverlapping(linesOfTopic.get(i).getPts(), formulaBlocksOfTopic.get(j).getPts());

                if(isOverLapping)
                {
                    formulaBlockOfLine.add(formulaBlocksOfTopic.get(j));
                }
            }
            // 对属于该LINE所在的公式块按照x坐标排序
            Collections.sort(formulaBlockOfLine, Comparator.comparingInt(DetectionFilter::leftXKey));

            // Each entry carries the fixed blocktype "formula" and the block's coordinates, in the
            // left-to-right order just set.
            JSONArray formulas = new JSONArray();
            for(int k = 0; k < formulaBlockOfLine.size(); k++){
                JSONObject formula = new JSONObject();
                formula.put("blocktype", "formula");
                formula.put("blockloc", formulaBlockOfLine.get(k).generateCoordinates());
                formulas.add(formula);
            }
            line.put("blocks", formulas);
            lines.add(line);
        }

        return lines;
    }

    private static int leftXKey(BoxInfoModel box) {
        return box.getLeftX();
    }
}
