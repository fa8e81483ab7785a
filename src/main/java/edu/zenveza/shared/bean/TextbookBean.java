/*
 * Holds a textbook graph of nodes and links, and getKgNodeList splits its nodes into groups. That
 * method sorts the nodes by attribute level in place and groups them by level. It drops the
 * smallest level when there are more than two levels, then takes the smallest remaining level. For
 * each node at that level it returns a group holding the node and its direct children.
 */
package edu.zenveza.shared.bean;

import android.util.Log;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Keep
public class TextbookBean implements Serializable {
    //版本
    public String press;
    public String globalversion;
    //图结构中节点
    public List<TextbookNodeBean> nodes;

    ///图结构中关系，from、to为nodes中对应节点的index,text为关系描述，当可视化时，告知relation是否需要可见
    public List<TextbookLinkBean> links;

    //---生成---
    public boolean selected;

    /**
     * 查找自己和子节点
     */
    private static List<TextbookNodeBean> findChildNodes(List<TextbookNodeBean> nodes, TextbookNodeBean node) {
        // The node itself comes first; only nodes whose from equals its id are added, one level
        // deep, and a node pointing to itself is not added twice.
        List<TextbookNodeBean> childNodeBeans = new ArrayList<>();
        childNodeBeans.add(node);
        for (TextbookNodeBean nodeBean : nodes) {
            if (nodeBean.from == node.id && nodeBean.id != node.id) {
                childNodeBeans.add(nodeBean);
            }
        }

        return childNodeBeans;
    }


    /**
     * 按层级获取知识点及其子节点分组
     */
    public static List<List<TextbookNodeBean>> getKgNodeList(String grade, String subject, TextbookBean textbookBean) {
        Integer thirdLevel = null;
        // Returns null, not an empty list, when there is nothing to group.
        if (textbookBean == null || textbookBean.nodes == null || textbookBean.nodes.isEmpty()) {
            Log.i("TextbookBean", "initData: nodes.size = 0");
            return null;
        }
        // Reorders the caller's own list, and every node must have a non-null attribute.
        textbookBean.nodes.sort(Comparator.comparingInt(o -> o.attribute.level));
        Log.i("TextbookBean", "initData: nodes.size = " + textbookBean.nodes.size());
        List<List<TextbookNodeBean>> result = new ArrayList<>();
        Map<Integer, List<TextbookNodeBean>> levelMap = new HashMap<>();
        for (TextbookNodeBean node : textbookBean.nodes) {
            Integer level = node.attribute.level;
            List<TextbookNodeBean> levelNodes = null;
            if (levelMap.containsKey(level)) {
                levelNodes = levelMap.get(level);
            }
            if (levelNodes == null) {
                levelNodes = new ArrayList<>();
            }
            levelNodes.add(node);
            levelMap.put(level, levelNodes);
        }

        // The loop keeps the smallest key and that level is removed; with levels 1, 2 and 3, level
        // 1 goes and grouping starts at level 2, while with only levels 1 and 2 nothing is
        // removed.
        if (levelMap.size() > 2) { //去除顶级节点
            Integer maxLevel = -1;
            for (Integer integer : levelMap.keySet()) {
                if (maxLevel == -1 || maxLevel > integer) {
                    maxLevel = integer;
                }
            }
            levelMap.remove(maxLevel);
        }

        // Picks the smallest remaining level, so each group is rooted at the shallowest level
        // kept.
        Integer maxLevel = -1;
        for (Integer integer : levelMap.keySet()) {
            if (maxLevel == -1 || maxLevel > integer) {
                maxLevel = integer;
            }
        }
        thirdLevel = maxLevel;

        for (TextbookNodeBean node : textbookBean.nodes) {
            if (node.attribute.level == thirdLevel) {
                result.add(findChildNodes(textbookBean.nodes, node));
            }
        }
        if (result.isEmpty()) {
            result.add(textbookBean.nodes);
        }

        return result;
    }

    @Override
    public String toString() {
        return "TextbookBean{" +
                "press='" + press + '\'' +
                ", globalversion='" + globalversion + '\'' +
                ", nodes=" + nodes +
                ", links=" + links +
                '}';
    }
}
