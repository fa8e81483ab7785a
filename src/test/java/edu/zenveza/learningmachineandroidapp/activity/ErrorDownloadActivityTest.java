/*
 * Checks printing from the error book against the stub server: print mode, selection, the erase
 * and analogy switches, and the download screen. That screen writes a PDF under the app's
 * errorbook folder and offers a share dialog. The first test prints three maths questions with
 * both switches on and counts the pictures in the written PDF. The second prints without erasing
 * after the book is destroyed, and the third shows the analogy switch is offered on the maths tab
 * but not on tab 1. Fetching analogies and writing the PDF run asynchronously, hence the long
 * waits.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import static edu.zenveza.learningmachineandroidapp.Backend.tap;
import static edu.zenveza.learningmachineandroidapp.Backend.row;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import com.lowagie.text.pdf.PdfReader;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.stub.ErrorBookRoutes;
import edu.zenveza.stub.ErrorPrintRoutes;
import edu.zenveza.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Printing from the error book: three questions, handwriting erased, analogy questions, the PDF, its QR and WeChat share. */
@RunWith(RobolectricTestRunner.class)
public class ErrorDownloadActivityTest {
    private StubServer server;
    private ErrorBookRoutes book;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        book = ErrorBookRoutes.get(server);
        // a PDF an earlier test wrote is not this test's
        java.io.File dir = ctx.getFilesDir().toPath().resolve("errorbook").toFile();
        // Deletes deepest first: reverse path order puts children before their parents, so each
        // directory is empty when its own delete runs.
        if (dir.exists()) try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(dir.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        Backend.signIn(server, ctx, "u1", "{\"userId\":\"u1\",\"nickname\":\"小明\"}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals text exactly, finding a
     * message wherever the screen shows it.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void printsThreeWithAnalogiesThenQrAndWechat() throws Exception {
        // Every maths question of u1 gets the 几何 module, so each selected question has a knowledge
        // point to find analogies by.
        book.of("u1").stream().filter(q -> q.subject.equals("math")).forEach(q -> q.labels.put("knowledgemodule", "几何"));
        ErrorBookActivity a = Robolectric.buildActivity(ErrorBookActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.error_content_list);
        assertTrue(Backend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4, 8000));
        // Enters print mode; the handle with nothing selected only toasts the prompt to select.
        tap(a.findViewById(R.id.btn_print));
        tap(a.findViewById(R.id.btn_handle));
        assertEquals(ctx.getString(R.string.selectToPrint), ShadowToast.getTextOfLatestToast());
        // Both switches are turned on before the first three rows are selected.
        tap(a.findViewById(R.id.remove_trace));
        tap(a.findViewById(R.id.learn_analogy));
        for (int i = 0; i < 3; i++) tap(row(list, i));
        tap(a.findViewById(R.id.btn_handle));
        Intent[] next = new Intent[1];
        // Stores the started intent in a one-element array because a lambda cannot assign a local;
        // 15 s covers the analogy requests made before the download screen starts.
        assertTrue(Backend.idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 15000));
        assertEquals(ErrorDownloadActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(9, ErrorPrintRoutes.get(server).analogyPrints.size());   // three others of the same point, for each

        ErrorDownloadActivity d = Robolectric.buildActivity(ErrorDownloadActivity.class, next[0]).setup().get();
        // Building the download screen starts the PDF work; 30 s leaves time for pictures to be
        // fetched and written.
        assertTrue(Backend.idleUntil(() -> "PDF文件已生成".equals(ShadowToast.getTextOfLatestToast()), 30000));
        // the three erased questions and nine analogies
        assertTrue(Backend.idleUntil(() -> imagesInPdf() >= 3 + 9, 10000));

        // The share title shows once the file exists; tapping it uploads the PDF to the stub's
        // resources and shows a QR code for it.
        TextView share = d.findViewById(R.id.tv_share_general_title);
        assertTrue(Backend.idleUntil(() -> share.getVisibility() == View.VISIBLE, 8000));
        tap(share);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView qr = dialog.findViewById(R.id.dialog_iv_le_qr_code);
        assertTrue(Backend.idleUntil(() -> qr.getDrawable() != null, 8000));
        assertEquals(1, server.resources.uploads.size());
        assertTrue(server.resources.uploads.get(0).fileName.endsWith(".pdf"));

        tap(dialog.findViewById(R.id.cl_share_to_wechat));   // WeChat is absent here
        // The dialog closes and the not-installed message appears somewhere in the download
        // screen.
        assertTrue(!dialog.isShowing());
        assertTrue(shows(d.getWindow().getDecorView(), ctx.getString(edu.zenveza.shared.R.string.wechatNotInstalled)));
    }

    /** The number of pictures in the PDF the print wrote, or -1 while there is no whole PDF. */
    private int imagesInPdf() {
        java.io.File dir = ctx.getFilesDir().toPath().resolve("errorbook").toFile();
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(dir.toPath())) {
            // Takes the first .pdf under the folder. With none, get throws and the catch returns
            // -1, as it does for a file the reader cannot read yet.
            PdfReader reader = new PdfReader(files.filter(p -> p.toString().endsWith(".pdf")).findFirst().get().toString());
            int images = 0;
            // Object numbers start at 1 because entry 0 of a PDF cross-reference table is the
            // free-list head; each dictionary whose Subtype is Image counts as one picture.
            for (int i = 1; i < reader.getXrefSize(); i++) {
                com.lowagie.text.pdf.PdfObject o = reader.getPdfObject(i);
                if (o instanceof com.lowagie.text.pdf.PdfDictionary
                        && com.lowagie.text.pdf.PdfName.IMAGE.equals(((com.lowagie.text.pdf.PdfDictionary) o).get(com.lowagie.text.pdf.PdfName.SUBTYPE))) images++;
            }
            reader.close();
            return images;
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void printsWithoutErasingWithTheQuestionsPictures() throws Exception {
        org.robolectric.android.controller.ActivityController<ErrorBookActivity> c = Robolectric.buildActivity(ErrorBookActivity.class).setup();
        ErrorBookActivity a = c.get();
        RecyclerView list = a.findViewById(R.id.error_content_list);
        assertTrue(Backend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4, 8000));
        tap(a.findViewById(R.id.btn_print));
        // Two rows are selected in print mode with neither switch on.
        for (int i = 0; i < 2; i++) tap(row(list, i));
        tap(a.findViewById(R.id.btn_handle));
        Intent[] next = new Intent[1];
        assertTrue(Backend.idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 15000));
        c.pause().stop().destroy();   // the error book is gone (its cached pictures with it): the print fetches each address
        // Only the download screen is built; its PDF must end up holding both pictures.
        Robolectric.buildActivity(ErrorDownloadActivity.class, next[0]).setup();
        // each question's picture, fetched from its address
        assertTrue(Backend.idleUntil(() -> imagesInPdf() >= 2, 30000));
    }

    @Test
    public void analogiesAreOfferedForMathsOnly() throws Exception {
        ErrorBookActivity a = Robolectric.buildActivity(ErrorBookActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.error_content_list);
        assertTrue(Backend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4, 8000));
        tap(a.findViewById(R.id.btn_print));
        // On the maths tab both switches are offered.
        assertEquals(View.VISIBLE, a.findViewById(R.id.remove_trace).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.learn_analogy).getVisibility());
        tap(a.findViewById(R.id.btn_cancel));

        ((com.google.android.material.tabs.TabLayout) a.findViewById(R.id.subject_tab)).getTabAt(1).select();
        // Tab 1 also lists four questions, but print mode there hides the analogy switch.
        assertTrue(Backend.idleUntil(() -> list.getAdapter().getItemCount() == 4, 8000));
        tap(a.findViewById(R.id.btn_print));
        assertEquals(View.GONE, a.findViewById(R.id.learn_analogy).getVisibility());
    }
}
