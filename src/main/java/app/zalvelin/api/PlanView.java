/*
 * The screen side the presenter drives. It shows plans and weak points, sets the page index and
 * count for each list, reloads or refreshes plans, and displays failure objects.
 */
package app.zalvelin.api;

import edu.zenveza.shared.zalvelin.PlanBean;
import edu.zenveza.shared.zalvelin.WeaknessPointsBean;

import java.util.ArrayList;

import org.json.JSONObject;

public interface PlanView {
    void showPlans(ArrayList<PlanBean> plans);

    void showWeakPoints(ArrayList<WeaknessPointsBean> points);

    void setPageCount(int pages);

    void setPageIndex(int page);

    void loadPlans(int pageIndex, int pageSize);

    void refreshPlans();

    void setWeakPageIndex(int page);

    void setWeakPageCount(int pages);

    void showFailure(JSONObject error);
}
