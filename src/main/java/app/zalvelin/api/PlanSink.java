/*
 * Receives one day's plans as forwarded by PlanPresenterImpl.loadDayPlans.
 */
package app.zalvelin.api;

import edu.zenveza.shared.zalvelin.PlanBean;

import java.util.ArrayList;

public interface PlanSink {
    void onPlansLoaded(ArrayList<PlanBean> plans);
}
