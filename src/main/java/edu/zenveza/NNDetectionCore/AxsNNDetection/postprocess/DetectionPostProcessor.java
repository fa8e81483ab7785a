/*
 * Cleans up a page's detection result in place by running a fixed chain of filters over its box
 * list, where each box carries a label name and four corner points. Each filter gathers the boxes
 * of certain labels and tests pairs with BoxLayoutUtil.isOverlapping. It then either deletes the
 * losing boxes from the model's own results list or adds new "printed" boxes to it. Every filter
 * returns the model it was given, so postProcess feeds each output into the next step. The order
 * matters, because a later filter sees the boxes that earlier filters added or left behind.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.postprocess;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionLabel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import org.opencv.core.Point;

/**
 * 检测后处理
 */
public class DetectionPostProcessor {

    /**
     * 检测后处理
     */
    public static DetectionResultModel postProcess(DetectionResultModel detectionResultModel) {
        // A null model passes straight through as null. Each filter repeats this check so it can
        // also be called on its own.
        if(detectionResultModel==null){
            return null;
        }
        // The formula step runs first so that the printed boxes it adds also go through the later
        // answer, printed-dedup and handwriting checks. Moving it lower would leave those new
        // boxes untouched by those checks.
        DetectionResultModel resultModel = addPrintedFromFormula(detectionResultModel); // 将未与印刷体或手写重叠的 公式 作为印刷体添加到结果
        resultModel = removeOverlappingGeometry(resultModel); // 处理重叠的几何或函数、统计图
        resultModel = removeOverlapsWithFigureTitle(resultModel); // 去掉与图标题重叠的框
        resultModel = removeOverlapsWithTableTitle(resultModel); // 去掉与表标题重叠的框
        resultModel = removeOverlappingAnswers(resultModel); // 去掉与答案重叠的 空白 手写 公式 印刷体
        resultModel = removeOverlappingFormulas(resultModel); // 两个公式重叠,只保留其一
        resultModel = removeOverlappingLabel(resultModel,"printed"); // 将重叠的 印刷体 只保留一个
        resultModel = removeOverlappingLabel(resultModel,"handwriting"); // 将重叠的 手写 只保留一个
        resultModel = removeHandwritingOverPrinted(resultModel);
        return resultModel;
    }

