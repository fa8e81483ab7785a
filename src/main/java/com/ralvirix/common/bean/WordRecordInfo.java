/*
 * Records how well one word scored, with its chapter and identifiers. It appears as an element of
 * VocabularyEvaluationRecord.wordRecords.
 */
package com.ralvirix.common.bean;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class WordRecordInfo implements Serializable {

    public String word;
    public double scoreDegree;
    public String id;
    public String createDate;
    public String updateDate;
    public String chapter;
    public String objectId;

    public WordRecordInfo() {
    }

    /**
     * Sets only word and scoreDegree. Every other field stays null.
     */
    public WordRecordInfo(String word, double scoreDegree) {
        this.word = word;
        this.scoreDegree = scoreDegree;
    }
}
