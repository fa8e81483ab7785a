/*
 * Tests the paper details screen with papers that the stub serves as PDFs. open() turns the stub's
 * JSON paper into a PaperInfo with Gson and launches the screen as if it came from the past-paper
 * list. text() returns "" for a hidden label, so waits keep polling until the wanted text is
 * actually shown. The first test checks the page counts on both tabs, the downloaded file, the
 * export popup, the upload and the QR code. The second test checks the messages shown when the
 * downloads fail.
 */
package edu.zenveza.learningmachineandroidapp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.stub.AiTestRoutes;
import edu.zenveza.stub.StubServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A paper's PDF downloads and shows its pages, the answers too, and is shared by QR code. */
@RunWith(RobolectricTestRunner.class)
public class PaperDetailsActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Context ctx = RuntimeEnvironment.getApplication();
        Backend.signIn(server, ctx, "u1", "{\"userId\":\"u1\"}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private PaperDetailsActivity open(JsonObject paper) {
        // Gson copies the JSON fields onto PaperInfo by name, so the stub's id and url reach the
        // screen.
        PapersData.PaperInfo info = new Gson().fromJson(paper, PapersData.PaperInfo.class);
        Intent in = new Intent(RuntimeEnvironment.getApplication(), PaperDetailsActivity.class)
                .putExtra("show_selected_paper_info", info).putExtra("data_from_page", "old_exam_text");
        return Robolectric.buildActivity(PaperDetailsActivity.class, in).setup().get();
    }

    private static String text(PaperDetailsActivity a, int id) {
        TextView v = a.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    @Test
    public void paperAndAnswersShowTheirPagesAndThePaperIsSharedByQrCode() throws Exception {
        // Added with 3 paper pages and 2 answer pages, which the two tabs must report.
        JsonObject paper = AiTestRoutes.of(server).addPaper(
                OldExamTestActivityTest.paper("2024年河南中考数学试卷.pdf", "math", "中考", 0, "河南", "郑州市"), 3, 2);
        PaperDetailsActivity a = open(paper);
        // Uses an eight-second limit because the file is downloaded and rendered before the tips
        // appear.
        assertTrue(Backend.idleUntil(() -> text(a, R.id.activity_paper_details_tv_tips).startsWith("共 3 页"), 8000));
        assertEquals("试卷编号：" + paper.get("id").getAsLong(), text(a, R.id.activity_paper_details_tv_number));
        File dir = new File(a.getFilesDir(), "oldexams");
        String fileName = paper.get("url").getAsString().replaceAll(".*/", "");
        // The file is stored in a subdirectory under oldexams, and only the first entry is
        // checked.
        assertTrue(new File(dir.listFiles()[0], fileName).length() > 0);

        TabLayout tabs = a.findViewById(R.id.activity_paper_details_function_tab);
        tabs.getTabAt(1).select();
        // The answers tab loads its own document, which has 2 pages.
        assertTrue(Backend.idleUntil(() -> text(a, R.id.activity_paper_details_tv_tips).startsWith("共 2 页"), 8000));
        tabs.getTabAt(0).select();
        // Returning to the paper tab shows its 3 pages again.
        assertTrue(Backend.idleUntil(() -> text(a, R.id.activity_paper_details_tv_tips).startsWith("共 3 页"), 8000));

        Views.tap(a.findViewById(R.id.activity_paper_details_tv_print));
        View export = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("文件已保存到本地缓存目录，请确认是否分享到微信？",
                ((TextView) export.findViewById(R.id.dialog_download_test_paper_tv_title)).getText().toString());
        // Confirming the export opens the share dialog and uploads the file in the background.
        Views.tap(export.findViewById(R.id.dialog_download_test_paper_tv_submit));
        Dialog share = ShadowDialog.getLatestDialog();
        assertNotNull(share);
        // The stub records each upload with its user and file name.
        assertTrue(Backend.idleUntil(() -> server.resources.uploads.size() == 1, 5000));
        assertEquals("u1", server.resources.uploads.get(0).userId);
        assertEquals(fileName, server.resources.uploads.get(0).fileName);
        ImageView qr = share.findViewById(R.id.share_dialog_iv_qrcode);
        // The QR code is set once the upload finishes, so it is awaited rather than read at once.
        assertTrue(Backend.idleUntil(() -> qr.getDrawable() != null, 5000));
    }

    @Test
    public void aMissingAnswerAndAFileThatIsNoPdfAreReported() throws Exception {
        JsonObject paper = AiTestRoutes.of(server).addPaper(
                OldExamTestActivityTest.paper("2024年北京中考数学试卷.pdf", "math", "中考", 0, "北京", "北京市"), 1, 0);
        // Points the url at a path the stub does not serve, so the paper download fails.
        paper.addProperty("url", paper.get("url").getAsString().replace(".pdf", "-gone.pdf"));
        PaperDetailsActivity a = open(paper);
        // A failed paper load offers a retry through the description label.
        assertTrue(Backend.idleUntil(() -> text(a, R.id.activity_paper_details_tv_description).equals("试卷加载失败，点击重试"), 8000));

        ((TabLayout) a.findViewById(R.id.activity_paper_details_function_tab)).getTabAt(1).select();
        // Runs the work posted by the tab selection before reading the message.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // This paper was added with 0 answer pages, and the answers tab shows this message for it.
        assertEquals("数据异常，请退出该页面并重新进入", text(a, R.id.activity_paper_details_tv_description));
    }
}
