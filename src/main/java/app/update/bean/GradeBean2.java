/*
 * Groups a grade name with selectable items; an item's one-argument constructor stores its
 * argument as value with key "id_grade" and label "grade", and every item starts unselected.
 */
package app.update.bean;

import java.util.List;

public class GradeBean2 {
    public String gradeName;
    public List<GradeItem> items;
    public static class GradeItem {
        public GradeItem() {
        }
        public GradeItem(String label) {
            this("id_grade", label, "grade");
        }
        public GradeItem(String key, String value, String label) {
            this.key = key;
            this.value = value;
            this.label = label;
        }
        public String key;
        public String value;
        public String label;
        public boolean selected;
    }
}
