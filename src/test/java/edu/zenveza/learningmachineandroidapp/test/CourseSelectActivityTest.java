package edu.zenveza.learningmachineandroidapp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.update.TextbookManager;
import edu.zenveza.learningmachineandroidapp.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 47: choose course and chapter, hand the practice to the knowledge-graph module. */
@RunWith(RobolectricTestRunner.class)
public class CourseSelectActivityTest {
    private static final String VERSION = "middle-axs-renjiaoban（2012）-math";

    /** The downloaded textbook catalogue of middle-school maths: books (level 2), chapters (3), sections (4). */
    @Before
    public void catalogue() throws Exception {
        TextbookManager.subjectBooksCache.clear();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "textbook");
        dir.mkdirs();
        String json = "{\"data\":[{\"press\":\"人教版\",\"globalversion\":\"" + VERSION + "\",\"nodes\":["
                + node(10, 0, 2, "七年级上册", null) + "," + node(11, 0, 2, "七年级下册", null) + ","
                + node(12, 0, 2, "八年级上册", null) + "," + node(100, 10, 3, "第一章 有理数", "rule:100") + ","
                + node(101, 10, 3, "第二章 整式", "rule:101") + "," + node(1000, 100, 4, "1.1 正数和负数", "rule:1000") + ","
                + node(120, 12, 3, "第十一章 三角形", "rule:120") + "]}]}";
        Files.write(new File(dir, "middle_math.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private static String node(int id, int from, int level, String name, String rule) {
        return "{\"id\":" + id + ",\"from\":" + from + ",\"level\":" + level + ",\"name\":\"" + name + "\",\"cover\":\"\""
                + ",\"attribute\":{\"uri\":\"node:" + id + "\"" + (rule == null ? "" : ",\"ruleUri\":\"" + rule + "\"") + "}}";
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void chooseCourseAndChapterStartsPractice() {
        CourseSelectActivity course = Robolectric.buildActivity(CourseSelectActivity.class).setup().get();
        View root = course.getWindow().getDecorView();
        Views.tap(root, "八年级");
        Views.tap(course.findViewById(R.id.activity_course_selected_tv_next));
        Intent toChapters = next(course);
        assertEquals(ChapterSelectActivity.class.getName(), toChapters.getComponent().getClassName());
        assertEquals("八年级上册", toChapters.getStringExtra("ai_intelligent_test_select_grade_name"));
        assertEquals(12, toChapters.getIntExtra("ai_intelligent_test_select_grade_id", 0));

        ChapterSelectActivity chapters = Robolectric.buildActivity(ChapterSelectActivity.class, toChapters).setup().get();
        View croot = chapters.getWindow().getDecorView();
        Views.tap(croot, "第十一章 三角形");
        Views.tap(chapters.findViewById(R.id.activity_ai_intelligent_test_tv_major_test));
        Intent practice = next(chapters);
        assertEquals("edu.zenveza.knowledgegraph.StudyPracticeActivity", practice.getComponent().getClassName());
        assertEquals(30, practice.getIntExtra("capacity", 0));
        assertEquals(Arrays.asList("rule:120"), practice.getStringArrayListExtra("chapters"));
        assertEquals(VERSION, practice.getStringExtra("textbookVersion"));
        assertEquals("数学人教版八年级上册全书", practice.getStringExtra("description"));
    }

    @Test
    public void sectionsAndTheSmallTestWithoutChoiceAsksForChapters() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ChapterSelectActivity.class)
                .putExtra("ai_intelligent_test_select_grade_name", "七年级上册")
                .putExtra("ai_intelligent_test_select_grade_id", 10)
                .putExtra("ai_intelligent_test_select_subject_cname", "数学")
                .putExtra("ai_intelligent_test_select_subject_ename", "math")
                .putExtra("ai_intelligent_test_select_version_press", "人教版")
                .putExtra("ai_intelligent_test_select_version", VERSION);
        ChapterSelectActivity chapters = Robolectric.buildActivity(ChapterSelectActivity.class, in).setup().get();
        View root = chapters.getWindow().getDecorView();
        Views.tap(chapters.findViewById(R.id.activity_ai_intelligent_test_tv_small_test));
        assertEquals("请勾选章节后开始测评", ShadowToast.getTextOfLatestToast());
        assertNull(next(chapters));

        Views.tap(root, "第一章 有理数");
        Views.tap(chapters.findViewById(R.id.activity_ai_intelligent_test_tv_small_test));
        Intent practice = next(chapters);
        assertNotNull(practice);
        assertEquals(10, practice.getIntExtra("capacity", 0));
        assertEquals(Arrays.asList("rule:100", "rule:1000"), practice.getStringArrayListExtra("chapters"));
        assertEquals("数学人教版七年级上册部分章节", practice.getStringExtra("description"));
    }

    @Test
    public void historyButtonCarriesGradeAndSubject() {
        CourseSelectActivity course = Robolectric.buildActivity(CourseSelectActivity.class).setup().get();
        Views.tap(course.findViewById(R.id.activity_course_selected_iv_history));
        Intent history = next(course);
        assertEquals(AIIntelTestHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("七年级", history.getStringExtra("ai_intelligent_test_select_grade_name"));
        assertEquals("math", history.getStringExtra("ai_intelligent_test_select_subject_ename"));
    }
}
