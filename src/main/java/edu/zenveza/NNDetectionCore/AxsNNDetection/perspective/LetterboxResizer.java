/*
 * Resizes an image to a target size, by default 320×320, and reports where the scaled picture sits
 * inside the result. With keepRatio on a non-square image, the image is scaled to fill one target
 * dimension, and the other dimension is padded evenly with grey 114; otherwise the image is
 * stretched. The result is an ImageValueModel holding the new Mat, the picture's top and left
 * offset, and its height and width. Each branch resizes into a new Mat rather than into the input.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.perspective;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.ImageValueModel;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class LetterboxResizer {
    private int targetWidth;  // 目标宽度
    private int targetHeight; // 目标高度

    // 构造函数
    public LetterboxResizer(int width, int height) {
        this.targetWidth = width;
        this.targetHeight = height;
    }

    public LetterboxResizer(){
        this.targetWidth = 320;
        this.targetHeight = 320;
    }

    /**
     * 按比例缩放并填充图像为目标尺寸
     * 
     * @param img 输入图像（Mat格式）
     * @param keepRatio 是否保持原始宽高比
     * @return 处理后的图像及其有效区域（偏移与尺寸）
     */
    public ImageValueModel letterbox(Mat img, boolean keepRatio) {

        int src_top = 0;
        int src_left = 0;
        int region_h = targetHeight;
        int region_w = targetWidth;

        // 初始化目标尺寸
        Size targetSize = new Size(targetWidth, targetHeight);
        
        // A square input takes the stretching branch even with keepRatio, so it gets the target's
        // aspect ratio when the target is not square.
        if (keepRatio && img.rows() != img.cols()) {
            // 计算原始宽高比
            double originalRatio = (double) img.rows() / (double) img.cols();
            
            // originalRatio is rows/cols. For 640 rows × 320 columns into 320×320, the ratio is 2
            // > 1, so the width becomes 160 with padLeft 80, padRight 80 and src_left 80.
            if (originalRatio > (double) targetHeight / (double) targetWidth) { // 相对目标更高的图像
                // 以目标高度为准，按比例缩放宽度
                int scaledHeight = targetHeight;
                // The (int) cast truncates, so a fractional width is rounded down and the lost
                // column goes into the padding.
                int scaledWidth = (int) (targetHeight / originalRatio);
                targetSize = new Size(scaledWidth, scaledHeight);
                
                // 缩放图像
                Mat resizedImg = new Mat();
                Imgproc.resize(img, resizedImg, targetSize, 0, 0, Imgproc.INTER_AREA);
                
                // 计算填充参数
                int padLeft = (int) ((targetWidth - scaledWidth) * 0.5);
                // padRight takes what remains after the floored padLeft, so an odd total still
                // adds up to targetWidth: a 161-column image in a 320-column target gets 79 on the
                // left and 80 on the right.
                int padRight = targetWidth - scaledWidth - padLeft;
                
                // 填充左右边界
                Core.copyMakeBorder(resizedImg, resizedImg, 0, 0, padLeft, padRight, 
                                   Core.BORDER_CONSTANT, new Scalar(114, 114, 114));

                src_left = padLeft;
                region_h = scaledHeight;
                region_w = scaledWidth;
                img = resizedImg;
                
            } else { // 相对目标更宽的图像
                // 以目标宽度为准，按比例缩放高度
                int scaledWidth = targetWidth;
                // This branch also takes ratios equal to the target's. For example, 320 rows × 640
                // columns gives height 160, padTop 80 and padBottom 80.
                int scaledHeight = (int) (targetWidth * originalRatio);
                targetSize = new Size(scaledWidth, scaledHeight);
                
                // 缩放图像
                Mat resizedImg = new Mat();
                Imgproc.resize(img, resizedImg, targetSize, 0, 0, Imgproc.INTER_AREA);
                
                // 计算填充参数
                int padTop = (int) ((targetHeight - scaledHeight) * 0.5);
                int padBottom = targetHeight - scaledHeight - padTop;
                
                // 填充上下边界
                Core.copyMakeBorder(resizedImg, resizedImg, padTop, padBottom, 0, 0, 
                                   Core.BORDER_CONSTANT, new Scalar(114, 114, 114));
                
                src_top = padTop;
                region_h = scaledHeight;
                region_w = scaledWidth;
                img = resizedImg;
            }
        } else {
            // 不保持宽高比，直接调整到目标尺寸
            Mat resizedImg = new Mat();
            Imgproc.resize(img, resizedImg, targetSize, 0, 0, Imgproc.INTER_AREA);

            src_top = 0;
            src_left = 0;
            region_h = targetHeight;
            region_w = targetWidth;
            img = resizedImg;
        }

        // Region height and width are the scaled picture's size without padding; in the stretched
        // case they equal the target size and both offsets are 0.
        ImageValueModel imageValueModel = new ImageValueModel(img, src_top, src_left, region_h, region_w);
        
        return imageValueModel;
    }

    public int getTargetWidth() {
        return targetWidth;
    }

    public int getTargetHeight() {
        return targetHeight;
    }

    /**
     * The setters change only the size used by later letterbox calls.
     */
    public void setTargetWidth(int targetWidth) {
        this.targetWidth = targetWidth;
    }

    public void setTargetHeight(int targetHeight) {
        this.targetHeight = targetHeight;
    }
}
