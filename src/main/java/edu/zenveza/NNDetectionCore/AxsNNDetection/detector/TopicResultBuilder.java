/*
 * Turns topic detections into a JSON page layout. buildPageRegions walks the stored results in
 * list order. For each result it adds one topictext object from buildTopicRegion, followed by that
 * result's geometry regions as separate entries in the same page array. Each topic object carries
 * the result's pageloc, its line and formula blocks laid out by DetectionFilter.buildLayoutJson,
 * and optional hwanswer and othercontent arrays. The hwanswer, other and geometry lists are
 * filtered by label through DetectionFilter and sorted ascending by getLeftY before their
 * coordinates are written.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.detector;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import edu.zenveza.NNDetectionCore.AxsNNDetection.perspective.DetectionFilter;

public class TopicResultBuilder {
    /**
     * Holds the reference passed to the constructor. buildPageRegions reads it at call time, so
     * later changes to the list show up in the output.
     */
    private List<DetectionResultModel> results;

    public TopicResultBuilder(List<DetectionResultModel> results) {
        this.results = results;
    }

    /**
     * All three sort keys return getLeftY, so answers, other blocks and geometry blocks are
     * ordered the same way.
     */
    private static int answerSortKey(BoxInfoModel model) {
        return model.getLeftY();
    }

    private static int otherSortKey(BoxInfoModel model) {
        return model.getLeftY();
    }

    private static int geometrySortKey(BoxInfoModel model) {
        return model.getLeftY();
    }

    /**
     * Returns an empty array when there is no geometry block. Otherwise it returns one object per
     * block in leftY order, each with an empty geometryfigure object.
     */
    private JSONArray buildGeometryRegions(DetectionResultModel result) {
        List<BoxInfoModel> geometryBlocks = DetectionFilter.filterByLabel(result, "geometry");
        JSONArray geometryRegions = new JSONArray();
        if (geometryBlocks.size() == 0) {
            return geometryRegions;
        } else {
            // Collections.sort is stable, so blocks with equal leftY keep the order filterByLabel
            // gave them.
            Collections.sort(geometryBlocks, Comparator.comparingInt((model) -> {
               return geometrySortKey(model);
            }));

            for(int i = 0; i < geometryBlocks.size(); ++i) {
                JSONObject geometryRegion = new JSONObject();
                geometryRegion.put("regionloc", geometryBlocks.get(i).generateCoordinates());
                geometryRegion.put("regiontype", "geometry");
                JSONObject geometryFigure = new JSONObject();
                geometryRegion.put("geometryfigure", geometryFigure);
                geometryRegions.add(geometryRegion);
            }

            return geometryRegions;
        }
    }

    private JSONArray buildOtherRegions(DetectionResultModel result) {
        List<BoxInfoModel> otherBlocks = DetectionFilter.filterByLabel(result, "other");
        JSONArray otherRegions = new JSONArray();
        if (otherBlocks.size() == 0) {
            return otherRegions;
        } else {
            Collections.sort(otherBlocks, Comparator.comparingInt((model) -> {
                return otherSortKey(model);
            }));

            for(int i = 0; i < otherBlocks.size(); ++i) {
                JSONObject otherRegion = new JSONObject();
                otherRegion.put("otherloc", otherBlocks.get(i).generateCoordinates());
                otherRegion.put("inline", false);
                // Every other block starts as other::default and switches to other::name only when
                // its label is figure_title; inline is always false.
                otherRegion.put("othername", "other::default");
                if (otherBlocks.get(i).getLabelName().equals("figure_title")) {
                    otherRegion.put("othername", "other::name");
                }

                otherRegions.add(otherRegion);
            }

            return otherRegions;
        }
    }

    /**
     * Each hwanswer entry holds only the block's coordinates under answerloc, in leftY order.
     */
    private JSONArray buildHandwritingAnswers(DetectionResultModel result) {
        List<BoxInfoModel> answerBlocks = DetectionFilter.filterByLabel(result, "hwanswer");
        JSONArray handwritingAnswers = new JSONArray();
        if (answerBlocks.size() == 0) {
            return handwritingAnswers;
        } else {
            Collections.sort(answerBlocks, Comparator.comparingInt((model) -> {
                return answerSortKey(model);
            }));

            for(int i = 0; i < answerBlocks.size(); ++i) {
                JSONObject hwanswer = new JSONObject();
                hwanswer.put("answerloc", answerBlocks.get(i).generateCoordinates());
                handwritingAnswers.add(hwanswer);
            }

            return handwritingAnswers;
        }
    }

    public JSONArray buildPageRegions() {
        JSONArray pageRegions = new JSONArray();

        for(int i = 0; i < this.results.size(); ++i) {
            // For a page of two results with one geometry block each, the output is [topic0,
            // geometry0, topic1, geometry1].
            pageRegions.add(this.buildTopicRegion(this.results.get(i)));
            JSONArray geometryRegions = this.buildGeometryRegions(this.results.get(i));
            if (geometryRegions.size() > 0) {
                pageRegions.addAll(geometryRegions);
            }
        }

        return pageRegions;
    }

    public JSONObject buildTopicRegion(DetectionResultModel result) {
        JSONObject topicJson = new JSONObject();
        // pageloc must already be present in the result's JSON; its array is reused as this
        // topic's regionloc.
        topicJson.put("regionloc", result.getResultJson().getJSONArray("pageloc"));
        topicJson.put("regiontype", "topictext");
        topicJson.put("lines", DetectionFilter.buildLayoutJson(DetectionFilter.filterByLabel(result, "line"), DetectionFilter.filterByLabel(result, "formula")));
        JSONArray hwanswers = this.buildHandwritingAnswers(result);
        // The hwanswer and othercontent keys are added only when non-empty, so consumers must
        // handle their absence.
        if (hwanswers.size() > 0) {
            topicJson.put("hwanswer", hwanswers);
        }

        JSONArray otherRegions = this.buildOtherRegions(result);
        if (otherRegions.size() > 0) {
            topicJson.put("othercontent", otherRegions);
        }

        return topicJson;
    }
}
