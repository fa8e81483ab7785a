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
     * One answered exercise: procedureNo keys the record (and its cached thumbnail), url is the
     * question's page, answer what the pupil wrote.
     */
    public static class ExerciseRecordDetail implements Serializable {
        public String procedureNo;
        public String exerciseId;
        public String type;
        public int difficulty;
        public String kgName;
        public boolean correct;
        public String answer;
        public String url;
        public long createTime;
    }
}
