/*
 * Prepares an image for a fixed 480×480 model input: it scales the image by one factor so it fits,
 * then pads the rest evenly with grey 114. letterbox works on the Mat it is given and records the
 * scale and the left and top padding. The getters return the values from the latest call, and 0
 * before any call.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.perspective;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class LetterboxPadder {
   
    private double scale;
    private double padLeft;
    private double padTop;

    private final Size inputSize = new Size(480, 480);
    private final double[] padColor = {114, 114, 114};
    /**
     * useStride is false, so the modulo branch never runs and the padded output always matches
     * inputSize exactly.
     */
    private final Boolean useStride = false;
    private final Boolean allowUpscale = true;
    private final Integer stride = 32;

    /**
     * 图像 Letterbox 预处理
     * @param img 输入图像 (Mat 类型)
     * @return 预处理后的 Mat (已调整尺寸和填充)
     */
    public Mat letterbox(Mat img){

        int[] shape = new int[]{
            img.rows(), img.cols()
        };


        // r is the smaller of the two fit ratios. For example, a 640-row, 960-column image gives
        // min(0.75, 0.5) = 0.5, is resized to 480×320, and gets dh = 80 and dw = 0.
        double r = Math.min((double) inputSize.height / shape[0], (double) inputSize.width / shape[1]);
        if (!allowUpscale) { // only scale down, do not scale up
            r = Math.min(r, 1.0);
        }

        Size newUnpadSize = new Size(Math.round(shape[1] * r), Math.round(shape[0] * r));

        double dw = inputSize.width - newUnpadSize.width;
        double dh = inputSize.height - newUnpadSize.height;

        if (useStride)
        {
            dw = dw % stride;
            dh = dh % stride;
        }

        dw = dw / 2.0;
        dh = dh / 2.0;

        if (shape[1] != newUnpadSize.width || shape[0] != newUnpadSize.height) {
            Imgproc.resize(img, img, newUnpadSize, 0, 0, Imgproc.INTER_LINEAR);
        }

        // The ±0.1 splits an odd padding: dh = 2.5 gives top 2 and bottom 3, so the total stays 5.
        int top = (int) Math.round(dh - 0.1);
        int bottom = (int) Math.round(dh + 0.1);
        int left = (int) Math.round(dw - 0.1);
        int right = (int) Math.round(dw + 0.1);

        // 使用指定颜色填充边框
        Core.copyMakeBorder(img, img, top, bottom, left, right, Core.BORDER_CONSTANT, new Scalar(padColor));

        // padTop and padLeft keep the unrounded half-padding, so when the total padding is odd
        // they differ by 0.5 from the border actually added.
        scale = r;
        padTop = dh;
        padLeft = dw;

        return img;
    }

    public double getScale() {
        return scale;
    }

    public double getPadLeft() {
        return padLeft;
    }

    public Integer getInputWidth() {
        return (int)inputSize.width;
    }

    public Integer getInputHeight() {
        return (int)inputSize.height;
    }

    public double getPadTop() {
        return padTop;
    }
}
