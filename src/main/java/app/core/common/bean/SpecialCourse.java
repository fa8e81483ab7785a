package app.core.common.bean;

import app.update.bean.SpecialCourseItem;

/**
 * A quality-expansion course (素质拓展) from "specialSourceList" of GET
 * /uni/v3/edu/special-resources; the JSON fields are those of SpecialCourseItem. Sorted by its
 * order number, grouped by period and label.
 */
public class SpecialCourse extends SpecialCourseItem {
    public int getSort() {
        return getOrderNum();
    }

    public String getImageUrl() {
        return getCoverImgUrl();
    }
}
