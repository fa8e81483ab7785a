package com.ralvirix.latexview.latex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import app.tasks.Continuation;
import app.tasks.Task;

import latex.view.render.span.BitmapCache;
import latex.view.render.span.BitmapSpan;
import latex.view.render.span.FormulaMatch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.scilab.forge.jlatexmath.core.AjLatexMath;
import org.scilab.forge.jlatexmath.core.Insets;
import org.scilab.forge.jlatexmath.core.TeXFormula;
import org.scilab.forge.jlatexmath.core.TeXIcon;

/*
 * Text Editor which allows LaTeX input
 */

@SuppressLint("AppCompatCustomView")
public class LaTexEditView extends EditText {
    public Context context;

    public List<Integer> lineIndices;

    public boolean drawLine = false;

    public LaTexEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LaTexEditView(Context context) {
        super(context);
        init(context);
    }

    public void setDrawLine(boolean drawLine){
        this.drawLine = drawLine;
    }
    /**
     * For displaying mixed text and formulas
     * @param master text with formulas between $ $
     */
    public void setLinketext(final String master) {
        // We make the initial spannable for the textview
        SpannableString spanString = spanFormulas(master);
        // Placeholders are set at once so the text shows before any formula is rendered. Their
        // offsets refer to the unstripped master.
        setText(spanString);
        // Formulas are drawn in the current text color
        final String masterTXT = stripPhantom(master);
        // The colour is global to AjLatexMath and must be set before the task is queued, because
        // rendering happens later in the continuation.
        AjLatexMath.setColor(getCurrentTextColor());
        // The final spans index into the phantom-stripped text, which replaces the placeholder
        // text wholesale.
        setTaskSpannableText(masterTXT);
    }

