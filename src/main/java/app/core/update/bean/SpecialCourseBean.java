package app.core.update.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 精品专题课列表（specialSourceList）中的一门课
 */
public class SpecialCourseBean implements Serializable {
    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("coverImgUrl")
    private String imageUrl;
    @SerializedName("orderNum")
    private int order;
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

    public int getOrder() {
        return order;
    }

    public String getLabel() {
        return label;
    }
}
