/*
 * Performs greedy non-maximum suppression on detection boxes in place. It sorts by score, keeps
 * the best remaining box, drops each later box whose mask IoU with it reaches the threshold, and
 * repeats. suppressByBoxes measures overlap on each box's own points; suppressByPolygons uses a
 * separate polygon paired with each box. Both methods rasterise full image-sized masks through
 * IoUCalculator for each compared pair, so cost grows with the square of the box count times the
 * image area. The threshold defaults to 0.5.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.perspective;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class NonMaxSuppression {
    private float threshold;

    public float getThreshold() {
        return threshold;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public NonMaxSuppression(){
        threshold = 0.5f;
    }

    public NonMaxSuppression(float threshold_){
        threshold = threshold_;
    }

    public void suppressByBoxes(List<BoxInfoModel> boxes, int img_width, int img_height){
        // 按置信度分数降序排序（分数高的在前）
        Collections.sort(boxes, (a, b) -> Float.compare(b.getScore(), a.getScore()));
        
        List<BoxInfoModel> suppressedBoxes = new ArrayList<>();
        // suppressed is indexed by position in the sorted list, which is why it is created after
        // the sort.
        List<Boolean> suppressed = new ArrayList<>(Collections.nCopies(boxes.size(), false));
        
        // 遍历所有框进行非极大值抑制
        for (int i = 0; i < boxes.size(); i++) {
            if (suppressed.get(i)) {
                continue; // 如果当前框已被抑制，跳过
            }
            
            // 当前框一定会被保留（因为我们按分数降序遍历，当前框是剩余框中分数最高的）
            suppressedBoxes.add(boxes.get(i));
            
            // 抑制与当前框重叠度过高的其他框
            for (int j = i + 1; j < boxes.size(); j++) {
                if (suppressed.get(j)) {
                    continue; // 如果打算抑制的框已被抑制，跳过
                }
                
                // 计算当前框与其他框的IoU
                IoUCalculator iouCalculator = new IoUCalculator();
                float iou = iouCalculator.maskIoU(boxes.get(i).getPts(), boxes.get(j).getPts(), img_width, img_height);
                
                // 如果重叠度超过阈值，抑制分数较低的框
                if (iou >= threshold) {
                    suppressed.set(j, true);
                }
            }
        }
        
        // The caller's list is emptied and refilled, so the survivors are seen in score order
        // through the same reference.
        boxes.clear();
        boxes.addAll(suppressedBoxes);
    }

    /**
     * Works like suppressByBoxes, but overlap is measured on each box's polygon, the entry of
     * Polygons at the box's position as given. Polygons itself is not reordered, and it needs at
     * least as many entries as boxes.
     */
    public void suppressByPolygons(List<BoxInfoModel> boxes, List<BoxInfoModel> Polygons, int img_width, int img_height){
        // Each box keeps its own polygon through the sort.
        Map<BoxInfoModel, BoxInfoModel> polygonOf = new IdentityHashMap<>();
        // Boxes are paired with polygons by object identity, not equals, so two equal boxes still
        // keep separate polygons. If the same box object appears twice, the polygon at the later
        // index wins.
        for (int k = 0; k < boxes.size(); k++) {
            polygonOf.put(boxes.get(k), Polygons.get(k));
        }
        // 按置信度分数降序排序（分数高的在前）
        Collections.sort(boxes, (a, b) -> Float.compare(b.getScore(), a.getScore()));
        
        List<BoxInfoModel> suppressedBoxes = new ArrayList<>();
        List<Boolean> suppressed = new ArrayList<>(Collections.nCopies(boxes.size(), false));
        
        // 遍历所有框进行非极大值抑制
        for (int i = 0; i < boxes.size(); i++) {
            if (suppressed.get(i)) {
                continue; // 如果当前框已被抑制，跳过
            }
            
            // 当前框一定会被保留（因为我们按分数降序遍历，当前框是剩余框中分数最高的）
            suppressedBoxes.add(boxes.get(i));
            
            // 抑制与当前框重叠度过高的其他框
            for (int j = i + 1; j < boxes.size(); j++) {
                if (suppressed.get(j)) {
                    continue; // 如果打算抑制的框已被抑制，跳过
                }
                
                // 计算当前框与其他框的IoU
                IoUCalculator iouCalculator = new IoUCalculator();
                // Polygons are looked up through the map because the sort has moved boxes away
                // from the index where their polygon sits.
                float iou = iouCalculator.maskIoU(polygonOf.get(boxes.get(i)).getPts(), polygonOf.get(boxes.get(j)).getPts(), img_width, img_height);
                
                // 如果重叠度超过阈值，抑制分数较低的框
                if (iou >= threshold) {
                    suppressed.set(j, true);
                }
            }
        }
        
        boxes.clear();
        boxes.addAll(suppressedBoxes);
    }
}
