/*
 * Scores how blurry a page is from its detected text blocks. pageBlurScore asks cropTextRegions
 * for resized crops of blocks labelled printed or handwriting, passes them to averageBlurriness,
 * which averages ImageQualityDetection's value over the crops, and then frees the native memory of
 * every crop it received.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.blur;

import edu.zenveza.NNDetectionCore.AxsNNDetection.ImageQuality.ImageQualityDetection;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class BlurScorer {
    /**
     * Returns -1.0 for a null detection. Otherwise it returns the mean score, which is NaN when no
     * block qualifies because the mean of an empty list is 0.0/0.
     */
    public double pageBlurScore(DetectionResultModel detection) {
        if (detection == null) {
            return -1.0;
        } else {
            List<Mat> crops = this.cropTextRegions(detection);
            double blurScore = this.averageBlurriness(crops);
            // The crops are released only after scoring, because averageBlurriness reads their
            // pixels.
            for (Mat m : crops) {
                m.release();
            }
            return blurScore;
        }
    }

    /**
     * Returns new Mats that the caller must release. A null detection gives an empty list.
     */
    public List<Mat> cropTextRegions(DetectionResultModel detection) {
        List<Mat> crops = new ArrayList();
        if (detection == null) {
            return crops;
        } else {
            List<BoxInfoModel> blocks = detection.getResults();

            for(int i = 0; i < blocks.size(); ++i) {
                BoxInfoModel block = blocks.get(i);
                if (block.getLabelName().equals("printed") || block.getLabelName().equals("handwriting")) {
                    List<Point> region = block.getPts();
                    // Points 0 and 2 serve as top-left and bottom-right corners, truncated to int;
                    // e.g. (10.7, 20.2) and (110.9, 50.0) give Rect(10, 20, 100, 29). The rect
                    // must lie inside the original image.
                    Rect rect = new Rect((int)region.get(0).x, (int)region.get(0).y, (int)(region.get(2).x - region.get(0).x), (int)(region.get(2).y - region.get(0).y));
                    // This ROI shares pixels with the original image, so releasing crop below
                    // drops only this header, while final_crop holds its own resized copy.
                    Mat crop = new Mat(detection.getOriImage(), rect);
                    Mat final_crop = new Mat();
                    // Every crop is scaled to 200x60 with INTER_AREA, so all blocks are scored
                    // at the same size.
                    Imgproc.resize(crop, final_crop, new Size(200.0, 60.0), 0.0, 0.0, Imgproc.INTER_AREA);
                    crop.release();
                    crops.add(final_crop);
                }

                // The check runs after every block, whatever its label, and stops once 21 crops
                // exist, so at most 21 are scored.
                if (crops.size() > 20) {
                    break;
                }
            }

            return crops;
        }
    }

    private double mean(List<Double> values) {
        double sum = 0.0;

        for (Double d : values) {
            sum += d;
        }

        // An empty list yields 0.0/0.0, which is NaN.
        return sum / (double)values.size();
    }

    public double averageBlurriness(List<Mat> crops) {
        List<Double> blurScores = new ArrayList();

        for(int i = 0; i < crops.size(); ++i) {
            Mat image = crops.get(i);
            double blurryValue = ImageQualityDetection.getImageBlurryValueNoResize(image);
            blurScores.add(blurryValue);
        }

        double avgBlurScore = this.mean(blurScores);
        // The average is also printed to standard output on every call.
        System.out.println(avgBlurScore);
        return avgBlurScore;
    }
}
