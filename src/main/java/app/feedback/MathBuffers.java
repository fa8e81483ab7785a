/*
 * Shared static state: a 2x2 matrix, a length-2 vector sized from it, and four int values.
 */
package app.feedback;

public class MathBuffers {
    public static double[][] matrix = new double[2][2];
    public static int valueA = 0;
    public static int valueB = 3;
    public static int valueC = 4;
    public static int valueD = 0;
    public static double[] vector = new double[matrix.length];
}
