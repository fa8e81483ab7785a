/*
 * Holds the same identifying fields as VocabularyEvaluation: grade, publisher name and chapters.
 * It has no score fields, objectId or latest record.
 */
package com.ralvirix.common.bean;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

/**
 * 作为单词可选
 */
@Keep
public class WordTestEvaluation implements Serializable {

    public String id;
    public String name;
    public String creator;
    public String owner;
    public String createDate;
    public String updateDate;
    public String pressName;
    public String grade;
    public List<String> chapters;
    public List<String> previousTypeNames;
}
