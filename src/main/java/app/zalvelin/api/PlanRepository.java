/*
 * Data-access contract for plans and weak points. Each method starts one request and hands its
 * outcome to the given callback instead of returning it. Only the methods taking a ResultCallback
 * can report failure, because the other callback types carry success data only.
 */
package app.zalvelin.api;

import android.content.Context;

import edu.zenveza.shared.zalvelin.PlanBean;
import edu.zenveza.shared.zalvelin.autoPlanBean;

import java.util.ArrayList;

public interface PlanRepository {

    void loadPlanPreview(String studentId, Context context,
                         int pageIndex, int pageSize, PagedPlanCallback callback);

    void loadDayPlans(Context context, String studentId, String time, PlanListCallback callback);

    void createPlans(Context context, ArrayList<PlanBean> beans, String studentId, ResultCallback callback);

    void autoCreatePlans(Context context, ArrayList<autoPlanBean> beans, String studentId, ResultCallback callback);

    void deletePlan(Context context, String uri, ResultCallback callback);

    void loadWeakPoints(Context context, String subject, String phase, String studentId,
                        int pageIndex, int pageSize, WeakPointsCallback callback);

    void releasePlan(Context context, String studentId, ResultCallback callback);

}
