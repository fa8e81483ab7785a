/*
 * Holds one process-wide exercise records object in a public static field; null passed to the
 * setter is ignored, so emptying it needs clearExerciseRecords or a direct write.
 */
package app.state;

import edu.zenveza.shared.bean.ExerciseRecordsInfo;

public class ExerciseRecordHolder {

    public static ExerciseRecordsInfo exerciseRecords = null;

    public static ExerciseRecordsInfo getExerciseRecords(){
        return exerciseRecords;
    }

    public static void setExerciseRecords(ExerciseRecordsInfo exerciseRecords){
        if (exerciseRecords != null) {
            ExerciseRecordHolder.exerciseRecords = exerciseRecords;
        }
    }

    public static void clearExerciseRecords() {
        ExerciseRecordHolder.exerciseRecords = null;
    }

}