    /**
     * Worker Task for creating the final Spannable
     * @param master Text and formulas to be used to create the Spannable
     */
    private void setTaskSpannableText(final String master) {

        // Parsing goes through Task.call. The continuation is pinned to Task.uiExecutor because it
        // calls setText and reads the view's paint.
        Task.call(new Callable<ArrayList<FormulaMatch>>() {
            @Override
            public ArrayList<FormulaMatch> call() {
                return parseFormulas(master);
            }
        }).continueWith(new Continuation<ArrayList<FormulaMatch>, Object>() {
            @Override
            public Object then(Task<ArrayList<FormulaMatch>> task) {
                ArrayList<FormulaMatch> matches = task.getResult();
                // With no result, the placeholder text stays on screen.
                if (null == matches)
                    return null;
                SpannableString spanString = new SpannableString(master);
                for (int k = 0; k < matches.size(); k++) {
                    FormulaMatch match = matches.get(k);
                    Bitmap bitmap = null;
                    // Entries are keyed by the match key plus the text size in dp (48 px at
                    // density 3 gives 16.0), so one formula at two sizes gets two bitmaps.
                    if ((bitmap = BitmapCache.getInstance().get(match.key() + LaTexEditView.this.getPaint().getTextSize()/ LaTexEditView.this.getPaint().density)) == null) {
                        bitmap = renderSpanBitmap(LaTexEditView.this, match.formula(), match);
                        BitmapCache.getInstance().put(match.key() + LaTexEditView.this.getPaint().getTextSize()/ LaTexEditView.this.getPaint().density, bitmap);
                    }
                    spanString.setSpan(new BitmapSpan(contextOf(LaTexEditView.this), bitmap), match.start(),
                            match.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                LaTexEditView.this.setText(spanString);
                return null;
            }
        }, Task.uiExecutor);
    }

    /**
     * Reached from the anonymous continuation; returns the context stored by init in the
     * constructors.
     */
    public static Context contextOf(LaTexEditView parent) {
        return parent.context;
    }

    public static Bitmap renderSpanBitmap(LaTexEditView parent, TeXFormula formula, FormulaMatch match) {
        return parent.renderFormulaBitmap(formula, match);
    }

    public final Bitmap renderFormulaBitmap(TeXFormula formula, FormulaMatch match) {
        TeXIcon icon = buildIcon(formula);
        return iconToBitmap(icon);
    }

    public final TeXIcon buildIcon(TeXFormula formula) {
        // All sizes are given in dp, as text size over density; for example, 48 px at density 3 is
        // 16.
        return formula.new TeXIconBuilder()
                .setStyle(0)
                .setSize(getPaint().getTextSize() / getPaint().density)
                .setWidth(9,
                        getPaint().getTextSize() / getPaint().density,
                        0)
                .setIsMaxWidth(true)
                .setInterLineSpacing(9, AjLatexMath
                        .getLeading(getPaint().getTextSize() / getPaint().density))
                .build();
    }

    /**
     * @param master text with formulas between $ $
     * @return list of formulas
     */
    public ArrayList<FormulaMatch> parseFormulas(String master) {

        // Non-greedy, so "$a$ and $b$" yields two formulas, while "$$" and an unpaired $ match
        // nothing and stay as text. group() keeps both dollar signs, so spans cover the
        // delimiters.
        Pattern p = Pattern.compile("\\$(.+?)\\$"); // regex format to find stuff between $ $
        Matcher m = p.matcher(master);

        ArrayList<FormulaMatch> result = new ArrayList<>();

        while (m.find()) { // matches all $ $
            String s = m.group();
            if (s.startsWith("$")) { // to exclude \\$
                TeXFormula formula = TeXFormula.getPartialTeXFormula(s);
                result.add(new FormulaMatch(formula, m.start(), m.end(), s));
            }
        }
        return result;
    }

    public final Bitmap createBlankBitmap(float textSize, float width) {
        float ratio = getPaint().getTextSize() / getPaint().density;
        // The first argument sets width and the second height. Each is scaled by the text size in
        // dp, plus 10 px of margin and rounding: at ratio 16, 10*16+10.99 gives 170 wide and
        // 3*16+10.99 gives 58 high.
        Bitmap temp = Bitmap.createBitmap((int) (textSize*ratio+0.99+ 5 + 5), (int) (width*ratio+0.99+ 5 + 5),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(temp);
        c.drawColor(Color.TRANSPARENT);

        return temp;
    }

    public String stripPhantom(String master) {
        // Matching stops at the first closing brace, so the argument must contain no braces for
        // the whole command to be removed.
        Pattern p = Pattern.compile("\\\\phantom\\{(.+?)\\}");
        Matcher m = p.matcher(master);

        while(m.find()){
            String s = m.group();
            if(s.startsWith("\\")){
                // replace drops every copy of s at once. m keeps scanning the original string,
                // since reassigning master does not affect it.
                master = master.replace(s, "");
            }
        }
        return master;
    }

    public SpannableString spanFormulas(String master){

        SpannableString spanString = new SpannableString(master);

        // Kept identical to the pattern in parseFormulas so placeholders and rendered formulas
        // cover the same matches.
        Pattern p = Pattern.compile("\\$(.+?)\\$"); // regex format to find stuff between $ $
        Matcher m = p.matcher(master);

        while (m.find()) { // matches all $ $
            String s = m.group();
            if (s.startsWith("$")) { // to exclude \\$
                Bitmap bf;

                // A bitmap cached under the raw formula text is reused. Otherwise all placeholders
                // share one blank bitmap, made once at the text size of the first call and kept
                // for later sizes.
                if ((bf = BitmapCache.getInstance().get(s)) == null) {
                    if ((bf = BitmapCache.getInstance().get(103 + "")) == null) {
                        bf = createBlankBitmap(10, 3);
                        BitmapCache.getInstance().put(103 +"", bf);
                    }
                }
                spanString.setSpan(new BitmapSpan(context, bf), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spanString;
    }

    public final void init(Context context) {
        this.context = context;
        lineIndices = new ArrayList<>();
    }

    public final Bitmap iconToBitmap(TeXIcon icon) {
        Bitmap b;
        try {
            // Insets are set before the size is read, so the bitmap includes a 5 px margin on each
            // side.
            icon.setInsets(new Insets(5, 5, 5, 5));
            b = Bitmap.createBitmap(
                    icon.getIconWidth(),
                    icon.getIconHeight(),
                    Bitmap.Config.ARGB_4444);
            Canvas g2 = new Canvas(b);
            g2.drawColor(Color.TRANSPARENT);
            icon.paintIcon(g2, 0, 0);
        } catch (OutOfMemoryError e) {
            b = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_4444);
            Canvas g2 = new Canvas(b);
            g2.drawColor(Color.TRANSPARENT);
            icon.paintIcon(g2, 0, 0);
        }

        return b;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Rules are drawn only for multi-line text, one under each line including the last. They
        // are drawn before super.onDraw so the text lands on top. The x range of -400 to 1600 is
        // in fixed pixels.
        if (drawLine && getLineCount() > 1) {
            for (int i = 0; i < getLineCount(); i++) {
                int lineBottom = getLayout().getLineBottom(i);
                Paint paint = new Paint();
                paint.setColor(Color.rgb(161, 192, 229));
                if (i == getLineCount() - 1) {
                    canvas.drawLine(-400, lineBottom, 1600, lineBottom, paint);
                } else {
                    canvas.drawLine(-400, lineBottom, 1600, lineBottom, paint);
                }
            }
            canvas.save();
        }
        super.onDraw(canvas);
    }


}
