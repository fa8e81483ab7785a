/*
 * Draws groups of textbook nodes as a draggable graph: each group's nodes appear as
 * mastery-coloured bitmaps joined by arrows, with optional captions and a marker on the first node
 * not yet mastered. onMeasure records the size that onDraw needs before it draws anything, and
 * onDraw stores the canvas in a field that drawArrow, drawText and drawEmptyState draw to, so
 * those helpers work only inside a draw pass. Touches hit-test node centres within radius, mark
 * one node selected and notify listeners; later moves shift every stored node position. The press
 * and drag state lives in MathBuffers fields outside this view. An ExploreByTouchHelper exposes
 * nodes by id to accessibility hover.
 */
package app.feedback;

import androidx.customview.widget.ExploreByTouchHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import edu.zenveza.shared.bean.TextbookNodeBean;

import app.update.ColorResources;
import app.core.update.R;

import java.util.List;

/**
 * 知识图谱视图
 */
public class KgSyncStudyView extends View {

    private static final String TAG = "KgSyncStudyView";
    /**
     * The outer list holds groups and each inner list is one chain of nodes; node position arrays
     * are read for drawing and hit tests, and dragging replaces them with new arrays instead of
     * editing them.
     */
    public List<List<TextbookNodeBean>> nodeGroups;

    /**
     * Icons are decoded once in the constructor, and pickNodeBitmap chooses among them by mastery
     * band.
     */
    public Bitmap defaultBitmap, weakBitmap, fairBitmap, strongBitmap, noDataBitmap;
    /**
     * Rule variants are used when a node's ruleUri or uri contains '#'.
     */
    public Bitmap weakRuleBitmap, fairRuleBitmap, strongRuleBitmap;
    public Bitmap recommendMarker;
    /**
     * When false, onTouchEvent hands every event to View without selecting or dragging.
     */
    public boolean touchable = true;
    public boolean showRecommend;
    public boolean showNodeText;
    /**
     * When false, moves are consumed but ignored; verticalDrag and horizontalDrag decide which
     * axis of the drag delta is applied, horizontal only by default.
     */
    public boolean dragEnabled = true;
    public boolean verticalDrag = false;
    public boolean horizontalDrag = true;

    /**
     * Set at the start of each onDraw; the draw helpers use it, so calling them outside a draw
     * pass uses a stale or null canvas.
     */
    public Canvas canvas;
    public Paint paint;
    public TextPaint textPaint;
    public View.OnClickListener clickListener;
    public NodeClickListener nodeClickListener;

    public ExploreByTouchHelper hoverHelper;

    /**
     * viewWidth and viewHeight come from onMeasure and stay 0 until it runs, which stops onDraw;
     * radius is the hit distance in findNodeAt and sets blank-node spacing; layoutWidth sets the
     * caption wrap width.
     */
    public float viewWidth, viewHeight, radius = 90, layoutWidth;
    /**
     * onTouchEvent checks these outermost nodes to stop a drag once an edge is already inside the
     * view.
     */
    public TextbookNodeBean leftEdgeNode,rightEdgeNode;

    /**
     * Labels for the empty state; a non-empty chapterRule wins over chapter.
     */
    public String chapter,chapterRule;

    /**
     * Holds the node that onDraw last gave the recommend marker; it is only assigned there, so it
     * keeps its earlier value on a draw with no candidate.
     */
    public TextbookNodeBean recommendNode;

    /**
     * Animation fraction read by drawArrow: 0 draws the full start-to-end arrow and 0.5 shrinks it
     * to a point.
     */
    public float progress;

    /**
     * Receives the node hit on ACTION_DOWN, after the selection has been updated.
     */
    public interface NodeClickListener {
        void onNodeClick(TextbookNodeBean node);
    }


    public KgSyncStudyView(Context context) {
        this(context, null);
    }

