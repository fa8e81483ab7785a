/*
 * Drives the word-learning report screen under Robolectric and checks both what it shows and what
 * it shares. A cached goal with two words, their oldest and latest records and its word list is
 * set up through WordFixture, then the report is opened with the extras the plan-details page
 * passes, and its header texts and word rows are checked. Clicking print makes the app upload a
 * PDF to the test server; the test reads that upload back with PdfReader. It then opens the share
 * dialog's large QR code, decodes it with ZXing in qrOf, and checks that the code holds the
 * upload's address and that this address returns the same bytes.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import static edu.zenveza.learningmachineandroidapp.wordbook.WordFixture.click;
import static edu.zenveza.learningmachineandroidapp.wordbook.WordFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.zxing.Binarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lowagie.text.pdf.PdfReader;
import com.ralvirix.common.bean.DailyGoalInfo;
import com.ralvirix.common.bean.GoalRecordInfo;
import com.ralvirix.common.bean.WordInfo;

import edu.zenveza.learningmachineandroidapp.R;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics give the bitmaps real pixels, which qrOf needs in order to decode the QR image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordLearnReportActivityTest {
    /**
     * Rebuilt before every test, so each test gets a new server, a signed-in user and plan "p1"
     * cached as the current plan.
     */
    private WordFixture f;

    @Before
    public void setUp() throws Exception {
        f = new WordFixture();
    }

    @After
    public void tearDown() {
        f.server.stop();
    }

    private static String text(WordLearnReportActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds a GoalRecordInfo through Gson from two word records, apple and book, each with the
     * given scoreDegree. The test uses record(0, 1) as the oldest and record(1, 1) as the latest,
     * so apple goes from 0 to 1 and book stays at 1.
     */
    private static GoalRecordInfo record(double apple, double book) {
        return new com.google.gson.Gson().fromJson("{\"wordRecords\":[{\"word\":\"apple\",\"scoreDegree\":" + apple
                + "},{\"word\":\"book\",\"scoreDegree\":" + book + "}]}", GoalRecordInfo.class);
    }

    /** The address in the large QR image, or null while Glide has not delivered a readable picture. */
    private static String qrOf(WordLearnReportActivity a) throws Exception {
        // The large QR view is a private field of the activity, so it is read by reflection; it
        // stays null until the share dialog has been built.
        Field field = WordLearnReportActivity.class.getDeclaredField("mDialogClQRCodeBigPic");
        field.setAccessible(true);
        ImageView iv = (ImageView) field.get(a);
        // Until Glide delivers a bitmap the view holds no BitmapDrawable, so this returns null and
        // the caller's waitFor keeps polling.
        if (iv == null || !(iv.getDrawable() instanceof BitmapDrawable)) return null;
        Bitmap qr = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // Copies every ARGB pixel row by row, with the stride equal to the width, as
        // RGBLuminanceSource expects.
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px);
        // the scaled picture's module edges are soft: a reading that one binarizer misses the other makes
        for (DecodeHintType hint : new DecodeHintType[]{DecodeHintType.TRY_HARDER, DecodeHintType.PURE_BARCODE}) {
            // Two hints times two binarizers gives four decode attempts over the same source, and
            // the first one that succeeds wins.
            for (Binarizer b : new Binarizer[]{new HybridBinarizer(source), new GlobalHistogramBinarizer(source)}) {
                try {
                    // Each failed attempt throws a ReaderException, which is caught so that the
                    // next combination is tried.
                    return new QRCodeReader().decode(new BinaryBitmap(b), Collections.singletonMap(hint, Boolean.TRUE)).getText();
                } catch (com.google.zxing.ReaderException e) {
                    // the next way
                }
            }
        }
        // Reached only when all four attempts fail, which the caller treats as "not readable yet".
        return null;
    }

    @Test
    public void reportShowsTheDayAndSharesItsPdfAsQrCode() throws Exception {
        JsonObject apple = f.word("apple", "苹果"), book = f.word("book", "书");
        // f.goal adds the goal to the fixture's list and re-initialises WordConstants with a copy;
        // type 0 gives it 4 remaining learning times.
        DailyGoalInfo.GoalInfo g = f.goal("g1", 0, WordFixture.today(), apple, book);
        g.oldestRecord = record(0, 1);
        g.latestRecord = record(1, 1);
        List<WordInfo> words = new ArrayList<>();
        words.add(WordFixture.fromJson(apple, WordInfo.class));
        words.add(WordFixture.fromJson(book, WordInfo.class));
        // The WordInfo list is converted from the same JSON objects the goal was built from, so
        // the word and the Chinese text match the cached goal.
        WordConstants.setGoalId2WordList("g1", words);

        // as the plan-details page opens a day's report (no from_page: the goals cached by the plan pages)
        Intent i = new Intent().putExtra("goal_words_num", 2).putExtra("goal_accuracy", 50f)
                .putExtra("goal_date", WordFixture.today()).putExtra("goal_type", 0);
        // setup() runs create, start and resume, so the screen has read its extras before the
        // asserts.
        WordLearnReportActivity a = Robolectric.buildActivity(WordLearnReportActivity.class, i).setup().get();
        // The header texts come from the extras: goal_words_num 2 gives the word count,
        // goal_accuracy 50f gives 50%, and the plan name comes from the plan the fixture cached.
        assertEquals("今日学习2个新词", text(a, R.id.activity_word_learn_report_tv_words_num));
        assertEquals("正确率50%", text(a, R.id.activity_word_learn_report_tv_accuracy));
        assertEquals("Unit words", text(a, R.id.activity_word_learn_report_tv_plan_name));
        RecyclerView rows = a.findViewById(R.id.activity_word_learn_report_rv_words);
        // Rows appear only after layout, so this idles the main looper in 50 ms steps, for up to
        // 15 s.
        assertTrue(waitFor(() -> rows.getChildCount() == 2));
        TextView first = rows.getChildAt(0).findViewById(R.id.layout_word_report_item_tv_recite_chinese);
        // The first row is apple, in the same order as the word list given to WordConstants.
        assertEquals("苹果", first.getText().toString());

        click(a.findViewById(R.id.activity_word_learn_report_ll_print));
        // The PDF is built and uploaded asynchronously, so the test waits until the server's
        // resource store holds one upload.
        assertTrue(waitFor(() -> !f.server.resources.uploads.isEmpty()));
        byte[] pdf = f.server.resources.uploads.get(0).bytes;
        PdfReader reader = new PdfReader(pdf);
        // PdfReader numbers pages from 1; page 1 is the cover and page 2 is the first report page.
        assertTrue(reader.getNumberOfPages() >= 2);
        // the pages after the cover carry the report's name (user, plan, title, date) as text
        String name = "Tom-Unit words-新词学习报告-" + WordFixture.today();
        // Both sides are turned into strings byte for byte through ISO-8859-1, so contains()
        // checks that the page's raw content bytes include the name's UTF-16BE bytes.
        assertTrue(new String(reader.getPageContent(2), StandardCharsets.ISO_8859_1)
                .contains(new String(name.getBytes(StandardCharsets.UTF_16BE), StandardCharsets.ISO_8859_1)));

        // the share dialog's QR button shows the large code
        android.app.Dialog share = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        share.findViewById(R.id.share_dialog_QRCode).performClick();
        // The click shows the large QR view at once; only its picture is loaded later.
        assertEquals(android.view.View.VISIBLE, share.findViewById(R.id.share_dialog_QRCode_big).getVisibility());
        String[] url = new String[1];
        // A one-element array lets the lambda hand the decoded text out, and any exception from
        // qrOf counts as "not ready yet".
        assertTrue(waitFor(() -> { try { return (url[0] = qrOf(a)) != null; } catch (Exception e) { return false; } }));
        assertEquals(f.server.resources.uploads.get(0).url, url[0]);
        // Fetching the QR address must return exactly the uploaded bytes.
        try (InputStream in = new URL(url[0]).openStream()) {
            assertArrayEquals(pdf, in.readAllBytes());
        }
    }
}
