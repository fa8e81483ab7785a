/*
 * Geometry and ordering helpers for detected boxes. Each box is a list of points in which index 0
 * and index 2 serve as the top-left and bottom-right corners, truncated to int. intersectionArea,
 * unionArea, boxArea, isOverlapping and iou compute overlap measures from those corners.
 * partitionBoxes and sortAndPartition sort boxes by getLeftY. When hasInconsistentSizes finds two
 * boxes that are far apart horizontally and differ in width, they move boxes that start in the
 * left third and end before two thirds of the image width ahead of the rest. boundingPolygon
 * builds the full-image outline as a JSON polygon.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.postprocess;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public class BoxLayoutUtil {
    public BoxLayoutUtil() {
    }

    // 检测box之间的布局是否需要调整，以左上角x为标准，靠左的排在列表前面
    public static void partitionBoxes(int imgWidth, List<BoxInfoModel> floatDtModels, List<BoxInfoModel> dtModels) {
        // With null or a single float box nothing changes, dtModels included.
        if (floatDtModels != null && floatDtModels.size() > 1) {
            Collections.sort(floatDtModels, Comparator.comparingInt((model) -> {
               return leftYSortKey(model);
            }));
            // dtModels is sorted by the same leftY key, independently of floatDtModels. The
            // partition below then pairs the two lists by index, so dtModels must be non-null and
            // at least as long as floatDtModels.
            Collections.sort(dtModels, Comparator.comparingInt((model) -> {
               return rowSortKey(model);
            }));
            // When widths look consistent, both lists are left in their sorted order.
            if (!hasInconsistentSizes(floatDtModels)) return ;
            double imgWidthOneThird = (double) imgWidth / 3.0;
            List<BoxInfoModel> columnOne = new ArrayList<BoxInfoModel>();
            List<BoxInfoModel> newDtModelsOne = new ArrayList<BoxInfoModel>();
            List<BoxInfoModel> otherColumns = new ArrayList<BoxInfoModel>();
            List<BoxInfoModel> newDtModels = new ArrayList<BoxInfoModel>();
            for (int i = 0; i < floatDtModels.size(); ++i) {
                // A box goes to column one when it starts left of a third of the image width and
                // ends left of two thirds; e.g. imgWidth 900 gives 300, so a box spanning x
                // 100..500 qualifies and one spanning 100..700 does not.
                if (((Point)((BoxInfoModel)floatDtModels.get(i)).getPts().get(0)).x < imgWidthOneThird && ((Point)((BoxInfoModel)floatDtModels.get(i)).getPts().get(2)).x < 2.0 * imgWidthOneThird) {
                    columnOne.add((BoxInfoModel)floatDtModels.get(i));
                    newDtModelsOne.add((BoxInfoModel)dtModels.get(i));
                }
                else {
                    otherColumns.add((BoxInfoModel)floatDtModels.get(i));
                    newDtModels.add((BoxInfoModel)dtModels.get(i));
                }
            }
            // Each group keeps its leftY order, and the dtModels entry at the same index moves
            // with each box. Both lists are refilled in place, so the caller sees the new order
            // through its own references.
            columnOne.addAll(otherColumns);
            newDtModelsOne.addAll(newDtModels);
            // The first column then goes ahead of the rest in the caller's lists.
            floatDtModels.clear();
            floatDtModels.addAll(columnOne);
            dtModels.clear();
            dtModels.addAll(newDtModelsOne);
        }

    }

    /**
     * Returns null for a null image. Otherwise it returns the corners [0,0], [W,0], [W,H], [0,H]
     * in that order, e.g. [[0,0],[640,0],[640,480],[0,480]] for a 640x480 image.
     */
    public static JSONArray boundingPolygon(Mat image) {
        if (image == null) {
            return null;
        } else {
            int imgWidth = image.width();
            int imgHeight = image.height();
            JSONArray boundingPolygon = new JSONArray();
            boundingPolygon.add(createCoordinate(0, 0));
            boundingPolygon.add(createCoordinate(imgWidth, 0));
            boundingPolygon.add(createCoordinate(imgWidth, imgHeight));
            boundingPolygon.add(createCoordinate(0, imgHeight));
            return boundingPolygon;
        }
    }

    private static JSONArray createCoordinate(int x, int y) {
        JSONArray poly = new JSONArray();
        poly.add(x);
        poly.add(y);
        return poly;
    }

    // 计算交集面积
    public static int intersectionArea(List<Point> pts1, List<Point> pts2) {
        // Corners are truncated to int before the arithmetic; e.g. boxes (0,0)-(10,10) and
        // (5,5)-(15,15) overlap in 5x5 = 25. Disjoint boxes give 0 because each negative side is
        // clamped.
        int x1 = (int)((Point)pts1.get(0)).x;
        int y1 = (int)((Point)pts1.get(0)).y;
        int w1 = (int)(((Point)pts1.get(2)).x - ((Point)pts1.get(0)).x);
        int h1 = (int)(((Point)pts1.get(2)).y - ((Point)pts1.get(0)).y);
        int x2 = (int)((Point)pts2.get(0)).x;
        int y2 = (int)((Point)pts2.get(0)).y;
        int w2 = (int)(((Point)pts2.get(2)).x - ((Point)pts2.get(0)).x);
        int h2 = (int)(((Point)pts2.get(2)).y - ((Point)pts2.get(0)).y);
        int x_intersect = Math.max(x1, x2);
        int y_intersect = Math.max(y1, y2);
        int w_intersect = Math.min(x1 + w1, x2 + w2) - x_intersect;
        int h_intersect = Math.min(y1 + h1, y2 + h2) - y_intersect;
        return Math.max(0, w_intersect) * Math.max(0, h_intersect);
    }

    // 计算两个box的合并的面积
    public static int unionArea(List<Point> rect1Pts, List<Point> rect2Pts) {
        int x1 = (int)((Point)rect1Pts.get(0)).x;
        int y1 = (int)((Point)rect1Pts.get(0)).y;
        int w1 = (int)(((Point)rect1Pts.get(2)).x - ((Point)rect1Pts.get(0)).x);
        int h1 = (int)(((Point)rect1Pts.get(2)).y - ((Point)rect1Pts.get(0)).y);
        int x2 = (int)((Point)rect2Pts.get(0)).x;
        int y2 = (int)((Point)rect2Pts.get(0)).y;
        int w2 = (int)(((Point)rect2Pts.get(2)).x - ((Point)rect2Pts.get(0)).x);
        int h2 = (int)(((Point)rect2Pts.get(2)).y - ((Point)rect2Pts.get(0)).y);
        int x_intersect = Math.max(x1, x2);
        int y_intersect = Math.max(y1, y2);
        int w_intersect = Math.min(x1 + w1, x2 + w2) - x_intersect;
        int h_intersect = Math.min(y1 + h1, y2 + h2) - y_intersect;
        // The result is both areas summed minus their overlap, so the example boxes give 100 + 100
        // - 25 = 175.
        return w1 * h1 + w2 * h2 - Math.max(0, w_intersect) * Math.max(0, h_intersect);
    }

    // 取box的面积
    public static int boxArea(List<Point> rectPts) {
        double x = ((Point)rectPts.get(0)).x;
        double y = ((Point)rectPts.get(0)).y;
        // Width and height come from truncated corner differences. A box whose point 2 lies left
        // of or above point 0 gives a non-positive side.
        int w = (int)(((Point)rectPts.get(2)).x - ((Point)rectPts.get(0)).x);
        int h = (int)(((Point)rectPts.get(2)).y - ((Point)rectPts.get(0)).y);
        return w * h;
    }

    // 交集面积占第二个box面积的比例是否超过0.7
    public static boolean isOverlapping(List<Point> pts1, List<Point> pts2) {
        // Only the second box's area is the divisor, so swapping the arguments changes the answer;
        // e.g. pts1 (0,0)-(10,10) and pts2 (2,2)-(8,8) give 36/36 = 1.0, true, while swapped they
        // give 36/100 = 0.36, false. A zero-area second box gives Infinity or NaN rather than an
        // exception.
        int area2 = boxArea(pts2);
        int overlap1 = intersectionArea(pts1, pts2);
        double over = (double)overlap1 / (double)area2;
        return over > 0.7;
    }

    /**
     * For each pair, w1 and w11 hold the left x and w2 and w22 hold the widths. It returns true
     * once a pair is apart by more than a third of their summed widths and their width ratio falls
     * outside 0.7..1.3; e.g. x=0 width 300 against x=400 width 150 gives 400 > 150 and a ratio of
     * 2.0, so true. Fewer than two boxes give false.
     */
    private static boolean hasInconsistentSizes(List<BoxInfoModel> boxInfoModels) {
        if (boxInfoModels != null && boxInfoModels.size() > 1) {
            for(int i = 0; i < boxInfoModels.size(); ++i) {
                int w1 = (int)((Point)((BoxInfoModel)boxInfoModels.get(i)).getPts().get(0)).x;
                int w2 = (int)((Point)((BoxInfoModel)boxInfoModels.get(i)).getPts().get(2)).x - w1;
                for(int j = i + 1; j < boxInfoModels.size(); ++j) {
                    int w11 = (int)((Point)((BoxInfoModel)boxInfoModels.get(j)).getPts().get(0)).x;
                    int w22 = (int)((Point)((BoxInfoModel)boxInfoModels.get(j)).getPts().get(2)).x - w11;
                    if ((double) Math.abs(w1 - w11) > (double) (w2 + w22) / 3.0) {
                        double ratio = (double) w2 / (double) w22;
                        if (ratio < 0.7 || ratio > 1.3) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * All three key methods return getLeftY, so every sort in this class orders by that value.
     */
    private static int leftYSortKey(BoxInfoModel boxInfoModel) {
        return  boxInfoModel.getLeftY();
    }

    private static int columnSortKey(BoxInfoModel boxInfoModel) {
        return  boxInfoModel.getLeftY();
    }

    private static int rowSortKey(BoxInfoModel model) {
        return model.getLeftY();
    }

    /**
     * Applies the same test as hasInconsistentSizes to the first box of each topic, taking
     * getLeftUpX as the left edge and the x of point 2 as the right edge. Every topic must have at
     * least one result box.
     */
    private static boolean hasInconsistentTopics(List<DetectionResultModel> topics) {
        if (topics != null && topics.size() > 1) {
            for(int i = 0; i < topics.size(); ++i) {
                int x = (int)((BoxInfoModel)((DetectionResultModel)topics.get(i)).getResults().get(0)).getLeftUpX();
                int y = (int)((Point)((BoxInfoModel)((DetectionResultModel)topics.get(i)).getResults().get(0)).getPts().get(2)).x;
                int temp = y - x;
                for(int j = i + 1; j < topics.size(); ++j) {
                    int x2 = (int)((BoxInfoModel)((DetectionResultModel)topics.get(j)).getResults().get(0)).getLeftUpX();
                    int y2 = (int)((Point)((BoxInfoModel)((DetectionResultModel)topics.get(j)).getResults().get(0)).getPts().get(2)).x;
                    int temp2 = y2 - x2;
                    if ((double)Math.abs(x - x2) > (double)(temp + temp2) / 3.0) {
                        double ratio = (double)temp / (double)temp2;
                        if (ratio < 0.7 || ratio > 1.3) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the very list it receives. For two or more topics it also evaluates
     * hasInconsistentTopics, which reads the first box of every topic.
     */
    public static List<DetectionResultModel> normalizeResults(List<DetectionResultModel> topics) {
        if (topics != null && topics.size() > 1 && !hasInconsistentTopics(topics)) {
        }

        return topics;
    }

    public static double iou(List<Point> rect1Pts, List<Point> rect2Pts) {
        int x1 = (int)((Point)rect1Pts.get(0)).x;
        int y1 = (int)((Point)rect1Pts.get(0)).y;
        int w1 = (int)(((Point)rect1Pts.get(2)).x - ((Point)rect1Pts.get(0)).x);
        int h1 = (int)(((Point)rect1Pts.get(2)).y - ((Point)rect1Pts.get(0)).y);
        int x2 = (int)((Point)rect2Pts.get(0)).x;
        int y2 = (int)((Point)rect2Pts.get(0)).y;
        int w2 = (int)(((Point)rect2Pts.get(2)).x - ((Point)rect2Pts.get(0)).x);
        int h2 = (int)(((Point)rect2Pts.get(2)).y - ((Point)rect2Pts.get(0)).y);
        int x_intersect = Math.max(x1, x2);
        int y_intersect = Math.max(y1, y2);
        int w_intersect = Math.min(x1 + w1, x2 + w2) - x_intersect;
        int h_intersect = Math.min(y1 + h1, y2 + h2) - y_intersect;
        int area_I = Math.max(0, w_intersect) * Math.max(0, h_intersect);
        int area_R1 = w1 * h1;
        int area_R2 = w2 * h2;
        // Intersection over union from truncated corners. The earlier example boxes give 25/175 ≈
        // 0.143, and two disjoint zero-area boxes give 0/0 = NaN.
        return (double)area_I / (double)(area_R1 + area_R2 - area_I);
    }

    /**
     * Sorts the given list in place by leftY whenever it has two or more boxes. When widths look
     * consistent that same list is returned; otherwise a new list is returned with column-one
     * boxes first and the rest after, each group in leftY order. Null or single-box input is
     * returned untouched.
     */
    public static List<BoxInfoModel> sortAndPartition(int imgWidth, List<BoxInfoModel> boxInfoModels) {
        if (boxInfoModels != null && boxInfoModels.size() > 1) {
            Collections.sort(boxInfoModels, Comparator.comparingInt((model) -> {
                return columnSortKey(model);
            }));
            if (!hasInconsistentSizes(boxInfoModels)) {
                return boxInfoModels;
            } else {
                // Uses the same column rule as partitionBoxes: start left of imgWidth/3 and end
                // left of 2*imgWidth/3.
                double imgWidthOneThird = (double)imgWidth / (double)3.0F;
                List<BoxInfoModel> columnOne = new ArrayList();
                List<BoxInfoModel> newDtModelsOne = new ArrayList();
                List<BoxInfoModel> otherColumns = new ArrayList();
                List<BoxInfoModel> newDtModels = new ArrayList();

                for(int i = 0; i < boxInfoModels.size(); ++i) {
                    if (((Point)((BoxInfoModel)boxInfoModels.get(i)).getPts().get(0)).x < imgWidthOneThird && ((Point)((BoxInfoModel)boxInfoModels.get(i)).getPts().get(2)).x < (double)2.0F * imgWidthOneThird) {
                        columnOne.add((BoxInfoModel)boxInfoModels.get(i));
                    } else {
                        otherColumns.add((BoxInfoModel)boxInfoModels.get(i));
                    }
                }

                columnOne.addAll(otherColumns);
                return columnOne;
            }
        } else {
            return boxInfoModels;
        }
    }
}
