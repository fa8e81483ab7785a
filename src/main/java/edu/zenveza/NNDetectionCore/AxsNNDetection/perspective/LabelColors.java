/*
 * Maps a detection label name to a BGR drawing colour for OpenCV. Null, page-mode and unknown
 * labels get red, and topic-mode labels get green. Full-model labels take a colour from a 20-entry
 * palette by colorIndex, except that an index of -1 falls back to red. Any other index outside 0
 * to 19 makes the palette lookup throw.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.perspective;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Scalar;

public class LabelColors {
    // 定义常用颜色（BGR格式，OpenCV默认使用BGR）
    private static Scalar RED = new Scalar(0, 0, 255);           // 红色
    private static Scalar GREEN = new Scalar(0, 255, 0);         // 绿色
    private static Scalar BLUE = new Scalar(255, 0, 0);          // 蓝色
    private static Scalar YELLOW = new Scalar(0, 255, 255);      // 黄色
    private static Scalar ORANGE = new Scalar(0, 165, 255);      // 橙色
    private static Scalar PURPLE = new Scalar(128, 0, 128);      // 紫色
    private static Scalar PINK = new Scalar(203, 192, 255);      // 粉色
    private static Scalar CYAN = new Scalar(255, 255, 0);        // 青色
    private static Scalar MAGENTA = new Scalar(255, 0, 255);     // 洋红色
    private static Scalar BROWN = new Scalar(42, 42, 165);       // 棕色
    /**
     * LIME has the same value as GREEN, and AQUA the same as CYAN, so palette indices 10 and 15
     * draw the same colour, and so do indices 0 and 7.
     */
    private static Scalar LIME = new Scalar(0, 255, 0);          // 青柠色
    private static Scalar TEAL = new Scalar(128, 128, 0);        // 青绿色
    private static Scalar SILVER = new Scalar(192, 192, 192);    // 银色
    private static Scalar GOLD = new Scalar(0, 215, 255);        // 金色
    private static Scalar INDIGO = new Scalar(130, 0, 75);       // 靛蓝色
    private static Scalar MAROON = new Scalar(0, 0, 128);        // 栗色
    private static Scalar OLIVE = new Scalar(0, 128, 128);       // 橄榄色
    private static Scalar NAVY = new Scalar(128, 0, 0);          // 海军蓝
    private static Scalar AQUA = new Scalar(255, 255, 0);        // 水色
    /**
     * The palette order differs from the order of these fields, so a colorIndex refers to the
     * palette's own order.
     */
    private static Scalar GRAY = new Scalar(128, 128, 128);      // 灰色
    
    // 颜色调色板
    private static List<Scalar> PALETTE = new ArrayList<Scalar>(Arrays.asList(
        AQUA,      // 0 - 水色
        GRAY,      // 1 - 灰色
        BLUE,      // 2 - 蓝色
        YELLOW,    // 3 - 黄色
        ORANGE,    // 4 - 橙色
        PURPLE,    // 5 - 紫色
        PINK,      // 6 - 粉色
        CYAN,      // 7 - 青色
        MAGENTA,   // 8 - 洋红色
        BROWN,     // 9 - 棕色
        LIME,      // 10 - 青柠色
        TEAL,      // 11 - 青绿色
        SILVER,    // 12 - 银色
        GOLD,      // 13 - 金色
        RED,       // 14 - 红色
        GREEN,     // 15 - 绿色
        INDIGO,    // 16 - 靛蓝色
        MAROON,    // 17 - 栗色
        OLIVE,     // 18 - 橄榄色
        NAVY       // 19 - 海军蓝
    ));
    
    /**
     * 根据标签和索引获取对应的颜色
     * @param labelName 标签名称
     * @param colorIndex 颜色索引
     * @return 对应的Scalar颜色对象
     */
    public static Scalar getLabelColor(String labelName, int colorIndex) {
        // 如果标签为空，返回红色
        if (labelName == null)
            return RED;

        // 页面模式返回红色
        if (labelName.equals(DetectionLabel.PageMode))
            return RED;

        // 题目模式返回绿色
        if (labelName.equals(DetectionLabel.TopicModel))
            return GREEN;

        // 全模型返回对应调色板颜色
        if (labelName.equals(DetectionLabel.FullModel) && colorIndex != -1)
            return PALETTE.get(colorIndex);

        // 默认返回红色
        return RED;
    }
}
