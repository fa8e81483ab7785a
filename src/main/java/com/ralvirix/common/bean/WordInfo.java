/*
 * Holds one English word with its Chinese meaning, phonetic symbols, accent fields and example
 * sentences. SentenceInfo pairs an English sentence with its Chinese text. WordCollectionInfo
 * wraps a list of words under "data".
 */
package com.ralvirix.common.bean;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

@Keep
public class WordInfo implements Serializable {

    public String inChinese;
    public String femaleBritishAccent;
    public String id;
    public String word;
    public String femaleAmericanAccent;
    public String maleAmericanAccent;
    public String maleBritishAccent;
    public String phoneticSymbolsBritish;
    public String phoneticSymbolsAmerican;
    public String createDate;
    public String updateDate;
    public List<SentenceInfo> sentences;

    @Keep
    public static class SentenceInfo implements Serializable {
        public String inChinese;
        public String sentence;
    }
    @Keep
    public static class WordCollectionInfo implements Serializable {
        public List<WordInfo> data;
    }

    /**
     * Starts at -1 rather than Java's default 0, so a value that was never assigned can be told
     * apart from an assigned 0.
     */
    public int matchResult = -1;
}
