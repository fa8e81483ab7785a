/*
 * Wraps WeChat file sharing: checking that WeChat is installed, registering the app, turning a
 * file into a shareable path and a thumbnail into JPEG bytes, and sending the message. shareFile
 * picks a FileProvider content URI or the raw file path. sendMedia then builds the WXMediaMessage
 * and request and hands them to the shared IWXAPI from WxApiHolder. The context given to the
 * constructor is the one shareFile and sendMedia use. The aliases at the end forward unchanged.
 */
package app.wechat.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.wechat.api.WxApiHolder;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

/**
 * 微信分享的封装
 */
public class WxShare {
    public Context context;

    public WxShare(Context context) {
        this.context = context;
    }

    public static boolean isWxInstalled(Context context) {
        // The SDK check comes first; if it reports no, the installed package list is scanned for
        // WeChat's package name, so either source can report it as installed.
        if (!WxApiHolder.getApi(context).isWXAppInstalled()) {
            List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(0);
            if (null != packageInfoList) {
                for (int i = 0; i < packageInfoList.size(); i++) {
                    if ("com.tencent.mm".equals(packageInfoList.get(i).packageName)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return true;
    }

    public static void registerApp(Context context) {
        // 将该app注册到微信
        WxApiHolder.getApi(context).registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * 从图片左上角裁剪出正方形，输出 JPEG 格式的字节数组。
     */
    public final byte[] compressBitmap(Bitmap bitmap, boolean needRecycle) {

        // The side length is the smaller dimension; for example, an 800x600 bitmap gives a 600x600
        // square taken from its top-left corner, dropping the right 200 columns.
        int length = bitmap.getHeight() > bitmap.getWidth() ? bitmap.getWidth() : bitmap.getHeight();

        // RGB_565 carries no alpha channel, so the thumbnail loses any transparency.
        Bitmap bmp = Bitmap.createBitmap(length, length, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp);


        while (true) {
            canvas.drawBitmap(bitmap, new Rect(0, 0, length, length), new Rect(0, 0, length, length), null);
            // With needRecycle the caller's bitmap is freed here and must not be drawn or reused
            // afterwards; sendMedia always passes true.
            if (needRecycle) {
                bitmap.recycle();
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Encoded at quality 100, and the square bitmap is recycled right after.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
            bmp.recycle();

            byte[] result = output.toByteArray();
            try {
                // ByteArrayOutputStream.close has no effect, so the first pass returns the bytes.
                output.close();
                return result;
            } catch (Exception e) {
                length = bitmap.getHeight();
            }
        }
    }

    public boolean isNougatOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public boolean isTimelineFileSupported(Context context) {
        // Compares the API level reported by the installed WeChat against a fixed minimum;
        // shareFile uses the result to choose between a content URI and the raw path.
        return WxApiHolder.getApi(context).getWXAppSupportAPI() >= 654314752;
    }

    /**
     * 获取文件的 Content Uri
     * Content Uri 以 content:// 开头，表示该文件的访问由 FileProvider 处理。
     * 文件不存在时返回 null。
     */
    public final String getFileUri(Context context, File file) {
        if (file != null && file.exists()) {
            // The authority is the package name plus ".fileProvider", which must match a
            // FileProvider declared in the manifest whose paths cover the file; otherwise
            // getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
            // Grants WeChat read access to this one URI so its process can open the file through
            // the provider.
            context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return uri.toString();
        } else {
            return null;
        }
    }

    /**
     * 发送媒体信息
     */
    public final boolean sendMedia(WXMediaMessage.IMediaObject mediaObject, String title, Bitmap bitmap, String description, int wxSceneType) {
        // 初始化一个 WXMediaMessage 对象，填写标题、描述。
        WXMediaMessage msg = new WXMediaMessage(mediaObject);

        // Title and description are set only when non-null; otherwise the message keeps its
        // defaults.
        if (null != title) {
            msg.title = title;
        }
        if (null != description) {
            msg.description = description;
        }
        if (null != bitmap) {
            // compressBitmap recycles the caller's thumbnail, so it cannot be reused after
            // sending.
            msg.thumbData = compressBitmap(bitmap, true);
        }

        // 构造一个 Request
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // transaction 用于唯一标识一个请求
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // The scene value is passed through from the caller unchanged.
        req.scene = wxSceneType;
        // 调用 api 接口，发送数据到微信
        return WxApiHolder.getApi(context).sendReq(req);
    }

    /**
     * 发送文件到微信
     * @param absolutePath 文件路径
     * @return sendReq 的结果
     */
    public boolean shareFile(String absolutePath, String title, Bitmap thumbData, int wxsceneType) {
        // The content URI path needs both a WeChat meeting the API level and Android 7.0 (API 24)
        // or later; otherwise WeChat receives the absolute file path.
        if (isTimelineFileSupported(context) && isNougatOrAbove()) {
            File file = new File(absolutePath);
            String contentUri = getFileUri(context, file);
            WXFileObject fileObject = new WXFileObject();
            fileObject.setFilePath(contentUri);
            String description = "";
            return sendMedia(fileObject, title, thumbData, description, wxsceneType);
        } else {
            WXFileObject fileObject = new WXFileObject();
            fileObject.setFilePath(absolutePath);
            String description = "";
            return sendMedia(fileObject, title, thumbData, description, wxsceneType);
        }
    }

    public static boolean isInstalled(Context context) {
        return isWxInstalled(context);
    }

    public static boolean isWechatInstalled(Context context) {
        return isWxInstalled(context);
    }

    public static void register(Context context) {
        registerApp(context);
    }

    public static void init(Context context) {
        registerApp(context);
    }

    public static void initialize(Context context) {
        registerApp(context);
    }

    public boolean sendFile(String absolutePath, String title, Bitmap thumbData, int wxsceneType) {
        return shareFile(absolutePath, title, thumbData, wxsceneType);
    }

    public boolean share(String absolutePath, String title, Bitmap thumbData, int wxsceneType) {
        return shareFile(absolutePath, title, thumbData, wxsceneType);
    }
}
