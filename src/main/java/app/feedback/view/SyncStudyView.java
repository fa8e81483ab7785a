/*
 * Draws a graph of textbook nodes, grouped in lists, on a custom View and lets the user pick and
 * pan them. onDraw keeps the canvas in a field that drawArrow, drawLabel and drawCenterLabel draw
 * on, so they only work inside a draw pass. It paints the edges first, then each node's icon from
 * pickNodeIcon, a recommend marker and the labels. Hit testing, arrows and panning all use the
 * position stored on each node. A press selects the node under the finger and notifies both
 * listeners, and a drag shifts every position, tracking progress in the static TouchState. With no
 * groups, a single placeholder icon and title are drawn instead.
 */
package app.feedback.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import edu.zenveza.shared.bean.TextbookNodeBean;

import app.update.ColorIds;
import androidx.customview.widget.ExploreByTouchHelper;

import java.util.List;

public class SyncStudyView extends View {
    public boolean verticalDrag;
    public boolean horizontalDrag;
    public Paint paint;
    public List<List<TextbookNodeBean>> nodeGroups;
    /**
     * Hit radius in pixels for findNodeAt, also used to place the placeholder in drawCenterLabel.
     */
    public float hitRadius;
    /**
     * Set at the start of each onDraw; the draw helpers use this field, so outside a draw pass
     * they would draw on a stale or null canvas.
     */
    public Canvas canvas;
    public Bitmap highIcon;
    public Bitmap midIcon;
    public Bitmap lowIcon;
    public Bitmap unknownIcon;
    public Bitmap ruleHighIcon;
    public Bitmap ruleMidIcon;
    public Bitmap ruleLowIcon;
    public Bitmap defaultIcon;
    public Bitmap recommendIcon;
    /**
     * Set in onDraw to the first unmastered node drawn while showRecommend is on; left unchanged
     * when no node qualifies.
     */
    public TextbookNodeBean recommendNode;
    /**
     * Bounds for horizontal panning in onTouchEvent; a null node or position turns off that side's
     * check.
     */
    public TextbookNodeBean leftEdgeNode;
    public TextbookNodeBean rightEdgeNode;

    /**
     * Fraction trimmed from each end of every arrow by drawArrow: 0 draws the full length, and at
     * 0.5 both ends meet.
     */
    public float animProgress;
    public boolean showRecommend;
    public boolean showNodeText;
    public View.OnClickListener clickListener;
    public ExploreByTouchHelper touchHelper;
    public boolean draggable;
    /**
     * layoutWidth minus 24 is the wrap width of each label; viewWidth and viewHeight are filled in
     * by onMeasure.
     */
    public float layoutWidth, viewHeight, viewWidth;

    public TextPaint textPaint;

    public SyncStudyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 自定义一个 OnClick 事件接口
    public interface OnNodeClickListener {
        void onNodeClick(TextbookNodeBean node);
    }

    public OnNodeClickListener nodeClickListener;

    /**
     * Sets selected on every node whose id matches and clears it on all others, so a duplicate id
     * selects several nodes and an id no node has, like the -100 used on a miss, clears the
     * selection.
     */
    public final void setSelectedNode(int id) {
        if (nodeGroups == null || nodeGroups.isEmpty()) {
            return;
        }
        for (List<TextbookNodeBean> group : nodeGroups) {
            for (TextbookNodeBean node : group) {
                node.selected = id == node.id;
            }
        }
    }

    public boolean touchable;

    /**
     * Index of the node an arrow into node i starts from: 3→1, 4→3, 5→3, 6→4, 7→6, 8→6. For i of 0
     * it gives -2, but drawEdges only asks for 3 and up.
     */
    public final int pairedIndex(int i) {
        return switch (i % 3) {
            case 0 -> i - 2;
            case 2 -> i - 2;
            default -> i - 1;
        };
    }

