/*
 * Holds the result of one vocabulary test run: totals, correct rate, elapsed time and chapter
 * range. It also holds per-word records (WordRecordInfo) and per-grade breakdowns.
 * VocabularyEvaluationRecordCollection wraps a list of records under "data".
 */
package com.ralvirix.common.bean;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

/**
 * 单词考试记录
 */
@Keep
public class VocabularyEvaluationRecord implements Serializable {


    public String id;
    public String owner;
    public String createDate;
    public String updateDate;
    public String grade;
    public int vocabulary;//评测总数
    public double correctRate;//正确率
    public long elapsedTime;//消耗时间
    public String upperChapter;//开考章节(上届)
    public String lowerChapter;//开考章节(本届)
    public String pressName;//出版公司
    public String evaluationId;//考试id
    public String objectId;
    public String startDate;//考试开始时间

    /**
     * Both lists stay null when the source omits them, so callers must check for null before
     * iterating.
     */
    public List<WordRecordInfo> wordRecords;
    public List<GradeVocabulary> gradeVocabularies;

    @Keep
    public static class VocabularyEvaluationRecordCollection implements Serializable {
        public List<VocabularyEvaluationRecord> data;
    }

}
