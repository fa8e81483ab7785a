/*
 * Wraps a topic-list reply: "knowtype" goes into knowType and the "data" array into courseData,
 * whose wildcard element type leaves each element as whatever the parser produces.
 */
package app.update.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 专题列表的响应
 */

public class SpecialCourseResponse {
    @SerializedName("knowtype")
    public String knowType;
    @SerializedName("data")
    public List<?> courseData;

    @Override
    public String toString() {
        return "SpecialCourseBean{" +
                "knowType='" + knowType + '\'' +
                ", courseData=" + courseData +
                '}';
    }
}
