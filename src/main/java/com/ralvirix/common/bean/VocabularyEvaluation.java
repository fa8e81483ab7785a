/*
 * Carries one vocabulary test as sent by the backend. Its fields are public so they map directly
 * by name. @Keep stops code shrinking from renaming them. VocabularyEvaluationCollection wraps a
 * list of tests under the key "data", and latestRecord embeds the most recent result.
 */
package com.ralvirix.common.bean;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

/**
 * 考试单词
 */
@Keep
public class VocabularyEvaluation implements Serializable {

    public String id;
    public String name;
    public String creator;
    public String owner;
    public String createDate;
    public String updateDate;
    public String objectId;
    public String pressName;//出版公司名字
    public String grade;//评测年级
    public String lastEnglishTestScore;//上次考试得分情况
    public String lastEnglishTestTotal;//上次考试总数
    public List<String> chapters;
    public List<String> previousTypeNames;

    public VocabularyEvaluationRecord latestRecord;

    @Keep
    public static class VocabularyEvaluationCollection implements Serializable{
        public List<VocabularyEvaluation> data;
    }
}
