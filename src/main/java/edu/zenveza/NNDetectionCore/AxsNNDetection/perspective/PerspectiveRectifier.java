package edu.zenveza.NNDetectionCore.AxsNNDetection.perspective;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;

import java.util.Arrays;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

/**
 * 透视矫正
 */
public class PerspectiveRectifier {

    /**
     * 最大高
     */
    private int maxHeight(List<Point> pts) {
        //计算两组对边中的较长对边
        double en1 = Math.sqrt(Math.pow(pts.get(0).x-pts.get(3).x, 2)+Math.pow(pts.get(0).y-pts.get(3).y, 2));  // 左边
        double en2 = Math.sqrt(Math.pow(pts.get(1).x-pts.get(2).x, 2)+Math.pow(pts.get(1).y-pts.get(2).y, 2));  // 右边
        if(en1>en2){ // 左边
            return (int)en1;
        }
        else{
            return (int)en2;
        }
    }

    /**
     * 平均宽
     */
    private int averageWidth(List<Point> pts) {
        double e1 = Math.sqrt(Math.pow(pts.get(0).x - pts.get(1).x, 2) + Math.pow(pts.get(0).y - pts.get(1).y, 2)); // 上边
        double e2 = Math.sqrt(Math.pow(pts.get(2).x - pts.get(3).x, 2) + Math.pow(pts.get(2).y - pts.get(3).y, 2)); // 下边
        // The cast applies to the sum before integer halving: edges 10.6 and 11.7 give (int)22.3 =
        // 22, then 11.
        return (int)(e1+e2)/2;
    }
    /**
     * 最小宽
     */
    private int minWidth(List<Point> pts) {
        //计算上下边中的较短者
        double en1 = Math.sqrt(Math.pow(pts.get(0).x-pts.get(1).x, 2)+Math.pow(pts.get(0).y-pts.get(1).y, 2));  // 上边
        double en2 = Math.sqrt(Math.pow(pts.get(2).x-pts.get(3).x, 2)+Math.pow(pts.get(2).y-pts.get(3).y, 2));  // 下边
        // On a tie the bottom edge is returned. Either way the shorter top or bottom length,
        // truncated, becomes the output width in rectify.
        if(en1<en2){ // 上边
            return (int)en1;
        }
        else{
            return (int)en2;
        }
    }

    /**
     *  透视矫正
     */
    public Mat rectify(Mat img, BoxInfoModel box){
        // 原图四个点坐标
        List<Point> srcPoint = box.getPts();
        // 取上下边中较短者作为目标宽
        int targetWidth = minWidth(srcPoint);
        // 取平均高作为目标高
        int averageHeight = averageHeight(srcPoint);
        // 目标四个点
        Point[] dstArr =  {new Point(0,0), new Point(targetWidth-1,0), new Point( targetWidth-1, averageHeight-1), new Point(0, averageHeight-1)};
        // Target corners follow the source order: 0 top-left, 1 top-right, 2 bottom-right, 3
        // bottom-left. Using w-1 and h-1 puts them on the last pixel column and row of a w by h
        // image. targetWidth is the shorter top or bottom edge.
        List<Point> dstPoint = Arrays.asList(dstArr);
        // 透视变换 MatrixR
        Mat dstMatrix = org.opencv.imgproc.Imgproc.getPerspectiveTransform(Converters.vector_Point2f_to_Mat(srcPoint), Converters.vector_Point2f_to_Mat(dstPoint));
        // 新建图像
        Mat outputImg = new Mat();
        // 透视变换
        org.opencv.imgproc.Imgproc.warpPerspective(img, outputImg,dstMatrix,new Size(targetWidth,averageHeight));
        // The output is targetWidth wide and averageHeight tall, matching the target corners above.
        return outputImg;
    }


    /**
     * 平均高度
     */
    private int averageHeight(List<Point> pts) {
        double e1 = Math.sqrt(Math.pow(pts.get(0).x - pts.get(3).x, 2) + Math.pow(pts.get(0).y - pts.get(3).y, 2)); // 左边
        double e2 = Math.sqrt(Math.pow(pts.get(1).x - pts.get(2).x, 2) + Math.pow(pts.get(1).y - pts.get(2).y, 2)); // 右边
        // Same truncation as the width: left 40.9 and right 41.8 give (int)82.7 = 82, then 41.
        return (int) (e1 + e2) / 2;
    }

}