    /**
     * Both ends are pulled in by animProgress, then a five-point wedge is traced to the shortened
     * end. Example: src (0,0), dst (100,0), progress 0.1 gives start (10,0) and end (90,0); the
     * body widens to ±2.67 px at x 82, the head to ±5.33 px, and the tip sits at (90,0). Nothing
     * is drawn when either point is null.
     */
    public final void drawArrow(float[] src, float[] dst, Paint paint) {
        if (src == null || dst == null) {
            return;
        }
        float deltaX = dst[0] - src[0];
        float deltaY = dst[1] - src[1];
        float[] start = {
                src[0] + deltaX * animProgress,
                src[1] + deltaY * animProgress
        };
        float[] end = new float[]{
                src[0] + deltaX * (1 - animProgress),
                src[1] + deltaY * (1 - animProgress)
        };
        deltaX = end[0] - start[0];
        deltaY = end[1] - start[1];
        Path path = new Path();
        path.moveTo(start[0], start[1]);
        float base = 0.9f;
        float arrowHeight = 0.1f;
        float halfBase = 3.0f;
        path.lineTo(start[0] + base * deltaX - arrowHeight * deltaY / halfBase,
                start[1] + base * deltaY + arrowHeight * deltaX / halfBase);
        path.lineTo(start[0] + base * deltaX - arrowHeight * deltaY / (halfBase / 2),
                start[1] + base * deltaY + arrowHeight * deltaX / (halfBase / 2));
        path.lineTo(start[0] + deltaX, start[1] + deltaY);
        path.lineTo(start[0] + base * deltaX + arrowHeight * deltaY / (halfBase / 2),
                start[1] + base * deltaY - arrowHeight * deltaX / (halfBase / 2));
        path.lineTo(start[0] + base * deltaX + arrowHeight * deltaY / halfBase,
                start[1] + base * deltaY - arrowHeight * deltaX / halfBase);
        path.close();
        canvas.drawPath(path, paint);
    }

