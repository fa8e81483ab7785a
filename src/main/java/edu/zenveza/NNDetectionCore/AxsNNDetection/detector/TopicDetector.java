/*
 * Runs a topic-detection ONNX model on one image and decodes the first output with
 * LabelPostProcessor.decodeDetections, with all three constructor arguments at 0.5. Both methods
 * letterbox to 480x480, bind the tensor to the session's first input, and pass the source image
 * plus the letterbox values {newh, neww, top, left} to the decoder. detectRegions packs NCHW
 * values scaled to 0..1 with a per-pixel loop. detectRegionsConverted copies the Mat's NHWC memory
 * in one call, with values left at 0..255. Both expect a rank-2 float output.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.detector;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.ImageValueModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.perspective.LetterboxResizer;
import edu.zenveza.NNDetectionCore.AxsNNDetection.decoder.LabelPostProcessor;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class TopicDetector {
    public TopicDetector() {
    }

    // 这版本使用CHW格式求出所有的字块信息
    @SneakyThrows
    public DetectionResultModel detectRegions(Mat sourceImage, OrtSession session, OrtEnvironment ortEnv) {
        LetterboxResizer resizer = new LetterboxResizer(480, 480);
        ImageValueModel imageValue = resizer.letterbox(sourceImage, true);
        Mat input = imageValue.getImage();
        int h = resizer.getTargetHeight();
        int w = resizer.getTargetWidth();
        int channels = input.channels();
        // The decoder receives these letterbox values in exactly this order.
        int[] neiWH = new int[]{imageValue.getNewh(), imageValue.getNeww(), imageValue.getTop(), imageValue.getLeft()};

        // 转换图像为ONNX模型输入格式（NCHW）
        float[] CHW = new float[channels * h * w];
        long prev2 = System.currentTimeMillis();

        // 按通道展平，并归一化到0~1
        for(int i = 0; i < h; ++i) {
            for(int j = 0; j < w; ++j) {
                double[] pixel = input.get(j, i); // 针对WHC顺序的三通道 BGR
                for(int c = 0; c < channels; ++c) {
                    // Each value lands at c*h*w + j*w + i, so plane c holds channel c row-major,
                    // with j as the row and i as the column; e.g. channel 2 of (row 1, col 3) goes
                    // to 460800 + 480 + 3 = 461283.
                    CHW[c * h * w + j * w + i] = (float) pixel[c] / 255.0F;
                }
            }
        }

        long[] inputCHWShape = new long[]{1, channels, h, w};
        FloatBuffer floatBuffer = FloatBuffer.wrap(CHW);
        OnnxTensor onnxTensor = OnnxTensor.createTensor(ortEnv, floatBuffer, inputCHWShape);

        // 运行推理
        Map<String, OnnxTensor> in = new HashMap<>();
        // The tensor is bound to the first input name the session reports.
        in.put(session.getInputInfo().keySet().iterator().next(), onnxTensor);
        long prev3 = System.currentTimeMillis();
        OrtSession.Result R = session.run(in);
        // getValue copies the output into Java arrays, so R and the input tensor can be closed
        // straight after.
        float[][] preOutput = (float[][]) R.get(0).getValue();
        R.close();
        onnxTensor.close();

        // 解析输出
        LabelPostProcessor postProcessor = new LabelPostProcessor(0.5, 0.5, 0.5);
        DetectionResultModel detectionResultModel = postProcessor.decodeDetections(sourceImage, preOutput, neiWH);
        return detectionResultModel;
    }

    // NHWC
    @SneakyThrows
    public DetectionResultModel detectRegionsConverted(Mat sourceImage, OrtSession session, OrtEnvironment ortEnv) {
        LetterboxResizer resizer = new LetterboxResizer(480, 480);
        ImageValueModel imageValue = resizer.letterbox(sourceImage, true);
        Mat input = imageValue.getImage();
        int h = resizer.getTargetHeight();
        int w = resizer.getTargetWidth();
        int channels = input.channels();
        int[] neiWH = new int[]{imageValue.getNewh(), imageValue.getNeww(), imageValue.getTop(), imageValue.getLeft()};

        // 转换图像为ONNX模型输入格式（NHWC）
        long prev = System.currentTimeMillis();
        Mat input2 = new Mat();
        // convertTo changes only the depth, so pixel values stay in 0..255 rather than being
        // divided by 255 as in detectRegions.
        input.convertTo(input2, CvType.CV_32F);
        // 提取float[] 一维展平数组，按照 HWC 展平的 float[] 数组 ----------------
        long[] inputNHWCShape = {1, h, w, channels};
        // The array is filled in the Mat's row-major HWC order, which fits the {1, h, w, channels}
        // shape only when the letterboxed Mat is h by w.
        float[] floatArray = new float[(int) input.total() * input.channels()];
        input2.get(0, 0, floatArray);
        OnnxTensor onnxTensor = OnnxTensor.createTensor(ortEnv, FloatBuffer.wrap(floatArray), inputNHWCShape);

        // 运行推理
        Map<String, OnnxTensor> in = new HashMap<>();
        in.put(session.getInputInfo().keySet().iterator().next(), onnxTensor);
        long prev3 = System.currentTimeMillis();
        OrtSession.Result R = session.run(in);
        float[][] preOutput = (float[][]) R.get(0).getValue();
        R.close();
        onnxTensor.close();

        // 解析输出
        LabelPostProcessor postProcessor = new LabelPostProcessor(0.5, 0.5, 0.5);
        DetectionResultModel detectionResultModel = postProcessor.decodeDetections(sourceImage, preOutput, neiWH);
        return detectionResultModel;
    }
}
