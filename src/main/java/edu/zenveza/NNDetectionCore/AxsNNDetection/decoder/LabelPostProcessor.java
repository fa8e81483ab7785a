package edu.zenveza.NNDetectionCore.AxsNNDetection.decoder;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionLabel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.perspective.NonMaxSuppression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * Decodes a detection model's output: one row per candidate, cx, cy, w, h in the letterboxed
 * input's pixels, the objectness, then one score per class (DetectionLabel.FullLabel order). A
 * row is kept when its objectness reaches confThreshold and its score (objectness times the best
 * class score) reaches scoreThreshold; boxes of one label overlapping by iouThreshold or more
 * keep only the best (NonMaxSuppression). neiWH is {newh, neww, top, left} of the letterbox: the
 * points are mapped back onto sourceImage.
 */
public class LabelPostProcessor {
    protected final double confThreshold;
    protected final double iouThreshold;
    protected final double scoreThreshold;

    public LabelPostProcessor(double confThreshold, double iouThreshold, double scoreThreshold) {
        this.confThreshold = confThreshold;
        this.iouThreshold = iouThreshold;
        this.scoreThreshold = scoreThreshold;
    }

    /** Boxes of the full model, labelled with their best class. */
    public DetectionResultModel decodeLabelledDetections(Mat sourceImage, float[][] output, int[] neiWH) {
        return decode(sourceImage, output, neiWH, true, DetectionLabel.FullModel);
    }

    /** Boxes without a label (label -1), e.g. the topic model's. */
    public DetectionResultModel decodeDetections(Mat sourceImage, float[][] output, int[] neiWH) {
        return decode(sourceImage, output, neiWH, false, DetectionLabel.TopicModel);
    }

    protected DetectionResultModel decode(Mat sourceImage, float[][] output, int[] neiWH, boolean labelled, String modelType) {
        Map<Integer, List<BoxInfoModel>> byLabel = new TreeMap<>();
        for (float[] row : output) {
            int best = bestClass(row);
            double score = best < 0 ? row[4] : row[4] * row[5 + best];
            if (row[4] < confThreshold || score < scoreThreshold) {
                continue;
            }
            int label = labelled ? best : -1;
            BoxInfoModel box = new BoxInfoModel(corners(row, sourceImage, neiWH), (float) score, modelType, label);
            byLabel.computeIfAbsent(label, k -> new ArrayList<>()).add(box);
        }
        List<BoxInfoModel> boxes = new ArrayList<>();
        for (List<BoxInfoModel> group : byLabel.values()) {
            new NonMaxSuppression((float) iouThreshold).suppressByBoxes(group, sourceImage.cols(), sourceImage.rows());
            boxes.addAll(group);
        }
        return new DetectionResultModel(boxes, sourceImage);
    }

    /** Index of the highest class score, -1 when the row has none. */
    protected int bestClass(float[] row) {
        int best = -1;
        for (int c = 5; c < row.length; c++) {
            if (best < 0 || row[c] > row[5 + best]) {
                best = c - 5;
            }
        }
        return best;
    }

    /** The box's corners clockwise from the top-left, on the source image. */
    protected List<Point> corners(float[] row, Mat sourceImage, int[] neiWH) {
        double x0 = row[0] - row[2] / 2, y0 = row[1] - row[3] / 2, x1 = row[0] + row[2] / 2, y1 = row[1] + row[3] / 2;
        return new ArrayList<>(Arrays.asList(toSource(x0, y0, sourceImage, neiWH), toSource(x1, y0, sourceImage, neiWH),
                toSource(x1, y1, sourceImage, neiWH), toSource(x0, y1, sourceImage, neiWH)));
    }

    protected static Point toSource(double x, double y, Mat sourceImage, int[] neiWH) {
        return new Point((x - neiWH[3]) * sourceImage.cols() / neiWH[1], (y - neiWH[2]) * sourceImage.rows() / neiWH[0]);
    }
}
