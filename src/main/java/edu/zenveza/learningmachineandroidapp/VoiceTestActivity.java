/*
 * Provides a test screen that speaks typed text. onCreate loads the layout, binds the input and
 * four buttons, makes this activity the click listener of each button and initialises
 * AltemexSpeechUtil. After that, onClick maps each button id to one speech call.
 */
package edu.zenveza.learningmachineandroidapp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;

import edu.zenveza.learningmachineandroidapp.voice.AltemexSpeechUtil;
import edu.zenveza.learningmachineandroidapp.word.R;

/**
 * Manual test screen. The text typed in editText is spoken through AltemexSpeechUtil, and the
 * four buttons map to play, pause, resume and stop.
 */
public class VoiceTestActivity extends AppCompatActivity implements View.OnClickListener {



    public EditText editText;

    public Button playButton;

    public Button pauseButton;

    public Button continueButton;

    public Button stopButton;

    /**
     * Needs initView to have run first, otherwise the button fields are still null.
     */
    public final void initListener() {

        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);



    }

    /**
     * Each id must exist in activity_test; the findViewById results are stored without a null
     * check.
     */
    public final void initView() {
        editText = findViewById(R.id.test_voice_editText);
        playButton = findViewById(R.id.test_voice_play);
        pauseButton = findViewById(R.id.test_voice_pause);
        continueButton = findViewById(R.id.test_voice_continue);
        stopButton = findViewById(R.id.test_voice_stop);

    }



    @Override
    public void onClick(View view) {

        // Play reads the field's text at tap time, so an empty field is passed on as an empty
        // string; ids not listed here fall through to default and are ignored.
        switch (view.getId()) {
            case R.id.test_voice_play: {
                AltemexSpeechUtil.playTTS(editText.getText().toString(), true);
            }
            break;
            case R.id.test_voice_pause: {
                AltemexSpeechUtil.pause();
            }
            break;
            case R.id.test_voice_continue: {
                AltemexSpeechUtil.resume();
            }
            break;
            case R.id.test_voice_stop: {
                AltemexSpeechUtil.stop();
            }
            break;
            default: {
                break;
            }
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        AppUtils.setupWindow(getWindow());

        initView();
        initListener();
        // Called once in each onCreate, after the views and listeners are set, with 50 and 35
        // passed as given.
        AltemexSpeechUtil.init(this, 50, 35);



    }


}
