/*
 * Converts a box given as centre x, centre y, width and height into its left, top, right and
 * bottom edges, either as a new four-element list or by overwriting the array. Both methods read
 * only indices 0 to 3, so the array needs at least four entries, and any further entries are left
 * unchanged.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.perspective;

import java.util.ArrayList;
import java.util.List;

public class BoxCoordinates {
    
    /**
     * 将中心坐标系转换为左上和右下角坐标系
     * @param centerBox 中心坐标系的框 [x_center, y_center, width, height]
     * @return 转换后的框 [x_min, y_min, x_max, y_max]
     */
    public static List<Float> centerToCorners(float[] centerBox) {
        // For example, [10, 20, 4, 6] gives [8, 17, 12, 23]. A negative width or height gives a
        // min larger than the max, and nothing checks for it.
        List<Float> cornerBox = new ArrayList<>();
        
        // 从中心坐标系中提取参数
        float xCenter = centerBox[0];   // 中心点x坐标
        float yCenter = centerBox[1];   // 中心点y坐标
        float width = centerBox[2];     // 框的宽度
        float height = centerBox[3];    // 框的高度
        
        // 计算半宽和半高
        float halfWidth = width / 2.0f;
        float halfHeight = height / 2.0f;
        
        // 计算左上角和右下角坐标
        float xMin = xCenter - halfWidth;   // 左边界
        float yMin = yCenter - halfHeight;  // 上边界  
        float xMax = xCenter + halfWidth;   // 右边界
        float yMax = yCenter + halfHeight;  // 下边界
        
        // 添加到结果列表
        cornerBox.add(xMin);
        cornerBox.add(yMin);
        cornerBox.add(xMax);
        cornerBox.add(yMax);
        
        return cornerBox;
    }
    
    /**
     * 将中心坐标系转换为左上和右下角坐标系（直接修改原数组）
     * @param centerBox 原地修改的中心坐标系框，转换后变为角坐标系
     */
    public static void centerToCornersInPlace(float[] centerBox) {
        // 提取中心坐标系参数
        float xCenter = centerBox[0];
        float yCenter = centerBox[1];
        float width = centerBox[2];
        float height = centerBox[3];
        
        // 计算坐标转换
        float halfWidth = width / 2.0f;
        float halfHeight = height / 2.0f;
        
        // The four inputs are already held in locals, so overwriting indices 0 and 1 below does
        // not change the centre used for the max edges.
        float xMin = xCenter - halfWidth;
        float yMin = yCenter - halfHeight;
        float xMax = xCenter + halfWidth;
        float yMax = yCenter + halfHeight;
        
        // 直接修改原数组
        centerBox[0] = xMin;
        centerBox[1] = yMin;
        centerBox[2] = xMax;
        centerBox[3] = yMax;
    }
}
