/*
 * Builds request paths and JSON bodies for each plan operation, sends them through V3ApiClient,
 * and turns the replies into callback calls. Paged replies are read as a JSONObject with count,
 * pageIndex and items, and Gson maps the items to beans. The day list is parsed from the whole
 * reply instead. Request bodies come from the helper methods at the end, which rename fields and
 * return null if a put fails. Error callbacks receive a JSONObject whose code and message come
 * from the client's failure arguments.
 */
package app.zalvelin.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.net.V3ApiClient;
import app.prefs.UserSession;

import edu.zenveza.shared.zalvelin.PlanBean;
import edu.zenveza.shared.zalvelin.WeaknessPointsBean;
import edu.zenveza.shared.zalvelin.autoPlanBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Repository backed by V3ApiClient. Teacher-scoped paths read the user id from UserSession on each
 * call. Most failures are swallowed, so callers hear only of success; createPlans,
 * autoCreatePlans, releasePlan and deletePlan also report failure.
 */
public class PlanRepositoryImpl implements PlanRepository{
    
    /**
     * An empty JSON object is posted, so the student id in the path is the only input besides the
     * session's user id.
     */
    @Override
    public void releasePlan(Context context, String studentId, ResultCallback callback) {
        // A failed release is passed on to the callback.
        V3ApiClient.post(
                context,
                "/uni/v3/edu/teacherId/" + UserSession.getUserId(context) + "/learning-schedule/release/studentId/" + studentId,
                new JSONObject(),
                new V3ApiClient.ApiCallback() {
                    // The reply body is ignored, and any success from the client counts as a
                    // completed release.
                    @Override
                    public void onSuccess(Object body) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        // String.valueOf turns a null message into the text "null", because Map.of
                        // rejects null values with a NullPointerException. The int code is boxed
                        // into an Integer.
                        callback.onFailure(new JSONObject(java.util.Map.of("code", code, "message", String.valueOf(message))));
                    }
                }
        );
    }
    
    @Override
    public void loadWeakPoints(Context context, String subject, String phase, String studentId,
                               int pageIndex, int pageSize, WeakPointsCallback callback) {
        // The body from toWeakPointsQuery carries subject, phase under the key period, pageIndex
        // and pageSize.
        V3ApiClient.post(
                context,
                "/uni/v3/edu/teacherId/" + UserSession.getUserId(context) + "/learning-schedule/not-mastered/studentId/" + studentId + "/uris",
                toWeakPointsQuery(subject, phase, pageIndex, pageSize),
                new V3ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object body) {
                        // A reply that is not a JSONObject, null included, ends here without
                        // calling the callback.
                        if (!(body instanceof JSONObject)) return;
                        JSONObject resp = (JSONObject) body;
                        try {
                            ArrayList<WeaknessPointsBean> list;

                            // The page count is count divided by 10 rounded up, whatever pageSize
                            // was sent. A count of 25 gives 3 pages, and a missing count gives 0.
                            int totalPages = resp.has("count") ? (resp.getInt("count") + 9) / 10 : 0;
                            // Without pageIndex in the reply, the current page is reported as 0
                            // rather than as the requested pageIndex.
                            int currentPage = resp.has("pageIndex") ? resp.getInt("pageIndex") : 0;

                            // opt returns null for a missing items key, so the fallback "[]"
                            // yields an empty list. Otherwise the items value is serialized again
                            // as text for Gson.
                            String itemJson = (resp.opt("items") == null) ? "[]" : resp.opt("items").toString();
                            Gson gson = new Gson();
                            // The anonymous TypeToken subclass keeps the generic element type, so
                            // Gson builds WeaknessPointsBean objects rather than maps.
                            list = gson.fromJson(itemJson, new TypeToken<ArrayList<WeaknessPointsBean>>() {}.getType());

                            callback.onWeakPointsLoaded(list, totalPages, currentPage);
                        } catch (JSONException e) {
                            // Only a JSONException, such as getInt meeting a non-numeric count or
                            // pageIndex, is caught here. It is logged and the callback never
                            // fires.
                            Log.e("DemoLearn", "exception", e);
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        // 静默处理
                    }
                }
        );
    }
    
    /**
     * The uri is appended to the path as given, with no teacher or student id in it.
     */
    @Override
    public void deletePlan(Context context, String uri, ResultCallback callback) {
        // A failed delete is passed on to the callback.
        V3ApiClient.delete(
                context,
                "/uni/v3/edu/learning-schedule/delete/" + uri,
                new V3ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object body) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        callback.onFailure(new JSONObject(java.util.Map.of("code", code, "message", String.valueOf(message))));
                    }
                }
        );
    }
    
    @Override
    public void autoCreatePlans(Context context, ArrayList<autoPlanBean> beans, String studentId, ResultCallback callback) {
        // Sent through V3ApiClient.send with an explicit POST verb and a JSON array body rather
        // than a JSON object.
        V3ApiClient.send(
                context,
                "POST",
                "/uni/v3/edu/teacherId/" + UserSession.getUserId(context) + "/learning-schedule/automatic-create/studentId/" + studentId,
                toAutoPlanJson(beans),
                new V3ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object body) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        // The error body carries the server's message, which the view shows.
                        callback.onFailure(new JSONObject(java.util.Map.of("code", code, "message", String.valueOf(message))));
                    }
                }
        );
    }
    
    /**
     * The path holds only the student id and the time string, inserted as given, and no user id is
     * read from the session.
     */
    @Override
    public void loadDayPlans(Context context, String studentId, String time, PlanListCallback callback) {
        V3ApiClient.get(
                context,
                "/uni/v3/edu/studentId/" + studentId + "/learning-schedule/day/" + time,
                new V3ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        try {
                            ArrayList<PlanBean> list;
                            // The reply's type is not checked: whatever data is, its toString is
                            // parsed as a JSON array of PlanBean, and a null reply yields an empty
                            // list.
                            String itemJson = (data == null) ? "[]" : data.toString();
                            Gson gson = new Gson();
                            list = gson.fromJson(itemJson, new TypeToken<ArrayList<PlanBean>>() {}.getType());
                            callback.onSuccessful(list);
                        } catch (Exception e) {
                            // Any exception is caught here, so a Gson parse failure is also logged
                            // and the callback is skipped.
                            Log.e("DemoLearn", "exception", e);
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        // Failure reaches only the debug log with its code, because
                        // PlanListCallback has no failure method.
                        Log.d("dev", "onFailure: " + code);
                    }
                }
        );
    }
    
    @Override
    public void createPlans(Context context, ArrayList<PlanBean> beans, String studentId, ResultCallback callback) {
        // The body comes from toPlanJson, which adds fixed actionType and createType values to
        // every plan.
        V3ApiClient.send(
                context,
                "POST",
                "/uni/v3/edu/teacherId/" + UserSession.getUserId(context) + "/learning-schedule/create/studentId/" + studentId,
                toPlanJson(beans),
                new V3ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object body) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        callback.onFailure(new JSONObject(java.util.Map.of("code", code, "message", String.valueOf(message))));
                    }
                }
        );
    }
    
    @Override
    public void loadPlanPreview(String studentId, Context context, int pageIndex, int pageSize, PagedPlanCallback callback) {
        V3ApiClient.post(
                context,
                "/uni/v3/edu/teacherId/" + UserSession.getUserId(context) + "/learning-schedule/preview/studentId/" + studentId,
                toPageJson(pageIndex, pageSize),
                new V3ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object body) {
                        // As in loadWeakPoints, a reply that is not a JSONObject is dropped
                        // without any callback.
                        if (!(body instanceof JSONObject)) return;
                        JSONObject resp = (JSONObject) body;

                        try {
                            ArrayList<PlanBean> list;

                            // Without a count field the view is told there are 10 pages. With one,
                            // the page count is count over 10 rounded up: count 30 gives 30 % 10
                            // == 0 and so 3 pages, count 31 gives 3 + 1 = 4, and count 0 gives 0.
                            int totalPages = 10;
                            if (resp.has("count")) {
                                totalPages = (resp.getInt("count") % 10 == 0) ? (resp.getInt("count") / 10)
                                        : (resp.getInt("count") / 10 + 1);
                            }
                            int currentPage = resp.has("pageIndex") ? resp.getInt("pageIndex") : 0;

                            String itemJson = (resp.opt("items") == null) ? "[]" : resp.opt("items").toString();
                            Gson gson = new Gson();
                            list = gson.fromJson(itemJson, new TypeToken<ArrayList<PlanBean>>() {}.getType());

                            // The order here is list, currentPage, totalPages, as
                            // PagedPlanCallback declares it.
                            callback.onPlanPageLoaded(list, currentPage, totalPages);
                        } catch (JSONException e) {
                            // Unlike in loadWeakPoints, a JSONException from getInt is rethrown
                            // unchecked instead of being logged.
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        // 静默处理
                    }
                }
        );
    }
    
     /**
      * Maps each autoPlanBean to an object whose startDate and endDate come from the bean's start
      * and end times, plus its subject, keeping the list order. An empty list gives an empty
      * array, and if any put throws, null is returned instead of a partial array.
      */
     public final JSONArray toAutoPlanJson(ArrayList<autoPlanBean> list){
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject object = new JSONObject();
                object.put("startDate",list.get(i).getStartTime());
                object.put("endDate",list.get(i).getEndTime());
                object.put("subject",list.get(i).getSubject());
                array.put(object);
            }
            return array;
        } catch (JSONException e) {
            return null;
        }
    }
    
     /**
      * Body for loadPlanPreview, with pageIndex and pageSize sent as given and no range check.
      */
     public final JSONObject toPageJson(int pageIndex,int pageSize){
        try {
            JSONObject object = new JSONObject();
            object.put("pageIndex",pageIndex);
            object.put("pageSize",pageSize);
            return object;
        } catch (JSONException e) {
            return null;
        }
    }
    
     /**
      * The phase argument goes out under the key period. A null subject or phase leaves that key
      * out, since org.json put removes a key when given a null value.
      */
     public JSONObject toWeakPointsQuery(String subject, String phase, int pageIndex, int pageSize){
        try {
            JSONObject object = new JSONObject();
            object.put("subject",subject);
            object.put("period",phase);
            object.put("pageIndex",pageIndex);
            object.put("pageSize",pageSize);
            return object;
        } catch (JSONException e) {
            return null;
        }
    }
    
     /**
      * Appends ":00" to each start and end date, so a value ending in minutes such as 08:30 is
      * sent as 08:30:00.
      */
     public JSONArray toPlanJson(ArrayList<PlanBean> planBeans){
        try {
            JSONArray array =  new JSONArray();
            JSONObject jsonObject;
            for (int i = 0; i < planBeans.size(); i++) {
                jsonObject = new JSONObject();
                jsonObject.put("name",planBeans.get(i).getName());
                jsonObject.put("startDate",planBeans.get(i).getStartDate()+":00");
                jsonObject.put("endDate",planBeans.get(i).getEndDate()+":00");
                jsonObject.put("kgPoint",planBeans.get(i).getKgPoint());
                jsonObject.put("chapter",planBeans.get(i).getChapter());
                // Every plan sent here is tagged with actionType synchronyLearning and createType
                // 1, whatever the bean holds.
                jsonObject.put("actionType","synchronyLearning");
                jsonObject.put("createType",1);
                jsonObject.put("subject",planBeans.get(i).getSubject());
                array.put(jsonObject);
            }
            return array;
        } catch (JSONException e) {
            return null;
        }
    }
}