    public final void drawEdges() {
        /// 画层级连线
        paint.setColor(getContext().getColor(ColorIds.nodeEdge));
        for (List<TextbookNodeBean> group : nodeGroups) {
            if (group.size() <= 1) {
                continue;
            }
            TextbookNodeBean left = group.get(0);
            for (int i = 1; i < group.size(); i++) {
                TextbookNodeBean right = group.get(i);
                // Nodes 1 and 2 each get an arrow from node 0, since left is only reassigned in
                // the other branch; from node 3 on the source comes from pairedIndex.
                if (i == 1 || i == 2) {
                    drawArrow(left.position, right.position, paint);
                } else {
                    left = group.get(pairedIndex(i));
                    drawArrow(left.position, right.position, paint);
                }
            }
        }
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        // Hover events go to touchHelper first; the default handling runs only when it does not
        // consume them.
        return touchHelper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event);
    }


    /**
     * Only the first line of name is drawn, with each @@ shown as two spaces, wrapped and
     * left-aligned from the node's x. It is pushed down by 1.3 times the single-line text height
     * plus 4: a 20 px tall text starts 30 px below the node.
     */
    public final void drawLabel(float[] position, String name) {
        if (name.contains("\n")) {
            name = name.split("\n")[0];
        }
        StaticLayout staticLayout;
        if (name.contains("@@")) {
            name = name.replace("@@", "  ");
            staticLayout = new StaticLayout(name,
                    textPaint,
                    ((int) layoutWidth) - 24,
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0F,
                    0.0F, true);
        } else {
            staticLayout = new StaticLayout(name, textPaint,
                    ((int) layoutWidth) - 24,
                    Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        }
        Rect bounds = new Rect();
        textPaint.getTextBounds(name, 0, name.length(), bounds);
        int w = bounds.width();
        int h = bounds.height();
        canvas.save();
        canvas.translate(position[0], position[1] + h * 1.3f + 4);
        staticLayout.draw(canvas);
        canvas.restore();
    }

    public final void drawCenterLabel() {
        // title wins over defaultTitle; if both are null or empty, nothing is drawn, not even the
        // icon.
        String text = defaultTitle;
        if (title != null && !TextUtils.isEmpty(title)) {
            text = title;
        }
        if (null == text || TextUtils.isEmpty(text)) {
            return;
        }
        // The icon is centred on x 160, 8 px above the label's anchor at viewHeight / 2 +
        // hitRadius / 4 - 2.
        canvas.drawBitmap(defaultIcon, 160 - defaultIcon.getWidth() / 2.0F, viewHeight / 2 + hitRadius / 4 - 2 - defaultIcon.getHeight() / 2.0F - 8, null);
        if (showNodeText) {
            textPaint.setColor(getContext().getColor(ColorIds.labelText));
            int length = text.length();
            int start = 0;
            int end = length;
            // Keeps the part after the last / and before the last #, so a/b/Name#3 becomes Name;
            // HTML in what remains is parsed to plain text before drawing.
            if (text.contains("/")) {
                start = text.lastIndexOf("/") + 1;
            }

            if (text.contains("#")) {
                end = text.lastIndexOf("#");
            }
            text = text.substring(start, end);
            if (!TextUtils.isEmpty(text)) {
                drawLabel(new float[]{160, viewHeight / 2 + hitRadius / 4 - 2}, String.valueOf(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY)));
            }
        }
    }

    /**
     * A ruleUri containing # is checked first, then a uri containing #; both pick the rule icon
     * set, where a missing mastery gives defaultIcon. Otherwise the plain set is used and a
     * missing mastery gives unknownIcon. Bands are below 0, 0 to under 60, 60 to under 85, and 85
     * to 100, so 72 picks ruleMidIcon or midIcon. A value above 100 keeps the starting defaultIcon
     * in every branch.
     */
    public final Bitmap pickNodeIcon(TextbookNodeBean node) {
        Bitmap img = defaultIcon;
        if (node.attribute.ruleUri != null && !TextUtils.isEmpty(node.attribute.ruleUri)
                && node.attribute.ruleUri.contains("#")) {
            if (node.attribute.averMastery != null) {
                float mastery = node.attribute.averMastery;
                if (mastery < 0.0f) {
                    img = this.defaultIcon;
                } else if (mastery < 60.0f) {
                    img = this.ruleLowIcon;
                } else if (mastery < 85.0f) {
                    img = this.ruleMidIcon;
                } else if (mastery <= 100.0f) {
                    img = this.ruleHighIcon;
                }
            } else {
                img = this.defaultIcon;
            }
            return img;
        } else if (node.attribute.uri != null && !TextUtils.isEmpty(node.attribute.uri) && node.attribute.uri.contains("#")) {
            if (node.attribute.averMastery != null) {
                float mastery = node.attribute.averMastery;
                if (mastery < 0.0f) {
                    img = this.defaultIcon;
                } else if (mastery < 60.0f) {
                    img = this.ruleLowIcon;
                } else if (mastery < 85.0f) {
                    img = this.ruleMidIcon;
                } else if (mastery <= 100.0f) {
                    img = this.ruleHighIcon;
                }
            } else {
                img = this.defaultIcon;
            }
            return img;
        } else if (node.attribute.averMastery != null) {
            float mastery = node.attribute.averMastery;
            if (mastery < 0.0f) {
                img = this.unknownIcon;
            } else if (mastery < 60.0f) {
                img = this.lowIcon;
            } else if (mastery < 85.0f) {
                img = this.midIcon;
            } else if (mastery <= 100.0f) {
                img = this.highIcon;
            }
            return img;
        } else {
            return this.unknownIcon;
        }
    }

    public String title;

    public String defaultTitle;

    public List<List<TextbookNodeBean>> getData() {
        return nodeGroups;
    }

    public TextbookNodeBean getRecommendNode() {
        return recommendNode;
    }

    /**
     * onTouch事件监听， 点击判断当前点击区域有无某个节点
     */
    public final TextbookNodeBean findNodeAt(double x, double y) {
        if (nodeGroups == null || nodeGroups.isEmpty()) {
            return null;
        }
        for (List<TextbookNodeBean> group : nodeGroups) {
            for (TextbookNodeBean node : group) {
                float[] pos = node.position;
                if (pos == null) {
                    continue;
                }
                // Returns the first node in group order whose centre is within hitRadius,
                // inclusive: with hitRadius 50, a node at (100,100) is hit from (130,140), exactly
                // 50 away. Nodes without a position are skipped.
                double distance = Math.sqrt(Math.pow(x - pos[0], 2) + Math.pow(y - pos[1], 2));
                if (distance > hitRadius) {
                    continue;
                }
                return node;
            }
        }
        return null;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        // Stored first because every draw helper reads the field instead of taking the canvas as a
        // parameter.
        this.canvas = canvas;
        if (nodeGroups == null || nodeGroups.isEmpty()) {
            drawCenterLabel();
            return;
        }
        boolean recommendFound = false;
        drawEdges();
        /// 画节点
        for (List<TextbookNodeBean> group : nodeGroups) {
            for (int i = 0; i < group.size(); i++) {
                TextbookNodeBean node = group.get(i);
                float[] pos = node.position;
                if (pos == null) {
                    continue;
                }
                Bitmap img = pickNodeIcon(node);
                canvas.drawBitmap(img, pos[0] - img.getWidth() / 2.0F, pos[1] - img.getHeight() / 2.0F, null);
                // Only the first unmastered node in drawing order gets the marker, drawn with its
                // top edge at the node's centre, and becomes recommendNode.
                if (showRecommend && !recommendFound && !node.attribute.mastered()) {
                    canvas.drawBitmap(recommendIcon, pos[0] - recommendIcon.getWidth() / 2.0F, pos[1], null);
                    recommendFound = true;
                    recommendNode = node;
                }
                if (showNodeText && !TextUtils.isEmpty(node.name)) {
                    // Names may hold HTML, which is parsed and drawn as plain text.
                    drawLabel(pos, String.valueOf(Html.fromHtml(node.name, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY)));
                }
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // These are the raw spec sizes, not the measured result; viewWidth bounds panning and
        // viewHeight places the placeholder.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable) {
            return super.onTouchEvent(event);
        }
        if (nodeGroups == null || nodeGroups.isEmpty()) {
            return super.onTouchEvent(event);
        }
        // Stops parent containers from intercepting the rest of this gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        // Read before the switch so that a MOVE is judged against the state left by the previous
        // event.
        int state = TouchState.state;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                TouchState.state = TouchState.STATE_IDLE;
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // A press on a node selects it and fires clickListener, then nodeClickListener; a
                // press elsewhere clears the selection. Either way the state becomes pressed.
                TextbookNodeBean node = findNodeAt(event.getX(), event.getY());
                if (node != null) {
                    Log.i("KgSyncStudyView", "onTouchEvent: clickedItem = " + node.id);
                    setSelectedNode(node.id);
                    if (clickListener != null) {
                        clickListener.onClick(this);
                    }
                    if (nodeClickListener != null) {
                        nodeClickListener.onNodeClick(node);
                    }
                } else {
                    Log.i("KgSyncStudyView", "onTouchEvent: clickedItem is null ");
                    setSelectedNode(-100);
                }
                TouchState.state = TouchState.STATE_PRESSED;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!draggable) {
                    // A non-draggable view still consumes the move but skips the redraw.
                    return true;
                }
                // The first move after a press only records the anchor point; positions change
                // from the second move on.
                if (state == TouchState.STATE_PRESSED) {
                    TouchState.state = TouchState.STATE_DRAGGING;
                    TouchState.lastTouch[0] = event.getX();
                    TouchState.lastTouch[1] = event.getY();
                } else if (state == TouchState.STATE_DRAGGING) {
                    float xDelta = (float) (event.getX() - TouchState.lastTouch[0]);
                    float yDelta = (float) (event.getY() - TouchState.lastTouch[1]);
                    // A leftward drag is passed on once rightEdgeNode's x is more than 90 px inside
                    // the right edge. A rightward drag is passed on once leftEdgeNode's x is above 90.
                    if (rightEdgeNode != null
                            && rightEdgeNode.position != null
                            && rightEdgeNode.position[0] + 90 < viewWidth
                            && xDelta < 0) {
                        // Example: rightEdgeNode at x 900 on a 1080 px view gives 990 < 1080, so a
                        // leftward move is handed to the default handling and nothing pans.
                        return super.onTouchEvent(event);
                    }
                    if (leftEdgeNode != null
                            && leftEdgeNode.position != null
                            && leftEdgeNode.position[0] - 90 > 0
                            && xDelta > 0) {
                        return super.onTouchEvent(event);
                    }
                    // Each node gets a new position array shifted on the enabled axes: with only
                    // horizontalDrag on, a delta of (-15, 8) moves every x by -15 and leaves y
                    // alone.
                    for (List<TextbookNodeBean> group : nodeGroups) {
                        for (TextbookNodeBean node : group) {
                            float[] pos = node.position;
                            if (pos == null) {
                                continue;
                            }
                            node.position = new float[]{pos[0] + (horizontalDrag ? xDelta : 0), pos[1] + (verticalDrag ? yDelta : 0)};
                        }
                    }
                    // Updated only after a pan, so a move handed to super keeps the old anchor and
                    // the next accepted delta spans both moves.
                    TouchState.lastTouch[0] = event.getX();
                    TouchState.lastTouch[1] = event.getY();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                TouchState.state = TouchState.STATE_IDLE;
                break;
            }
        }
        // Every event that reaches this point is consumed and triggers a redraw.
        invalidate();
        return true;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Kept here rather than passed to View, so it fires only from onTouchEvent when a press
        // lands on a node, not through the standard click path.
        clickListener = l;
    }

    public void setShowNodeText(boolean val) {
        // Each of these setters redraws so the change shows at once.
        showNodeText = val;
        invalidate();
    }

    public void setShowRecommend(boolean val) {
        showRecommend = val;
        invalidate();
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
        invalidate();
    }


}
