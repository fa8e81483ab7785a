/*
 * Shows a learner's word report for one goal date and goal type (0 for new words, 1 for review),
 * then turns the report into a shareable PDF. onCreate binds views, then listeners, then data.
 * initData reads the intent extras, fills the summary texts, builds the report folder and file
 * name, and starts queryPlanDailyGoals; that call may refresh the daily goals from the server,
 * then getEnglishStr2ChineseStrMap fills in Chinese meanings and getShowList turns each goal's
 * oldest and latest records into rows for WordReportAdapter. Tapping print opens the share dialog
 * and runs createPDFFile, which writes the PDF on a pool thread from snapshots of the on-screen
 * views, with AIEventHandler drawing a header and footer on every page after the cover. After a
 * successful write the PDF is uploaded and the returned link is drawn as a QR code in the dialog,
 * while the WeChat button waits on fileCreated. The report folder, the static file name and
 * mWordList are shared between these steps.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.tbruyelle.rxpermissions2.RxPermissions;

import com.ralvirix.common.bean.DailyGoalInfo;
import com.ralvirix.common.bean.GoalRecordInfo;
import com.ralvirix.common.bean.WordInfo;
import com.ralvirix.common.bean.WordRecordInfo;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.events.Event;
import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfDocumentInfo;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.kernel.pdf.canvas.draw.SolidLine;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.LineSeparator;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Text;
import com.itextpdf.layout.properties.TextAlignment;

import app.executor.ThreadChecks;
import app.cache.FullScreenDialog;
import app.net.ping.NetworkUtils;
import app.prefs.UserSession;
import app.wechat.share.WxShare;
import app.util.AppUtils;
import app.util.FileUtils;
import app.net.v3.V3ApiClient;

import app.executor.ThreadPools;
import app.update.AppStringRes;
import app.update.ColorResources;
import app.update.ViewIds;
import app.feedback.FloatMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that onClick handles the back, retry (progress wrapper) and
 * print taps.
 */
