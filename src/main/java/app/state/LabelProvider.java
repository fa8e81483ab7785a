/*
 * Supplies default All and Custom label rows tagged "errorreason", which adapters may override
 * with their own category.
 */
package app.state;

import app.update.bean.GradeBean2;

public interface LabelProvider {
    default GradeBean2.GradeItem allItem() {
        return new GradeBean2.GradeItem("id_all", "全部", "errorreason");
    }

    default GradeBean2.GradeItem customItem() {
        return new GradeBean2.GradeItem("id_custom", "自定义", "errorreason");
    }
}