    /**
     * 将未与印刷体或手写重叠的 公式 生成整行的印刷体框,加入结果
     */
    public static DetectionResultModel addPrintedFromFormula(DetectionResultModel detectionResultModel) {
        if (detectionResultModel==null) return null;
        // This is the model's live list: the new boxes are appended to it and it is sorted in
        // place before being set back.
        List<BoxInfoModel> results = detectionResultModel.getResults(); // 检测到的结果
        // 获取公式集合
        List<BoxInfoModel> formulas = new ArrayList<>();
        for (int i=0; i<results.size(); i++){
            if(results.get(i).getLabelName().equals("formula")){  // 公式
                formulas.add(results.get(i));
            }
        }
        // With no formulas the model is returned unchanged, before the pageloc JSON is ever read.
        if(formulas.size()==0){
            return detectionResultModel;
        }
        // 获取印刷体 手写集合 以供判断公式是否有包含于其中
        List<BoxInfoModel> printedHandwriting = new ArrayList<>();
        for (int i=0; i<results.size(); i++){
            String labelName = results.get(i).getLabelName();
            if(labelName.equals("printed") ||  labelName.equals("handwriting")){  // 印刷体 或 手写
                printedHandwriting.add(results.get(i));
            }
        }
        // 检查公式是否有包含于其中
        List<BoxInfoModel> isolatedFormulas = new ArrayList<>(); // 存放不重叠的公式
        // A formula counts as isolated only if it overlaps no printed or handwriting box. A single
        // hit settles it, hence the break.
        for (int i=0; i<formulas.size(); i++){
            boolean isOverlapping = false; // 公式是否重叠
            for (int j=0; j<printedHandwriting.size(); j++){
                if(BoxLayoutUtil.isOverlapping(printedHandwriting.get(j).getPts(),formulas.get(i).getPts())){
                    isOverlapping = true;
                    break;
                }
            }
            if(!isOverlapping){
                isolatedFormulas.add(formulas.get(i));
            }
        }
        // When every formula already sits inside printed or handwritten text, nothing is added and
        // the list order is left as it was.
        if(isolatedFormulas.size()==0){
            return detectionResultModel;
        }
        // 获取最大的横向大小,减10的空间,左右各减5
        List<BoxInfoModel> newPrintedBoxes = new ArrayList<>(); // 新生成的印刷体框
        // Entries 0 and 2 of "pageloc" are read as points whose element 0 is an x value, giving
        // the left and right page edges. Each edge is pulled in by 5, so edges at x 0 and 800 give
        // bands from x 5 to x 795.
        JSONArray pageloc = detectionResultModel.getResultJson().getJSONArray("pageloc");
        double dirMinX = pageloc.getJSONArray(0).getDoubleValue(0)+5;
        double dirMaxX = pageloc.getJSONArray(2).getDoubleValue(0)-5;
        for (int i=0; i<isolatedFormulas.size(); i++){
            // 获取当前式子的上下范围 上下各扩三
            BoxInfoModel boxInfoModel = isolatedFormulas.get(i);
            // Corner 0 supplies the top y and corner 2 the bottom y, and each is pushed out by 3.
            // A formula spanning y 100 to 120 becomes a full-width band from 97 to 123.
            double dirMinY = boxInfoModel.getPts().get(0).y-3;
            double dirMaxY = boxInfoModel.getPts().get(2).y+3;
            // 拿到边框
            List<Point> pts = new ArrayList<>();
            pts.add(new Point(dirMinX, dirMinY));
            pts.add(new Point(dirMaxX, dirMinY));
            pts.add(new Point(dirMaxX, dirMaxY));
            pts.add(new Point(dirMinX, dirMaxY));
            // 初始化新框
            BoxInfoModel newBox = new BoxInfoModel(pts,0.8f);
            newBox.setLabel(DetectionLabel.FullLabel.indexOf("printed")); // 印刷体
            newBox.setModelType(DetectionLabel.FullModel); // 检测模型
            newBox.setLabelName("printed"); // 印刷体
            newPrintedBoxes.add(newBox);
        }
        // newPrintedBoxes存在重叠,合并处理
        // 被合并掉的框需被丢弃
        List<BoxInfoModel> handledPrinted = new ArrayList<>();
        List<BoxInfoModel> loseHandledPrinted = new ArrayList<>(); // 合并后被抛弃的框
        // Box i absorbs every later band that overlaps it and is not already absorbed. Each
        // absorbed band goes into loseHandledPrinted so it is never used as box i later. Because
        // set(i, ...) replaces box i with the grown merge, later j tests use the larger box, so a
        // chain of bands collapses into one. For example, 97-123, 118-140 and 135-160 merge to
        // 97-140 and then to 97-160 when each neighbouring pair overlaps.
        for (int i=0; i<newPrintedBoxes.size(); i++){
            if(loseHandledPrinted.contains(newPrintedBoxes.get(i))){
                continue;
            }
            for (int j=i+1; j<newPrintedBoxes.size(); j++){
                if(!loseHandledPrinted.contains(newPrintedBoxes.get(j))
                        && BoxLayoutUtil.isOverlapping(newPrintedBoxes.get(i).getPts(),newPrintedBoxes.get(j).getPts())){
                    loseHandledPrinted.add(newPrintedBoxes.get(j));
                    newPrintedBoxes.set(i,mergeBoxes(newPrintedBoxes.get(i),newPrintedBoxes.get(j)));
                }
            }
            // Only boxes that survived merging are kept, and the contains check stops the same box
            // being added twice.
            if(!handledPrinted.contains(newPrintedBoxes.get(i)) && !loseHandledPrinted.contains(newPrintedBoxes.get(i))){
                handledPrinted.add(newPrintedBoxes.get(i));}
        }
        // 合并处理后的印刷体框 添加到结果中
        results.addAll(handledPrinted);
        // 将结果 重排序
        Collections.sort(results,Comparator.comparingInt(DetectionPostProcessor::topY) );
        // Results are sorted by the int top y from topY so the added bands fall among the existing
        // boxes in top-to-bottom order. Collections.sort is stable, so equal tops keep their
        // earlier order.
        detectionResultModel.setResults(results);
        return detectionResultModel;
    }

