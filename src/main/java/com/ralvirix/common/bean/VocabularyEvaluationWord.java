/*
 * Pairs a tested word with the list of option words offered alongside it. Both are plain fields
 * behind a getter and setter, with no copying.
 */
package com.ralvirix.common.bean;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

@Keep
public class VocabularyEvaluationWord implements Serializable {

    private EnglishWord word;
    /**
     * The getter and setter pass this list reference straight through, so the bean and the caller
     * share one list.
     */
    private List<EnglishWord> optionWords;

    public List<EnglishWord> getOptionWords() {
        return optionWords;
    }

    public void setOptionWords(List<EnglishWord> optionWords) {
        this.optionWords = optionWords;
    }

    public EnglishWord getWord() {
        return word;
    }

    public void setWord(EnglishWord word) {
        this.word = word;
    }

}
