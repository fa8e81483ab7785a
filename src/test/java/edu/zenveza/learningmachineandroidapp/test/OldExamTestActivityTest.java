/*
 * Tests the past-paper list against a stub server seeded with four papers: two Zhongkao math
 * papers from different provinces, one midterm math paper, and one Zhongkao English paper. Each
 * test opens the screen for math in the middle period. onlyPaper reports the title of the single
 * listed paper, so a wait ends only once the filters narrow the list to exactly one match. The
 * first test changes the province through the location popup and then the paper type, and opens
 * the remaining paper. The second test picks a type that no seeded paper has.
 */
package edu.zenveza.learningmachineandroidapp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.prefs.UserSession;
import com.google.gson.JsonObject;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.stub.AiTestRoutes;
import edu.zenveza.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stage past papers, filtered by subject, paper type, grade and province, listed and opened. */
@RunWith(RobolectricTestRunner.class)
public class OldExamTestActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Context ctx = RuntimeEnvironment.getApplication();
        Backend.signIn(server, ctx, "u1", "{\"userId\":\"u1\"}");
        AiTestRoutes routes = AiTestRoutes.of(server);
        // The two trailing numbers appear to be page counts; in PaperDetailsActivityTest the
        // values 3 and 2 show up as the paper's and the answers' page totals.
        routes.addPaper(paper("2024年河南中考数学试卷.pdf", "math", "中考", 0, "河南", "郑州市"), 1, 0);
        routes.addPaper(paper("2024年湖北中考数学试卷.pdf", "math", "中考", 0, "湖北", "武汉市"), 1, 0);
        routes.addPaper(paper("2023年湖北七年级期中数学试卷.pdf", "math", "期中", 7, "湖北", "武汉市"), 1, 0);
        // English, so it never appears under the math filter.
        routes.addPaper(paper("2024年河南中考英语试卷.pdf", "english", "中考", 0, "河南", "郑州市"), 1, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Package-visible and static so that PaperDetailsActivityTest can reuse it; grade 0 leaves the
     * grade field out, and the tag joins province and type with a full-width comma.
     */
    static JsonObject paper(String name, String subject, String type, int grade, String province, String city) {
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        p.addProperty("subject", subject);
        p.addProperty("examinationPaperType", type);
        if (grade > 0) p.addProperty("grade", grade);
        p.addProperty("province", province);
        p.addProperty("city", city);
        p.addProperty("period", "middle");
        p.addProperty("academicYear", 2024);
        p.addProperty("tag", province + "，" + type);
        return p;
    }

    private static String onlyPaper(OldExamTestActivity a) {
        RecyclerView rv = a.findViewById(R.id.activity_old_exam_test_rv_papers);
        // null means the list is not showing exactly one paper, which keeps the callers' waits
        // polling.
        if (rv.getVisibility() != View.VISIBLE || rv.getAdapter() == null || rv.getAdapter().getItemCount() != 1) return null;
        // One item but no row laid out yet yields an empty string, which matches no title.
        if (rv.getChildCount() == 0) return "";
        return ((TextView) rv.getChildAt(0).findViewById(R.id.layout_paper_item_tv_title)).getText().toString();
    }

    @Test
    public void papersOfTheProvinceAndTypeAreListedAndOpen() throws Exception {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), OldExamTestActivity.class)
                .putExtra("exams_selected_subject", "math").putExtra("exams_selected_period", "middle");
        OldExamTestActivity a = Robolectric.buildActivity(OldExamTestActivity.class, in).setup().get();
        // The starting filters select the Henan Zhongkao math paper; the listed title drops the
        // .pdf extension.
        assertTrue(Backend.idleUntil(() -> "2024年河南中考数学试卷".equals(onlyPaper(a)), 5000));

        Views.tap(a.findViewById(R.id.activity_old_exam_test_ll_location));
        // The popup's content is reached through the activity's private mPopWindow field.
        java.lang.reflect.Field f = OldExamTestActivity.class.getDeclaredField("mPopWindow");
        f.setAccessible(true);
        View pop = ((app.update.PopupHelper) f.get(a)).getContentView();
        // Exact 760 by 840 specs give the popup fixed bounds, so views created only on layout
        // exist before the search for 湖北.
        int w = View.MeasureSpec.makeMeasureSpec(760, View.MeasureSpec.EXACTLY);
        pop.measure(w, View.MeasureSpec.makeMeasureSpec(840, View.MeasureSpec.EXACTLY));
        pop.layout(0, 0, 760, 840); // the popup window isn't laid out in the host; a device does it
        Views.tap(pop, "湖北");
        Views.tap(pop.findViewById(R.id.pop_window_location_select_tv_submit));
        // The chosen province is stored together with its city, comma-separated.
        assertEquals("湖北,武汉市", UserSession.getProvinceCity(a));
        assertTrue(Backend.idleUntil(() -> "2024年湖北中考数学试卷".equals(onlyPaper(a)), 5000));

        // Switching the type tab keeps the Hubei province, which leaves only the midterm paper.
        Views.tap(a.findViewById(R.id.activity_old_exam_test_tv_type_middle));
        assertTrue(Backend.idleUntil(() -> "2023年湖北七年级期中数学试卷".equals(onlyPaper(a)), 5000));

        // Tapping the only row opens the details screen with that paper's info.
        Views.tap(((RecyclerView) a.findViewById(R.id.activity_old_exam_test_rv_papers)).getChildAt(0));
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(PaperDetailsActivity.class.getName(), details.getComponent().getClassName());
        PapersData.PaperInfo info = (PapersData.PaperInfo) details.getSerializableExtra("show_selected_paper_info");
        assertNotNull(info.url);
        assertEquals("期中", info.examinationPaperType);
    }

    @Test
    public void aGradeWithoutPapersShowsTheEmptyState() throws Exception {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), OldExamTestActivity.class)
                .putExtra("exams_selected_subject", "math").putExtra("exams_selected_period", "middle");
        OldExamTestActivity a = Robolectric.buildActivity(OldExamTestActivity.class, in).setup().get();
        // Waits only until the first load settles on one paper, whatever its title.
        assertTrue(Backend.idleUntil(() -> onlyPaper(a) != null, 5000));
        Views.tap(a.findViewById(R.id.activity_old_exam_test_tv_type_end));
        // The condition never holds, so this simply idles for about two seconds and its false
        // result is ignored.
        Backend.idleUntil(() -> false, 2000);
        // The empty state hides the list and the description and shows the progress image instead.
        assertEquals(View.GONE, a.findViewById(R.id.activity_old_exam_test_rv_papers).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_old_exam_test_iv_progress).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.activity_old_exam_test_tv_description).getVisibility());
    }
}
