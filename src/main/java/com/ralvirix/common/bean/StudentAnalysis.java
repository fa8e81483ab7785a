/*
 * Mastery analysis as a two-level tree. Each kgNode and each child holds current and previous
 * mastery with a name and URI. Both nested classes are inner, not static, so every instance is
 * tied to an enclosing StudentAnalysis.
 */
package com.ralvirix.common.bean;

import java.util.List;

public class StudentAnalysis {

    public int resultCode;
    public List<kgNode> kgNodes;

    public class Children{
        public float curMastery;
        public float lastMastery;
        public String kgName;
        public String kgUri;
    }

    public class kgNode{
        public float curMastery;
        public float lastMastery;
        public String kgName;
        public String kgUri;
        public List<Children> children;
    }

}
