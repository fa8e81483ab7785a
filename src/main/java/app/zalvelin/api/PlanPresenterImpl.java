/*
 * Turns plan-screen requests into PlanRepository calls and sends each result to one of two
 * outputs. A PlanView gets paged plans, weak points, failures and reloads, and a PlanSink gets one
 * day's plans. Each method passes an anonymous callback, so results reach the output only when the
 * repository invokes it. Methods whose callback type has no failure method give the output nothing
 * on failure. Successful create, auto-create, delete and release all ask the view to load page 0
 * with a page size of 10.
 */
package app.zalvelin.api;

import android.content.Context;

import edu.zenveza.shared.zalvelin.PlanBean;
import edu.zenveza.shared.zalvelin.WeaknessPointsBean;
import edu.zenveza.shared.zalvelin.autoPlanBean;

import java.util.ArrayList;

import org.json.JSONObject;

public class PlanPresenterImpl implements PlanPresenter{
    /**
     * Exactly one of view and listCallback is non-null, depending on which constructor ran. Every
     * method below uses view except loadDayPlans, which uses listCallback.
     */
    public final PlanView view;
    public final PlanRepository repository;
    public final PlanSink listCallback;

    public PlanPresenterImpl(PlanView view, PlanRepository repository) {
        this.view = view;
        this.repository = repository;
        this.listCallback = null;
    }

    public PlanPresenterImpl(PlanSink listCallback, PlanRepository repository) {
        this.view = null;
        this.repository = repository;
        this.listCallback = listCallback;
    }

    @Override
    public void previewPlans(String studentId, Context context, int pageIndex, int pageSize) {
        repository.loadPlanPreview(studentId, context, pageIndex, pageSize, new PagedPlanCallback() {
            @Override
            public void onPlanPageLoaded(ArrayList<PlanBean> plans, int currentPage, int totalPages) {
                // PagedPlanCallback passes the current page before the total, the reverse of
                // WeakPointsCallback, so these setters must not be swapped with the ones in
                // loadWeakPoints.
                view.showPlans(plans);
                view.setPageIndex(currentPage);
                view.setPageCount(totalPages);
            }
        });
    }

    @Override
    public void loadDayPlans(Context context, String studentId, String time) {
        repository.loadDayPlans(context, studentId, time, new PlanListCallback() {
            @Override
            public void onSuccessful(ArrayList<PlanBean> plans) {
                listCallback.onPlansLoaded(plans);
            }
        });
    }

    @Override
    public void releasePlan(Context context, String studentId) {
        repository.releasePlan(context, studentId, new ResultCallback() {
            @Override
            public void onSuccess() {
                // Page 0 with size 10 matches the repository's page-count math, which divides
                // count by 10 whatever size was sent. Only after a release does refreshPlans
                // follow the reload.
                view.loadPlans(0, 10);
                view.refreshPlans();
            }

            @Override
            public void onFailure(JSONObject response) {
                // response is the object the repository builds from the client's failure code and
                // message, with the keys code and message.
                view.showFailure(response);
            }
        });
    }

    @Override
    public void loadWeakPoints(Context context, String subject, String phase, String studentId, int pageIndex, int pageSize) {
        repository.loadWeakPoints(context, subject, phase, studentId, pageIndex, pageSize, new WeakPointsCallback() {
            @Override
            public void onWeakPointsLoaded(ArrayList<WeaknessPointsBean> points, int totalPages, int currentPage) {
                // Parameters arrive as total pages and then current page, in WeakPointsCallback's
                // order.
                view.showWeakPoints(points);
                view.setWeakPageCount(totalPages);
                view.setWeakPageIndex(currentPage);
            }
        });
    }

    @Override
    public void createPlans(Context context, ArrayList<PlanBean> beans, String studentId) {
        repository.createPlans(context, beans, studentId, new ResultCallback() {
            @Override
            public void onSuccess() {
                // After creation the view goes back to the first page of 10, and the page index it
                // held before is not restored.
                view.loadPlans(0, 10);
            }

            @Override
            public void onFailure(JSONObject response) {
                view.showFailure(response);
            }
        });
    }

    @Override
    public void deletePlan(Context context, String uri) {
        repository.deletePlan(context, uri, new ResultCallback() {
            @Override
            public void onSuccess() {
                // Deletion also returns the view to page 0 rather than to the page the removed
                // plan was on.
                view.loadPlans(0, 10);
            }

            @Override
            public void onFailure(JSONObject response) {
                view.showFailure(response);
            }
        });
    }

    @Override
    public void autoCreatePlans(Context context, ArrayList<autoPlanBean> beans, String studentId) {
        repository.autoCreatePlans(context, beans, studentId, new ResultCallback() {
            @Override
            public void onSuccess() {
                // This is the same reload as createPlans, with no refreshPlans call, unlike
                // releasePlan.
                view.loadPlans(0, 10);
            }

            @Override
            public void onFailure(JSONObject response) {
                view.showFailure(response);
            }
        });
    }
}
