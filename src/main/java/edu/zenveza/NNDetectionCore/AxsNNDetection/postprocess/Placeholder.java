/*
 * Declares an empty public class with no fields or methods.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.postprocess;

public class Placeholder {
}
