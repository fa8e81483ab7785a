package app.update;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the AttendanceProgressBar styleable (R.styleable): the attribute array and the index of
 * each attribute in it, aliases of the R fields.
 */
public final class StyleableAttrs {
    public static final int[] attendanceProgressBar = R.styleable.AttendanceProgressBar;
    public static final int attendanceProgressBarCircleDiameter = R.styleable.AttendanceProgressBar_attendanceCircleDiameter;
    public static final int attendanceProgressBarStrokeWidth = R.styleable.AttendanceProgressBar_attendanceStrokeWidth;
    public static final int attendanceProgressBarTrackColor = R.styleable.AttendanceProgressBar_attendanceTrackColor;
    public static final int attendanceProgressBarProgressColor = R.styleable.AttendanceProgressBar_attendanceProgressColor;
    public static final int attendanceProgressBarTextColor = R.styleable.AttendanceProgressBar_attendanceTextColor;
    public static final int attendanceProgressBarTextSize = R.styleable.AttendanceProgressBar_attendanceTextSize;
}
