package edu.zenveza.learningmachineandroidapp.activity;

import android.os.Bundle;

import d.b.k.e_2;

import edu.zenveza.learningmachineandroidapp.word.R;

public class WatchVideosActivity extends e_2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is inflated; no views are wired here.
        setContentView(R.layout.activity_watch_videos);
    }
}
