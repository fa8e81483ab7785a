/*
 * Exercises the error book screen against a local stub whose ErrorBookRoutes hold the questions,
 * labels and time-on-page records. Covered are listing by subject and entry time, labels added
 * from the tagging dialog, filtering by a label and deleting it, label input checks, the
 * original-question dialog and its answer, deleting selected questions, the empty book and the
 * camera hand-off. setUp starts the stub, signs in u1 and clears MapStateCache's records, so state
 * from an earlier test does not leak in. Most tests first wait for the four rows the first tab,
 * maths, shows. Tests act through taps and then wait with await, because lists and toasts follow
 * network calls.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import static edu.zenveza.learningmachineandroidapp.Backend.tap;
import static edu.zenveza.learningmachineandroidapp.Backend.row;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.state.ErrorLabelDialog;
import app.state.MapStateCache;
import app.update.bean.ImageInfo;
import app.util.AppUtils;
import com.google.android.material.tabs.TabLayout;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.stub.ErrorBookRoutes;
import edu.zenveza.stub.StubServer;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ErrorBookActivityTest {
    private StubServer server;
    private ErrorBookRoutes book;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        book = ErrorBookRoutes.get(server);
        Backend.signIn(server, ctx, "u1", "{\"userId\":\"u1\",\"nickname\":\"小明\"}");
        // MapStateCache is reached through a static call, so its records live for the whole test
        // process unless cleared here.
        MapStateCache.clearRecords();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fails the test unless cond turns true within 8000 ms while the loopers are idled.
     */
    private static void await(BooleanSupplier cond) throws InterruptedException {
        assertTrue(Backend.idleUntil(cond, 8000));
    }

    /** Taps a view as a user would, past the app's fast-click guard. */
    private static int count(RecyclerView rv) {
        // Returns -1 while no adapter is set, so a wait for a count never passes before the list
        // loads.
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    /**
     * Opens the book and waits for its four maths rows, the state later assertions start from.
     */
    private ErrorBookActivity open() throws InterruptedException {
        ErrorBookActivity a = Robolectric.buildActivity(ErrorBookActivity.class).setup().get();
        await(() -> count(a.findViewById(R.id.error_content_list)) == 4);
        return a;
    }

    /**
     * Taps the time button, picks the option at position in the popup it opens, and waits for
     * expected rows. Positions 0 to 3 are all, today, within a week and within a month.
     */
    private void pickTime(ErrorBookActivity a, int position, int expected) throws InterruptedException {
        tap(a.findViewById(R.id.log_time));
        RecyclerView pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.pop_recycler);
        tap(row(pop, position).findViewById(R.id.tv_class_name));
        await(() -> count(a.findViewById(R.id.error_content_list)) == expected);
        tap(a.findViewById(R.id.log_time)); // the second tap closes the list again
    }

    @Test
    public void gridListsTheChosenSubjectAndFiltersByEntryTime() throws Exception {
        // Removes three of u1's English questions, leaving one for the English tab; maths keeps
        // its four.
        book.of("u1").stream().filter(q -> q.subject.equals("english")).limit(3).forEach(book.questions::remove);
        ErrorBookActivity a = open();
        RecyclerView list = a.findViewById(R.id.error_content_list);
        // The first of four rows shows 第4题, so serials count down the list.
        assertEquals("第4题", ((TextView) row(list, 0).findViewById(R.id.error_question_serial)).getText().toString());
        assertFalse(((TextView) row(list, 0).findViewById(R.id.tv_time)).getText().toString().isEmpty());

        TabLayout tabs = a.findViewById(R.id.subject_tab);
        tabs.getTabAt(1).select();
        await(() -> count(list) == 1);
        tabs.getTabAt(0).select();
        await(() -> count(list) == 4);

        // The seeded entry times give one maths question today, two within a week, three within a
        // month and four in all; each pick moves the list to that count.
        pickTime(a, 1, 1);   // 今天
        assertEquals("今天", ((TextView) a.findViewById(R.id.log_time_text)).getText().toString());
        pickTime(a, 2, 2);   // 一周内
        pickTime(a, 3, 3);   // 一月内
        pickTime(a, 0, 4);   // 全部
    }

    @Test
    public void newLabelIsTiedToTwoQuestionsFromTheTaggingDialog() throws Exception {
        // A bare Activity hosts the tagging dialog; the test later waits for it to finish as the
        // sign that the dialog saved.
        Activity crop = Robolectric.buildActivity(Activity.class).setup().get();
        ErrorLabelDialog dialog = new ErrorLabelDialog();
        dialog.suiteSessionId = "s1";
        // Two images, so the dialog walks through two questions and the count reads 2/2 after
        // next.
        dialog.imageList = List.of(image(), image());
        dialog.show(crop, crop, "crop", "math");
        RecyclerView modules = dialog.dialog.findViewById(R.id.module_list);
        await(() -> count(modules) == 3);   // 基础知识, 综合应用, 自定义

        // Tapping the custom row opens its input; add posts a new label to the stub. The new label
        // then takes row 2 and the custom entry moves down to row 3, for four rows.
        tap(row(modules, 2));
        ((EditText) row(modules, 2).findViewById(R.id.label_input)).setText("几何2");
        tap(row(modules, 2).findViewById(R.id.label_add));
        await(() -> count(modules) == 4 && ((TextView) row(modules, 2).findViewById(R.id.label_text)).getText().toString().equals("几何2"));
        assertEquals(1, book.labels.size());

        // Next moves to the second image; finish saves both images as u1 questions carrying the
        // chosen label, subject math and session s1, then closes the host.
        tap(dialog.nextButton);
        assertEquals("题目数量:2/2", dialog.countText.getText().toString());
        tap(dialog.finishButton);
        await(crop::isFinishing);
        assertEquals("加入错题成功", ShadowToast.getTextOfLatestToast());
        assertEquals(2, book.of("u1").stream().filter(q -> "几何2".equals(q.labels.get("knowledgemodule"))
                && q.subject.equals("math") && q.suiteSessionId.equals("s1")).count());
    }

    /**
     * The caption holds a Base64 PNG filled with orange, drawn by ErrorBookRoutes.png.
     */
    private ImageInfo image() {
        ImageInfo info = new ImageInfo();
        info.caption = java.util.Base64.getEncoder().encodeToString(ErrorBookRoutes.png(java.awt.Color.ORANGE));
        return info;
    }

    @Test
    public void filterByLabelThenDeleteTheLabel() throws Exception {
        // A maths knowledge-module label 几何 owned by u1 is seeded straight into the stub, and the
        // second and third maths questions carry it, so filtering by it leaves two.
        ErrorBookRoutes.Label label = new ErrorBookRoutes.Label();
        label.key = "label-x";
        label.owner = "u1";
        label.subject = "math";
        label.category = "knowledgemodule";
        label.name = "几何";
        book.labels.add(label);
        book.of("u1").stream().filter(q -> q.subject.equals("math")).skip(1).limit(2)
                .forEach(q -> q.labels.put("knowledgemodule", "几何"));
        ErrorBookActivity a = open();

        tap(a.findViewById(R.id.btn_screen));
        Dialog filter = ShadowDialog.getLatestDialog();
        assertEquals("筛选错题", ((TextView) filter.findViewById(R.id.header)).getText().toString());
        RecyclerView modules = filter.findViewById(R.id.module_list);
        await(() -> count(modules) == 5);   // 全部, 基础知识, 综合应用, 几何, 自定义
        // Row 3 is the seeded label; choosing it and tapping finish narrows the book to the two
        // tagged questions.
        tap(row(modules, 3));
        tap(filter.findViewById(R.id.finish));
        RecyclerView list = a.findViewById(R.id.error_content_list);
        await(() -> count(list) == 2);

        tap(a.findViewById(R.id.btn_screen));
        Dialog again = ShadowDialog.getLatestDialog();
        RecyclerView modules2 = again.findViewById(R.id.module_list);
        await(() -> count(modules2) == 5);
        // Edit mode shows a delete control on each label row. Confirming removes the label from
        // the stub and its knowledge-module entry from every question, and the dialog list drops
        // to four.
        tap(again.findViewById(R.id.edit_label));
        tap(row(modules2, 3).findViewById(R.id.label_delete));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定删除此标签吗？", ((TextView) confirm.findViewById(R.id.dialog_message)).getText().toString());
        tap(confirm.findViewById(R.id.dialog_confirm));
        await(() -> count(modules2) == 4);
        assertTrue(book.labels.isEmpty());
        assertTrue(book.of("u1").stream().noneMatch(q -> q.labels.containsKey("knowledgemodule")));
    }

    @Test
    public void labelInputIsCheckedAndARejectedAddLeavesTheList() throws Exception {
        ErrorBookActivity a = open();
        tap(a.findViewById(R.id.btn_screen));
        Dialog filter = ShadowDialog.getLatestDialog();
        RecyclerView modules = filter.findViewById(R.id.module_list);
        await(() -> count(modules) == 4);   // 全部, 基础知识, 综合应用, 自定义
        // Each case types into the custom row and taps add. A space fails the local character
        // check, and a built-in module's name is refused as a duplicate; both only toast and
        // nothing is posted.
        for (String[] c : new String[][]{{"a b", "输入应只包含数字、汉字或字母，请重试"}, {"基础知识", "已有相同标签，请检查输入并重试"}}) {
            tap(row(modules, 3));
            ((EditText) row(modules, 3).findViewById(R.id.label_input)).setText(c[0]);
            tap(row(modules, 3).findViewById(R.id.label_add));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(book.labels.isEmpty());

        // added meanwhile elsewhere: the server refuses the same name, the book keeps its list
        ErrorBookRoutes.Label taken = new ErrorBookRoutes.Label();
        taken.key = "label-y";
        taken.owner = "u1";
        taken.subject = "math";
        taken.category = "knowledgemodule";
        taken.name = "函数";
        // The label exists on the server but not in the dialog already open, so the local
        // duplicate check passes and the stub refuses the request with the generic data-error
        // toast.
        book.labels.add(taken);
        tap(row(modules, 3));
        ((EditText) row(modules, 3).findViewById(R.id.label_input)).setText("函数");
        tap(row(modules, 3).findViewById(R.id.label_add));
        await(() -> "请求数据返回异常。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, book.labels.size());
        assertEquals(4, count(a.findViewById(R.id.error_content_list)));
    }

    @Test
    public void originalAndItsAnswerSteps() throws Exception {
        ErrorBookActivity a = open();
        RecyclerView list = a.findViewById(R.id.error_content_list);
        // In normal mode a row tap opens the original-question dialog. Its answer button shows for
        // this question, and the answer steps count as loaded once the button's text turns the
        // selected colour.
        tap(row(list, 0));
        Dialog original = ShadowDialog.getLatestDialog();
        View answer = original.findViewById(R.id.btn_answer);
        assertEquals(View.VISIBLE, answer.getVisibility());
        tap(answer);
        int selected = ctx.getColor(R.color.colorSelected);
        await(() -> ((TextView) answer).getCurrentTextColor() == selected);

        // Removes the first of u1's maths questions from the stub while its dialog stays open, so
        // the next answer request fails.
        String id = book.of("u1").stream().filter(q -> q.subject.equals("math")).findFirst().get().id;
        book.questions.removeIf(q -> q.id.equals(id)); // removed on another device: no answer any more
        tap(answer);
        await(() -> "获取失败，请稍后再试。".equals(ShadowToast.getTextOfLatestToast()));

        original.dismiss();
        tap(row(list, 2));   // entered 20 days ago, without an exercise: no answer to show
        // The assertion reads the same dialog object as before, now filled for row 2.
        assertEquals(View.INVISIBLE, original.findViewById(R.id.btn_answer).getVisibility());
    }

    @Test
    public void selectTwoAndDeleteThem() throws Exception {
        ErrorBookActivity a = open();
        RecyclerView list = a.findViewById(R.id.error_content_list);
        TextView handle = a.findViewById(R.id.btn_handle);
        // In delete mode with nothing selected, the handle button only toasts.
        tap(a.findViewById(R.id.btn_delete));
        tap(handle);
        assertEquals("请先选择要删除的题目", ShadowToast.getTextOfLatestToast());

        // Two taps in delete mode select two rows and the handle shows the count. Confirming
        // deletes them, leaving two maths questions in the stub and two rows in the list.
        tap(row(list, 0));
        tap(row(list, 1));
        assertEquals("删除(2)", handle.getText().toString());
        tap(handle);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm));
        await(() -> book.of("u1").stream().filter(q -> q.subject.equals("math")).count() == 2);
        await(() -> count(list) == 2 && "删除成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emptyBookRefusesDeleteMode() throws Exception {
        // With no maths questions the default tab is empty: the empty view shows, and delete mode
        // is refused with a toast while the handle button stays hidden.
        book.of("u1").stream().filter(q -> q.subject.equals("math")).forEach(book.questions::remove);
        ErrorBookActivity a = Robolectric.buildActivity(ErrorBookActivity.class).setup().get();
        await(() -> a.findViewById(R.id.error_book_null).getVisibility() == View.VISIBLE);
        tap(a.findViewById(R.id.btn_delete));
        assertEquals("还没有保存错题，暂时不支持该操作", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.btn_handle).getVisibility());
    }

    @Test
    public void plusHandsTheSubjectToTheCameraAndTimeOnPageIsRecorded() throws Exception {
        ActivityController<ErrorBookActivity> c = Robolectric.buildActivity(ErrorBookActivity.class).setup();
        ErrorBookActivity a = c.get();
        await(() -> count(a.findViewById(R.id.error_content_list)) == 4);
        ((TabLayout) a.findViewById(R.id.subject_tab)).getTabAt(2).select();
        tap(a.findViewById(R.id.btn_enter));
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals("edu.zenveza.learningmachineandroidapp.activity.CameraActivity", camera.getComponent().getClassName());
        assertEquals("chinese", camera.getStringExtra("errorSubject"));

        // Pausing the book sends its time on page: one record for u1 carrying a wrongbookduration
        // field reaches the stub.
        c.pause();
        await(() -> book.records.size() == 1);
        assertEquals("u1", book.records.get(0).get("userId").getAsString());
        assertTrue(book.records.get(0).has("wrongbookduration"));
    }
}