public class WordLearnReportActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "WordLearnReportActivity";

    private ImageView mIvBack;
    private TextView mTvTitle;
    private LinearLayout mLlPrint;
    private NestedScrollView mScrollView;
    private ConstraintLayout mClPlanInfo;
    private TextView mTvPlanName;
    private TextView mTvDate;
    private TextView mTvCongratulations;
    private TextView mTvWordsNum;
    private TextView mTvAccuracy;
    private LinearLayout mLlWordsType;
    private RecyclerView mRvWords;
    private LinearLayout mLlWordsTips;
    private LinearLayout mLlWordsTipsLeft;
    private TextView mTvWordsTipsRight;
    private RelativeLayout mRlProgressWrapper;
    private ImageView mIvProgress;
    private TextView mTvDescription;

    private String mSelectedGoalDate; // 勾选的选项卡上的日期
    private int mSelectedGoalType; // 勾选的选项卡对应的练习类型
    /**
     * When non-null, queryPlanDailyGoals fetches fresh daily goals from the server before building
     * rows; when null it uses the goals already cached in WordConstants.
     */
    private String mFromPage;
    /**
     * Rows built by getShowList; they are rebound to the list again after a PDF is written.
     */
    private List<SimpleWordOkOrAndError> mWordList;
    /**
     * Created for the first non-empty list and reused through updateData afterwards.
     */
    private WordReportAdapter mWordReportAdapter;
    /**
     * Date pattern printed on the PDF cover below the fill-in lines.
     */
    private static final String chineseTimePattern = "yyyy年MM月dd日";
    /**
     * Pattern written into the PDF creator field.
     */
    private static final String defaultTimePattern = "yyyy_MM_dd_HH_mm";
    /**
     * Folder for this date's report: the app's internal files dir plus "/wordbook/<goal date>/".
     * createPDFFile deletes and recreates it, so it holds only the latest PDF.
     */
    private String mWordReportFoldPath;
    /**
     * Report base name without ".pdf", built in initData from user name, plan name, title and date
     * joined by '-'. It is static, so each initData run resets and rebuilds it, and the page
     * header in AIEventHandler prints it.
     */
    private static String mWordReportFileName = "";

    private FullScreenDialog mPermissionExplainDialog;
    /**
     * Set after a successful PDF write; until then the share dialog's WeChat button shows a wait
     * message instead of sharing.
     */
    private boolean fileCreated = false;
    /**
     * Cover title colour.
     */
    private static final Color title_color = new DeviceRgb(68, 91, 141);
    /**
     * Cover body text colour.
     */
    private static final Color text_color = new DeviceRgb(102, 102, 102);
    /**
     * Stroke colour of the header and footer rules.
     */
    private static final Color table_color = new DeviceRgb(218, 218, 218);
    /**
     * Offset in PDF points from the page edges, used by AIEventHandler for the header text and
     * both rules; the Document's own layout margins are not changed by it.
     */
    private static final float pageMarginSize = 32;
    /**
     * Created in initData, shown in onResume and hidden in onPause.
     */
    private FloatMenu mFloatMenu;

    /**
     * Both point into the most recent share dialog; getShareQRCode loads the QR code into them
     * once the upload returns.
     */
    private ImageView mDialogClQRCodeBigPic;
    private ImageView mDialogIvQRCode;

    /**
     * Must run after initView, because it writes into the bound TextViews. Reads goal type, date,
     * word count and accuracy from the extras, highlights the numbers, triggers data loading, and
     * finishes the folder path and file name. Goal types other than 0 and 1 keep the layout's
     * title and leave the date and count views untouched.
     */
    @SuppressLint("ResourceType")
    private void initData() {
        mFloatMenu = new FloatMenu(this);
        String parentName = UserSession.getUserName(this);
        // An empty user name or the placeholder name counts as no name, so nothing is prefixed to
        // the file name and the congratulations highlight has zero length.
        if (TextUtils.isEmpty(parentName) || TextUtils.equals("未命名", parentName)) {
            parentName = "";
        }
        // Resets the static name, so a second report screen starts from scratch rather than
        // appending to the previous one.
        mWordReportFileName = parentName;
        mWordReportFoldPath = getFilesDir().getAbsolutePath() + "/wordbook/";

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                mSelectedGoalType = extras.getInt("goal_type");
                mSelectedGoalDate = extras.getString("goal_date");
                int wordsNum = extras.getInt("goal_words_num");
                float accuracy = extras.getFloat("goal_accuracy");
                mFromPage = extras.getString("from_page");

                // Default congratulations text; the review branch replaces it.
                String congratulationsText = String.format(getString(R.string.all_new_words_congratulations), parentName);
                if (mSelectedGoalType == 0) {
                    mTvTitle.setText(getString(R.string.all_new_words_report));
                    if (!TextUtils.isEmpty(mSelectedGoalDate)) {
                        String dateText = String.format(getString(R.string.all_new_words_date), mSelectedGoalDate);
                        mTvDate.setText(dateText);
                    }
                    if (wordsNum > 0) {
                        String str = String.format(getString(R.string.all_new_words_num), wordsNum);
                        // Colours and enlarges the count, taken to start at offset 4 of the
                        // formatted text; e.g. wordsNum 25 gives span 4..6, covering both digits.
                        setMultiColorSizeText(this, mTvWordsNum, str, 4, (4 + String.valueOf(wordsNum).length()), R.color.blue_0bf, true);
                    }
                } else if (mSelectedGoalType == 1) {
                    mTvTitle.setText(getString(R.string.all_review_words_report));
                    if (!TextUtils.isEmpty(mSelectedGoalDate)) {
                        String dateText = String.format(getString(R.string.all_review_words_date), mSelectedGoalDate);
                        mTvDate.setText(dateText);
                    }
                    if (wordsNum > 0) {
                        String str = String.format(getString(R.string.all_review_words_num), wordsNum);
                        // Same highlight with the count at offset 5 of the review text; e.g.
                        // wordsNum 120 gives span 5..8.
                        setMultiColorSizeText(this, mTvWordsNum, str, 5, (5 + String.valueOf(wordsNum).length()), R.color.blue_0bf, true);
                    }
                    congratulationsText = String.format(getString(R.string.all_review_words_congratulations), parentName);
                }
                // Highlights the user name, expected at offset 3; with an empty name start equals
                // end and nothing is coloured.
                setMultiColorSizeText(this, mTvCongratulations, congratulationsText, 3, 3 + parentName.length(), R.color.blue_0bf, false);

                // The plan name goes into both the header view and the file name, joined with '-'
                // only when a user name already leads.
                if (WordConstants.getWordPlan() != null) {
                    mTvPlanName.setText(WordConstants.getWordPlan().name);
                    if (!TextUtils.isEmpty(mWordReportFileName)) {
                        mWordReportFileName += "-";
                    }
                    mWordReportFileName += WordConstants.getWordPlan().name;
                }
                // Zero or negative accuracy leaves the accuracy view as laid out.
                if (accuracy > 0) {
                    String accuracyText = String.format(getString(R.string.words_accuracy), (accuracy));
                    // Highlights from offset 3 up to but not including the last character; e.g. a
                    // 10-character text gets span 3..9, so the trailing character stays plain.
                    setMultiColorSizeText(this, mTvAccuracy, accuracyText, 3, accuracyText.length() - 1, R.color.blue_0bf, true);
                }
            }
        }

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        mRvWords.setLayoutManager(manager);

        // Loading needs a plan; without one nothing is fetched and neither the list nor the
        // empty-state view appears.
        if (WordConstants.getWordPlan() != null) {
            queryPlanDailyGoals(WordConstants.getWordPlan().id, mSelectedGoalDate, mSelectedGoalType);
        }
        Log.i(TAG, "initData:ChannelName = " + AppUtils.getChannelName(this));
        // The goal date becomes the last folder segment, so each date gets its own report folder.
        mWordReportFoldPath += mSelectedGoalDate + "/";
        // Appends the title set above and then the date, each after '-' when the name is
        // non-empty; e.g. no user name, plan "Plan", title "Report", date "D" gives
        // "Plan-Report-D".
        if (!TextUtils.isEmpty(mWordReportFileName)) {
            mWordReportFileName += "-";
        }
        mWordReportFileName += mTvTitle.getText().toString().trim();
        if (!TextUtils.isEmpty(mWordReportFileName)) {
            mWordReportFileName += "-";
        }
        mWordReportFileName += mSelectedGoalDate;
    }

    /**
     * Clears this date's folder, then writes the PDF off the UI thread; both callbacks hop back to
     * the UI thread before touching views.
     */
    private void createPDFFile() {
        // Shows the waiting animation in the progress image.
        Glide.with(this).asGif().override(300, 300).load(R.drawable.wait).centerCrop().into(mIvProgress);

        // An existing folder is deleted with its contents and recreated, so any earlier report for
        // this date is gone before the new one is written.
        File file = new File(mWordReportFoldPath);
        if (!file.exists()) {
            file.mkdirs();
        } else {
            FileUtils.deleteFolder(mWordReportFoldPath);
            file.mkdirs();
        }

        // Must equal folderPath + folderName + ".pdf" as passed to onSuccess, because the upload
        // rebuilds the path from those two parts.
        String filePath = mWordReportFoldPath + mWordReportFileName + ".pdf";

        // PDF building and PNG encoding run on a pool thread; viewToBitmap hands each view
        // snapshot to the main thread.
        ThreadPools.getExecutor().submit(() -> {

            createPdfFile(filePath, new CreatePDFFileCallback() {
                @Override
                public void onFailure(String message) {
                    // On failure print is re-enabled and the progress overlay hidden; the report
                    // on screen stays as it is.
                    runOnUiThread(() -> {
                        mLlPrint.setEnabled(true);
                        mRlProgressWrapper.setVisibility(View.GONE);
                        Toast.makeText(WordLearnReportActivity.this, "生成文件失败,请返回重试！", Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onSuccess(String folderPath, String folderName) {
                    runOnUiThread(() -> {
                        mLlPrint.setEnabled(true);
                        mRlProgressWrapper.setVisibility(View.GONE);
                        // Rebinds the current rows, marks the file ready for WeChat sharing, then
                        // uploads it to get a QR link.
                        initRvWordsUI(mWordList);
                        fileCreated = true;
                        getShareQRCode(folderPath + folderName + ".pdf");
                    });
                }
            });

        });
    }

    /**
     * Reports the result of createPdfFile; both methods are called on the pool thread that wrote
     * the file.
     */
    public interface CreatePDFFileCallback {
        void onFailure(String message);

        void onSuccess(String folderPath, String folderName);
    }

    /**
     * Builds a cover page, followed by bitmap snapshots of the plan info, the word-type header and
     * the word rows. Any exception after the writer opens is logged and reported through onFailure.
     */
    private void createPdfFile(String filePath, CreatePDFFileCallback callback) {
        PdfWriter writer = null;
        try {
            // Removes any leftover file at the target path before a new stream is opened on it.
            File oldFile = new File(filePath);
            if (oldFile.isFile() && oldFile.exists()) {
                oldFile.delete();
            }

            File file = new File(filePath);
            try {
                // A missing or unwritable folder shows up here as FileNotFoundException and fails
                // early, before any PDF object exists.
                writer = new PdfWriter(new FileOutputStream(file));
            } catch (FileNotFoundException e) {
                callback.onFailure("生成报告文件失败");
                Log.e(TAG, "createPDF_FileNotFoundException: " + e.getLocalizedMessage());
                return;
            }
            if (writer == null) {
                callback.onFailure("生成报告文件失败");
                return;
            }

            // The build channel name is stored as the PDF author.
            String owner = AppUtils.getChannelName(this);
            PdfDocument pdf = new PdfDocument(writer);
            PdfDocumentInfo info = pdf.getDocumentInfo();
            info.setTitle("First pdf file");
            info.setAuthor(owner);
            info.setSubject("word learn report");
            info.setKeywords("word learn report pdf");
            // The creator field carries the write time in the underscore pattern.
            info.setCreator(getTimeStr(defaultTimePattern));

            // immediateFlush true: elements are written out as they are added rather than held
            // until close.
            Document document = new Document(pdf, PageSize.A4, true);
            PdfFont font = null;
            try {
                // STSong-Light with UniGB-UCS2-H is an Adobe CJK font for simplified Chinese,
                // needed because the cover text is Chinese; the same font is handed to the page
                // header handler.
                font = PdfFontFactory.createFont("STSong-Light", "UniGB-UCS2-H");

            } catch (IOException e) {
                // Reported once, by the outer catch, which also closes the writer.
                throw e;
            }
            // Registered before the first add so the handler sees every inserted page, including
            // the cover it skips.
            pdf.addEventHandler(PdfDocumentEvent.INSERT_PAGE, new AIEventHandler(font));

            LineSeparator line = new LineSeparator(new SolidLine());
            line.setStrokeColor(new DeviceRgb(0, 0, 68));

            Text text1 = new Text("单词学习报告").setFont(font).setFontSize(56).setFontColor(title_color);
            Text text2 = new Text(getString(R.string.app_name) + "制作").setFont(font).setFontSize(24).setFontColor(title_color);

            Paragraph p1 = new Paragraph(text1).setTextAlignment(TextAlignment.CENTER);
            Paragraph p2 = new Paragraph(text2).setTextAlignment(TextAlignment.CENTER);


            // The blank-paragraph counts here and below position the cover lines vertically for
            // the 56 and 24 pt sizes used.
            for (int i = 0; i < 15; i++) {
                document.add(new Paragraph(""));
            }

            document.add(p1);
            document.add(p2);

            for (int i = 0; i < 7; i++) {
                document.add(new Paragraph(""));
            }

            // Fill-in lines for class, name and school; they print school first, then class, name
            // and today's date.
            Text text3 = new Text("班   级：_____________").setFont(font).setFontSize(24).setFontColor(text_color);
            Text text4 = new Text("姓   名：_____________").setFont(font).setFontSize(24).setFontColor(text_color);
            Text text5 = new Text(getTimeStr(chineseTimePattern)).setFont(font).setFontSize(24).setFontColor(text_color);

            Paragraph p3 = new Paragraph(text3).setTextAlignment(TextAlignment.CENTER);
            Paragraph p4 = new Paragraph(text4).setTextAlignment(TextAlignment.CENTER);
            Paragraph p5 = new Paragraph(text5).setTextAlignment(TextAlignment.CENTER);

            Text text6 = new Text("学   校：_____________").setFont(font).setFontSize(24).setFontColor(text_color);
            Paragraph p6 = new Paragraph(text6).setTextAlignment(TextAlignment.CENTER);

            document.add(p6);
            document.add(p3);
            document.add(p4);
            document.add(p5);

            for (int i = 0; i < 18; i++) {
                document.add(new Paragraph(""));
            }

            Text text7 = new Text("家长签字：_____________").setFont(font).setFontSize(24).setFontColor(text_color);
            Paragraph p7 = new Paragraph(text7).setTextAlignment(TextAlignment.CENTER);

            document.add(p7);


            // Spacing before the snapshots; the plan-info image follows it.
            for (int i = 0; i < 8; i++) {
                document.add(new Paragraph(""));
            }

            // Each snapshot is drawn on the main thread, copied, PNG-encoded and set to A4 width /
            // 1.2, about 496 of the page's 595 pt.
            byte[] clPlanInfo = getImageFromBitmap(redrawBitmap(viewToBitmap(mClPlanInfo)));
            Paragraph p8 = new Paragraph().setTextAlignment(TextAlignment.CENTER);
            p8.add(new Image(ImageDataFactory.create(clPlanInfo)).setWidth(PageSize.A4.getWidth() / 1.2f));
            document.add(p8);
            document.add(new Paragraph(""));

            byte[] llWordsType = getImageFromBitmap(redrawBitmap(viewToBitmap(mLlWordsType)));
            // The type header and every captured row go into one paragraph, so iText flows the
            // images one after another across pages.
            Paragraph p9 = new Paragraph();
            p9.add(new Image(ImageDataFactory.create(llWordsType)).setWidth(PageSize.A4.getWidth() / 1.2f));

            // Only rows that exist as RecyclerView child views at this moment are captured; rows
            // the RecyclerView holds no child view for are left out of the PDF.
            for (int i = 0; i < mRvWords.getChildCount(); i++) {
                byte[] view = getImageFromBitmap(redrawBitmap(viewToBitmap(mRvWords.getChildAt(i))));
                p9.add(new Image(ImageDataFactory.create(view)).setWidth(PageSize.A4.getWidth() / 1.2f));
            }
            document.add(p9);

            // Closing the document closes the PdfDocument and its writer, flushing the file before
            // onSuccess passes its path on.
            document.close();
            callback.onSuccess(mWordReportFoldPath, mWordReportFileName);
        } catch (Exception e) {
            // Covers the font IOException, zero-size snapshots rejected by Bitmap.createBitmap and
            // iText errors; the writer is closed quietly to release the file before failure is
            // reported.
            Log.e("StudyApp", "exception", e);
            Log.d(TAG, "createPdfFile error: " + e.getLocalizedMessage());
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
            callback.onFailure("生成报告文件失败");
        }
    }

    /**
     * Encodes the text as a UTF-8 QR code and renders it as a black-on-white bitmap; returns null
     * when ZXing rejects the input, and the caller checks for that.
     */
    private Bitmap generateQRCodeBitmap(String url, int width, int height) {
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, String> hint = new HashMap<EncodeHintType, String>();
        hint.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix bitMatrix = null;
        try {
            bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, width, height, hint);
        } catch (WriterException | IllegalArgumentException e) {
            Log.e("StudyApp", "exception", e);
            return null;
        }
        int w = bitMatrix.getWidth();
        int h = bitMatrix.getHeight();
        // The pixel buffer uses the matrix's own dimensions; each set module becomes opaque black
        // 0xff000000 and every other pixel opaque white.
        int[] data = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                data[y * w + x] = bitMatrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(data, 0, width, 0, 0, w, h);
        return bitmap;
    }

    // 通用处理：根据日期及类型获取对应的单词学习数据
    @SuppressLint("UseCompatLoadingForDrawables")
    private void getEnglishStr2ChineseStrMap(String date, int type) {
        // An empty goal list for this date and type means the cache holds no data, so the screen
        // closes after asking the user to refresh.
        List<DailyGoalInfo.GoalInfo> list = WordConstants.getTodayGoalInfos(date, type);
        if (list.isEmpty()) {
            Toast.makeText(this, "数据异常，请刷新数据后重新进入！", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The array collects words that need a server lookup; the map holds word to Chinese
        // meaning for the rows.
        JSONArray wordsJSONArray = new JSONArray();
        Map<String, String> englishStr2ChineseStr = new HashMap<>();
        for (DailyGoalInfo.GoalInfo goalInfo : list) {
            List<WordInfo> wordInfoList = WordConstants.getWordListByGoalId(goalInfo.id);

            // A goal without cached WordInfo sends its words for lookup, skipping words already
            // mapped by earlier goals; a word shared by two uncached goals is sent twice.
            if (wordInfoList == null) {
                for (String word : goalInfo.words) {
                    if (!englishStr2ChineseStr.containsKey(word)) {
                        wordsJSONArray.put(word);
                    }
                }
            } else {
                // Cached entries go straight into the map; a later goal overwrites an earlier
                // meaning for the same word.
                for (WordInfo wordInfo : wordInfoList) {
                    englishStr2ChineseStr.put(wordInfo.word, wordInfo.inChinese);
                }
            }
        }

        // The network is used only when some goal lacked cached words; otherwise rows are built at
        // once.
        if (wordsJSONArray.length() > 0) {
            try {
                JSONObject paramJSONObject = new JSONObject();
                // The lookup is scoped to the plan's chapters; with no plan or no chapters an
                // empty array is sent.
                if (WordConstants.getWordPlan() == null || WordConstants.getWordPlan().chapters == null || WordConstants.getWordPlan().chapters.isEmpty()) {
                    paramJSONObject.put("chapters", new JSONArray());
                } else {
                    paramJSONObject.put("chapters", new JSONArray(WordConstants.getWordPlan().chapters));
                }

                paramJSONObject.put("words", wordsJSONArray);

                // Shows the waiting animation over the report while the lookup runs.
                mRlProgressWrapper.setVisibility(View.VISIBLE);
                Glide.with(this).asGif().override(300, 300).load(R.drawable.wait).centerCrop().into(mIvProgress);
                V3ApiClient.postAsync(this, "/uni/v3/edu/chapters/words", paramJSONObject, new V3ApiClient.ResponseCallback() {
                    @SuppressLint("UseCompatLoadingForDrawables")
                    @Override
                    public void onFailure(int i, String s) {
                        // Replaces the report with the empty-state image and retry text; tapping
                        // the wrapper goes through onClick back to queryPlanDailyGoals.
                        runOnUiThread(() -> {
                            mScrollView.setVisibility(View.GONE);
                            mRlProgressWrapper.setVisibility(View.VISIBLE);
                            mIvProgress.setImageDrawable(getDrawable(R.drawable.tishi_nullcontent));
                            mTvDescription.setText("数据异常，请点击重试");
                        });
                    }

                    @SuppressLint("UseCompatLoadingForDrawables")
                    @Override
                    public void onSuccess(Object o) {
                        // Only a JSONArray body is parsed; any other body leaves the list null and
                        // leads to the empty state.
                        List<WordInfo> wordInfoList = null;
                        if (o instanceof JSONArray) {
                            Gson gson = new Gson();
                            wordInfoList = gson.fromJson(o.toString(), new TypeToken<List<WordInfo>>() {
                            }.getType());
                        }
                        if (wordInfoList != null && !wordInfoList.isEmpty()) {
                            for (WordInfo wordInfo : wordInfoList) {
                                englishStr2ChineseStr.put(wordInfo.word, wordInfo.inChinese);
                            }

                            // Rows are built in the callback, and only the view update is posted
                            // to the UI thread.
                            mWordList = getShowList(date, type, englishStr2ChineseStr);
                            runOnUiThread(() -> {
                                initRvWordsUI(mWordList);
                            });
                        } else {
                            runOnUiThread(() -> {
                                mScrollView.setVisibility(View.GONE);
                                mRlProgressWrapper.setVisibility(View.VISIBLE);
                                mIvProgress.setImageDrawable(getDrawable(R.drawable.tishi_nullcontent));
                                mTvDescription.setText("单词数据为空");
                            });
                        }
                    }
                });
            } catch (JSONException e) {
                // Building the request JSON failed, so the empty state is shown without sending
                // anything.
                runOnUiThread(() -> {
                    mScrollView.setVisibility(View.GONE);
                    mRlProgressWrapper.setVisibility(View.VISIBLE);
                    mIvProgress.setImageDrawable(getDrawable(R.drawable.tishi_nullcontent));
                    mTvDescription.setText("单词数据为空");
                });
            }

        } else {
            // Every goal had cached words, so the rows are built from the local map.
            mWordList = getShowList(date, type, englishStr2ChineseStr);
            runOnUiThread(() -> {
                initRvWordsUI(mWordList);
            });
        }
    }

    /**
     * Builds one row per word for the date's goals of this type, in goal order, then numbers the
     * goals. A goal without oldest-record words gives -1 for each listed word; otherwise each
     * word's result compares the oldest and latest record at the same position.
     */
    private List<SimpleWordOkOrAndError> getShowList(String date, int type, Map<String, String> englishStr2ChineseStr) {
        List<SimpleWordOkOrAndError> list = new ArrayList<>();

        // 这里开始正式构建数据源

        List<DailyGoalInfo.GoalInfo> todayGoalInfos = WordConstants.getTodayGoalInfos(date, type);
        if (todayGoalInfos.isEmpty()) {
            return list;
        }

        for (DailyGoalInfo.GoalInfo goalInfo : todayGoalInfos) {
            GoalRecordInfo firstRecord = goalInfo.oldestRecord;
            GoalRecordInfo lastRecord = goalInfo.latestRecord;
            // No usable first attempt: every listed word gets -1, so the adapter hides both tags.
            if (firstRecord == null || firstRecord.wordRecords == null || firstRecord.wordRecords.isEmpty()) {
                for (String word : goalInfo.words) {
                    // A word missing from the map gets a null Chinese string.
                    SimpleWordOkOrAndError word1 = new SimpleWordOkOrAndError(goalInfo.id, -1, word, englishStr2ChineseStr.get(word));
                    list.add(word1);
                }
                continue;
            }

            // Records are paired by index, not by word, so both records must list words in the
            // same order; if the latest record is shorter, the extra words have no last record and
            // fall to 0.
            for (int i = 0; i < firstRecord.wordRecords.size(); i++) {
                WordRecordInfo lastWordRecord = null;
                if ((lastRecord.wordRecords.size() > i)) {
                    lastWordRecord = lastRecord.wordRecords.get(i);
                }
                WordRecordInfo firstWordRecord = firstRecord.wordRecords.get(i);
                // 1 only when right in both the first and the latest attempt, 2 when wrong first
                // but right last, 0 otherwise; e.g. scores (1,1) give 1, (0,1) give 2, (1,0) give
                // 0.
                if (firstWordRecord.scoreDegree == 1 && lastWordRecord != null && lastWordRecord.scoreDegree == 1) {
                    SimpleWordOkOrAndError word = new SimpleWordOkOrAndError(goalInfo.id, 1, firstWordRecord.word, englishStr2ChineseStr.get(firstWordRecord.word));
                    list.add(word);
                } else if (firstWordRecord.scoreDegree == 0 && lastWordRecord != null && lastWordRecord.scoreDegree == 1) {
                    SimpleWordOkOrAndError word = new SimpleWordOkOrAndError(goalInfo.id, 2, firstWordRecord.word, englishStr2ChineseStr.get(firstWordRecord.word));
                    list.add(word);
                } else {
                    SimpleWordOkOrAndError word = new SimpleWordOkOrAndError(goalInfo.id, 0, firstWordRecord.word, englishStr2ChineseStr.get(firstWordRecord.word));
                    list.add(word);
                }
            }
        }

        if (list.isEmpty()) {
            return list;
        }

        // 遍历给出排位序号
        int index = 0;
        // Consecutive rows with the same goal id share an index that rises by one at each change;
        // e.g. ids A,A,B,C,C give 0,0,1,2,2, and a goal id seen again after another goal gets a
        // new index.
        String goalId = "";
        for (SimpleWordOkOrAndError word : list) {
            if (TextUtils.isEmpty(goalId)) {
                goalId = word.getGoalId();
            }
            if (TextUtils.equals(goalId, word.getGoalId())) {
                word.setGoalIndex(index);
            } else {
                index++;
                goalId = word.getGoalId();
                word.setGoalIndex(index);
            }
        }

        return list;
    }

    /**
     * Binds every view the rest of the activity uses; the tips row and progress wrapper start
     * hidden until data arrives.
     */
    private void initView() {
        mIvBack = findViewById(R.id.activity_word_learn_report_iv_back);
        mTvTitle = findViewById(R.id.activity_word_learn_report_tv_title);
        mLlPrint = findViewById(R.id.activity_word_learn_report_ll_print);
        mScrollView = findViewById(R.id.activity_word_learn_report_scroll_view);
        mClPlanInfo = findViewById(R.id.activity_word_learn_report_cl_plan_info);
        mTvPlanName = findViewById(R.id.activity_word_learn_report_tv_plan_name);
        mTvDate = findViewById(R.id.activity_word_learn_report_tv_date);
        mTvCongratulations = findViewById(R.id.activity_word_learn_report_tv_congratulations);
        mTvWordsNum = findViewById(R.id.activity_word_learn_report_tv_words_num);
        mTvAccuracy = findViewById(R.id.activity_word_learn_report_tv_accuracy);
        mLlWordsType = findViewById(R.id.activity_word_learn_report_ll_words_type);
        mRvWords = findViewById(R.id.activity_word_learn_report_rv_words);
        mLlWordsTips = findViewById(R.id.activity_word_learn_report_ll_tips);
        mLlWordsTipsLeft = findViewById(R.id.activity_word_learn_report_ll_tips_left);
        mTvWordsTipsRight = findViewById(R.id.activity_word_learn_report_tv_tips_right);
        mRlProgressWrapper = findViewById(R.id.activity_word_learn_report_rl_wrapper);
        mIvProgress = findViewById(R.id.activity_word_learn_report_iv_progress);
        mTvDescription = findViewById(R.id.activity_word_learn_report_tv_description);

        mLlWordsTips.setVisibility(View.GONE);
        mRlProgressWrapper.setVisibility(View.GONE);
    }

    /**
     * Colours characters from start up to end (exclusive) and, when setBigIf is true, enlarges
     * them 1.5 times; start and end must lie within sourceText or setSpan throws.
     */
    @SuppressLint("ResourceType")
    private void setMultiColorSizeText(Context context, TextView textView, String sourceText, int start, int end, int colorId, boolean setBigIf) {
        SpannableString spannableString = new SpannableString(sourceText);
        spannableString.setSpan(new ForegroundColorSpan(context.getColor(colorId)), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if (setBigIf) {
            spannableString.setSpan(new RelativeSizeSpan(1.5f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannableString);
    }

    /**
     * The progress wrapper is clickable so that the empty state doubles as a retry button.
     */
    private void initListener() {
        mIvBack.setOnClickListener(this);
        mLlPrint.setOnClickListener(this);
        mRlProgressWrapper.setOnClickListener(this);
    }

    /**
     * A null or empty list swaps the report for the empty-state image; otherwise the report and
     * tips show, and the adapter is created once and updated afterwards.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void initRvWordsUI(List<SimpleWordOkOrAndError> list) {
        if (list == null || list.isEmpty()) {
            mScrollView.setVisibility(View.GONE);
            mRlProgressWrapper.setVisibility(View.VISIBLE);
            mIvProgress.setImageDrawable(getDrawable(R.drawable.tishi_nullcontent));
            mTvDescription.setText("单词数据为空");
            return;
        }
        mScrollView.setVisibility(View.VISIBLE);
        mLlWordsTips.setVisibility(View.VISIBLE);
        mRlProgressWrapper.setVisibility(View.GONE);

        if (mWordReportAdapter == null) {
            mWordReportAdapter = new WordReportAdapter(this, list);
            mRvWords.setAdapter(mWordReportAdapter);
        } else {
            mWordReportAdapter.updateData(list);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFloatMenu != null) {
            mFloatMenu.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mFloatMenu is created in initData during onCreate, so it is set by the time onResume
        // runs.
        mFloatMenu.show();
    }

    /**
     * initView must come before initData, which writes into the bound views and starts loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_learn_report);
        AppUtils.setupWindow(getWindow());
        WxShare.register(this);
        initView();
        initListener();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Taps in quick succession are dropped by the app's fast-click check.
        if (AppUtils.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.activity_word_learn_report_iv_back) {
            finish();
        } else if (v.getId() == R.id.activity_word_learn_report_rl_wrapper) {
            // The wrapper acts as retry in the empty state; with no plan the id is null, and when
            // mFromPage is set queryPlanDailyGoals logs and stops.
            String planId = null;
            if (WordConstants.getWordPlan() != null) {
                planId = WordConstants.getWordPlan().id;
            }
            queryPlanDailyGoals(planId, mSelectedGoalDate, mSelectedGoalType);
        } else if (v.getId() == R.id.activity_word_learn_report_ll_print) {
            // The dialog is built before the PDF run, so its QR image views exist when
            // getShareQRCode later fills them.
            showShareDialog();
            createPDFFile();
        }
    }

    /**
     * Renders each row in two columns, recite and self-test; each column shows a goal header only
     * on the first row of a goal group.
     */
    public static class WordReportAdapter extends RecyclerView.Adapter<WordReportViewHolder> {
        private final Context mContext;
        private List<SimpleWordOkOrAndError> mData;

        public WordReportAdapter(Context context, List<SimpleWordOkOrAndError> data) {
            mContext = context;
            mData = data;
        }

        @Override
        public WordReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_word_report_item, parent, false);
            return new WordReportViewHolder(view);
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void onBindViewHolder(WordReportViewHolder holder, int position) {
            SimpleWordOkOrAndError word = mData.get(position);
            // A row starts a group when its goalIndex differs from the previous row's; e.g.
            // indexes 0,0,1 show headers on rows 0 and 2 only.
            if (position != 0 && word.getGoalIndex() == mData.get(position - 1).goalIndex) {
                holder.mFlReciteTitle.setVisibility(View.GONE);
                holder.mFlSelfTestTitle.setVisibility(View.GONE);
            } else {
                holder.mFlReciteTitle.setVisibility(View.VISIBLE);
                holder.mFlSelfTestTitle.setVisibility(View.VISIBLE);
                // Headers show the goal number one-based.
                holder.mTvReciteGoalIndex.setText(String.format(mContext.getString(R.string.goal_index), (word.getGoalIndex() + 1)));
                holder.mTvSelfTestGoalIndex.setText(String.format(mContext.getString(R.string.goal_index), (word.getGoalIndex() + 1)));
                // Groups alternate between two background colours by index parity, so neighbouring
                // goals look different.
                if (word.getGoalIndex() % 2 == 0) {
                    holder.mFlReciteWrapper.setBackgroundColor(mContext.getColor(R.color.blue_efff));
                    holder.mFlSelfTestWrapper.setBackgroundColor(mContext.getColor(R.color.blue_efff));
                } else {
                    holder.mFlReciteWrapper.setBackgroundColor(mContext.getColor(R.color.blue_eff2));
                    holder.mFlSelfTestWrapper.setBackgroundColor(mContext.getColor(R.color.blue_eff2));
                }
            }
            // 复用的条目可能之前被隐藏了标记
            holder.mIvReciteWordTag.setVisibility(View.VISIBLE);
            holder.mIvSelfTestWordTag.setVisibility(View.VISIBLE);
            // Tag icon per matchResult: 0 incorrect, 1 correct, 2 round mark; -1 or any other
            // value hides both tags.
            if (word.getMatchResult() == 0) {
                holder.mIvReciteWordTag.setImageDrawable(mContext.getDrawable(R.mipmap.ic_incorrect));
                holder.mIvSelfTestWordTag.setImageDrawable(mContext.getDrawable(R.mipmap.ic_incorrect));
            } else if (word.getMatchResult() == 1) {
                holder.mIvReciteWordTag.setImageDrawable(mContext.getDrawable(R.mipmap.ic_correct));
                holder.mIvSelfTestWordTag.setImageDrawable(mContext.getDrawable(R.mipmap.ic_correct));
            } else if (word.getMatchResult() == 2) {
                holder.mIvReciteWordTag.setImageDrawable(mContext.getDrawable(R.mipmap.ic_round));
                holder.mIvSelfTestWordTag.setImageDrawable(mContext.getDrawable(R.mipmap.ic_round));
            } else {
                holder.mIvReciteWordTag.setVisibility(View.GONE);
                holder.mIvSelfTestWordTag.setVisibility(View.GONE);
            }
            holder.mTvReciteEnglish.setText(word.getEnglishStr());
            holder.mTvSelfTestEnglish.setText(word.getEnglishStr());
            // Only the recite column shows the Chinese meaning; the self-test column shows English
            // only.
            holder.mTvReciteChinese.setText(word.getChineseStr());
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        /**
         * Replaces the list and redraws every row, since positions and group headers may all
         * change.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void updateData(List<SimpleWordOkOrAndError> list) {
            mData = list;
            notifyDataSetChanged();
        }

    }

    /**
     * Holds the recite column views and the self-test column views; the self-test side has no
     * Chinese text view.
     */
    public static class WordReportViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout mFlReciteTitle;
        public FrameLayout mFlReciteWrapper;
        public TextView mTvReciteGoalIndex;
        public ImageView mIvReciteWordTag;
        public TextView mTvReciteEnglish;
        public TextView mTvReciteChinese;

        public FrameLayout mFlSelfTestTitle;
        public FrameLayout mFlSelfTestWrapper;
        public TextView mTvSelfTestGoalIndex;
        public ImageView mIvSelfTestWordTag;
        public TextView mTvSelfTestEnglish;

        public WordReportViewHolder(View itemView) {
            super(itemView);
            mFlReciteTitle = itemView.findViewById(R.id.layout_word_report_item_fl_recite_title);
            mFlReciteWrapper = itemView.findViewById(R.id.layout_word_report_item_fl_recite_wrapper);
            mTvReciteGoalIndex = itemView.findViewById(R.id.layout_word_report_item_tv_recite_goal_index);
            mIvReciteWordTag = itemView.findViewById(R.id.layout_word_report_item_iv_recite_tag);
            mTvReciteEnglish = itemView.findViewById(R.id.layout_word_report_item_tv_recite_english);
            mTvReciteChinese = itemView.findViewById(R.id.layout_word_report_item_tv_recite_chinese);

            mFlSelfTestTitle = itemView.findViewById(R.id.layout_word_report_item_fl_self_test_title);
            mFlSelfTestWrapper = itemView.findViewById(R.id.layout_word_report_item_fl_self_test_wrapper);
            mTvSelfTestGoalIndex = itemView.findViewById(R.id.layout_word_report_item_tv_self_test_goal_index);
            mIvSelfTestWordTag = itemView.findViewById(R.id.layout_word_report_item_iv_self_test_tag);
            mTvSelfTestEnglish = itemView.findViewById(R.id.layout_word_report_item_tv_self_test_english);
        }
    }

    /**
     * With mFromPage set, downloads the plan's daily goals, replaces the WordConstants cache and
     * then builds the rows; without it the cached goals are used directly. A missing user id or
     * plan id, or no network, stops it after a log line or a toast, leaving the screen as it is.
     */
    private void queryPlanDailyGoals(String planId, String selectedDate, int selectedType) {
        if (mFromPage != null) {
            String userId = UserSession.getUserId(this);
            if (TextUtils.isEmpty(userId) || planId == null || TextUtils.isEmpty(planId)) {
                Log.e(TAG, "queryPlanDailyGoals: userId or planId is empty!");
                return;
            }

            if (!NetworkUtils.isNetworkAvailable(this)) {
                Toast.makeText(this, getString(AppStringRes.network_unavailable), Toast.LENGTH_SHORT).show();
                return;
            }

            V3ApiClient.getAsync(this, "/uni/v3/edu/word-learning-plans/" + planId + "/daily-goals", new V3ApiClient.ResponseCallback() {
                @Override
                public void onFailure(int i, String s) {
                    Log.i(TAG, "queryPlanDailyGoals_v3_onFailure code=" + i + " msg=" + s);
                    runOnUiThread(() -> Toast.makeText(WordLearnReportActivity.this, "今日计划数据请求失败", Toast.LENGTH_SHORT).show());
                }

                @Override
                public void onSuccess(Object o) {
                    Log.i(TAG, "queryPlanDailyGoals_v3_onSuccess");
                    DailyGoalInfo dailyGoalInfo = new DailyGoalInfo();

                    // A non-array body leaves data null, which counts as empty.
                    if (o instanceof JSONArray) {
                        Gson gson = new Gson();
                        dailyGoalInfo.data = gson.fromJson(o.toString(), new TypeToken<List<DailyGoalInfo.GoalInfo>>() {
                        }.getType());
                    }

                    if (dailyGoalInfo.data != null && !dailyGoalInfo.data.isEmpty()) {
                        // The cache is replaced before rows are built, because
                        // getEnglishStr2ChineseStrMap and getShowList read goals from
                        // WordConstants.
                        WordConstants.init(dailyGoalInfo.data);
                        runOnUiThread(() -> {
                            getEnglishStr2ChineseStrMap(selectedDate, selectedType);
                        });
                    } else {
                        Log.i(TAG, "queryPlanDailyGoals_v3_onSuccess data is empty! ");
                        runOnUiThread(() -> Toast.makeText(WordLearnReportActivity.this, "今日计划数据请求失败", Toast.LENGTH_SHORT).show());
                    }
                }
            });
        } else {
            getEnglishStr2ChineseStrMap(selectedDate, selectedType);
        }
    }

    /**
     * One report row: the owning goal's id, its zero-based group number for headers and colours,
     * the result code, and the English and Chinese text.
     */
    public static class SimpleWordOkOrAndError {
        private String goalId;
        /**
         * Filled in by getShowList after all rows exist; 0 until then.
         */
        private int goalIndex;
        private int matchResult; // 0 - 表示英译汉式默写错误 1 - 表示英译汉式默写正确 2- 表示英译汉式默写错误但自学测试正确 -1 - 表示没有作答记录
        private String englishStr;
        private String chineseStr;

        public SimpleWordOkOrAndError(String goalId, int matchResult, String englishStr, String chineseStr) {
            this.goalId = goalId;
            this.matchResult = matchResult;
            this.englishStr = englishStr;
            this.chineseStr = chineseStr;
        }

        public String getGoalId() {
            return goalId;
        }

        public void setGoalId(String goalId) {
            this.goalId = goalId;
        }

        public int getGoalIndex() {
            return goalIndex;
        }

        public void setGoalIndex(int goalIndex) {
            this.goalIndex = goalIndex;
        }

        public int getMatchResult() {
            return matchResult;
        }

        public String getEnglishStr() {
            return englishStr;
        }

        public String getChineseStr() {
            return chineseStr;
        }
    }

    /**
     * view转bitmap
     */
    public Bitmap viewToBitmap(View view) {
        if (!ThreadChecks.isMainThread()) {
            // Views are drawn on the UI thread only; other threads wait for the result.
            return ThreadChecks.callOnMainThread(this, () -> viewToBitmap(view));
        }
        // The view must be laid out, because a zero width or height makes createBitmap throw. The
        // white fill gives transparent areas a white background in the PNG.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(android.graphics.Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Lossless PNG bytes for iText's ImageDataFactory.
     */
    private byte[] getImageFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Runs on each page insertion, on the thread that adds content (the pool thread here). On
     * every page but the cover it draws the file name, two rules, the page number and the two tip
     * snapshots.
     */
    public class AIEventHandler implements IEventHandler {
        public PdfFont font;

        public AIEventHandler(PdfFont font) {
            this.font = font;
        }

        @Override
        public void handleEvent(Event event) {
            PdfDocumentEvent docEvent = (PdfDocumentEvent) event;
            PdfDocument pdf = docEvent.getDocument();
            PdfPage pdfPage = docEvent.getPage();
            int pageNo = pdf.getPageNumber(pdfPage);
            if (pageNo == 1) {
                return;
            }

            Rectangle pageSize = pdfPage.getPageSize();
            // newContentStreamBefore puts these marks beneath the page's own content.
            PdfCanvas pdfCanvas = new PdfCanvas(pdfPage.newContentStreamBefore(), pdfPage.getResources(), pdf);
            //Add header and footer
            Log.i(TAG, "handleEvent: start to draw pageNo to pageFloor !");
            // The origin is bottom-left, and each text object starts at it. On A4 (595 x 841.89 pt)
            // the file name starts at (32, 813.89) and the page number near (328.5, 22), below the
            // bottom rule drawn at y = 32.
            pdfCanvas.beginText()
                    .setFontAndSize(font, 7)
                    .moveText(pageMarginSize, pageSize.getHeight() - pageMarginSize + 4)
                    .showText(mWordReportFileName)
                    .endText()
                    //绘制顶部和底部的线
                    .setStrokeColor(table_color)
                    .setLineWidth(0.2f)
                    .moveTo(pageMarginSize, pageSize.getHeight() - pageMarginSize).lineTo(pageSize.getWidth() - pageMarginSize, pageSize.getHeight() - pageMarginSize)
                    .moveTo(pageMarginSize, pageMarginSize).lineTo(pageSize.getWidth() - pageMarginSize, pageMarginSize)
                    .stroke()
                    .beginText()
                    .moveText(pageMarginSize + pageSize.getWidth() / 2 - 1,
                            pageSize.getHeight() - pageMarginSize + 4 - pageSize.getTop() + 50)
                    .showText(String.valueOf(pageNo))
                    .endText();
            Log.i(TAG, "handleEvent: draw pageNo to pageFloor complete !");
            try {
                Log.i(TAG, "handleEvent: start to draw left tips !");
                // The tip views are captured again for every page, each through the main thread; a
                // failure here only skips the tips, and the page keeps its header and footer.
                Bitmap view = viewToBitmap(mLlWordsTipsLeft);
                Bitmap bitmap = redrawBitmap(view);

                ImageData imageData = ImageDataFactory.create(getImageFromBitmap(bitmap));
                Image img = new Image(imageData);
                //Creating Canvas
                com.itextpdf.layout.Canvas canvas = new com.itextpdf.layout.Canvas(pdfCanvas, new Rectangle(pageMarginSize, -pageSize.getTop(), bitmap.getWidth(), bitmap.getHeight()));
                // The layout canvas area starts at x = 32 with its bottom at -pageTop and takes
                // the bitmap's pixel size as points; e.g. a 200 x 40 bitmap gets a 200 x 40 pt
                // area.
                canvas.add(img);
                Log.i(TAG, "handleEvent: draw left tips complete !");

                Log.i(TAG, "handleEvent: start to draw right tips !");
                Bitmap view1 = viewToBitmap(mTvWordsTipsRight);
                Bitmap bitmap1 = redrawBitmap(view1);
                ImageData imageData1 = ImageDataFactory.create(getImageFromBitmap(bitmap1));
                Image img1 = new Image(imageData1);
                // The right tip is right-aligned to the margin: x = pageWidth - 32 - bitmapWidth,
                // e.g. 595 - 32 - 150 = 413 for a bitmap 150 px wide.
                com.itextpdf.layout.Canvas canvas1 = new com.itextpdf.layout.Canvas(pdfCanvas, new Rectangle(pageSize.getWidth() - pageMarginSize - bitmap1.getWidth(), -pageSize.getTop(), bitmap1.getWidth(), bitmap1.getHeight()));
                canvas1.add(img1);
                Log.i(TAG, "handleEvent: draw right tips complete !");
            } catch (Exception e) {
                Log.e(TAG, "handleEvent: draw tips Error " + e.getLocalizedMessage());
            }
            // Releases the canvas once all marks for this page are drawn.
            pdfCanvas.release();
        }
    }

    /**
     * Copies the bitmap into a new ARGB_8888 bitmap of the same size; source and destination
     * rectangles are equal, so nothing is scaled, e.g. 400 x 80 in gives 400 x 80 out.
     */
    private Bitmap redrawBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth(); // 获取位图的宽
        int height = bitmap.getHeight(); // 获取位图的高
        Bitmap tempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // 创建一个和原图大小一样的位图
        Canvas canvasTemp = new Canvas(tempBitmap);
        Rect rec = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect rec2 = new Rect(0, 0, width, height);
        canvasTemp.drawBitmap(bitmap, rec, rec2, null);
        return tempBitmap;
    }

    /**
     * From API 29 on, the PDF is written without a storage check; below that, both external
     * storage permissions must already be granted, otherwise the explanation dialog comes first.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= 29) {
            createPDFFile();
        } else {
            // 申请读写存储权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                createPDFFile();
            } else {
                showPermissionExplainDialog();
            }
        }
    }

    /**
     * Replaces any earlier explanation dialog with a fresh non-cancelable one, so only its two
     * buttons close it; submit dismisses it and requests permission.
     */
    private void showPermissionExplainDialog() {
        if (mPermissionExplainDialog != null) {
            if (mPermissionExplainDialog.isShowing()) {
                mPermissionExplainDialog.dismiss();
            }
            mPermissionExplainDialog = null;
        }
        mPermissionExplainDialog = new FullScreenDialog(this, R.style.mydialog);
        mPermissionExplainDialog.setCancelable(false);
        mPermissionExplainDialog.setContentView(R.layout.dialog_permission_explain);
        TextView tb_title = mPermissionExplainDialog.findViewById(R.id.dialog_permission_explain_tb_title);
        TextView tb_content = mPermissionExplainDialog.findViewById(R.id.dialog_permission_explain_tb_content);
        tb_title.setText("申请文件操作权限说明");
        String content = getString(R.string.app_name) + "需要通过获取文件操作权限来调用相机进行文件操作";
        tb_content.setText(content);
        View.OnClickListener clickListener = view -> {
            if (view.getId() == R.id.dialog_permission_explain_tv_cancel) {
                mPermissionExplainDialog.dismiss();
            } else if (view.getId() == R.id.dialog_permission_explain_tv_submit) {
                mPermissionExplainDialog.dismiss();
                requestCameraPermission();
            }
        };
        mPermissionExplainDialog.findViewById(R.id.dialog_permission_explain_tv_cancel).setOnClickListener(clickListener);
        mPermissionExplainDialog.findViewById(R.id.dialog_permission_explain_tv_submit).setOnClickListener(clickListener);
        mPermissionExplainDialog.show();
    }

    /**
     * Requests the CAMERA permission through RxPermissions; on grant it writes the PDF, on denial
     * it points the user to system settings.
     */
    @SuppressLint("CheckResult")
    private void requestCameraPermission() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(Manifest.permission.CAMERA).subscribe(granted -> {
            if (granted) {  //同意授权
                Log.e(TAG, "文件操作权限 Succeed！");//这里要处理同意授权之后的需求
                createPDFFile();

            } else {    //拒绝授权
                Log.e(TAG, "文件操作权限 Failed！");
                Toast.makeText(this, "文件操作权限申请失败，请进入设置->应用->权限管理进行权限设置!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a new share dialog on each call and points the two QR image fields at it. The QR
     * button reveals the enlarged code overlay and disables both share buttons until the overlay's
     * cancel icon restores them.
     */
    private void showShareDialog() {
        FullScreenDialog shareDialog = new FullScreenDialog(this, R.style.mydialog);

        shareDialog.setContentView(R.layout.share_dialog);

        ViewGroup btnShareToWechat = shareDialog.findViewById(R.id.share_dialog_wechat);
        ViewGroup btnShareToQRCode = shareDialog.findViewById(R.id.share_dialog_QRCode);
        ViewGroup btnCloseQRCode = shareDialog.findViewById(R.id.share_dialog_QRCode_big);
        mDialogClQRCodeBigPic = shareDialog.findViewById(R.id.share_dialog_QRCode_big_pic);
        ImageView ivQRCodeBigCancel = shareDialog.findViewById(R.id.share_dialog_QRCode_big_cancel);
        mDialogIvQRCode = shareDialog.findViewById(R.id.share_dialog_iv_qrcode);

        btnShareToWechat.setOnClickListener(v -> {
            if (fileCreated) {
                shareToWechat(mWordReportFoldPath, mWordReportFileName);
            } else {
                AppUtils.showToast(this, "文件生成中，请稍后");
            }
        });

        btnShareToQRCode.setOnClickListener(v -> {
            btnCloseQRCode.setVisibility(View.VISIBLE);
            btnShareToWechat.setClickable(false);
            btnShareToQRCode.setClickable(false);
        });


        ivQRCodeBigCancel.setOnClickListener(v -> {
            btnCloseQRCode.setVisibility(View.GONE);
            btnShareToWechat.setClickable(true);
            btnShareToQRCode.setClickable(true);
        });

        shareDialog.show();
    }

    /**
     * Uploads the written PDF with the user id. If the activity is still alive when the answer
     * arrives, the returned link is drawn as a 350 x 350 QR code into both dialog image views.
     */
    private void getShareQRCode(String url) {
        String userId = UserSession.getUserId(this);
        V3ApiClient.uploadFile(this, "/uni/v3/edu/resources/upLoadAndroidResource", new File(url), userId, new V3ApiClient.ResponseCallback() {
            @Override
            public void onFailure(int i, String s) {
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        AppUtils.showToast(WordLearnReportActivity.this, "获取二维码失败！");
                    }
                });
            }

            @Override
            public void onSuccess(Object o) {
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        String shareUrl = o instanceof JSONObject ? ((JSONObject) o).optString("result") : String.valueOf(o); // the upload answers {"result": "\"<url>\""}
                        // Strips one surrounding pair of quote characters, e.g. a 6-character
                        // value quote-abcd-quote becomes abcd; values of 2 characters or fewer are
                        // kept as they are.
                        if (shareUrl.length() > 2 && shareUrl.startsWith("\"")) {
                            shareUrl = shareUrl.substring(1, shareUrl.length() - 1);
                        }
                        Bitmap qrcode = generateQRCodeBitmap(shareUrl, 350, 350);
                        // null means ZXing could not encode the link, so the dialog keeps its
                        // previous images.
                        if (qrcode != null) {
                            Glide.with(WordLearnReportActivity.this).load(qrcode).into(mDialogIvQRCode);
                            Glide.with(WordLearnReportActivity.this).load(qrcode).into(mDialogClQRCodeBigPic);
                        }
                    }
                });
            }
        });

    }

    /**
     * filePath is the report folder and fileName the base name; the shared PDF is folder + name +
     * ".pdf". Only the folder's existence is checked, and a missing folder starts a new PDF run
     * instead of sharing.
     */
    private void shareToWechat(String filePath, String fileName) {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(filePath)) {
            Log.e(TAG, "shareToWechat filePath or filePath is empty");
            return;
        }
        File file = new File(filePath);
        if (file.exists()) {
            // Print is disabled here and re-enabled within the same call in both branches.
            mLlPrint.setEnabled(false);
            if (WxShare.isWechatInstalled(this)) {
                mLlPrint.setEnabled(true);
                WxShare mWechatInstallChecker = new WxShare(this);
                Log.i(TAG, "filePath: " + filePath);
                Log.i(TAG, "fileName: " + fileName + ".pdf");
                mWechatInstallChecker.shareFile(filePath + fileName + ".pdf", fileName + ".pdf", null, 0);
            } else {
                mLlPrint.setEnabled(true);
                Snackbar snackbar = getSnackbar(mScrollView, getString(AppStringRes.wechat_not_installed));
                snackbar.setAction("了解", v -> snackbar.dismiss()).setDuration(5000).show();
            }
        } else {
            createPDFFile();
        }
    }

    /**
     * Restyles the snackbar with 16 x 12 px padding, centred at the bottom 50 dp up, with text and
     * action sizes and colours from app resources. The new FrameLayout params keep the original
     * width and height.
     */
    private Snackbar getSnackbar(View view, String content) {
        Snackbar snackbar = Snackbar.make(view, content, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setPadding(16, 12, 16, 12);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                snackbarView.getLayoutParams().width,
                snackbarView.getLayoutParams().height
        );
        params.gravity = Gravity.CENTER | Gravity.BOTTOM;
        params.bottomMargin = AppUtils.dp2px(this, 50);
        TextView tv1 = snackbarView.findViewById(ViewIds.snackbar_text);
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dp_text_content));
        tv1.setTextColor(getColor(ColorResources.snackbar_text_color));

        TextView tvAction = snackbarView.findViewById(ViewIds.snackbar_action);
        tvAction.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dp_text_content));
        tvAction.setTextColor(getColor(ColorResources.snackbar_action_color));

        snackbarView.setLayoutParams(params);
        return snackbar;
    }

    /**
     * Formats the current time in the given pattern with Locale.CHINA; a new SimpleDateFormat per
     * call means the UI and pool threads never share one formatter.
     */
    private String getTimeStr(String pattern) {
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
        return sdf.format(d);
    }
}
