/*
 * List of knowledge points, each with a name and a URI.
 */
package com.ralvirix.common.bean;

import java.util.List;

public class KnowledgePointResult {
    public List<KnowledgePointInfo> result;

    public static class KnowledgePointInfo{
        public String kgName;
        public String kgURI;
    }
}
