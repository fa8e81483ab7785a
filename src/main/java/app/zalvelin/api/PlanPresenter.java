/*
 * Lists the operations a plan screen can trigger: a paged plan preview, one day's plans, manual
 * and automatic plan creation, deletion by uri, a paged weak-points list, and release. Every
 * method returns nothing, and the implementation reports results through the view or sink it was
 * built with.
 */
package app.zalvelin.api;

import android.content.Context;

import edu.zenveza.shared.zalvelin.PlanBean;
import edu.zenveza.shared.zalvelin.autoPlanBean;

import java.util.ArrayList;

public interface PlanPresenter {
    void previewPlans(String studentId, Context context, int pageIndex, int pageSize);

    void loadDayPlans(Context context, String studentId, String time);

    void createPlans(Context context, ArrayList<PlanBean> beans, String studentId);

    void autoCreatePlans(Context context, ArrayList<autoPlanBean> beans, String studentId);

    void deletePlan(Context context, String uri);

    void loadWeakPoints(Context context, String subject, String phase, String studentId, int pageIndex, int pageSize);

    void releasePlan(Context context, String studentId);
}
