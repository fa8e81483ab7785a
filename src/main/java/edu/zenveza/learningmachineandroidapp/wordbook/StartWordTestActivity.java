package edu.zenveza.learningmachineandroidapp.wordbook;

import android.os.Bundle;

import d.b.k.e_2;

/**
 * Shows only the activity_start_word_test layout and sets no listeners.
 */
public class StartWordTestActivity extends e_2 {
    public StartWordTestActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_start_word_test);
    }
}
