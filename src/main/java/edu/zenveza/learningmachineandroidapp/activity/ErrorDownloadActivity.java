/*
 * Turns a list of wrong-answer items into a PDF workbook, shows it, and offers sharing. A sticky
 * EventBus event delivers the item JSON. initData parses it and starts a background thread running
 * createPDF. createPDF builds a cover page and a two-column table of question details and images
 * with iText, writes the file under the app's files directory, then calls showPdf on the UI
 * thread. Header and footer drawing is hooked to page insertion and reads the same subjectTitle,
 * studentName and errorBookItems fields that initData fills. The share dialog uploads the saved
 * file, turns the returned address into a QR code, and can hand the file to WeChat.
 * getImageFromHtml pairs a WebView load with a CountDownLatch and a bitmap list filled by the page
 * callbacks.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import com.google.zxing.BarcodeFormat;
import org.greenrobot.eventbus.EventBus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.BitmapCache;
import app.cache.FullScreenDialog;
import app.wechat.share.WxShare;
import app.download.DirectoryProvider;
import app.prefs.UserSession;
import app.util.AppUtils;
import app.net.V3ApiClient;
import com.ralvirix.common.CommonData.Discipline;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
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
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.LineSeparator;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.element.Text;
import com.itextpdf.layout.properties.TextAlignment;

import androidx.appcompat.app.AppCompatActivity;

import app.core.JsonArrayHolder;
import edu.zenveza.learningmachineandroidapp.R;
import app.image.BitmapIo;
import app.executor.ChunkedLog;
import edu.zenveza.shared.bean.ErrorBookItemData;
import edu.zenveza.shared.errorbook.ErrorBookLoader;

import com.bumptech.glide.Glide;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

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
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorDownloadActivity extends AppCompatActivity {
    private ImageView ivProgress;
    private Thread mThread;
    private WebView webView;
    private CountDownLatch latch;
    // 边距
    private static final float pageMarginSize = 32;
    /**
     * Inner margin applied to every table cell paragraph; the page margin above positions header
     * and footer lines and text.
     */
    private static final float tableContentMarginSize = 8;
    /**
     * Underscore-separated year-to-minute stamp with no spaces or colons, used inside PDF file
     * names and as the document creator.
     */
    private static final String defaultTimePattern = "yyyy_MM_dd_HH_mm";
    private static final String chineseTimePattern = "yyyy年MM月dd日";
    private final Color title_color = new DeviceRgb(68, 91, 141);
    private final Color text_color = new DeviceRgb(102, 102, 102);
    private final Color table_color = new DeviceRgb(218, 218, 218);
    /**
     * Filled by the WebView's onPageFinished, one entry per captured page with null on failure, so
     * entry positions match load order.
     */
    private final List<Bitmap> bitmapList = new ArrayList<>();
    private PdfFont font = null;
    private String studentClass = "";
    private String studentName = "";
    private String errorSubject = "";
    /**
     * Replaced by updateSubjectAndStudentName before the PDF is built; used for the cover title,
     * the page header and the WeChat file name.
     */
    private String subjectTitle = "数学智能错题本";
    /**
     * Set by createPDF and read by showPdf() and, on build failure, deleted.
     */
    private File savedFile;
    private List<ErrorBookItemData> errorBookItems;

    private PDFView pdfView;
    private String pdfFileName;
    private TextView tvShare;
    private ImageView mDialogIvQRCode;
    private ImageView mDialogClQRCodeBigPic;

    /**
     * Incremented before each postVisualStateCallback so every request carries its own id.
     */
    private long webViewRequestId = 0;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = ErrorDownloadActivity.this;
        WxShare.registerApp(this);
        setContentView(R.layout.abc_layout_error_download);
        initView();
        // After a restart the saved file, if one was built, is shown again; errorSubject is read
        // from the intent on every start.
        errorSubject = getIntent().getStringExtra("errorSubject");
        // pdfFileName is only saved once createPDF has set it, so a restart before the first build
        // finds no "path" and skips redisplay.
        if (savedInstanceState != null && savedInstanceState.getString("path") != null) {
            String pdfFilePath = savedInstanceState.getString("path");
            pdfFileName = pdfFilePath;
            showPdf(pdfFilePath);
        }
        AppUtils.setFullScreen(getWindow());
        new ErrorBookLoader(this).showView();
        // Registering with a sticky subscriber means a JsonArrayHolder posted before this activity
        // existed is still delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // interrupt only sets the thread's flag; a blocking wait such as latch.await in
        // getImageFromHtml ends with InterruptedException and returns null.
        if (mThread != null) {
            try {
                mThread.interrupt();
            } catch (Exception e) {
                Log.e("ExampleApp", "exception", e);
            }
        }
    }

    @Subscribe(priority = 1, sticky = true, threadMode = ThreadMode.ASYNC)//EventBus 支持 粘性事件: 可以保存事件,哪怕事件早就发布了,之后进来的订阅者也都可以接收到;否则只有订阅了那个类后才能接受到;此处为粘性事件;
    public void onReceivePdfArray(JsonArrayHolder bean) {
        // Runs on an EventBus background thread (ASYNC), which then hands the PDF work to mThread.
        initData(bean.array.toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.e("onRestoreInstanceState: ", "path:  " + savedInstanceState.getString("path"));
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores null when no PDF has been built yet; onCreate treats a missing path as nothing to
        // restore.
        outState.putString("path", pdfFileName);
        Log.e("onSaveInstanceState: ", "path:  " + pdfFileName);
        super.onSaveInstanceState(outState);
    }

    /**
     * 解析错题数据 创建pdf
     *
     * @param itemListStr 每条的错题数据
     */
    private void initData(String itemListStr) {
        ChunkedLog.logDebug("init pdf Data: ", itemListStr);
        // Must run before createPDF starts, since both the cover title and the file-name choice
        // read subjectTitle and studentName.
        updateSubjectAndStudentName();//更新标题和学生信息
        // The TypeToken keeps the generic List<ErrorBookItemData> type so Gson builds typed items
        // rather than maps. The list is shared with createPDF and the header handler.
        errorBookItems = new GsonBuilder().serializeNulls().create().fromJson(itemListStr, new TypeToken<List<ErrorBookItemData>>() {
        }.getType());

        //开启子线程 绘制pdf
        mThread = new Thread(this::createPDF);
        mThread.start();
    }

    private void initView() {
        ivProgress = findViewById(R.id.iv_share_general_gpsl);
        // The animated placeholder stays visible until one of the showPdf overloads hides it.
        ivProgress.setVisibility(View.VISIBLE);
        Glide.with(this.getBaseContext())
                .asGif()
                .override(300, 300)
                .load(R.drawable.loading_placeholder)
                .centerCrop()
                .into(ivProgress);
        pdfView = findViewById(R.id.pdfView);

        tvShare = findViewById(R.id.tv_share_general_title);

        View ibBack = findViewById(R.id.ab2d_back_page_topbar_gs);
        ibBack.setOnClickListener(v -> finish());
        tvShare.setOnClickListener(v -> showShareDialog());
        webView = findViewById(R.id.web_view);

        WebChromeClient client = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Log.e("onProgressChanged: ", "加载进度：" + newProgress);
            }
        };

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on the UI thread. The short sleep gives rendering time before
                // capturePicture, and the whole page is drawn into an ARGB_8888 bitmap of the
                // picture's size.
                try {
                    Thread.sleep(300);
                    Picture picture = webView.capturePicture();
                    Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    picture.draw(canvas);
                    bitmapList.add(bitmap);
                } catch (Exception e) {
                    Log.e("ExampleApp", "exception", e);
                    // A null entry is added on failure so later captures still land at the index
                    // getImageFromHtml expects.
                    bitmapList.add(null);
                }
                Log.e("getImageFromHtml: ", "end wait: " + url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Releases the thread blocked in getImageFromHtml once the new page becomes
                // visible.
                latch.countDown();
            }
        };

        WebSettings webSettings = webView.getSettings();
        //支持自动离屏渲染
        webSettings.setOffscreenPreRaster(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);//支持内嵌网页自动加载图片
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);


        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(client);
        webView.setInitialScale(200);
        webViewRequestId += 1;
        // The callback only logs; it marks when the WebView has drawn everything requested before
        // it.
        webView.postVisualStateCallback(webViewRequestId, new WebView.VisualStateCallback() {
            @Override
            public void onComplete(long requestId) {
                //webView渲染之后执行
                Log.e("postVisualStateCallback: ", "onComplete ");
            }
        });
    }

    /**
     * Builds a fresh dialog on every tap, and each opening uploads the PDF again to fetch a new QR
     * code.
     */
    private void showShareDialog() {
        FullScreenDialog shareDialog = new FullScreenDialog(this, R.style.ShareDialogStyle);
        shareDialog.setContentView(R.layout.abc_clould_share_to_friends_layout);//加载布局
        ViewGroup mClShareWechat = shareDialog.findViewById(R.id.cl_share_to_wechat);
        ViewGroup mClSaveTohere = shareDialog.findViewById(R.id.cl_save_to_here);
        ViewGroup mClQRCodeBigP = shareDialog.findViewById(R.id.cl_qr_code_big_picture);
        mDialogClQRCodeBigPic = shareDialog.findViewById(R.id.dialog_cl_le_qr_code_big_pic);
        ImageView mIvQRCodeClose = shareDialog.findViewById(R.id.dialog_iv_le_qr_code_big_pic_close);
        mDialogIvQRCode = shareDialog.findViewById(R.id.dialog_iv_le_qr_code);

        mClShareWechat.setOnClickListener(v -> {
            // When WeChat is missing the dialog closes first so the Snackbar shows over the PDF
            // view, with a "了解" action that dismisses it.
            if (WxShare.isWxInstalled(context)) {
                wxShare(pdfFileName);
            } else {
                shareDialog.dismiss();
                Snackbar snackbar = getSnackbar(pdfView, getString(edu.zenveza.shared.R.string.wechatNotInstalled));
                snackbar.setAction("了解", view -> snackbar.dismiss())
                        .setDuration(5000)
                        .show();
            }
        });
        mClSaveTohere.setOnClickListener(v -> {
            // Showing the large QR panel disables the two other options until the close icon
            // restores them.
            mClQRCodeBigP.setVisibility(View.VISIBLE);
            mClShareWechat.setClickable(false);
            mClSaveTohere.setClickable(false);
        });
        mIvQRCodeClose.setOnClickListener(v -> {
            mClQRCodeBigP.setVisibility(View.GONE);
            mClShareWechat.setClickable(true);
            mClSaveTohere.setClickable(true);
        });

        getShareQRCode();
        shareDialog.show();
    }


    /**
     * The shared file name uses "<class>_<name>_<subjectTitle>.pdf" when a student name is known,
     * otherwise "<nickname>_<subjectTitle>.pdf". The file content comes from filePath.
     */
    private boolean wxShare(String filePath) {
        WxShare wxShare = new WxShare(context);
        String fileName;
        if (studentName != null && !studentName.isEmpty()) {
            fileName = studentClass + "_" + studentName + "_" + subjectTitle + ".pdf";
        } else {
            fileName = UserSession.getNickname(this) + "_" + subjectTitle + ".pdf";
        }
        return wxShare.shareFile(filePath, fileName, null, 0);
    }

    /**
     * Restyles a long Snackbar: 16/12 px padding, centred at the bottom 50 dp above the edge, with
     * text and action sized from dimenIdValue and given the shared title and subtitle colours.
     */
    private Snackbar getSnackbar(View view, String hint) {
        Snackbar snackbarG = Snackbar.make(view, hint, Snackbar.LENGTH_LONG);
        View layoutG = snackbarG.getView();
        layoutG.setPadding(16, 12, 16, 12);
        FrameLayout.LayoutParams publicParamsG = new FrameLayout.LayoutParams(layoutG.getLayoutParams().width, layoutG.getLayoutParams().height);
        publicParamsG.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        publicParamsG.bottomMargin = AppUtils.dpToPx(this, 50f);
        TextView textView1 = layoutG.findViewById(edu.zenveza.shared.R.id.snackbar_text);
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dimenIdValue));
        textView1.setTextColor(getColor(edu.zenveza.shared.R.color.colorTitle));

        TextView textView2 = layoutG.findViewById(edu.zenveza.shared.R.id.snackbar_action);
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dimenIdValue));
        textView2.setTextColor(getColor(edu.zenveza.shared.R.color.colorSubtitle));
        layoutG.setLayoutParams(publicParamsG);
        return snackbarG;
    }

    //获取二维码图片
    private void getShareQRCode() {
        // Uploads the file at pdfFileName, so it needs a built PDF. Both callbacks hop to the UI
        // thread before touching views.
        V3ApiClient.uploadFile(this, "/uni/v3/edu/resources/upLoadAndroidResource", new File(pdfFileName), UserSession.getUserId(this), new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int statusCode, String errorMessage) {
                runOnUiThread(() -> AppUtils.showToast(ErrorDownloadActivity.this, "获取二维码失败！"));
            }

            @Override
            public void onSuccess(Object responseBody) {
                runOnUiThread(() -> {
                    String aliyunUrl = "";
                    if (responseBody instanceof JSONObject) {
                        // Only a JSONObject response is read, through optString on "result"; other
                        // types leave the address empty.
                        aliyunUrl = ((JSONObject) responseBody).optString("result");
                    }
                    if (aliyunUrl != null && aliyunUrl.length() > 2) {
                        // Drops the first and last character when the value is longer than two,
                        // e.g. a result of "\"abc\"" (with quotes) becomes abc. Shorter values
                        // pass through unchanged.
                        aliyunUrl = aliyunUrl.substring(1, aliyunUrl.length() - 1);
                    }

                    // A failed encode returns null, and the dialog's QR image views are then left
                    // as they were.
                    Bitmap bitmap = generateQRCodeBitmap(aliyunUrl, 350, 350);
                    if (bitmap != null) {
                        Glide.with(ErrorDownloadActivity.this).load(bitmap).into(mDialogIvQRCode);
                        Glide.with(ErrorDownloadActivity.this).load(bitmap).into(mDialogClQRCodeBigPic);
                    }
                });
            }
        });
    }


    //生成二维码
    private Bitmap generateQRCodeBitmap(String content, int width, int height) {
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // UTF-8 character set so non-ASCII text in the content is encoded correctly.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int bitMatrixWidth = bitMatrix.getWidth();
            int bitMatrixHeight = bitMatrix.getHeight();

            // One ARGB int per module in row-major order (index = y * width + x), e.g. 350 × 350
            // gives 122500 pixels, each black when the bit is set and white otherwise.
            int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

            for (int y = 0; y < bitMatrixHeight; y++) {
                for (int x = 0; x < bitMatrixWidth; x++) {
                    pixels[y * bitMatrixWidth + x] = bitMatrix.get(x, y) ? android.graphics.Color.BLACK : android.graphics.Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, bitMatrixWidth, bitMatrixHeight);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            Log.e("ExampleApp", "exception", e);
        }
        return null;
    }


    private String getTimeStr() {
        return getTimeStr(defaultTimePattern);
    }

    /**
     * Uses the current time and a China locale, e.g. chineseTimePattern gives a "年月日" form for the
     * cover page.
     */
    private String getTimeStr(String pattern) {
        Date date = new Date();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.CHINA);
        return formatter.format(date);
    }

    private void createPDF() {
        //生成文件夹
        String className = DirectoryProvider.create().getDirectory(context);
        if (className.isEmpty()) {
            className = "未命名";
        }
        String path = getFilesDir().getAbsolutePath() + "/errorbook/";

        //生成文件名
        String studentName = "";
        // This local name shadows the field: it takes the field's value only for users whose
        // roleId is at most 3 and when a student name exists, otherwise the account nickname. A
        // JSON error leaves it empty.
        try {
            if (UserSession.getUserObject(this).has("roleId") && UserSession.getUserObject(this).getInt("roleId") <= 3 && !this.studentName.isEmpty()) {
                // roleId 不大于 3 且已有学生姓名时使用该姓名
                studentName = this.studentName;
            } else if (UserSession.getUserObject(this).has("nickname")) {
                studentName = UserSession.getUserObject(this).getString("nickname");
            }
        } catch (JSONException e) {
            Log.e("ExampleApp", "exception", e);
        }
        // Resulting path: <files>/errorbook/<folder>/<name or 未命名>_<subject>错题本_<time stamp>.pdf.
        if (studentName.isEmpty()) {
            pdfFileName = path + className + File.separator + "未命名" + "_" + Discipline.subjectName(errorSubject) + "错题本" + "_" + getTimeStr() + ".pdf";
        } else {
            pdfFileName = path + className + File.separator + studentName + "_" + Discipline.subjectName(errorSubject) + "错题本" + "_" + getTimeStr() + ".pdf";
        }

        //生成文件
        savedFile = new File(pdfFileName);
        // Creates the errorbook and folder directories so the FileOutputStream can open the file.
        savedFile.getParentFile().mkdirs();

        PdfWriter writer = null;
        try {
            writer = new PdfWriter(new FileOutputStream(savedFile));
        } catch (FileNotFoundException e) {
            Log.e("createPDF", "FileNotFoundException", e);
        }

        //生成pdf
        PdfDocument pdf = new PdfDocument(writer);

        //设置pdf属性
        PdfDocumentInfo info = pdf.getDocumentInfo();
        info.setTitle("First pdf file");
        info.setAuthor("example");
        info.setSubject("error book");
        info.setKeywords("error book pdf");
        // The creator field holds the build time stamp rather than a program name.
        info.setCreator(getTimeStr());

        // Passing true asks iText to flush laid-out content as elements are added instead of
        // holding it until close.
        Document document = new Document(pdf, PageSize.A4, true);
        // Any RuntimeException while adding content closes the document, deletes the partly
        // written file, and rethrows, so no half-built PDF stays on disk.
        try {

        try {
            // A CJK font and encoding from iText's Asian font set, needed for the Chinese labels.
            // On IOException font stays null and the later setFont calls receive null.
            font = PdfFontFactory.createFont("STSong-Light", "UniGB-UCS2-H");
        } catch (IOException e) {
            Log.e("IOException", e.toString());
        }
        //设置页眉页脚 事件
        MyEventHandler event = new MyEventHandler(font);
        // Fires for every page added, including the cover; the handler itself skips page 1.
        pdf.addEventHandler(PdfDocumentEvent.INSERT_PAGE, event);

        //横线样式
        LineSeparator ls = new LineSeparator(new SolidLine());
        ls.setStrokeColor(new DeviceRgb(0, 0, 68));

        Text mTxtNewLine = new Text("\n").setFont(font).setFontSize(12);

        //title样式
        Text title = new Text(subjectTitle).setFont(font).setFontSize(56).setFontColor(title_color);
        Text subtitle = new Text(getString(R.string.producer_name) + "制作").setFont(font).setFontSize(24).setFontColor(title_color);
        Paragraph title_para = new Paragraph(title).setTextAlignment(TextAlignment.CENTER);
        Paragraph subtitle_para = new Paragraph(subtitle).setTextAlignment(TextAlignment.CENTER);

        // The cover is laid out with empty paragraphs as vertical spacers: 15 before the title, 7
        // before the details, 18 before the parent signature and 8 after it.
        for (int i = 0; i < 15; i++) {
            document.add(new Paragraph(""));//添加占位空字符
        }
        document.add(title_para);
        document.add(subtitle_para);

        // 设置占位空字符
        for (int i = 0; i < 7; i++) {
            document.add(new Paragraph(""));
        }

        Text class_ = new Text("班   级：" + "_____________").setFont(font).setFontSize(24).setFontColor(text_color);
        String nickname = studentName;
        if (nickname.isEmpty()) {
            nickname = "_____________";
        }
        Text name = new Text("姓   名：" + nickname).setFont(font).setFontSize(24).setFontColor(text_color);
        Text date = new Text(getTimeStr(chineseTimePattern)).setFont(font).setFontSize(24).setFontColor(text_color);

        Paragraph class_para = new Paragraph(class_).setTextAlignment(TextAlignment.CENTER);
        // A 2 pt non-breaking space after the name, inside a left-aligned paragraph indented 140
        // pt, unlike the centred lines around it.
        Text name_txt = new Text("\u00a0").setFont(font).setFontSize(2);
        Paragraph date_para = new Paragraph(date).setTextAlignment(TextAlignment.CENTER);

        Text school = new Text("学   校：" + "_____________").setFont(font).setFontSize(24).setFontColor(text_color);
        Paragraph schoolParagraph = new Paragraph(school).setTextAlignment(TextAlignment.CENTER);
        Paragraph name_para = new Paragraph().add(name)
                .add(name_txt)
                .setTextAlignment(TextAlignment.LEFT)
                .setMarginLeft(140);// 左边留空

        document.add(schoolParagraph);
        document.add(class_para);
        document.add(name_para);
        document.add(date_para);

        // 设置占位空字符
        for (int i = 0; i < 18; i++) {
            document.add(new Paragraph(""));
        }

        Text info_txt = new Text("家长签字：" + "_____________").setFont(font).setFontSize(24).setFontColor(text_color);
        Paragraph info_para = new Paragraph(info_txt).setTextAlignment(TextAlignment.CENTER);
        document.add(info_para);

        // 设置占位空字符
        for (int i = 0; i < 8; i++) {
            document.add(new Paragraph(""));
        }

        // Relative widths 200:600, so question details take a quarter of each row and the image
        // three quarters. Each question and each variation adds exactly two cells to keep rows
        // paired.
        float[] pointColumnWidths = {200F, 600F};
        Table table = new Table(pointColumnWidths);
        table.setBorder(new SolidBorder(table_color, 1.5f));

        //数据
        for (int i = 0; i < errorBookItems.size(); i++) {
            ErrorBookItemData item = errorBookItems.get(i);
            // Items whose image path is empty or the literal string "null" are skipped entirely.
            if (TextUtils.isEmpty(item.imgpath) || TextUtils.equals("null", item.imgpath)) {
                // 如果没有图片的话,这题就不渲染
                continue;
            }

            //第几题
            Text errorNum = new Text("第" + (i + 1) + "题").setFont(font).setFontSize(12).setFontColor(text_color);
            //错因
            Text reasonTxt = new Text("原因：").setFont(font).setFontSize(12).setFontColor(text_color);
            //日期
            Text dateTxt = new Text("日期：").setFont(font).setFontSize(12).setFontColor(text_color);
            //错点
            Text pointTxt = new Text("考点：").setFont(font).setFontSize(12).setFontColor(text_color);
            //原因
            String mastery = item.mastery == null ? "" : (item.mastery + "/");
            String errorReason = item.errorreason == null ? "" : (item.errorreason + "/");
            String errorSource = item.errorsource == null ? "" : (item.errorsource);
            String reasonStr = mastery + errorReason + errorSource;
            Text reason = new Text(reasonStr).setFont(font).setFontSize(12).setFontColor(text_color);
            //日期
            String dateStr = item.createtime == null ? "" : item.createtime;
            Text errorDate = new Text(dateStr).setFont(font).setFontSize(12).setFontColor(text_color);
            //错点
            String pointStr = item.knowledgemodule == null ? "" : item.knowledgemodule;
            Text errorPoint = new Text(pointStr).setFont(font).setFontSize(12).setFontColor(text_color);

            Paragraph content = new Paragraph();
            content.add(errorNum);
            content.add(mTxtNewLine);
            content.add(reasonTxt);
            content.add(reason);
            content.add(mTxtNewLine);
            content.add(dateTxt);
            content.add(errorDate);
            content.add(mTxtNewLine);
            content.add(pointTxt);
            content.add(errorPoint);

            content.setMargin(tableContentMarginSize);
            table.addCell(content);

            Paragraph imagePara = new Paragraph();

            try {
                // Cached page bytes for the item id are tried first; otherwise newImgPath is
                // downloaded when present, else imgpath.
                byte[] byteArray = BitmapCache.getPageBytes(item.id, true);
                if (byteArray == null) {
                    Log.i("", "createPDF: 没有对应的图片字节");
                    if (item.newImgPath != null) {
                        byteArray = BitmapIo.downloadBytes(item.newImgPath);
                    } else {
                        byteArray = BitmapIo.downloadBytes(item.imgpath);
                    }
                }

                ImageData data = ImageDataFactory.create(byteArray);
                // Width is A4 width / 1.5, about 595 / 1.5 ≈ 396.7 pt, with height scaled to keep
                // the image's proportions.
                Image image = new Image(data).setWidth((float) (PageSize.A4.getWidth() / 1.5));
                imagePara.add(image);

                // For other stem types, 15 newline runs after the image leave blank space under it
                // in the cell.
                if (item.stemtype != 2 && item.stemtype != 3) {
                    // stemtype 为 2 或 3 时不追加换行
                    for (int j = 0; j < 15; j++) {
                        imagePara.add(mTxtNewLine);
                    }
                }
                imagePara.setMargin(tableContentMarginSize);
                table.addCell(imagePara);
            } catch (Exception e) {
                Log.e("ExampleApp", "exception", e);
                // Any failure fetching or decoding the image still adds one cell, so the next
                // question's cells don't shift into the wrong column.
                table.addCell(new Paragraph(mTxtNewLine));
            }
            //添加变式题
            List<ErrorBookItemData.ExercisesBean> variations = item.exercises;
            if (variations != null && variations.size() > 0) {
                for (int j = 0; j < item.exercises.size(); j++) {
                    String theVariation = item.exercises.get(j).image;
                    if (TextUtils.isEmpty(theVariation)) {
                        continue;
                    }
                    Text variationCounter = new Text("举一反三题目" + (j + 1)).setFont(font).setFontSize(12).setFontColor(text_color);
                    Paragraph variationPara = new Paragraph(variationCounter);
                    String procedureNo = item.exercises.get(j).procedureNo;
                    // The question number is shown only when longer than 8 characters, and then
                    // truncated to its first 8. Shorter or exactly 8-character values are omitted.
                    if (!TextUtils.isEmpty(procedureNo) && procedureNo.length() > 8) {
                        Text procedureNoTxt = new Text("题号: " + procedureNo.substring(0, 8)).setFont(font).setFontSize(12).setFontColor(text_color);
                        variationPara.add(mTxtNewLine);
                        variationPara.add(procedureNoTxt);
                    }
                    variationPara.setMargin(tableContentMarginSize);
                    table.addCell(variationPara);

                    // Variation images are always downloaded, without the cache lookup used for
                    // the main image. A null result becomes a blank cell to keep the label and
                    // image paired.
                    byte[] byteImg = BitmapIo.downloadBytes(item.exercises.get(j).image);
                    if (byteImg != null) {
                        ImageData data = ImageDataFactory.create(byteImg);
                        Image image = new Image(data).setWidth((float) (PageSize.A4.getWidth() / 1.5));
                        Paragraph exercisesImgPara = new Paragraph();
                        exercisesImgPara.add(image);
                        exercisesImgPara.setMargin(tableContentMarginSize);
                        table.addCell(exercisesImgPara);
                    } else {
                        table.addCell(new Paragraph(mTxtNewLine));
                    }
                }
                // Empties the WebView capture list after each item that has variations.
                bitmapList.clear();
            }
        }

        document.add(table);
        document.add(new Paragraph(""));
        } catch (RuntimeException e) {
            // 构建失败时关闭文档并删除不完整的文件
            try {
                document.close();
            } catch (RuntimeException closeError) {
                Log.e("createPDF", "close failed", closeError);
            }
            savedFile.delete();
            throw e;
        }

        /* 关闭文档所有资源*/
        document.close();
        runOnUiThread(this::showPdf);
    }

    /**
     * 在 webView 中加载地址, 并返回页面截图的字节
     *
     * @param latex 要加载的地址
     * @param count bitmap 在队列中的位置
     * @return 图片字节, 获取失败时为 null
     */
    private byte[] getImageFromHtml(String latex, int count) {
        // A fresh single-count latch per call. The caller blocks until onPageCommitVisible counts
        // it down on the UI thread, so this must never run on the UI thread.
        latch = new CountDownLatch(1);
        Log.e("getImageFromHtml: ", "start load: " + latex);
        // loadUrl must be called on the WebView's own thread, hence the hop to the UI thread.
        runOnUiThread(() -> webView.loadUrl(latex));
        try {
            //等待页面加载
            latch.await();
            Log.e("getImageFromHtml: ", "load finished: " + count);
            //从队列中获取位置为count的bitmap, 保险起见进行一下数量判断
            if (bitmapList.size() > 0) {
                Bitmap bitmap = bitmapList.get(count);
                if (bitmap != null) {
                    return BitmapIo.toPngBytes(bitmap);
                }
            }
        } catch (InterruptedException e) {
            Log.e("ExampleApp", "exception", e);
        }
        return null;
    }

    /**
     * Shows the file just built in createPDF. The share button appears only after PDFView reports
     * the document loaded.
     */
    private void showPdf() {
        ivProgress.setVisibility(View.GONE);
        Toast.makeText(this, "PDF文件已生成", Toast.LENGTH_SHORT).show();
        pdfView.fromFile(savedFile)
                .onLoad(page -> runOnUiThread(() -> tvShare.setVisibility(View.VISIBLE)))
                .load();
        pdfView.setMaxZoom(2f);
    }

    // 加载pdf文件
    private void showPdf(String pdfPath) {
        ivProgress.setVisibility(View.GONE);
        Log.e("showPdf: ", "path: " + pdfPath);
        pdfView.fromFile(new File(pdfPath))
                .onLoad(page -> runOnUiThread(() -> tvShare.setVisibility(View.VISIBLE)))
                .load();
        pdfView.setMaxZoom(2f);
    }

    /**
     * @Description desc: 页眉页脚 事件
     */
    public class MyEventHandler implements IEventHandler {
        /**
         * Header text font, taken from createPDF after its font creation attempt, so it can be
         * null.
         */
        public PdfFont font;

        public MyEventHandler(PdfFont font) {
            this.font = font;
        }

        @Override
        public void handleEvent(Event event) {
            PdfDocumentEvent docEvent = (PdfDocumentEvent) event;
            PdfDocument pdf = docEvent.getDocument();
            PdfPage page = docEvent.getPage();
            int pageNumber = pdf.getPageNumber(page);
            //第一页没有页眉页脚(取到第一页直接返回)
            if (pageNumber == 1) return;
            Rectangle pageSize = page.getPageSize();
            // Drawing into a content stream placed before the page's own content puts the lines
            // and text behind the page body.
            PdfCanvas pdfCanvas = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), pdf);
            // The header count is the full item list size, including items skipped for lacking an
            // image.
            int size = errorBookItems.size();
            String date = getTimeStr("MM月dd日");

            //加页眉
            pdfCanvas.beginText().setFontAndSize(font, 7)
                    .moveText(pageMarginSize, pageSize.getHeight() - pageMarginSize + 4)
                    .showText(studentName + subjectTitle + " - " + size + "题-" + date)
                    .endText()
                    .setStrokeColor(table_color) //设置线条颜色
                    .setLineWidth(0.2f) //设置线宽
                    .moveTo(pageMarginSize, pageSize.getHeight() - pageMarginSize)
                    .lineTo(pageSize.getWidth() - pageMarginSize, pageSize.getHeight() - pageMarginSize);

            //加页脚
            pdfCanvas.moveTo(pageMarginSize, pageMarginSize)
                    .lineTo(pageSize.getWidth() - pageMarginSize, pageMarginSize)
                    .stroke()
                    .beginText()
                    .moveText(pageMarginSize + pageSize.getWidth() / 2 - 1,
                            pageSize.getHeight() - pageMarginSize + 4 - pageSize.getTop() + 50)
                    .showText(String.valueOf(pageNumber - 1))
                    .endText();

            pdfCanvas.release();
        }
    }

    /**
     * Unknown or math subject codes fall back to the math title. Class and name come from
     * app.util.UserSession, unlike the nickname, which comes from the app.prefs session.
     */
    private void updateSubjectAndStudentName() {
        switch (errorSubject) {
            case "chinese":
                subjectTitle = "语文智能错题本";
                break;
            case "physics":
                subjectTitle = "物理智能错题本";
                break;
            case "english":
                subjectTitle = "英语智能错题本";
                break;
            case "chemistry":
                subjectTitle = "化学智能错题本";
                break;
            default:
                subjectTitle = "数学智能错题本";
                break;
        }
        this.studentClass = app.util.UserSession.className;
        this.studentName = app.util.UserSession.userName;
    }
}
