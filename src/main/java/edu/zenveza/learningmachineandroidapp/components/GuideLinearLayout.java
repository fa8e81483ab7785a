/*
 * Builds a question's step diagram from a JSON stem, stacking one horizontal row of node views per
 * level, and checks the answers typed into its blanks against a remote service. buildLayout groups
 * the stem's nodes by level and turns each node into either an inflated item or a plain name
 * label. An inflated item's first, second and third data become text or editable blanks. Node ids,
 * blank ids and right answers are recorded in three shared maps. onDraw then reads the stem's
 * links and those maps to draw straight lines between node centers, shifting each row-local Y by
 * the heights of the rows above. When a blank loses focus its text goes to the check-answer
 * endpoint, the verdict comes back through the handler as a JSON string, and handleResult repaints
 * that item's border and icon; setStemProduces must run before the first draw, since drawing reads
 * stem and nodeViewIds.
 */
package edu.zenveza.learningmachineandroidapp.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.latexview.latex.LaTexEditView;
import com.ralvirix.latexview.latex.LaTexTextView;

import edu.zenveza.learningmachineandroidapp.word.R;

import app.util.AppUtils;
import app.net.V3ApiClient;
import app.base.text.latex.LatexFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideLinearLayout extends LinearLayout {
    /**
     * Maps each blank's edit view id to its node's right answer; it stays null until the first
     * blank is built, and all blanks of one node share one id and so one entry.
     */
    public Map<Integer, String> answers;
    /**
     * Maps each blank's edit view id to the id of the inflated item holding it, which is the id
     * showResultIcon looks up to paint the verdict.
     */
    public Map<Integer, Integer> blankIds;
    /**
     * Receives verdict messages (what 0, obj a JSON string) from sendAnswerCheck; while it is
     * null, verdicts are dropped.
     */
    public Handler handler;
    public Paint paint;
    /**
     * Set on each onDraw and read by drawLink, so drawLink can only paint during a draw pass.
     */
    public volatile Canvas canvas;
    public Context context;
    /**
     * The stem given to setStemProduces; layout building, link drawing and offset computing all
     * reread its "nodes" and "links" arrays.
     */
    public JSONObject stem;
    /**
     * Maps each JSON node id to the view id drawn for it; buildLayout fills it, adding to any map
     * already given through setLinearMap.
     */
    public Map<Integer, Integer> nodeViewIds;

    public GuideLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * buildLayout adds to this map rather than replacing it, so a map set before setStemProduces
     * keeps its own entries.
     */
    public void setLinearMap(Map<Integer, Integer> nodeViewIds) {
        this.nodeViewIds = nodeViewIds;
    }

    /**
     * Static accessor used from the anonymous callback in sendAnswerCheck.
     */
    public static Handler getResultHandler(GuideLinearLayout view) {
        return view.handler;
    }

    /**
     * 接收判题结果
     *
     * @param data 包含result和viewId的JSON字符串
     */
    public void handleResult(String data) {
        try {
            // Expects the shape built in sendAnswerCheck, e.g. {"result":true,"viewId":9999}; a
            // missing key throws and is only logged.
            JSONObject result = new JSONObject(data);
            showResultIcon(result.getBoolean("result"), result.getInt("viewId"));
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    /**
     * 展示判题结果
     *
     * @param result boolean
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public final void showResultIcon(boolean result, Integer viewId) {
        // viewId is an item container id taken from blankIds, so the item layout's img and body
        // children are searched inside it.
        RelativeLayout fillContainer = findViewById(viewId);
        ImageView imageView = fillContainer.findViewById(R.id.img);
        LinearLayout mBody = fillContainer.findViewById(R.id.body);

        // true gives the ok border and the correct icon; false gives the error border and the
        // wrong icon.
        if (result) {
            mBody.setBackground(context.getDrawable(edu.zenveza.learningmachineandroidapp.mine.R.drawable.ok_border));
            imageView.setImageDrawable(context.getDrawable(R.drawable.img_zhengque_guide));
        } else {
            mBody.setBackground(context.getDrawable(edu.zenveza.learningmachineandroidapp.mine.R.drawable.error_border));
            imageView.setImageDrawable(context.getDrawable(R.drawable.img_cuowu_guide));
        }
    }


    public void setStemProduces(JSONObject data) {
        stem = data;
        setOrientation(VERTICAL);
        // A non-null divider makes LinearLayout clear its will-not-draw flag, so onDraw is called
        // and the links get painted; the drawable itself holds no bitmap.
        setDividerDrawable(new BitmapDrawable());
        // Rows are appended as children, and the id serials restart at 1 on each call, so a second
        // call adds a second set of rows with the same ids.
        this.buildLayout(data);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A ViewGroup draws its children after onDraw, so the lines lie beneath the node views and
        // their white backgrounds.
        this.canvas = canvas;
        // A fresh 2-pixel, black, anti-aliased paint is made on every frame.
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        drawLinks();
    }


    /**
     * 绘制所有连线
     */
    public boolean drawLinks() {
        // Level heights are computed once per pass and shared by every link; links lacking "from"
        // or "to" are skipped, and true is returned even after a JSONException.
        try {
            Map<Integer, Integer> levelHeight = computeLevelHeights(stem);
            if (!stem.isNull("links")) {
                JSONArray links = stem.getJSONArray("links");
                for (int i = 0; i < links.length(); i++) {
                    JSONObject link = links.getJSONObject(i);
                    if (!link.isNull("from") && !link.isNull("to")) {
                        int from = link.getInt("from");
                        int to = link.getInt("to");
                        // View ids come from nodeViewIds; a node id with no entry gives null here.
                        Integer fromViewId = nodeViewIds.get(from);
                        Integer targetViewId = nodeViewIds.get(to);
                        drawLink(fromViewId, targetViewId, from, to, levelHeight);
                    }
                }
            }

        } catch (JSONException e) {
            Log.w("AxsEdu", "swallowed JSONException", e);
        }
        return true;
    }

    /**
     * 开始绘制
     */
    public final void drawLink(int from, int target, int fromNodeId, int targetNodeId, Map<Integer, Integer> heightMap) {
        // from and target are view ids, while the two node ids only choose the row offsets to add.
        Integer fromOffset = computeOffset(fromNodeId, heightMap);
        Integer targetOffset = computeOffset(targetNodeId, heightMap);
        View mFrom = findViewById(from);
        View mTarget = findViewById(target);
        // Views never attached, such as items whose fill data was empty, are not found, and their
        // links are skipped.
        if (mFrom == null || mTarget == null) {
            return;
        }
        // getX and getY are relative to the row layout holding the view, so the offset adds the
        // rows above to move into this layout's coordinates. Example: a 100-high view at row Y 0
        // in level 2, under a level 1 of height 120, gives startY 0 + 50 + 120 = 170.
        int startX = ((int) mFrom.getX()) + mFrom.getWidth() / 2;
        int startY = ((int) mFrom.getY()) + mFrom.getHeight() / 2 + fromOffset;
        int endX = ((int) mTarget.getX()) + mTarget.getWidth() / 2;
        // Targets that are LaTexTextView, which buildLayout uses for name labels, end a further 22
        // pixels lower.
        int endY = (mTarget instanceof LaTexTextView)
                ? ((int) mTarget.getY()) + mTarget.getHeight() / 2 + targetOffset + 22
                : ((int) mTarget.getY()) + mTarget.getHeight() / 2 + targetOffset;
        canvas.drawLine(startX, startY, endX, endY, paint);
    }

    /**
     * 计算每层的最大高度
     *
     * @param stem 题干对象
     * @return 每层最高值
     */
    public final Map<Integer, Integer> computeLevelHeights(JSONObject stem) {
        // Each level's height is its tallest found view plus 20; for example level 1 views of 80
        // and 100 give 120. Levels are read as 1 to levelsMap.size(), so they are expected to be
        // numbered from 1 without gaps. On a JSON error null is returned.
        Map<Integer, Integer> levelHeight = new HashMap<>();
        try {
            if (!stem.isNull("nodes")) {
                Map<Integer, List<JSONObject>> levelsMap = groupByLevel(stem.getJSONArray("nodes"));
                for (int i = 1; i <= levelsMap.size(); i++) {
                    List<JSONObject> levelData = levelsMap.get(i);
                    // A level whose nodes have no view yet is 0 high, so computeOffset finds it.
                    levelHeight.put(i, 0);
                    for (int j = 0; j < levelData.size(); j++) {
                        int id = levelData.get(j).getInt("id");
                        // findViewById searches all descendants, so views nested in the row
                        // layouts are found.
                        View item = findViewById(nodeViewIds.get(id));
                        if (item == null) {
                            continue;
                        }
                        int height = item.getHeight() + 20;
                        // Always true after the put of 0 above; the comparison keeps the larger
                        // value.
                        if (levelHeight.containsKey(i)) {
                            height = height > levelHeight.get(i) ? height : levelHeight.get(i);
                            levelHeight.put(i, height);
                        } else {
                            levelHeight.put(i, height);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
            return null;
        }
        return levelHeight;
    }

    /**
     * 计算每个填空项的框宽度，也就是TextView的宽度
     *
     * @param nodeCount 节点数量
     * @return int
     */
    public final int computeBlankWidth(int nodeCount) {
        // Gives each node in a row an equal share of 55% of the screen width, less 25 pixels.
        // Example: a 1080-pixel screen with 2 nodes gives 1080 * 0.55 / 2 - 25 = 272.
        return (int) (AppUtils.getScreenWidth(context) * 0.55 / nodeCount - 25);
    }

    /**
     * 根据具体一个节点查询出连线需要的Y轴的偏移量
     *
     * @param nodeId    节点id
     * @param levelsMap 每层的高度map
     * @return int
     */
    public final Integer computeOffset(Integer nodeId, Map<Integer, Integer> levelsMap) {
        // Finds the level holding nodeId and sums the heights of all levels above it; a node not
        // found gives 0. Example: a node on level 3 with heights {1:120, 2:90} gives 210. The
        // nodes are regrouped on every call.
        int offset = 0;
        try {
            if (!stem.isNull("nodes")) {
                Map<Integer, List<JSONObject>> levelsMapHelper = groupByLevel(stem.getJSONArray("nodes"));
                //label1:for 循环实际上的起始层数，现在我以1为起始
                int realLevel = 1;
                label1:
                for (int i = 1; i <= levelsMapHelper.size(); i++) {
                    List<JSONObject> levelData = levelsMapHelper.get(i);
                    for (int j = 0; j < levelData.size(); j++) {
                        JSONObject node = levelData.get(j);
                        int currentId = node.getInt("id");
                        if (nodeId == currentId) {
                            //累加该节点所在层之前各层的高度
                            while (realLevel < i) {
                                // Adds levels 1 to i-1 only, so a node on level 1 gets offset 0.
                                offset += levelsMap.get(realLevel);
                                realLevel++;
                            }
                            // Leaves both loops at the first node with a matching id.
                            break label1;
                        }
                    }
                }
            }

        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
        return offset;
    }

    /**
     * 发送校验答案请求
     *
     * @param userInput     String
     * @param standardInput String
     */
    public final void sendAnswerCheck(String userInput, String standardInput, Integer viewId) {
        // Posts the user's text and the right answer; on success only a JSONObject with a non-null
        // "result" yields a verdict, which is true only for the exact string "OK".
        try {
            JSONObject params = new JSONObject();
            params.put("userinput", userInput);
            params.put("rightanswer", standardInput);
            V3ApiClient.post(context, "/uni/v3/edu/guide/check-answer", params, new V3ApiClient.ApiCallback() {
                @Override
                public void onSuccess(Object obj) {
                    if (!(obj instanceof JSONObject)) {
                        return;
                    }

                    JSONObject data = (JSONObject) obj;

                    try {
                        if (!data.isNull("result")) {
                            JSONObject o = new JSONObject();
                            o.put("result", "OK".equals(data.getString("result")));
                            // This is the item container id from blankIds, not the edit view id,
                            // as showResultIcon needs.
                            o.put("viewId", viewId);
                            if (GuideLinearLayout.getResultHandler(GuideLinearLayout.this) != null) {
                                // Message what is 0 and obj is the JSON string; sendMessage queues
                                // it on the handler's looper thread.
                                GuideLinearLayout.getResultHandler(GuideLinearLayout.this).sendMessage(GuideLinearLayout.getResultHandler(GuideLinearLayout.this).obtainMessage(0, o.toString()));
                            }
                        } else {
                            Log.e("guideThinkingCheckAnswer: ", "result");
                        }
                    } catch (JSONException e) {
                        Log.e("AxsEdu", "exception", e);
                    }
                }

                @Override
                public void onFailure(int code, String error) {

                }
            });
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }


    /**
     * Attached only to the LaTexEditView blanks made in buildLayout, which is what makes the cast
     * hold.
     */
    public OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                //失去焦点之后 校验该填空项的答案
                checkBlank((LaTexEditView) v);
            }
        }
    };

    /**
     * 校验失去焦点的填空项的当前答案
     */
    public static void checkFocusedBlank(GuideLinearLayout view, int foucsViewId) {
        // foucsViewId must be a blank's edit view id, that is, a key of answers.
        view.checkAnswer(foucsViewId);
    }

    private void checkBlank(LaTexEditView editText) {
        // Removes every dollar sign before sending, e.g. "$x+1$" becomes "x+1".
        String temp = editText.getText().toString().replaceAll("[$]", "");
        sendAnswerCheck(temp, answers.get(editText.getId()), blankIds.get(editText.getId()));
    }

    /**
     * 清除所有焦点
     */
    public void clearAllFocus() {
        // Iterates blank ids; clearFocus on a focused blank fires focusListener with hasFocus
        // false, which submits that blank for checking.
        if (answers == null) {
            return;
        }
        Iterator<Integer> iterator = answers.keySet().iterator();
        while (iterator.hasNext()) {
            Integer next = iterator.next();
            EditText editText = findViewById(next);
            if (editText.hasFocus()) {
                editText.clearFocus();
            }
        }
    }

    /**
     * 检查答案
     */
    public final void checkAnswer(int id) {
        //根据填空项内容和正确答案 判断填空项是否正确
        String rightAnswer = answers.get(id);
        // Same steps as checkBlank, but the view is looked up by id, so a blank can be checked
        // without a focus change.
        LaTexEditView editText = findViewById(id);
        String temp = editText.getText().toString().replaceAll("[$]", "");
        //将填空项的内容发送到服务端校验
        sendAnswerCheck(temp, rightAnswer, blankIds.get(id));
    }


    /**
     * 构建布局内容
     */
    public final boolean buildLayout(JSONObject stem) {
        // Returns false when "nodes" is null or parsing fails, true otherwise; each level becomes
        // one horizontal row, added in level order with 20-pixel side margins.
        try {
            Log.e("", stem.toString());
            if (!stem.isNull("nodes")) {
                Map<Integer, List<JSONObject>> levelsMap = groupByLevel(stem.getJSONArray("nodes"));
                //生成每个节点布局及其填空项的id
                int guideAtlasSerial = 1;
                //名称节点中LaTexTextView的id
                int guideAtlasRightSerial = 1;
                //步骤标题的序号
                int solutionTitleSerial = 1;
                //层数以1为起始
                for (int i = 1; i <= levelsMap.size(); i++) {
                    List<JSONObject> levelData = levelsMap.get(i);
                    // All nodes of a row share one width, so a row with more nodes gets narrower
                    // items.
                    int perViewWidth = computeBlankWidth(levelData.size());
                    LinearLayout linearLayout = new LinearLayout(context);
                    LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(20,0,20,0);
                    linearLayout.setLayoutParams(layoutParams);
                    linearLayout.setOrientation(HORIZONTAL);
                    for (int j = 0; j < levelData.size(); j++) {
                        //引入自定义的布局
                        View guideAtlasItem = LayoutInflater.from(context).inflate(R.layout.guide_atlas_item, this, false);
                        //在子节点中的LinearLayout添加主键
                        int guideAtlasId = 10000 - guideAtlasSerial;
                        // The serial goes down by one for every node, name nodes included, so item
                        // ids run 9999, 10000, 10001 and blank ids 999, 1000, 1001 in node order.
                        int guideAtlasVacantId = 1000 - guideAtlasSerial;
                        guideAtlasSerial--;
                        // The item is inflated with attachToRoot false for every node, but it is
                        // only added to the row when the node has non-empty fill data.
                        guideAtlasItem.setId(guideAtlasId);
                        JSONObject node = levelData.get(j);
                        //没有数据就不画了哦
                        if (!node.isNull("fillVacant")) {
                            JSONObject fillVacant = node.getJSONObject("fillVacant");
                            String standardAnswer;
                            // A missing right answer is stored as an empty string.
                            if (!fillVacant.isNull("rightAnswer")) {
                                standardAnswer = fillVacant.getString("rightAnswer");
                            } else {
                                standardAnswer = "";
                            }
                            List<String> fillData = collectFillData(fillVacant);
                            if (fillData.size() > 0) {
                                Log.e("", fillData.toString());
                                LinearLayout linearLayout1 = new LinearLayout(context);
                                linearLayout1.setOrientation(VERTICAL);
                                linearLayout1.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                for (int i2 = 0; i2 < fillData.size(); i2++) {
                                    // "#" is the blank marker from collectFillData; every blank in
                                    // this node gets the same id.
                                    if ("#".equals(fillData.get(i2))) {
                                        LaTexEditView editText = new LaTexEditView(context);
                                        editText.setId(guideAtlasVacantId);
                                        editText.setGravity(Gravity.CENTER);
                                        editText.setDrawLine(false);
                                        final int width = perViewWidth;
                                        editText.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        editText.setOnFocusChangeListener(focusListener);
                                        linearLayout1.addView(editText);
                                        if (answers == null) {
                                            answers = new HashMap<>();
                                        }
                                        answers.put(guideAtlasVacantId, standardAnswer);
                                    } else {
                                        LaTexTextView textView = new LaTexTextView(context);
                                        textView.setGravity(Gravity.CENTER);
                                        textView.setDrawLine(false);
                                        textView.setLaTexText(LatexFormatter.format(fillData.get(i2)), perViewWidth);
                                        textView.setLayoutParams(new LayoutParams(perViewWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        linearLayout1.addView(textView);
                                    }
                                }
                                linearLayout1.setBackground(context.getDrawable(edu.zenveza.learningmachineandroidapp.mine.R.drawable.corner_5_white));
                                LinearLayout viewById = guideAtlasItem.findViewById(R.id.body);
                                viewById.addView(linearLayout1);
                                linearLayout.addView(guideAtlasItem);
                                // The node's blank id is mapped to its item even when the node
                                // contains no blank.
                                if (blankIds == null) {
                                    blankIds = new HashMap<>();
                                }
                                blankIds.put(guideAtlasVacantId, guideAtlasId);

                                TextView tempView = guideAtlasItem.findViewById(edu.zenveza.learningmachineandroidapp.mine.R.id.title);
                                // Only nodes with fill data are numbered, so step titles count 1,
                                // 2, 3 over those nodes alone.
                                tempView.setText("第" + solutionTitleSerial + "步");
                                solutionTitleSerial++;
                            }
                            if (nodeViewIds == null) {
                                nodeViewIds = new HashMap<>();
                            }
                            // Recorded even when fillData was empty; that item was never added, so
                            // its links and height are skipped later.
                            nodeViewIds.put(node.getInt("id"), guideAtlasItem.getId());
                        } else if (!node.isNull("name")) {
                            String nodeName = node.getString("name");
                            LaTexTextView textView = new LaTexTextView(context);
                            textView.setGravity(Gravity.CENTER);
                            textView.setDrawLine(false);
                            textView.setBackground(context.getDrawable(edu.zenveza.learningmachineandroidapp.mine.R.drawable.corner_5_white));
                            textView.setLaTexText(LatexFormatter.format(nodeName), perViewWidth);
                            LayoutParams layoutParams1 = new LayoutParams(perViewWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams1.setMargins(0,20,0,0);
                            textView.setLayoutParams(layoutParams1);
                            linearLayout.addView(textView);
                            // Label ids count down from 99999, one per name node.
                            int nodeViewIdCache = 100000 - guideAtlasRightSerial;
                            guideAtlasRightSerial++;
                            if (nodeViewIds == null) {
                                nodeViewIds = new HashMap<>();
                            }
                            textView.setId(nodeViewIdCache);
                            nodeViewIds.put(node.getInt("id"), nodeViewIdCache);
                        }
                    }
                    //将新的linearLayout加入到当前父布局中
                    addView(linearLayout);

                }
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
            return false;
        }
    }

    /**
     * 集中收集fillVacant中的fillData 将其收集到集合中防止null遍历
     *
     * @param fillVacant 每个节点的fillVacant
     */
    public final List<String> collectFillData(JSONObject fillVacant) {
        // Keeps firstData, secondData and thirdData in that order, skipping null ones and turning
        // an exact "\qquad" into the blank marker "#". Example:
        // {"firstData":"x=","secondData":"\qquad"} gives ["x=","#"]. On a JSON error the entries
        // gathered so far are returned.
        List<String> fillData = new ArrayList<>();
        try {
            if (!fillVacant.isNull("firstData")) {
                if (!"\\qquad".equals(fillVacant.getString("firstData"))) {
                    fillData.add(fillVacant.getString("firstData"));
                } else {
                    fillData.add("#");
                }
            }
            if (!fillVacant.isNull("secondData")) {
                if (!"\\qquad".equals(fillVacant.getString("secondData"))) {
                    fillData.add(fillVacant.getString("secondData"));
                } else {
                    fillData.add("#");
                }
            }
            if (!fillVacant.isNull("thirdData")) {
                if (!"\\qquad".equals(fillVacant.getString("thirdData"))) {
                    fillData.add(fillVacant.getString("thirdData"));
                } else {
                    fillData.add("#");
                }
            }
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
        return fillData;
    }

    /**
     * 按照level层进行分组
     *
     * @param data 节点数组
     * @return map
     */
    public final Map<Integer, List<JSONObject>> groupByLevel(JSONArray data) {
        // Example: nodes at levels 1, 1, 2 give {1:[a,b], 2:[c]}. Nodes with no attribute or no
        // level go into reszs, which is not returned, so they get no view and no links. On a JSON
        // error the grouping done so far is returned.
        Map<Integer, List<JSONObject>> results = new HashMap<>();
        List<JSONObject> reszs = null;
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject object = data.getJSONObject(i);
                if (!object.isNull("attribute")) {
                    JSONObject attr = object.getJSONObject("attribute");
                    if (!attr.isNull("level")) {
                        int level = attr.getInt("level");
                        if (results.get(level) != null) {
                            results.get(level).add(object);
                        } else {
                            List<JSONObject> targets = new ArrayList<>();
                            targets.add(object);
                            results.put(level, targets);
                        }
                    } else {
                        reszs = reszs == null ? new ArrayList<>() : reszs;
                        reszs.add(object);
                    }
                } else {
                    reszs = reszs == null ? new ArrayList<>() : reszs;
                    reszs.add(object);
                }
            }
        } catch (JSONException e) {
            Log.w("AxsEdu", "swallowed JSONException", e);
        }
        return results;
    }

    /**
     * The last canvas handed to onDraw, or null before the first draw.
     */
    public Canvas getCanvas() {
        return canvas;
    }
}
