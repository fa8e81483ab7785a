/*
 * Receives one page of plans along with the current page index and the total page count.
 */
package app.zalvelin.api;

import edu.zenveza.shared.zalvelin.PlanBean;

import java.util.ArrayList;

public interface PagedPlanCallback {
    void onPlanPageLoaded(ArrayList<PlanBean> plans, int currentPage, int totalPages);
}
