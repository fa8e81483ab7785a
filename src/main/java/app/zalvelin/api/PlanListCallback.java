/*
 * Receives the whole unpaged list of plans once a load succeeds.
 */
package app.zalvelin.api;

import edu.zenveza.shared.zalvelin.PlanBean;

import java.util.ArrayList;

public interface PlanListCallback {
    void onSuccessful(ArrayList<PlanBean> plans);
}
