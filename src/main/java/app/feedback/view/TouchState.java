/*
 * Static touch state used by SyncStudyView: current state and last touch point; STATE_IDLE
 * defaults to 0.
 */
package app.feedback.view;

public class TouchState {
    public static int STATE_IDLE;
    public static int STATE_PRESSED = 3;
    public static int STATE_DRAGGING = 4;
    public static int state;
    public static double[][] matrix = new double[2][2];
    public static double[] lastTouch = new double[2];
}
