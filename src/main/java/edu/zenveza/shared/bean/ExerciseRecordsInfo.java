package edu.zenveza.shared.bean;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

@Keep
public class ExerciseRecordsInfo implements Serializable {
    /**
     * Every nested type must stay Serializable, or serializing this list fails.
     */
    public List<ExerciseRecordResult> exercisesRecordResults;
    public int pageIndex;
    public int pageSize;
    public int count;

    public static class ExerciseRecordResult implements Serializable {
        public ExerciseRecordDetail detail;

    }

    /**
     * This type has no fields, so a serialized detail carries no data.
     */
    public static class ExerciseRecordDetail implements Serializable {

    }
}