    public KgSyncStudyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KgSyncStudyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.w_zhishidian_node);
        weakBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.w_node_0);
        fairBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.w_node_60);
        strongBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.w_node_85);
        noDataBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.w_node_nodata);

        weakRuleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.w_rule_0);
        fairRuleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.w_rule_60);
        strongRuleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.w_rule_85);

        recommendMarker = BitmapFactory.decodeResource(getResources(), R.drawable.node_marker);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Stroke width is a third of the radius at construction (30 px for the default 90), so a
        // later radius change leaves it as is.
        paint.setStrokeWidth(radius / 3);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(getContext().getColor(ColorResources.C_333333));

        // Hover maps a point to a node id through the same findNodeAt hit test that touches use.
        hoverHelper = new ExploreByTouchHelper(this) {
            @Override
            protected int getVirtualViewAt(float x, float y) {
                TextbookNodeBean textbookNodeBean = findNodeAt(x, y);
                if (textbookNodeBean != null) {

                    return textbookNodeBean.id;
                } else {
                    // -1 equals ExploreByTouchHelper.HOST_ID, so empty space reports the view
                    // itself.
                    return -1;
                }
            }

            @Override
            protected void getVisibleVirtualViews(List<Integer> virtualViewIds) {
                // Lists only nodes that have a stored position; ids must be unique across all
                // groups for the helper to tell nodes apart.
                if (nodeGroups == null) {
                    return;
                }
                for (List<TextbookNodeBean> group : nodeGroups) {
                    for (TextbookNodeBean nodeBean : group) {
                        if (nodeBean.position != null) {
                            virtualViewIds.add(nodeBean.id);
                        }
                    }
                }
            }

            @Override
            protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat info) {

            }

            @Override
            protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
                return false;
            }
        };
    }

    /**
     * Marks as selected exactly the nodes whose id equals the argument and clears all others; an
     * id no node carries, such as -100 from onTouchEvent, clears the selection. It does not redraw
     * by itself.
     */
    public final void selectById(int id){
        if (nodeGroups!=null&&!nodeGroups.isEmpty()){
            for (List<TextbookNodeBean> nodeBeans:nodeGroups) {
                for (TextbookNodeBean nodeBean:nodeBeans) {
                    nodeBean.selected = id==nodeBean.id;
                }
            }
        }
    }


    /**
     * Gives the parent index for node i (i ≥ 3) of a group: i%3 of 0 or 2 gives i-2 and i%3 of 1
     * gives i-1, so 3→1, 4→3, 5→3, 6→4, 7→6 and 8→6.
     */
    public final int findPrevIndex(int currentIndex) {
        return (currentIndex % 3 == 0 || currentIndex % 3 == 2) ?
                currentIndex - 2 : currentIndex - 1;
    }

    /**
     * Fills an arrow from start toward end, scaled by progress, and returns without drawing when
     * either node has no position.
     */
    public final void drawArrow(float[] start, float[] end, Paint paint) {
        if (start == null || end == null) {
            return;
        }
        float dx = end[0] - start[0];
        float dy = end[1] - start[1];
        // 根据当前进度计算出绘制的点的坐标
        float[] currentPoint = new float[]{
                start[0] + dx * progress,
                start[1] + dy * progress
        };
        // nextPoint mirrors currentPoint about the segment middle, so the drawn vector is
        // (end-start)·(1-2·progress): full length at 0, nothing at 0.5 and reversed past 0.5.
        float[] nextPoint = new float[]{
                start[0] + dx * (1 - progress),
                start[1] + dy * (1 - progress)
        };
        // 绘制箭头
        dx = nextPoint[0] - currentPoint[0];
        dy = nextPoint[1] - currentPoint[1];


        Path path = new Path();
        path.moveTo(currentPoint[0], currentPoint[1]);
        // The sides sit 1/30 and 1/15 of the arrow length off the axis at 90% of the way and then
        // meet at the tip; for start (0,0), end (100,0) and progress 0, the outline runs (0,0),
        // (90,3.3), (90,6.7), (100,0), (90,-6.7), (90,-3.3).
        path.lineTo(currentPoint[0] + 0.9f * dx - 0.1f * dy / 3, currentPoint[1] + 0.9f * dy + 0.1f * dx / 3);
        path.lineTo(currentPoint[0] + 0.9f * dx - 0.1f * dy / 1.5f, currentPoint[1] + 0.9f * dy + 0.1f * dx / 1.5f);
        path.lineTo(currentPoint[0] + dx, currentPoint[1] + dy);
        path.lineTo(currentPoint[0] + 0.9f * dx + 0.1f * dy / 1.5f, currentPoint[1] + 0.9f * dy - 0.1f * dx / 1.5f);
        path.lineTo(currentPoint[0] + 0.9f * dx + 0.1f * dy / 3, currentPoint[1] + 0.9f * dy - 0.1f * dx / 3);
        path.close();
        canvas.drawPath(path, paint);
    }

    public final void drawConnections() {
        paint.setColor(getContext().getColor(ColorResources.C_E3E9F3));
        for (List<TextbookNodeBean> group : nodeGroups) {
            // A group with one node or none draws no arrows.
            if (group.size() <= 1) continue;

            TextbookNodeBean prevNode = group.get(0);
            for (int i = 1; i < group.size(); i++) {
                TextbookNodeBean currentNode = group.get(i);
                // Nodes 1 and 2 both hang off node 0; from node 3 on, the parent comes from
                // findPrevIndex, which gives a branching chain.
                if (i == 1 || i == 2) {
                    drawArrow(prevNode.position, currentNode.position, paint);
                } else {
                    prevNode = group.get(findPrevIndex(i));
                    drawArrow(prevNode.position, currentNode.position, paint);
                }

            }
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        this.clickListener = l;
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        // The helper gets the first chance at hover events, and View handles those it does not
        // consume.
        return hoverHelper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event);
    }


    /**
     * Draws a caption below a node from only its first line, showing "@@" as two spaces; text must
     * be non-null.
     */
    public final void drawText(float[] position, String text) {
        if (text.contains("\n")){
            text = text.split("\n")[0];
        }
        if (text.contains("@@")){
            text = text.replace("@@","  ");
        }
        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        int textWidth = textBounds.width();
        int textHeight = textBounds.height();
        // Wraps at layoutWidth minus 24, clamped to at least 1 so the width stays positive when
        // layoutWidth is 24 or less.
        StaticLayout staticLayout = new StaticLayout(text, textPaint,
                Math.max(1, (int) layoutWidth - 24),
                Layout.Alignment.ALIGN_NORMAL,
                1,
                0,
                true);
        canvas.save();
        // The left edge starts at the node's x, and the top sits 1.3 text heights plus 4 px below
        // the node centre; for example, a 30 px text height puts it 43 px down.
        canvas.translate(position[0],
                position[1] + textHeight * 1.3f + 4);
        staticLayout.draw(canvas);
        canvas.restore();
    }

    public final void drawEmptyState() {
        // Shows one placeholder node at x = 160, labelled from chapterRule or else chapter, or
        // only the no-data text when both are empty.
        String ruleUrlStr = chapter;
        if (chapterRule!=null&&!TextUtils.isEmpty(chapterRule)) {
            ruleUrlStr = chapterRule;
        }
        if (ruleUrlStr!=null&&!TextUtils.isEmpty(ruleUrlStr)){
            // The icon centre sits 8 px above the caption anchor; with viewHeight 400 and radius
            // 90 the anchor y is 220.5 and the icon centre 212.5.
            canvas.drawBitmap(defaultBitmap,
                    160 - defaultBitmap.getWidth() / 2.0f,
                    viewHeight / 2.0f + radius/4 -2 - defaultBitmap.getHeight() / 2.0f -8,
                    null);
            if (showNodeText) {
                // 使用颜色资源
                textPaint.setColor(getContext().getColor(ColorResources.C_333333));
                String showText = ruleUrlStr;
                // The label is the part after the last '/' and before the last '#', so
                // "a/b/Topic#x" gives "Topic"; a string with neither character is used whole.
                int index = 0;
                if (ruleUrlStr.contains("/")) {
                    index = showText.lastIndexOf("/")+1;
                }
                if (ruleUrlStr.contains("#")) {
                    showText = showText.substring(index,showText.lastIndexOf("#"));
                }else {
                    showText = showText.substring(index);
                }
                if (showText!=null&&!TextUtils.isEmpty(showText)){
                    // Html.fromHtml turns markup and entities into plain text before drawing.
                    drawText(new float[]{160, viewHeight / 2.0f  + radius/4- 2}, String.valueOf(Html.fromHtml (showText, Html.FROM_HTML_MODE_COMPACT)));
                }
            }
        }else {
            if (showNodeText) {
                textPaint.setColor(getContext().getColor(ColorResources.C_333333));
                drawText(new float[]{160, viewHeight / 2.0f + radius/4 - 2}, "暂无知识点数据");
            }
        }
    }
    /**
     * Picks the icon from mastery: below 0 default, [0,60) weak, [60,85) fair and [85,100] strong,
     * while values above 100 keep defaultBitmap. A '#' in ruleUri, or else in uri, selects the
     * rule set, which leaves defaultBitmap on null mastery; otherwise the plain set is used, and
     * null or negative mastery gives noDataBitmap. For example, mastery 72 with uri "x#y" gives
     * fairRuleBitmap.
     */
    public final Bitmap pickNodeBitmap(TextbookNodeBean item) {
        Bitmap iconBitmap = defaultBitmap;
        String ruleStr = item.attribute.ruleUri;
        if (ruleStr != null && !TextUtils.isEmpty(ruleStr) && ruleStr.contains("#")) {
            Float mastery = item.attribute.averMastery;
            if (mastery != null) {
                float masteryValue = mastery;
                if (masteryValue < 0) {
                    iconBitmap = defaultBitmap;
                } else if (masteryValue < 60) {
                    iconBitmap = weakRuleBitmap;
                } else if (masteryValue < 85) {
                    iconBitmap = fairRuleBitmap;
                } else if (masteryValue <= 100) {
                    iconBitmap = strongRuleBitmap;
                }
            }
        } else {
            String url = item.attribute.uri;
            if (url != null && !TextUtils.isEmpty(url) && url.contains("#")) {
                Float mastery = item.attribute.averMastery;
                if (mastery != null) {
                    float masteryValue = mastery;
                    if (masteryValue < 0) {
                        iconBitmap = defaultBitmap;
                    } else if (masteryValue < 60) {
                        iconBitmap = weakRuleBitmap;
                    } else if (masteryValue < 85) {
                        iconBitmap = fairRuleBitmap;
                    } else if (masteryValue <= 100) {
                        iconBitmap = strongRuleBitmap;
                    }
                }
            } else {
                Float mastery = item.attribute.averMastery;
                if (mastery != null) {
                    float masteryValue = mastery;
                    if (masteryValue < 0) {
                        iconBitmap = noDataBitmap;
                    } else if (masteryValue < 60) {
                        iconBitmap = weakBitmap;
                    } else if (masteryValue < 85) {
                        iconBitmap = fairBitmap;
                    } else if (masteryValue <= 100) {
                        iconBitmap = strongBitmap;
                    }
                } else {
                    iconBitmap = noDataBitmap;
                }
            }
        }
        return iconBitmap;
    }

    public List<List<TextbookNodeBean>> getData() {
        // Returns the live list, so changes made by the caller show on the next draw.
        return nodeGroups;
    }

    public TextbookNodeBean getRecommendNode(){
        return recommendNode;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        this.canvas = canvas;
        // The size is unknown until onMeasure has run.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        if (nodeGroups == null || nodeGroups.isEmpty()) {
            // 列表为空时不绘制节点，避免对 null 进行访问，但显示对应的提示内容
            Log.i(TAG, "onDraw empty-list: w=" + viewWidth + " h=" + viewHeight + " chapter=" + chapter);
            drawEmptyState();
            return;
        }
        int totalNodes = 0;
        for (List<TextbookNodeBean> group : nodeGroups) {
            // The count feeds only the log line, and a null group counts as 0.
            totalNodes += (group == null) ? 0 : group.size();
        }
        Log.i(TAG, "onDraw: w=" + viewWidth + " h=" + viewHeight + " groups=" + nodeGroups.size() + " nodes=" + totalNodes);
        // Arrows are drawn before icons so the icons cover the line ends; arrows use stored
        // positions, so a node drawn at a substitute spot below keeps its arrow at the old spot,
        // or has none when its position is null.
        drawConnections();

        /** 节点数据为空数据的节点位置转换**/
        int blankNodeNum = 0;
        boolean recommendedFlag = false;
        for (List<TextbookNodeBean> group : nodeGroups) {
            for (int i = 0; i < group.size(); i++) {
                float[] position = group.get(i).position;
                // A missing or out-of-view position is replaced only for this draw and not stored
                // back; such nodes, counted across all groups, line up on the vertical centre from
                // x = 160 every radius·3 px, so the third lands at 160 + 2·270 = 700. Hit tests
                // still use the stored position.
                if (position==null||position[0]<0||position[1]<0||position[0]>viewWidth||position[1]>viewHeight){
                    float rx = 160;
                    rx = Math.max(rx, 1);
                    float blankSpacing = radius * 3;
                    float centerY = viewHeight / 2.0f;
                    position = new float[]{ rx + blankNodeNum * blankSpacing, centerY};
                    blankNodeNum++;
                }

                TextbookNodeBean nodeBean = group.get(i);
                Bitmap iconBitmap = pickNodeBitmap(nodeBean);
                canvas.drawBitmap(iconBitmap,
                        position[0] - iconBitmap.getWidth() / 2.0f,
                        position[1] - iconBitmap.getHeight() / 2.0f,
                        null);

                // 绘制推荐标志
                if (showRecommend && !recommendedFlag && !nodeBean.attribute.mastered()) {
                    // Each draw, only the first node in group order that is not mastered gets the
                    // marker, with the marker's top edge at the node centre.
                    recommendedFlag = true;
                    canvas.drawBitmap(recommendMarker,
                            position[0] - recommendMarker.getWidth() / 2.0f,
                            position[1],
                            null);
                    recommendNode = nodeBean;
                }

                // Nodes with an empty name get no caption.
                if (showNodeText && !TextUtils.isEmpty(nodeBean.name)) {
                    drawText(position, String.valueOf( Html.fromHtml (nodeBean.name, Html.FROM_HTML_MODE_COMPACT)));
                }
            }
        }
    }

    /**
     * Returns the first node in group order whose centre lies within radius of the point, so
     * overlapping nodes resolve to the earlier one; it skips nodes without a position and returns
     * null on no hit. For example, centre (200,300) and touch (260,370) are 92.2 apart, a miss at
     * radius 90.
     */
    public final TextbookNodeBean findNodeAt(double x, double y) {
        if (nodeGroups != null && !nodeGroups.isEmpty()) {
            for (List<TextbookNodeBean> group : nodeGroups) {
                for (TextbookNodeBean nodeBean : group) {
                    float[] currentPos = nodeBean.position;
                    if (currentPos == null) {
                        continue;
                    }
                    double distance = Math.sqrt(Math.pow(x - currentPos[0], 2) + Math.pow(y - currentPos[1], 2));
                    if (distance <= radius) {
                        return nodeBean;
                    }
                }
            }
        }

        return null;
    }

    /**
     * 设置是否显示推荐标志
     */
    public void setShowRecommend(boolean showRecommend) {
        this.showRecommend = showRecommend;
        // Redraws so the marker appears or disappears at once.
        invalidate();
    }

    public void setShowNodeText(boolean showNodeText) {
        this.showNodeText = showNodeText;
        invalidate();
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Takes the spec sizes as given whatever the mode, so they can differ from the dimensions
        // that super sets; onDraw and the drag limits use these values.
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        viewWidth = desiredWidth;
        viewHeight = desiredHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the view is untouchable or has no nodes, the event gets default View handling.
        if (!touchable) {
            return super.onTouchEvent(event);
        }
        if (nodeGroups == null) {
            return super.onTouchEvent(event);

        }
        if (nodeGroups.isEmpty()) {
            return super.onTouchEvent(event);
        }
        // Stops parent containers from intercepting the rest of the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        // Snapshot of the shared touch state before this event changes it.
        int data = MathBuffers.touchState;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                TextbookNodeBean clickedItem = findNodeAt(event.getX(), event.getY());
                if (clickedItem != null) {
                    Log.i(TAG, "onTouchEvent: clickedItem = " + clickedItem.id);
                    selectById(clickedItem.id); //设置选中项目
                    if (clickListener != null) {
                        clickListener.onClick(this);
                    }
                    if (nodeClickListener != null) {
                        nodeClickListener.onNodeClick(clickedItem);
                    }
                } else {
                    Log.i(TAG, "onTouchEvent: clickedItem is null ");
                    // No node here has id -100, so this clears the selection.
                    selectById(-100);
                }
                // The pressed state lets the first move set the drag anchor.
                MathBuffers.touchState = MathBuffers.pressedState;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragEnabled) {
                    // The move is consumed so the parent cannot take over, but nothing moves.
                    return true;
                }
                // The first move only records the anchor, so the distance between the down point
                // and that move is not applied.
                if (data == MathBuffers.pressedState) {
                    MathBuffers.touchState = MathBuffers.draggingState;
                    MathBuffers.lastTouch[0] = event.getX();
                    MathBuffers.lastTouch[1] = event.getY();
                } else if (data == MathBuffers.draggingState) {
                    float deltaX = (float) (event.getX() - MathBuffers.lastTouch[0]);
                    float deltaY = (float) (event.getY() - MathBuffers.lastTouch[1]);

                    // Left drags stop being applied once the right edge node's x plus 90 is inside
                    // the width, and right drags stop once the left edge node's x minus 90 is past
                    // 0; these events go to View without updating lastTouch.
                    if (rightEdgeNode != null && rightEdgeNode.position != null
                            && rightEdgeNode.position[0] + 90 < viewWidth
                            && deltaX < 0) {
                        return super.onTouchEvent(event); // 允许父类处理
                    }
                    if (leftEdgeNode != null && leftEdgeNode.position != null
                            && leftEdgeNode.position[0] - 90 > 0
                            && deltaX > 0) {
                        return super.onTouchEvent(event); // 允许父类处理
                    }

                    for (List<TextbookNodeBean> group : nodeGroups) {
                        for (TextbookNodeBean nodeBean : group) {
                            float[] currentPos = nodeBean.position;
                            if (currentPos == null) {
                                continue;
                            }
                            // Disabled axes contribute 0, so with the defaults only x changes.
                            float deltaY1 = verticalDrag ? deltaY : 0;
                            float deltaX1 = horizontalDrag ? deltaX : 0;

                            // 创建一个新的数组用于存储更新后的坐标
                            float[] newPosition = new float[]{currentPos[0] + deltaX1, currentPos[1] + deltaY1};

                            // 将新的坐标赋值给节点的position属性
                            nodeBean.position = newPosition;
                        }
                    }
                    // The anchor moves to this event so the next delta is incremental.
                    MathBuffers.lastTouch[0] = event.getX();
                    MathBuffers.lastTouch[1] = event.getY();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // 处理 ACTION_CANCEL 事件，恢复到初始状态
                MathBuffers.touchState = MathBuffers.idleState;
                break;
            case MotionEvent.ACTION_UP:
                // UP resets to idle just as CANCEL does, so moves are ignored until the next
                // ACTION_DOWN.
                MathBuffers.touchState = MathBuffers.idleState;
                break;
        }
        // Every handled event redraws to show the new selection or positions.
        invalidate();

        return true;
    }
}
