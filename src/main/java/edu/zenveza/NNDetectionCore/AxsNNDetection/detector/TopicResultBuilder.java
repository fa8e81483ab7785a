package edu.zenveza.NNDetectionCore.AxsNNDetection.detector;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;

import f.a.a.e_2;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import edu.zenveza.NNDetectionCore.AxsNNDetection.util.DetectionFilter;

/**
 * Builds per-page region entries from detection results. The key strings used here form the output
 * format.
 */
public class TopicResultBuilder {
    private List<DetectionResultModel> results;

    public TopicResultBuilder(List<DetectionResultModel> results) {
        // Keeps the caller's list reference, and buildPageRegions reads it when called.
        this.results = results;
    }

    private static int answerSortKey(BoxInfoModel model) {
        return model.getLeftY();
    }

    private static int otherSortKey(BoxInfoModel model) {
        return model.getLeftY();
    }

    private static int geometrySortKey(BoxInfoModel model) {
        return model.getLeftY();
    }

    private f.a.a.b buildGeometryRegions(DetectionResultModel result) {
        List<BoxInfoModel> geometryBlocks = DetectionFilter.filterByLabel(result, "geometry");
        f.a.a.b geometryRegions = new f.a.a.b();
        // An empty filter result returns an empty container, never null, so callers can test
        // size() > 0.
        if (geometryBlocks.size() == 0) {
            return geometryRegions;
        } else {
            // Regions are emitted in getLeftY order.
            Collections.sort(geometryBlocks, Comparator.comparingInt((model) -> {
               return geometrySortKey(model);
            }));

            for(int i = 0; i < geometryBlocks.size(); ++i) {
                e_2 geometryRegion = new e_2();
                geometryRegion.put("regionloc", ((BoxInfoModel)geometryBlocks.get(i)).generateCoordinates());
                geometryRegion.put("regiontype", "geometry");
                e_2 geometryFigure = new e_2();
                // Every geometry region carries an empty "geometryfigure" entry.
                geometryRegion.put("geometryfigure", geometryFigure);
                geometryRegions.add(geometryRegion);
            }

            return geometryRegions;
        }
    }

    private f.a.a.b buildOtherRegions(DetectionResultModel result) {
        List<BoxInfoModel> otherBlocks = DetectionFilter.filterByLabel(result, "other");
        f.a.a.b otherRegions = new f.a.a.b();
        if (otherBlocks.size() == 0) {
            return otherRegions;
        } else {
            Collections.sort(otherBlocks, Comparator.comparingInt((model) -> {
                return otherSortKey(model);
            }));

            for(int i = 0; i < otherBlocks.size(); ++i) {
                e_2 otherRegion = new e_2();
                otherRegion.put("otherloc", ((BoxInfoModel)otherBlocks.get(i)).generateCoordinates());
                otherRegion.put("inline", false);
                // The default is "other::default" and not inline. A block labelled "figure_title"
                // overrides the name with "other::name".
                otherRegion.put("othername", "other::default");
                if (((BoxInfoModel)otherBlocks.get(i)).getLabelName().equals("figure_title")) {
                    otherRegion.put("othername", "other::name");
                }

                otherRegions.add(otherRegion);
            }

            return otherRegions;
        }
    }

    private f.a.a.b buildHandwritingAnswers(DetectionResultModel result) {
        List<BoxInfoModel> answerBlocks = DetectionFilter.filterByLabel(result, "hwanswer");
        f.a.a.b handwritingAnswers = new f.a.a.b();
        if (answerBlocks.size() == 0) {
            return handwritingAnswers;
        } else {
            Collections.sort(answerBlocks, Comparator.comparingInt((model) -> {
                return answerSortKey(model);
            }));

            for(int i = 0; i < answerBlocks.size(); ++i) {
                e_2 hwanswer = new e_2();
                hwanswer.put("answerloc", ((BoxInfoModel)answerBlocks.get(i)).generateCoordinates());
                handwritingAnswers.add(hwanswer);
            }

            return handwritingAnswers;
        }
    }

    public f.a.a.b buildPageRegions() {
        f.a.a.b pageRegions = new f.a.a.b();

        for(int i = 0; i < this.results.size(); ++i) {
            // For each result, its topic region comes first, followed by that result's geometry
            // regions, so geometry always follows its own topic.
            pageRegions.add(this.buildTopicRegion((DetectionResultModel)this.results.get(i)));
            f.a.a.b geometryRegions = this.buildGeometryRegions((DetectionResultModel)this.results.get(i));
            if (geometryRegions.size() > 0) {
                pageRegions.addAll(geometryRegions);
            }
        }

        return pageRegions;
    }

    public e_2 buildTopicRegion(DetectionResultModel result) {
        e_2 topicJson = new e_2();
        // The topic location is taken from the result's "pageloc" entry.
        topicJson.put("regionloc", result.getResultJson().r("pageloc"));
        topicJson.put("regiontype", "topictext");
        topicJson.put("lines", DetectionFilter.buildLayoutJson(DetectionFilter.filterByLabel(result, "line"), DetectionFilter.filterByLabel(result, "formula")));
        f.a.a.b hwanswers = this.buildHandwritingAnswers(result);
        // "hwanswer" and "othercontent" are set only when non-empty, while "lines" is always
        // present.
        if (hwanswers.size() > 0) {
            topicJson.put("hwanswer", hwanswers);
        }

        f.a.a.b otherRegions = this.buildOtherRegions(result);
        if (otherRegions.size() > 0) {
            topicJson.put("othercontent", otherRegions);
        }

        return topicJson;
    }
}
