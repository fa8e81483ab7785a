/*
 * Serializable holder for a course pack's title, cover address and pack address.
 */
package app.update.bean;

import java.io.Serializable;

public class CoursePackBean implements Serializable {
    // 课程包
    public String title;
    //课程包封面url
    public String coverUrl;
    //课程包url
    public String url;
}
