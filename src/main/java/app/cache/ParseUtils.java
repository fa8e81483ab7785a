package app.cache;

import java.util.List;

import app.formula2.FormulaSplitter;

/**
 * 工具类：处理字符串解析为整数列表的列表
 */
public class ParseUtils {

    /**
     * 解析字符串为整数列表的列表
     *
     * @param str 输入字符串
     * @return 解析后的 List<List<Integer>>
     */
    public static List<List<Integer>> parseIntLists(String str) {
        // Delegates entirely to FormulaSplitter.split. Input rules live there.
        return FormulaSplitter.split(str);
    }
}