    // 合并框 获取最小的左上角、最大的右下角的点,连接成框
    private static BoxInfoModel mergeBoxes(BoxInfoModel box1, BoxInfoModel box2){
        // The merge takes the smaller left x and top y and the larger corner-2 x and y, which is
        // the bounding box of both. For example, (5,97)-(795,123) merged with (5,118)-(795,140)
        // gives (5,97)-(795,140).
        double topX = box1.getLeftX();
        if(box1.getLeftX()>box2.getLeftX()){
            topX = box2.getLeftX();
        }
        double topY = box1.getLeftY();
        if(box1.getLeftY()>box2.getLeftY()){
            topY = box2.getLeftY();
        }
        double bottomX = box1.getPts().get(2).x;
        if(box1.getPts().get(2).x<box2.getPts().get(2).x){
            bottomX = box2.getPts().get(2).x;
        }
        double bottomY = box1.getPts().get(2).y;
        if(box1.getPts().get(2).y<box2.getPts().get(2).y){
            bottomY = box2.getPts().get(2).y;
        }
        List<Point> pts = new ArrayList<>();
        pts.add(new Point(topX, topY));
        pts.add(new Point(bottomX, topY));
        pts.add(new Point(bottomX, bottomY));
        pts.add(new Point(topX, bottomY));
        // A merged box gets score 1, not the 0.8 given to unmerged bands.
        BoxInfoModel newBox = new BoxInfoModel(pts,1f);
        newBox.setLabel(DetectionLabel.FullLabel.indexOf("printed"));
        newBox.setModelType(DetectionLabel.FullModel);
        newBox.setLabelName("printed");
        return newBox;
    }



    // 处理重叠的几何或函数、统计图,并去掉与其重叠的其他框
    public static DetectionResultModel removeOverlappingGeometry(DetectionResultModel detectionResultModel) {
        // Geometry, function and statistics boxes are treated as one group, so overlaps between
        // different kinds among them are resolved too.
        if(detectionResultModel==null) return null;
        List<BoxInfoModel> results = detectionResultModel.getResults(); // 检测到的结果
        // 获取几何或函数集合
        List<BoxInfoModel> geometryFuncStat = new ArrayList<>();
        for (int i=0; i<results.size(); i++){
            if(results.get(i).getLabelName().equals("geometry")  // 几何
                    ||  results.get(i).getLabelName().equals("function") // 函数
                    ||  results.get(i).getLabelName().equals("statistics") // 统计图
            ){
                geometryFuncStat.add(results.get(i));
            }
        }
        if(geometryFuncStat.size()==0){
            return detectionResultModel;
        }
        // 如果有多个几何或函数,比较重叠框的得分
        if(geometryFuncStat.size()>1){
            List<BoxInfoModel> remain = new ArrayList<>(); // 剩下的几何或函数
            List<BoxInfoModel> lose = new ArrayList<>();
            for (int i=0; i<geometryFuncStat.size(); i++){
                for (int j=i+1; j<geometryFuncStat.size(); j++){
                    if(BoxLayoutUtil.isOverlapping(geometryFuncStat.get(i).getPts(),geometryFuncStat.get(j).getPts())){
                        if(geometryFuncStat.get(i).getScore()>geometryFuncStat.get(j).getScore()){
                            if(!remain.contains(geometryFuncStat.get(i))){
                                remain.add(geometryFuncStat.get(i));
                            }
                            lose.add(geometryFuncStat.get(j));
                        }
                        else {
                            if(!remain.contains(geometryFuncStat.get(j))){
                                remain.add(geometryFuncStat.get(j));
                            }
                            lose.add(geometryFuncStat.get(i));
                        }
                    }
                    else if(!remain.contains(geometryFuncStat.get(i))){
                        remain.add(geometryFuncStat.get(i));
                    }
                }
                if(!remain.contains(geometryFuncStat.get(i))){
                    remain.add(geometryFuncStat.get(i));
                }
            }
            remain.removeAll(lose);
            // Every group member not in remain is removed from the model's results, not only from
            // the local group list.
            for (int i=0; i<geometryFuncStat.size(); i++){
                if(!remain.contains(geometryFuncStat.get(i))){
                    detectionResultModel.getResults().remove(geometryFuncStat.get(i));
                }
            }
            // From here only the surviving figures act as anchors for removing other boxes.
            geometryFuncStat = remain;
        }
        // 有一个输出前,判断是否与其他框重叠 有：去除
        List<BoxInfoModel> remove = new ArrayList<>();
        // Any other box that overlaps a surviving figure is marked, whatever its label. Matches
        // are collected first and removed afterwards, because removing while j walks the list
        // would shift indices and skip elements.
        for (int i=0; i<geometryFuncStat.size(); i++) {
            for (int j=0; j<detectionResultModel.getResults().size(); j++) {
                if (detectionResultModel.getResults().get(j) != geometryFuncStat.get(i)
                        && BoxLayoutUtil.isOverlapping(geometryFuncStat.get(i).getPts(), detectionResultModel.getResults().get(j).getPts())) {
                    remove.add(detectionResultModel.getResults().get(j));
                }
            }
        }
        for (int i=0; i<remove.size(); i++) {
            detectionResultModel.getResults().remove(remove.get(i));
        }
        return detectionResultModel;
    }

