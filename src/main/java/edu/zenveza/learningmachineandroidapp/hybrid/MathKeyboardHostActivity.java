package edu.zenveza.learningmachineandroidapp.hybrid;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Formula input for the H5 pages, started by WebBridge.openMathKeyboard with request 1001.
 * The pupil types the LaTeX into a plain field (the node editor in app/formula lacks its
 * app.node views and EditorController); the optional extra "origin" fills it first. OK
 * returns RESULT_OK with extra "latex"; cancel or back returns RESULT_CANCELED.
 */
public class MathKeyboardHostActivity extends AppCompatActivity {
    private EditText mLatexInput;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_math_keyboard_host);
        mLatexInput = findViewById(R.id.math_keyboard_latex);
        String origin = getIntent().getStringExtra("origin");
        if (origin != null && savedInstanceState == null) {
            mLatexInput.setText(origin);
            mLatexInput.setSelection(origin.length());
        }
        findViewById(R.id.math_keyboard_ok).setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("latex", mLatexInput.getText().toString().trim());
            setResult(RESULT_OK, data);
            finish();
        });
        findViewById(R.id.math_keyboard_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
