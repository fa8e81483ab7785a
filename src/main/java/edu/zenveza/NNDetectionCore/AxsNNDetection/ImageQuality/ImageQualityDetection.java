/*
 * Scores image sharpness as the mean Sobel gradient magnitude of the grayscale image; higher means
 * sharper, and -1 marks input that cannot be scored. One variant scores a 512x512 rescale and
 * another the native size. Two more average random 128x128 patches, taken from the whole image or
 * only from patches lying inside a four-point quadrilateral, and skip patches scoring under 15.
 * isImageBlurry compares the rescaled score with a caller's threshold. main draws a sample
 * quadrilateral on an image and times the quadrilateral sampling.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.ImageQuality;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * 图片清晰度检测
 */
public class ImageQualityDetection {

    /**
     * 传统方式判断图片清晰度（梯度幅值的均值）
     *
     * @return -1 表示图片空
     */
    public static double getImageBlurryValue(Mat image) {
        // A null or empty image maps to -1.
        if (image == null || image.empty()) {
            return -1;
        }
        Mat resizer = new Mat();
        Size size = new Size(512, 512);
        // The aspect ratio is not kept. INTER_AREA averages pixels when shrinking, and scores from
        // differently sized inputs share one scale.
        Imgproc.resize(image, resizer, size, 0, 0, Imgproc.INTER_AREA);
        // The same measure as at native size, on the scaled copy.
        double value = getImageBlurryValueNoResize(resizer);
        // Native memory is freed explicitly, not left to garbage collection.
        resizer.release();
        return value;
    }

    public static double getImageBlurryValueNoResize(Mat image) {
        if (image == null || image.empty() || image.width() == 0 || image.height() == 0) {
            return -1;
        }
        Mat g = new Mat();
        // Expects a three-channel BGR Mat.
        Imgproc.cvtColor(image, g, Imgproc.COLOR_BGR2GRAY);
        Mat grad_x = new Mat();
        // First x-derivative with the default 3x3 kernel; CV_64F keeps negative slopes.
        Imgproc.Sobel(g, grad_x, CvType.CV_64F, 1, 0);
        Mat grad_y = new Mat();
        Imgproc.Sobel(g, grad_y, CvType.CV_64F, 0, 1);
        Mat a = new Mat();
        Mat b = new Mat();
        // Per pixel this computes sqrt(gx*gx + gy*gy); for gx=3 and gy=4 the magnitude is 5.
        Core.multiply(grad_x, grad_x, a);
        Core.multiply(grad_y, grad_y, b);
        Mat c = new Mat();
        Core.add(a, b, c);
        Core.sqrt(c, c);
        // Only channel 0 exists after the grayscale conversion.
        Scalar gg = Core.mean(c);
        g.release();
        grad_x.release();
        grad_y.release();
        a.release();
        b.release();
        c.release();
        return gg.val[0];
    }

    /**
     * 随机取若干分辨率为128的图片，判断这些图的清晰度，取平均数
     */
    public static double getImageBlurryValueRandomSample(Mat image) {
        if (image == null) {
            return -1;
        }
        // Smaller images fall through to the whole-image score.
        if (image.rows() >= 128 && image.cols() >= 128) {
            double totalScore = 0.0;
            int calculateCount = 0;
            for (int i = 0; i < 16; i++) {
                // With 600 columns, x ranges from 0 to 471, so the patch ends by column 599.
                int x = (int) (Math.random() * (image.cols() - 128));
                int y = (int) (Math.random() * (image.rows() - 128));
                if (x < 0 || y < 0 || x + 128 > image.width() || y + 128 > image.height()) {
                    continue;
                }
                Rect rect = new Rect(x, y, 128, 128);
                // This Mat is a view that shares the image's pixels.
                double blurryValue = getImageBlurryValueNoResize(new Mat(image, rect));
                if (blurryValue < 15) {//低质量直接跳过
                    continue;
                }
                System.out.println(blurryValue);
                calculateCount += 1;
                totalScore += blurryValue;
            }
            // If all 16 draws are rejected the result is -1, not the whole-image score.
            if (calculateCount == 0) {
                return -1;
            }
            return totalScore / calculateCount;
        }
        return getImageBlurryValueNoResize(image);
    }

