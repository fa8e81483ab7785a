package edu.zenveza.NNDetectionCore.AxsNNDetection.decoder;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionLabel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * Decodes the text-area (page) model's output: one row per candidate, cx, cy, w, h, the
 * objectness, then the area's four corners x1, y1 ... x4, y4 clockwise from the top-left, all in
 * the letterboxed input's pixels. The score is the objectness; the boxes are the corner
 * quadrilaterals, unlabelled, with the thresholds of LabelPostProcessor.
 */
public class ObjectnessPostProcessor extends LabelPostProcessor {

    public ObjectnessPostProcessor(double confThreshold, double iouThreshold, double scoreThreshold) {
        super(confThreshold, iouThreshold, scoreThreshold);
    }

    @Override
    public DetectionResultModel decodeDetections(Mat sourceImage, float[][] output, int[] neiWH) {
        return decode(sourceImage, output, neiWH, false, DetectionLabel.PageMode);
    }

    @Override
    protected int bestClass(float[] row) {
        return -1;
    }

    @Override
    protected List<Point> corners(float[] row, Mat sourceImage, int[] neiWH) {
        List<Point> pts = new ArrayList<>();
        for (int i = 5; i + 1 < row.length && pts.size() < 4; i += 2) {
            pts.add(toSource(row[i], row[i + 1], sourceImage, neiWH));
        }
        return pts;
    }
}
