/*
 * One English word: its meaning, American and British phonetics, four pronunciation audio fields
 * and example sentences. It also holds view state for showing the meaning and for whether the
 * learner recognized the word. EnglishWordCollections wraps a list of words under data.
 */
package com.ralvirix.common.bean;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

/**
 * 英语单词信息
 */
@Keep
public class EnglishWord implements Serializable {

    @Keep
    public static class SentenceInfo implements Serializable {
        public String sentence;//例句
        public String inChinese;//例句翻译
    }

    public List<SentenceInfo> sentences;//例句
    public String inChinese;//意思翻译
    public String phoneticSymbolsAmerican;//美式音标
    public String phoneticSymbolsBritish;//英式音标
    public String femaleBritishAccent; //英式女读音
    public String maleBritishAccent; //英式男读音
    public String femaleAmericanAccent; //美式女读音
    public String maleAmericanAccent;  //美式男读音
    public String word; //单词拼写
    public String id;
    public String objectId;
    public String kgPoint; //知识点URI
    public String createDate;
    public String updateDate;

    /**
     * View flag that starts hidden. It is not part of the word content.
     */
    public boolean showChinese = false; //是否显示汉语意思
    /**
     * Starts at WORD_STATUS_NORMAL (-1). It changes to WORD_STATUS_RECOGNIZE (0) or
     * WORD_STATUS_INRECOGNIZE (1) once the learner marks the word.
     */
    public int status = WORD_STATUS_NORMAL;
    public final static int WORD_STATUS_RECOGNIZE=0,   //认识
            WORD_STATUS_INRECOGNIZE=1, //不认识
            WORD_STATUS_NORMAL=-1; //默认状态

    @Keep
    public static class EnglishWordCollections implements Serializable {
        public List<EnglishWord> data;
    }
}
