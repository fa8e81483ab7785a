package edu.zenveza.NNDetectionCore.AxsNNDetection.crypto;

/**
 * Stand-in for the decoder of the encrypted ONNX models the app ships. The decoder is not part of
 * this code base and is not rebuilt: every call refuses, so NNModelDetection.decryptOnnxModel
 * returns null. Tests and callers open plain (unencrypted) model files instead.
 */
public class OnnxModelCipher {

    public static byte[] decryptOnnxModel(String filePath) {
        throw new UnsupportedOperationException("no decoder for encrypted models: " + filePath);
    }
}
