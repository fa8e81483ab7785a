/*
 * Measures overlap between two shapes as intersection over union. One method rasterises polygons
 * into image-sized masks; the other uses axis-aligned boxes taken from two corner points. The mask
 * method handles any polygon, but each call costs work proportional to the image area, and
 * NonMaxSuppression calls it for every pair it compares.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.perspective;

import java.util.Arrays;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class IoUCalculator {

    public float maskIoU(List<Point> pts1, List<Point> pts2, int img_width, int img_height){

        // The masks are img_height rows by img_width columns. Any part of a polygon outside them
        // is clipped, so it counts toward neither the areas nor the overlap.
        Mat mask1 = Mat.zeros(img_height, img_width, CvType.CV_8UC1);  // 高度x宽度，单通道8位
        Mat mask2 = Mat.zeros(img_height, img_width, CvType.CV_8UC1);
        Mat intersection = new Mat();

        MatOfPoint[] contours1 = { new MatOfPoint(pts1.toArray(new Point[0])) };
        MatOfPoint[] contours2 = { new MatOfPoint(pts2.toArray(new Point[0])) };

        // 填充多边形到mask中
        Imgproc.fillPoly(mask1, Arrays.asList(contours1), new Scalar(1));
        Imgproc.fillPoly(mask2, Arrays.asList(contours2), new Scalar(1));

        // 计算交集（bitwise AND）
        Core.bitwise_and(mask1, mask2, intersection);

        // 统计每个 mask 的面积
        int mask1_area = Core.countNonZero(mask1);
        int mask2_area = Core.countNonZero(mask2);
        int intersection_area = Core.countNonZero(intersection);

        // 释放本地内存
        mask1.release();
        mask2.release();
        intersection.release();
        contours1[0].release();
        contours2[0].release();

        // The ratio comes from pixel counts: areas of 100 and 100 overlapping on 50 give 50 / 150
        // ≈ 0.333. If neither polygon fills any pixel, this is 0f / 0, which is NaN.
        float iou = (float) intersection_area / (mask1_area + mask2_area - intersection_area);

        return iou;
    }

    public float boxIoU(List<Point> pts1, List<Point> pts2){
        
        // Left, top, width and height of the first box (from corner points 0 and 2)
        int x1_box1 = (int)pts1.get(0).x;
        int y1_box1 = (int)pts1.get(0).y;

        int w_box1  = (int)(pts1.get(2).x - pts1.get(0).x);
        int h_box1 = (int)(pts1.get(2).y - pts1.get(0).y);

        // Left, top, width and height of the second box
        int x1_box2 = (int)pts2.get(0).x;
        int y1_box2 = (int)pts2.get(0).y;

        int w_box2  = (int)(pts2.get(2).x - pts2.get(0).x);
        int h_box2 = (int)(pts2.get(2).y - pts2.get(0).y);

        int intersection_x1 = Math.max(x1_box1, x1_box2);
        int intersection_y1 = Math.max(y1_box1, y1_box2);
        int intersection_x2 = Math.min(x1_box1 + w_box1, x1_box2 + w_box2);
        int intersection_y2 = Math.min(y1_box1 + h_box1, y1_box2 + h_box2);

        // Negative spans are clamped to 0, so disjoint boxes score 0. For example, (0,0)-(10,10)
        // against (5,5)-(15,15) gives 25 / (100 + 100 - 25) ≈ 0.143.
        int intersection_area =  Math.max(0, intersection_x2 - intersection_x1) * Math.max(0, intersection_y2 - intersection_y1);

        int box1_area = w_box1 * h_box1;
        int box2_area = w_box2 * h_box2;

        return (float) intersection_area / (box1_area + box2_area - intersection_area);
    }
}
