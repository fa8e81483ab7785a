/*
 * Shared label tables and model-type names for detection results; a label number is a position in
 * FullLabel, e.g. 0 is "other" and 5 is "table".
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DetectionLabel {

    public static final List<String> TextAreaPolygonLabel = new ArrayList<String>(Arrays.asList("other", "textarea"));
    public static final List<String> TopicLabel = new ArrayList<String>(Arrays.asList("other", "topic"));
    public static String FullModel="full";
    public static String TopicModel="topic";
    public static String PageMode="page";
    /**
     * BoxInfoModel.getLabelName looks labels up here by position, so inserting or reordering
     * entries changes the meaning of every stored label number.
     */
    public static final List<String> FullLabel=new ArrayList<String>(Arrays.asList("other", "geometry", "function",
            "statistics", "other_fig", "table","table_title","figure_title","choice_ans",
            "fill_ans","choice_ans_blank","fill_ans_blank", "sub_title", "formula","printed","handwriting"));

}
