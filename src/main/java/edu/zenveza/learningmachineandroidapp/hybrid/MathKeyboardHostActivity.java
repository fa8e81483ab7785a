/*
 * Edits one formula and hands it back to the caller as LaTeX. A single root FormulaNode is placed
 * in a horizontal scroller and attached to the shared EditorView singleton. Any starting LaTeX is
 * then parsed in, and a key grid is built from string resources. Every key calls the
 * FormulaManager singleton. The result is read from the EditorController singleton when OK is
 * tapped, and again when the activity saves its state.
 */
package edu.zenveza.learningmachineandroidapp.hybrid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.formula.EditorController;
import app.formula.EditorView;
import app.formula.FormulaManager;
import app.formula.FormulaType;
import app.formula.LatexParser;
import app.node.FormulaNode;
import edu.zenveza.learningmachineandroidapp.R;

/**
 * Formula input for the H5 pages, started by WebBridge.openMathKeyboard with request 1001: the
 * formula editor (EditorView) over a keyboard whose keys type characters or insert formula parts
 * at the cursor; tapping a box of a part moves the cursor there. The optional extra "origin"
 * (LaTeX) is parsed into the editor first. OK returns RESULT_OK with the editor's LaTeX as extra
 * "latex"; cancel or back returns RESULT_CANCELED.
 */
public class MathKeyboardHostActivity extends AppCompatActivity {
    /**
     * Paired by index with the R.array.h9_math_part_keys labels. That array needs at least these
     * ten entries, or the loop below throws ArrayIndexOutOfBoundsException.
     */
    private static final FormulaType[] PARTS = {FormulaType.Fraction, FormulaType.Power, FormulaType.SubScript,
            FormulaType.Sqrt, FormulaType.Sqrt2, FormulaType.Sine, FormulaType.Cosine, FormulaType.Tangent,
            FormulaType.AbsoluteValue, FormulaType.Equation};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_math_keyboard_host);
        // The root node gets its own box child before it is attached, so the editor starts with
        // one place to type into.
        FormulaNode line = new FormulaNode(this, -1);
        line.addView(line.box());
        HorizontalScrollView editor = findViewById(R.id.math_keyboard_editor);
        editor.addView(line);
        EditorView.getInstance().setTextView(findViewById(R.id.math_keyboard_latex));
        EditorView.getInstance().attach(line, editor);
        // Saved state wins over the intent extra. After recreation the editor is refilled with the
        // LaTeX written by onSaveInstanceState rather than the caller's original.
        String origin = savedInstanceState != null ? savedInstanceState.getString("latex")
                : getIntent().getStringExtra("origin");
        if (origin != null) {
            LatexParser.parseLatex(this, origin);
        }
        GridLayout keys = findViewById(R.id.math_keyboard_keys);
        for (String text : getResources().getStringArray(R.array.h9_math_text_keys)) {
            // Each lambda captures its own text, so each key inserts the label it shows.
            addKey(keys, text, v -> FormulaManager.getInstance().insertText(this, text));
        }
        String[] parts = getResources().getStringArray(R.array.h9_math_part_keys);
        for (int i = 0; i < PARTS.length; i++) {
            FormulaType type = PARTS[i];
            // The type is copied into a per-iteration local so each lambda keeps its own
            // FormulaType.
            addKey(keys, parts[i], v -> FormulaManager.getInstance().insertNode(this, type));
        }
        addKey(keys, getString(R.string.h9_math_keyboard_delete), v -> FormulaManager.getInstance().reset(this));
        findViewById(R.id.math_keyboard_ok).setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("latex", EditorController.getInstance().getLatex());
            setResult(RESULT_OK, data);
            finish();
        });
        findViewById(R.id.math_keyboard_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    /**
     * Keys are appended in call order: the text keys, then the formula parts, then delete.
     */
    private void addKey(GridLayout keys, String text, View.OnClickListener click) {
        Button key = new Button(this);
        key.setText(text);
        // Keeps labels such as sin or cos as written instead of upper-cased by the button style.
        key.setAllCaps(false);
        key.setOnClickListener(click);
        keys.addView(key);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current formula under the same "latex" key that onCreate reads back.
        outState.putString("latex", EditorController.getInstance().getLatex());
    }
}
