/*
 * Displays the activity_start_word_test layout and nothing more: there are no fields, listeners or
 * lifecycle steps beyond onCreate.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class StartWordTestActivity extends AppCompatActivity {
    public StartWordTestActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_start_word_test);
    }
}