    // 图标题与其他框重叠时,去掉其他框
    public static DetectionResultModel removeOverlapsWithFigureTitle(DetectionResultModel detectionResultModel) {
        // Any box overlapping a figure title is dropped whatever its label. Other figure titles
        // are not exempt, so two overlapping titles mark each other.
        if(detectionResultModel==null) return null;
        List<BoxInfoModel> results = detectionResultModel.getResults(); // 检测到的结果
        // 获取图标题集合
        List<BoxInfoModel> figureTitles = new ArrayList<>();
        for (int i=0; i<results.size(); i++){
            if(results.get(i).getLabelName().equals("figure_title"))  // 图标题
            {
                figureTitles.add(results.get(i));
            }
        }
        if(figureTitles.size()==0){
            return detectionResultModel;
        }
        List<BoxInfoModel> remove = new ArrayList<>(); // 需移除的框
        for (int i=0; i<figureTitles.size(); i++){
            for (int j=0; j<detectionResultModel.getResults().size(); j++) {
                if (detectionResultModel.getResults().get(j) != figureTitles.get(i)
                        && BoxLayoutUtil.isOverlapping(figureTitles.get(i).getPts(), detectionResultModel.getResults().get(j).getPts())) {
                    remove.add(detectionResultModel.getResults().get(j));
                }
            }
        }
        for (int i=0; i<remove.size(); i++) {
            detectionResultModel.getResults().remove(remove.get(i));
        }
        return detectionResultModel;
    }

    // 表标题与其他框重叠时,去掉其他框
    public static DetectionResultModel removeOverlapsWithTableTitle(DetectionResultModel detectionResultModel) {
        // Works the same way as the figure-title step, but anchored on table_title boxes.
        if(detectionResultModel==null) return null;
        List<BoxInfoModel> results = detectionResultModel.getResults(); // 检测到的结果
        // 获取表标题集合
        List<BoxInfoModel> tableTitles = new ArrayList<>();
        for (int i=0; i<results.size(); i++){
            if(results.get(i).getLabelName().equals("table_title"))  // 表标题
            {
                tableTitles.add(results.get(i));
            }
        }
        if(tableTitles.size()==0){
            return detectionResultModel;
        }
        List<BoxInfoModel> remove = new ArrayList<>(); // 需移除的框
        for (int i=0; i<tableTitles.size(); i++){
            for (int j=0; j<detectionResultModel.getResults().size(); j++) {
                if (detectionResultModel.getResults().get(j) != tableTitles.get(i)
                        && BoxLayoutUtil.isOverlapping(tableTitles.get(i).getPts(), detectionResultModel.getResults().get(j).getPts())) {
                    remove.add(detectionResultModel.getResults().get(j));
                }
            }
        }
        for (int i=0; i<remove.size(); i++) {
            detectionResultModel.getResults().remove(remove.get(i));
        }
        return detectionResultModel;
    }

