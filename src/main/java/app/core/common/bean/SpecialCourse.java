package app.core.common.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 素质拓展列表（specialSourceList）中的一门课，按学段 period 和标签 label 分组
 */
public class SpecialCourse implements Serializable {
    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("coverImgUrl")
    private String imageUrl;
    @SerializedName("orderNum")
    private int sort;
    @SerializedName("period")
    private String period;
    @SerializedName("label")
    private String label;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getSort() {
        return sort;
    }

    public String getPeriod() {
        return period;
    }

    public String getLabel() {
        return label;
    }
}
