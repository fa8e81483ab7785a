package app.core.update.bean;

import app.update.bean.SpecialCourseItem;

/**
 * A premium topic course (精品专题课) as listed in "specialSourceList" of GET
 * /uni/v3/edu/special-resources; the JSON fields are those of SpecialCourseItem. Courses are
 * shown by ascending order number, with the cover image.
 */
public class SpecialCourseBean extends SpecialCourseItem {
    public int getOrder() {
        return getOrderNum();
    }

    public String getImageUrl() {
        return getCoverImgUrl();
    }
}