    // 去掉与答案框重叠的 空白 手写 印刷 公式 框
    public static DetectionResultModel removeOverlappingAnswers(DetectionResultModel detectionResultModel) {
        // Anchors are picked by priority: choice_ans, else choice_ans_blank, else fill_ans, else
        // fill_ans_blank. Only the first label with any boxes is used, so a page with fill_ans and
        // choice_ans_blank boxes uses the blanks as anchors.
        if(detectionResultModel==null) return null;
        List<BoxInfoModel> results = detectionResultModel.getResults(); // 检测到的结果
        // 获取 选择题的答案框
        List<BoxInfoModel> answers = new ArrayList<>();
        for (int i=0; i<results.size(); i++){
            if(results.get(i).getLabelName().equals("choice_ans"))  // 选择题答案
            {
                answers.add(results.get(i));
            }
        }
        // 没有答案时 获取 选择题的空白框
        if(answers.size()==0){
            for (int i=0; i<results.size(); i++){
                if(results.get(i).getLabelName().equals("choice_ans_blank"))  // 选择题空白
                {
                    answers.add(results.get(i));
                }
            }
        }
        // 填空题答案
        if(answers.size()==0){
            for (int i=0; i<results.size(); i++){
                if(results.get(i).getLabelName().equals("fill_ans"))  // 填空题答案
                {
                    answers.add(results.get(i));
                }
            }
        }
        // 填空题空白
        if(answers.size()==0){
            for (int i=0; i<results.size(); i++){
                if(results.get(i).getLabelName().equals("fill_ans_blank"))  // 填空题空白
                {
                    answers.add(results.get(i));
                }
            }
        }
        // With none of the four answer labels present, the model is returned unchanged.
        if(answers.size()==0){
            return detectionResultModel;
        }

        List <BoxInfoModel> remove = new ArrayList<>();
        for (int i=0; i<answers.size(); i++){
            for (int j=0; j<detectionResultModel.getResults().size(); j++) {
                // Only the six listed labels are removed. Geometry, titles, choice_ans and other
                // labels stay even when they overlap an anchor.
                if (detectionResultModel.getResults().get(j) != answers.get(i) // 不是自己 && 重叠 && (选择题空白 || 填空题空白 || 手写 || 印刷 || 填空题答案 || 公式)
                        && BoxLayoutUtil.isOverlapping(answers.get(i).getPts(), detectionResultModel.getResults().get(j).getPts())
                        && (detectionResultModel.getResults().get(j).getLabelName().equals("choice_ans_blank")
                            || detectionResultModel.getResults().get(j).getLabelName().equals("fill_ans_blank")
                            || detectionResultModel.getResults().get(j).getLabelName().equals("handwriting")
                            || detectionResultModel.getResults().get(j).getLabelName().equals("printed")
                            || detectionResultModel.getResults().get(j).getLabelName().equals("fill_ans")
                            || detectionResultModel.getResults().get(j).getLabelName().equals("formula")
                        )
                ) {
                    remove.add(detectionResultModel.getResults().get(j));
                }
            }
        }
        for (int i=0; i<remove.size(); i++) {
            detectionResultModel.getResults().remove(remove.get(i));
        }
        return detectionResultModel;
    }
    // 两个公式重叠,去掉后一个重叠的公式
    public static DetectionResultModel removeOverlappingFormulas(DetectionResultModel detectionResultModel) {
        // Formulas are resolved in list order: the first formula of an overlapping pair stays and
        // the other is marked.
        if(detectionResultModel==null) return null;
        List<BoxInfoModel> results = detectionResultModel.getResults(); // 检测到的结果
        // 获取公式集合
        List<BoxInfoModel> formulas = new ArrayList<>();
        for (int i=0; i<results.size(); i++){
            if(results.get(i).getLabelName().equals("formula"))  // 公式
            {
                formulas.add(results.get(i));
            }
        }
        if(formulas.size()==0){
            return detectionResultModel;
        }
        List<BoxInfoModel> remove = new ArrayList<>(); // 需移除的框
        for (int i=0; i<formulas.size(); i++){
            // A formula already marked is not used as an anchor, so it cannot remove others. With
            // A overlapping B, B overlapping C, and A not overlapping C, only B goes.
            if(remove.contains(formulas.get(i))){
                continue;
            }
            for (int j=0; j<detectionResultModel.getResults().size(); j++) {
                if (detectionResultModel.getResults().get(j) != formulas.get(i)
                        && BoxLayoutUtil.isOverlapping(formulas.get(i).getPts(), detectionResultModel.getResults().get(j).getPts())
                        && detectionResultModel.getResults().get(j).getLabelName().equals("formula")) { // 公式
                    remove.add(detectionResultModel.getResults().get(j)); // 移除重叠的公式框
                }
            }
        }
        for (int i=0; i<remove.size(); i++) {
            detectionResultModel.getResults().remove(remove.get(i));
        }
        return detectionResultModel;
    }