    /**
     * 在四边形区域内随机取若干分辨率为128的图片，判断这些图的清晰度，取平均数
     */
    public static double getOriImageBlurryValueRandomSample(Mat image, List<Point> point) {
        if (image == null || image.empty() || image.height() == 0 || image.width() == 0 || point == null || point.size() == 0) {
            return -1;
        }
        //获取四边形顶点的坐标范围
        int left = (int) point.get(0).x;
        // The bounding box of the vertices; the casts truncate toward zero.
        int top = (int) point.get(0).y;
        int right = (int) point.get(0).x;
        int bottom = (int) point.get(0).y;
        for (int i = 0; i < point.size(); i++) {
            Point temp = point.get(i);
            if (left > temp.x) {
                left = (int) temp.x;
            }
            if (right < temp.x) {
                right = (int) temp.x;
            }
            if (top > temp.y) {
                top = (int) temp.y;
            }
            if (bottom < temp.y) {
                bottom = (int) temp.y;
            }
        }
        //用顶点位置计算最小外接矩形
        int innerWidth = right - left;
        int innerHeight = bottom - top;
        // The size check is made on the image, not on the bounding box.
        if (image.rows() >= 128 && image.cols() >= 128) {
            double totalScore = 0.0;
            int calculateCount = 0;
            // Up to 30 draws, of which at most 16 are counted.
            for (int i = 0; i < 30; i++) {
                // For main's points the box is x 50 to 1200 and y 100 to 1000, so x falls in [50,
                // 1072) and y in [100, 872).
                int x = (int) (Math.random() * (innerWidth - 128)) + left;
                int y = (int) (Math.random() * (innerHeight - 128)) + top;
                // All four corners must lie inside the quadrilateral, and the patch must lie
                // inside the image.
                if (!isPointInQuadrilateral(point, x, y, 128, 128) || x < 0 || y < 0
                        || x + 128 > image.width() || y + 128 > image.height()) {
                    //分辨率128的点是否都在四边形内
                    continue;
                }
                Rect rect = new Rect(x, y, 128, 128);
                double blurryValue = getImageBlurryValueNoResize(new Mat(image, rect));
                if (blurryValue < 15) {//低质量直接跳过
                    continue;
                }
                // Checked only after a patch passes every filter, so the 17th good patch ends the
                // loop without being counted.
                if (calculateCount >= 16) {
                    break;
                }
                calculateCount += 1;
                totalScore += blurryValue;
            }
            if (calculateCount == 0) {
                return -1;
            }
            return totalScore / calculateCount;
        }
        return getImageBlurryValueNoResize(image);
    }

    /**
     * 根据标准判断图片是否模糊
     *
     * @param limitValue 极限值，像素模糊判断值小于该值则视为模糊
     * @return true 表示模糊 false 表示清晰
     */
    public static boolean isImageBlurry(Mat image, int limitValue) {
        // -1 is below any positive threshold, so empty images count as blurry.
        return getImageBlurryValue(image) < limitValue;
    }

    /**
     * 判断矩形每个点是否都在四边形内
     *
     * @param axis   四个顶点坐标
     * @param width  矩形宽
     * @param height 矩形长
     */
    private static boolean isPointInQuadrilateral(List<Point> axis, int startX, int startY, int width, int height) {
        // For a convex quadrilateral, four corners inside means the whole rectangle is inside.
        if (isPointInQuadrilateral(axis, startX, startY)) {
            if (isPointInQuadrilateral(axis, startX + width, startY)) {
                if (isPointInQuadrilateral(axis, startX + width, startY + height)) {
                    if (isPointInQuadrilateral(axis, startX, startY + height)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断点是否在四边形内
     */
    private static boolean isPointInQuadrilateral(List<Point> axis, double px, double py) {
        // Uses only the first four points, taken in list order as consecutive vertices; fewer than
        // four throws.
        double ax = axis.get(0).x;
        double ay = axis.get(0).y;
        double bx = axis.get(1).x;
        double by = axis.get(1).y;
        double cx = axis.get(2).x;
        double cy = axis.get(2).y;
        double dx = axis.get(3).x;
        double dy = axis.get(3).y;
        // Each value is a cross product whose sign shows which side of an edge the point lies on.
        // All the same sign means inside for either winding, and zero (on an edge) counts as
        // inside. For the square (0,0),(10,0),(10,10),(0,10) and point (5,5), all four values are
        // 50.
        double sideAB = (bx - ax) * (py - ay) - (by - ay) * (px - ax);
        double sideBC = (cx - bx) * (py - by) - (cy - by) * (px - bx);
        double sideCD = (dx - cx) * (py - cy) - (dy - cy) * (px - cx);
        double sideDA = (ax - dx) * (py - dy) - (ay - dy) * (px - dx);
        return ((sideAB >= 0 && sideBC >= 0 && sideCD >= 0 && sideDA >= 0) ||
                (sideAB <= 0 && sideBC <= 0 && sideCD <= 0 && sideDA <= 0));
    }
    public static void main(String[] args) {
        // The OpenCV native library must be loaded before any Mat is created.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        Mat image = Imgcodecs.imread("D:\\AXS-DOCUMENT-BODER\\AxsDetection\\NNDetection\\src\\main\\java\\edu\\zenveza\\NNDetectionCore\\AxsNNDetection\\ImageQuality\\1.jpg");

        Point a = new Point(100, 100);
        Point b = new Point(1200, 100);
        Point c = new Point(1100, 1000);
        Point d = new Point(50, 800);

        List<Point> point = new ArrayList<>();
        point.add(a);
        point.add(b);
        point.add(c);
        point.add(d);

        Scalar color=new Scalar(128,128,128);
        MatOfPoint mat=new MatOfPoint(point.toArray(new Point[0]));
        // The outline is drawn into the same image that is scored afterwards.
        Imgproc.polylines(image,Arrays.asList(mat),true,color,1);

        Imgcodecs.imwrite("D:\\AXS-DOCUMENT-BODER\\AxsDetection\\NNDetection\\src\\main\\java\\edu\\zenveza\\NNDetectionCore\\AxsNNDetection\\ImageQuality\\" + "concat" + ".jpg", image);

        long start = System.nanoTime();
        double res = ImageQualityDetection.getOriImageBlurryValueRandomSample(image,point);
        System.out.println(res);
        long end=System.nanoTime();
        // Nanoseconds converted to milliseconds.
        long elapsed =(end-start)/1000000;
        System.out.println(elapsed);
    }

}
