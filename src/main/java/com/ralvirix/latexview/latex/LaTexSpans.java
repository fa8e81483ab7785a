package com.ralvirix.latexview.latex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.widget.TextView;

import app.tasks.Continuation;
import app.tasks.Task;

import latex.view.render.span.BitmapCache;
import latex.view.render.span.BitmapSpan;
import latex.view.render.span.FormulaMatch;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.scilab.forge.jlatexmath.core.AjLatexMath;
import org.scilab.forge.jlatexmath.core.Insets;
import org.scilab.forge.jlatexmath.core.TeXFormula;
import org.scilab.forge.jlatexmath.core.TeXIcon;

/**
 * The text-and-formula rendering LaTexEditView and LaTexTextView share: each view hands itself in, with the widest a
 * formula may be in px (0: only the view's text size limits it).
 */
final class LaTexSpans {
    private LaTexSpans() {
    }

    /**
     * For displaying mixed text and formulas
     * @param master text with formulas between $ $
     */
    static void setLinketext(final TextView view, final String master, final int maxWidth) {
        // We make the initial spannable for the textview
        SpannableString spanString = spanFormulas(view, master);
        // Placeholders are set at once so the text shows before any formula is rendered. Their
        // offsets refer to the unstripped master.
        view.setText(spanString);
        // Formulas are drawn in the current text color
        final String masterTXT = stripPhantom(master);
        // The colour is global to AjLatexMath; it is set again in the continuation, just before
        // rendering, so each view's formulas use that view's colour.
        AjLatexMath.setColor(view.getCurrentTextColor());
        // The final spans index into the phantom-stripped text, which replaces the placeholder
        // text wholesale.
        setTaskSpannableText(view, masterTXT, maxWidth);
    }

    /**
     * Worker Task for creating the final Spannable
     * @param master Text and formulas to be used to create the Spannable
     */
    private static void setTaskSpannableText(final TextView view, final String master, final int maxWidth) {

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
                AjLatexMath.setColor(view.getCurrentTextColor());
                for (int k = 0; k < matches.size(); k++) {
                    FormulaMatch match = matches.get(k);
                    Bitmap bitmap = null;
                    // Entries are keyed by the match key plus the text size in dp (48 px at
                    // density 3 gives 16.0) and the text colour, so one formula at two sizes or
                    // colours gets two bitmaps.
                    if ((bitmap = BitmapCache.getInstance().get(match.key() + view.getPaint().getTextSize()/ view.getPaint().density + "#" + view.getCurrentTextColor())) == null) {
                        bitmap = iconToBitmap(buildIcon(view, match.formula(), maxWidth));
                        BitmapCache.getInstance().put(match.key() + view.getPaint().getTextSize()/ view.getPaint().density + "#" + view.getCurrentTextColor(), bitmap);
                    }
                    spanString.setSpan(new BitmapSpan(view.getContext(), bitmap), match.start(),
                            match.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                view.setText(spanString);
                return null;
            }
        }, Task.uiExecutor);
    }

    static TeXIcon buildIcon(TextView view, TeXFormula formula, int maxWidth) {
        // All sizes are given in dp, as text size over density; for example, 48 px at density 3 is
        // 16.
        return formula.new TeXIconBuilder()
                .setStyle(0)
                .setSize(view.getPaint().getTextSize() / view.getPaint().density)
                .setWidth(maxWidth > 0 ? TeXFormula.UNIT_PIXEL : 9,
                        maxWidth > 0 ? maxWidth : view.getPaint().getTextSize() / view.getPaint().density,
                        0)
                .setIsMaxWidth(true)
                .setInterLineSpacing(9, AjLatexMath
                        .getLeading(view.getPaint().getTextSize() / view.getPaint().density))
                .build();
    }

    /**
     * @param master text with formulas between $ $
     * @return list of formulas
     */
    static ArrayList<FormulaMatch> parseFormulas(String master) {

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

    static Bitmap createBlankBitmap(TextView view, float textSize, float width) {
        float ratio = view.getPaint().getTextSize() / view.getPaint().density;
        // The first argument sets width and the second height. Each is scaled by the text size in
        // dp, plus 10 px of margin and rounding: at ratio 16, 10*16+10.99 gives 170 wide and
        // 3*16+10.99 gives 58 high.
        Bitmap temp = Bitmap.createBitmap((int) (textSize*ratio+0.99+ 5 + 5), (int) (width*ratio+0.99+ 5 + 5),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(temp);
        c.drawColor(Color.TRANSPARENT);

        return temp;
    }

    static String stripPhantom(String master) {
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

    static SpannableString spanFormulas(TextView view, String master){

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
                        bf = createBlankBitmap(view, 10, 3);
                        BitmapCache.getInstance().put(103 +"", bf);
                    }
                }
                spanString.setSpan(new BitmapSpan(view.getContext(), bf), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spanString;
    }

    static Bitmap iconToBitmap(TeXIcon icon) {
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

    /**
     * Rules are drawn only for multi-line text, one under each line including the last. The view
     * calls this before super.onDraw so the text lands on top. The x range of -400 to 1600 is in
     * fixed pixels.
     */
    static void drawRules(TextView view, Canvas canvas) {
        if (view.getLineCount() > 1) {
            for (int i = 0; i < view.getLineCount(); i++) {
                int lineBottom = view.getLayout().getLineBottom(i);
                Paint paint = new Paint();
                paint.setColor(Color.rgb(161, 192, 229));
                canvas.drawLine(-400, lineBottom, 1600, lineBottom, paint);
            }
            canvas.save();
        }
    }
}
