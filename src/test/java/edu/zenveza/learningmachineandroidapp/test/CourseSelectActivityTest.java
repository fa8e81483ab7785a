/*
 * Tests the path from course choice through chapter choice to the practice screen in the
 * knowledge-graph module, using only the textbook catalogues bundled as assets. Each test builds
 * the next activity from the Intent the previous screen started, so the extras asserted at each
 * step are exactly what the following screen receives. The chapter tests check both the refusal
 * when no chapter is ticked and the extras sent once one is.
 */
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
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Choose course and chapter, hand the practice to the knowledge-graph module. */
@RunWith(RobolectricTestRunner.class)
public class CourseSelectActivityTest {
    /**
     * Textbook version key expected in the practice extras and embedded in every chapter key.
     */
    private static final String VERSION = "middle-axs-renjiaoban（2012）-math";

    /** The catalogues as shipped (src/main/assets/textbook), none downloaded. */
    @Before
    public void catalogue() {
        // Drops cached catalogues so the one-time read below loads the shipped assets again.
        TextbookManager.subjectBooksCache.clear();
        // listFiles returns null when the textbook directory does not exist, hence the null check
        // before deleting.
        File[] downloaded = new File(RuntimeEnvironment.getApplication().getFilesDir(), "textbook").listFiles();
        if (downloaded != null) for (File f : downloaded) f.delete();
    }

    private static Intent next(Activity a) {
        // Consumes the recorded intent, so a second call returns the one started after it, or null
        // if none.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void chooseCourseAndChapterStartsPractice() {
        CourseSelectActivity course = Robolectric.buildActivity(CourseSelectActivity.class).setup().get();
        View root = course.getWindow().getDecorView();
        // Picks the grade by the text it shows; without this tap the screen keeps its default
        // grade, as historyButtonCarriesGradeAndSubject shows.
        Views.tap(root, "八年级");
        Views.tap(course.findViewById(R.id.activity_course_selected_tv_next));
        Intent toChapters = next(course);
        assertEquals(ChapterSelectActivity.class.getName(), toChapters.getComponent().getClassName());
        assertEquals("八年级上册", toChapters.getStringExtra("ai_intelligent_test_select_grade_name"));
        // In both chapter tests the practice capacity equals the grade id passed in: 30 here, 10
        // in the next test.
        assertEquals(30, toChapters.getIntExtra("ai_intelligent_test_select_grade_id", 0));

        ChapterSelectActivity chapters = Robolectric.buildActivity(ChapterSelectActivity.class, toChapters).setup().get();
        View croot = chapters.getWindow().getDecorView();
        Views.tap(croot, "第十一章 三角形");
        Views.tap(chapters.findViewById(R.id.activity_ai_intelligent_test_tv_major_test));
        Intent practice = next(chapters);
        assertEquals("edu.zenveza.knowledgegraph.StudyPracticeActivity", practice.getComponent().getClassName());
        assertEquals(30, practice.getIntExtra("capacity", 0));
        // The chapter key is built as subject/chapter title#version followed by a suffix.
        assertEquals(Arrays.asList("math/第十一章 三角形#" + VERSION + "-g3c1"), practice.getStringArrayListExtra("chapters"));
        assertEquals(VERSION, practice.getStringExtra("textbookVersion"));
        // The press text here includes （2012）, whereas the next test, which supplies 人教版 itself,
        // gets a description without it.
        assertEquals("数学人教版（2012）八年级上册部分章节", practice.getStringExtra("description"));
    }

    @Test
    public void theSmallTestWithoutChoiceAsksForChapters() {
        // Supplies directly every extra that the course screen would pass, so the chapter screen
        // can be tested on its own.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ChapterSelectActivity.class)
                .putExtra("ai_intelligent_test_select_grade_name", "七年级上册")
                .putExtra("ai_intelligent_test_select_grade_id", 10)
                .putExtra("ai_intelligent_test_select_subject_cname", "数学")
                .putExtra("ai_intelligent_test_select_subject_ename", "math")
                .putExtra("ai_intelligent_test_select_version_press", "人教版")
                .putExtra("ai_intelligent_test_select_version", VERSION);
        ChapterSelectActivity chapters = Robolectric.buildActivity(ChapterSelectActivity.class, in).setup().get();
        View root = chapters.getWindow().getDecorView();
        // With no chapter ticked, the small test only shows a toast and starts nothing.
        Views.tap(chapters.findViewById(R.id.activity_ai_intelligent_test_tv_small_test));
        assertEquals("请勾选章节后开始测评", ShadowToast.getTextOfLatestToast());
        assertNull(next(chapters));

        Views.tap(root, "第一章 有理数");
        Views.tap(chapters.findViewById(R.id.activity_ai_intelligent_test_tv_small_test));
        Intent practice = next(chapters);
        assertNotNull(practice);
        // Capacity follows the grade id 10 given in the intent.
        assertEquals(10, practice.getIntExtra("capacity", 0));
        assertEquals(Arrays.asList("math/第一章 有理数#" + VERSION + "-g1c1"), practice.getStringArrayListExtra("chapters"));
        assertEquals("数学人教版七年级上册部分章节", practice.getStringExtra("description"));
    }

    @Test
    public void historyButtonCarriesGradeAndSubject() {
        CourseSelectActivity course = Robolectric.buildActivity(CourseSelectActivity.class).setup().get();
        // Nothing is chosen before this tap, so the history intent carries the screen's defaults.
        Views.tap(course.findViewById(R.id.activity_course_selected_iv_history));
        Intent history = next(course);
        assertEquals(AIIntelTestHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("七年级", history.getStringExtra("ai_intelligent_test_select_grade_name"));
        assertEquals("math", history.getStringExtra("ai_intelligent_test_select_subject_ename"));
    }
}
