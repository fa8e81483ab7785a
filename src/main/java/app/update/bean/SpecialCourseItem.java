/*
 * Describes one topic in a topic list, filled from JSON by Gson through the @SerializedName keys;
 * fields are private and exposed only through read-only getters, with no setters.
 */
package app.update.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 专题列表中的专题数据
 */

public class SpecialCourseItem implements Serializable {
    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    /**
     * The JSON key coverImgUrl lands in the field coverImUrl, which getCoverImgUrl returns;
     * renaming either side requires keeping this annotation in step.
     */
    @SerializedName("coverImgUrl")
    private String coverImUrl;

    @SerializedName("orderNum")
    private int orderNum;
    @SerializedName("introduction")
    private String introduction;
    @SerializedName("period")
    private String period;
    /**
     * coverImgType holds a numeric code from the reply, copied as is with no mapping here.
     */
    @SerializedName("coverImgType")
    private int coverImgType;
    @SerializedName("label")
    private String label;

    public String getCoverImgUrl() {
        return coverImUrl;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public String getPeriod() {
        return period;
    }

    /**
     * The output is labelled NewSpecialCourseBean, not with this class name.
     */
    @Override
    public String toString() {
        return "NewSpecialCourseBean{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", coverImUrl='" + coverImUrl + '\'' +
                ", orderNum=" + orderNum +
                ", introduction='" + introduction + '\'' +
                ", period='" + period + '\'' +
                ", coverImgType=" + coverImgType +
                '}';
    }
}
