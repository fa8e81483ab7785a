/*
 * Runs a block-detection ONNX model on one image in two input layouts. Both methods letterbox the
 * image to 480x480, pack it into a float tensor bound to the session's first input, read the first
 * output as a rank-2 float array, and decode it with LabelPostProcessor.decodeLabelledDetections
 * against the source image and the letterbox values {newh, neww, top, left}. detectBlocks feeds
 * NCHW values scaled to 0..1. detectBlocksConverted feeds NHWC values left at 0..255, passes 0.2
 * as the processor's second constructor argument, and also runs DetectionPostProcessor.postProcess
 * on the decoded result. Checked ONNX Runtime exceptions escape unchecked through @SneakyThrows.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.detector;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.ImageValueModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.perspective.LetterboxResizer;
import edu.zenveza.NNDetectionCore.AxsNNDetection.postprocess.DetectionPostProcessor;
import edu.zenveza.NNDetectionCore.AxsNNDetection.decoder.LabelPostProcessor;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class FullDetector {
    public FullDetector() {
    }

    // NCHW
    @SneakyThrows
    public DetectionResultModel detectBlocks(Mat sourceImage, OrtSession session, OrtEnvironment ortEnv) {
        LetterboxResizer resizer = new LetterboxResizer(480, 480);
        ImageValueModel imageValue = resizer.letterbox(sourceImage, true);

        // 转换图像为ONNX模型输入格式（NCHW）
        Mat input = imageValue.getImage();
        int h = resizer.getTargetHeight();
        int w = resizer.getTargetWidth();
        int channels = input.channels();
        // The decoder receives these four letterbox values in exactly this order, together with
        // the untouched sourceImage.
        int[] neiWH = new int[]{imageValue.getNewh(), imageValue.getNeww(), imageValue.getTop(), imageValue.getLeft()};
        float[] CHW = new float[channels * h * w];
        long prev3 = System.currentTimeMillis();

        // 按通道展平，并归一化到0~1
        for(int i = 0; i < h; ++i) {
            for(int j = 0; j < w; ++j) {
                double[] pixel = input.get(j, i); // 针对WHC顺序的三通道 BGR
                for(int c = 0; c < channels; ++c) {
                    // Row j, column i of channel c goes to c*h*w + j*w + i, so each plane is
                    // row-major; e.g. channel 1 of (row 2, col 5) lands at 230400 + 960 + 5 =
                    // 231365. The loop bounds use h for the column index and w for the row index,
                    // which coincide on the 480x480 input.
                    CHW[c * h * w + j * w + i] = (float) pixel[c] / 255.0F;
                }
            }
        }

        long[] inputCHWShape = new long[]{1, channels, h, w};
        FloatBuffer floatBuffer = FloatBuffer.wrap(CHW);
        OnnxTensor onnxTensor = OnnxTensor.createTensor(ortEnv, floatBuffer, inputCHWShape);

        // 运行推理
        Map<String, OnnxTensor> in = new HashMap<>();
        // The tensor is bound to whichever input name the session lists first, so the model is
        // expected to take a single input.
        in.put(session.getInputInfo().keySet().iterator().next(), onnxTensor);
        long prev5 = System.currentTimeMillis();
        OrtSession.Result R = session.run(in);
        // getValue copies the output into Java arrays, so the result and the input tensor can be
        // closed before decoding. The cast requires a rank-2 float output.
        float[][] preOutput = (float[][]) R.get(0).getValue();
        R.close();
        onnxTensor.close();

        // 解析输出
        LabelPostProcessor postProcessor = new LabelPostProcessor(0.5, 0.5, 0.5);
        DetectionResultModel detectionResultModel = postProcessor.decodeLabelledDetections(sourceImage, preOutput, neiWH);
        return detectionResultModel;
    }

    // NHWC
    @SneakyThrows
    public DetectionResultModel detectBlocksConverted(Mat sourceImage, OrtSession session, OrtEnvironment ortEnv) {
        LetterboxResizer resizer = new LetterboxResizer(480, 480);
        ImageValueModel imageValue = resizer.letterbox(sourceImage, true);

        // 转换图像为ONNX模型输入格式（NHWC）
        Mat input = imageValue.getImage();
        int h = resizer.getTargetHeight();
        int w = resizer.getTargetWidth();
        int channels = input.channels();
        int[] neiWH = new int[]{imageValue.getNewh(), imageValue.getNeww(), imageValue.getTop(), imageValue.getLeft()};
        Mat input2 = new Mat();
        // convertTo changes only the element type, so values stay in 0..255 instead of being
        // divided by 255 as in detectBlocks.
        input.convertTo(input2, CvType.CV_32F);

        // 提取一维float[] ，按照 HWC 展平的 float[] 数组 ----------------
        long[] inputNHWCShape = {1, h, w, channels};
        // The array is sized from the letterboxed Mat and filled in its row-major HWC order. That
        // order matches the {1, h, w, channels} shape only when the Mat is exactly h by w.
        float[] floatArray = new float[(int) input.total() * input.channels()];
        input2.get(0, 0, floatArray);
        OnnxTensor onnxTensor = OnnxTensor.createTensor(ortEnv, FloatBuffer.wrap(floatArray), inputNHWCShape);

        // 运行推理
        Map<String, OnnxTensor> in = new HashMap<>();
        in.put(session.getInputInfo().keySet().iterator().next(), onnxTensor);
        OrtSession.Result R = session.run(in);
        float[][] preOutput = (float[][]) R.get(0).getValue();
        R.close();
        onnxTensor.close();

        // 解析输出
        LabelPostProcessor postProcessor = new LabelPostProcessor(0.5, 0.2, 0.5);
        DetectionResultModel detectionResultModel = postProcessor.decodeLabelledDetections(sourceImage, preOutput, neiWH);
        // The decoded model goes through one more post-processing step, and that result is
        // returned in place of the raw decoding.
        DetectionResultModel detectionResultModelNew = DetectionPostProcessor.postProcess(detectionResultModel);
        return detectionResultModelNew;
    }
}
