/*
 * Shows the activity_watch_videos layout as its content and adds no behaviour beyond inflating it.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import edu.zenveza.learningmachineandroidapp.word.R;

public class WatchVideosActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_videos);
    }
}
