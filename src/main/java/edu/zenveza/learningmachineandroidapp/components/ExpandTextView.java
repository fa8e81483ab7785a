package edu.zenveza.learningmachineandroidapp.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import app.ui.NoDragLinkMovementMethod;
import edu.zenveza.learningmachineandroidapp.R;

/**
 * A text that shows at most {@link #setMaxLines(int)} lines, cut with "…" and an "展开" (expand) link; the link
 * shows the whole text followed by a "收起" (collapse) link, on its own line when setCloseInNewLine(true).
 * The width the text is laid out for is given by initWidth, since the text is cut before the view is measured.
 */
public class ExpandTextView extends AppCompatTextView {

    private static final String ELLIPSIS = "…";

    private CharSequence originalText = "";
    private int maxLinesCollapsed = 3;
    private int initWidth = 0;
    private boolean expanded = false;
    private boolean hasAnimation = false;
    private boolean closeInNewLine = false;
    private int openSuffixColor = Color.parseColor("#F23030");
    private int closeSuffixColor = Color.parseColor("#F23030");
    private ValueAnimator animator;

    public ExpandTextView(Context context) {
        this(context, null);
    }

    public ExpandTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(NoDragLinkMovementMethod.getInstance());
        setHighlightColor(Color.TRANSPARENT);
    }

    /** Width in px the text is laid out for, padding included. */
    public void initWidth(int width) {
        this.initWidth = width;
    }

    /** Lines shown while collapsed (the view itself is not limited, so the expanded text shows whole). */
    @Override
    public void setMaxLines(int maxLines) {
        this.maxLinesCollapsed = maxLines;
    }

    public void setHasAnimation(boolean hasAnimation) {
        this.hasAnimation = hasAnimation;
    }

    public void setCloseInNewLine(boolean closeInNewLine) {
        this.closeInNewLine = closeInNewLine;
    }

    public void setOpenSuffixColor(int color) {
        this.openSuffixColor = color;
    }

    public void setCloseSuffixColor(int color) {
        this.closeSuffixColor = color;
    }

    /** The full text; it shows collapsed from the next refresh(). */
    public void setOriginalText(String text) {
        this.originalText = text == null ? "" : text;
        this.expanded = false;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Lays the text out again for its state (collapsed or expanded). */
    public void refresh() {
        setText(expanded ? expandedText() : collapsedText());
    }

    private int textWidth() {
        int w = initWidth > 0 ? initWidth : getWidth();
        return Math.max(1, w - getPaddingLeft() - getPaddingRight());
    }

    private Layout layoutOf(CharSequence text) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), getPaint(), textWidth())
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .build();
    }

    private CharSequence collapsedText() {
        Layout layout = layoutOf(originalText);
        if (maxLinesCollapsed <= 0 || layout.getLineCount() <= maxLinesCollapsed) {
            return originalText;
        }
        String open = getContext().getString(R.string.expand_text_open);
        int end = layout.getLineEnd(maxLinesCollapsed - 1);
        // drop characters until the cut text, the ellipsis and the link fit in the last line
        int lineStart = layout.getLineStart(maxLinesCollapsed - 1);
        while (end > lineStart) {
            CharSequence last = originalText.subSequence(lineStart, end).toString().replace("\n", "") + ELLIPSIS + open;
            if (getPaint().measureText(last, 0, last.length()) <= textWidth()) break;
            end--;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(originalText.subSequence(0, end).toString().replaceAll("\n+$", ""));
        sb.append(ELLIPSIS);
        appendLink(sb, open, openSuffixColor, true);
        return sb;
    }

    private CharSequence expandedText() {
        SpannableStringBuilder sb = new SpannableStringBuilder(originalText);
        if (layoutOf(originalText).getLineCount() <= maxLinesCollapsed) {
            return sb;
        }
        if (closeInNewLine) sb.append("\n");
        appendLink(sb, getContext().getString(R.string.expand_text_close), closeSuffixColor, false);
        return sb;
    }

    private void appendLink(SpannableStringBuilder sb, String label, final int color, final boolean expand) {
        int start = sb.length();
        sb.append(label);
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                toggle(expand);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        }, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void toggle(boolean expand) {
        expanded = expand;
        CharSequence text = expand ? expandedText() : collapsedText();
        if (!hasAnimation || getHeight() == 0) {
            setText(text);
            return;
        }
        // animate the height from the current text's to the new text's
        final int from = getHeight();
        final int to = layoutOf(text).getHeight() + getCompoundPaddingTop() + getCompoundPaddingBottom();
        setText(text);
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(200);
        animator.addUpdateListener(a -> {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp == null) return;
            lp.height = (int) a.getAnimatedValue();
            setLayoutParams(lp);
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                ViewGroup.LayoutParams lp = getLayoutParams();
                if (lp != null) {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    setLayoutParams(lp);
                }
            }
        });
        animator.start();
    }
}
