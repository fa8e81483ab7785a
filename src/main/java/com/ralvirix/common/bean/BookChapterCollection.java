/*
 * A list of textbook chapter nodes. Each node has descriptive fields from the data, tree placement
 * through level and order, video links, and the view flags isExpand and selected. VideoInfo
 * describes one video in a node's videos list.
 */
package com.ralvirix.common.bean;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

@Keep
public class BookChapterCollection implements Serializable {
    public List<BookChapterNode> data;

    @Keep
    public static class BookChapterNode implements Serializable {
        public String objectId;
        public int id;
        public String memory;
        public String subject;
        public String typename;
        public String pressname;
        public String period;
        public String grade;
        public long from;
        public String kgName;
        public String kgURI;
        /**
         * String lists. The video field is separate from the structured videos list below.
         */
        public List<String> uris;
        public List<String> video;
        public int chapterWords;
        public String cover;
        public String owner;
        public String createDate;
        public String updateDate;
        public String createtime;
        public String updatetime;
        public String isCommon;
        public String cards;
        public int level;
        public int order;
        public String articleType;
        /**
         * These two flags are view state stored on the node. Both start as false.
         */
        public boolean isExpand;
        public boolean selected;

        public List<VideoInfo> videos;

        /**
         * Prints only the name and the two view flags.
         */
        @Override
        public String toString() {
            return "BookChapterNode{" +
                    "kgName='" + kgName + '\'' +
                    ", selected=" + selected +
                    ", isExpand=" + isExpand +
                    '}';
        }
    }

    @Keep
    public static class VideoInfo implements Serializable {
        public String name;//视频标题
        public String url;//视频地址
        public String labelid;
        public String videoDuration;//视频时长
        public int videoSort;
        public boolean platformvideo;//是否平台视频
    }

}