    // 重叠的同一标签框 只保留一个
    public static DetectionResultModel removeOverlappingLabel(DetectionResultModel detectionResultModel, String label) {
        // This is the same first-in-list-wins scheme as the formula step, applied to any label.
        // postProcess calls it for "printed" and then for "handwriting".
        if(detectionResultModel==null) return null;
        List<BoxInfoModel> results = detectionResultModel.getResults(); // 检测到的结果
        // 获取该标签的集合
        List<BoxInfoModel> overlappingObj = new ArrayList<>();
        for (int i=0; i<results.size(); i++){
            if(results.get(i).getLabelName().equals(label)) {
                overlappingObj.add(results.get(i));
            }
        }
        if(overlappingObj.size()==0){
            return detectionResultModel;
        }
        // 判断是否与同标签的其他框重叠 有：去除
        // 跳过已被标记移除的元素
        List<BoxInfoModel> remove = new ArrayList<>();
        for (int i=0; i<overlappingObj.size(); i++) {
            if(remove.contains(overlappingObj.get(i))){
                continue;
            }
            for (int j = 0; j < detectionResultModel.getResults().size(); j++) {
                if (detectionResultModel.getResults().get(j) != overlappingObj.get(i)
                        && BoxLayoutUtil.isOverlapping(overlappingObj.get(i).getPts(), detectionResultModel.getResults().get(j).getPts())
                        && detectionResultModel.getResults().get(j).getLabelName().equals(label)) {
                    remove.add(detectionResultModel.getResults().get(j));
                }
            }
        }
        for (int i=0; i<remove.size(); i++) {
            detectionResultModel.getResults().remove(remove.get(i));
        }
        return detectionResultModel;
    }


    // 获取框左上角y
    private static int topY(BoxInfoModel box){
        // The top-left y is an int, which lets it serve directly as the comparingInt sort key.
        return box.getLeftY();
    }

    // 印刷体多于一个时,去掉与印刷体重叠的 手写
    public static DetectionResultModel removeHandwritingOverPrinted(DetectionResultModel detectionResultModel) {
        // Handwriting is dropped only where it overlaps a printed box, and only on pages with two
        // or more printed boxes.
        if(detectionResultModel==null) return null;
        List<BoxInfoModel> results = detectionResultModel.getResults(); // 检测到的结果
        // 获取印刷体集合
        List<BoxInfoModel> printed = new ArrayList<>();
        for (int i=0; i<results.size(); i++){
            if(results.get(i).getLabelName().equals("printed"))   // 印刷体
            {
                printed.add(results.get(i));
            }
        }
        if(printed.size()==0){
            return detectionResultModel;
        }
        List<BoxInfoModel> handwriting = new ArrayList<>();
        for (int i=0; i<results.size(); i++){
            if(results.get(i).getLabelName().equals("handwriting"))  // 手写
            {
                handwriting.add(results.get(i));
            }
        }
        List<BoxInfoModel> remove = new ArrayList<>(); // 需移除的框
        // With exactly one printed box, no handwriting is removed even if it overlaps that box.
        if(printed.size()>1){
            for (int i=0; i<printed.size(); i++){
                for (int j=0; j<handwriting.size(); j++) {
                    if(BoxLayoutUtil.isOverlapping(printed.get(i).getPts(), handwriting.get(j).getPts())){
                        remove.add(handwriting.get(j));
                    }
                }
            }
        }
        // A handwriting box overlapping several printed boxes is marked once for each of them.
        for (int i=0; i<remove.size(); i++) {
            detectionResultModel.getResults().remove(remove.get(i));
        }
        return detectionResultModel;
    }
}
