/*
 * Downloads a URL with OkHttp into a directory, streams the body into a .tmp file and renames that
 * file to the name taken from the URL's last path segment once it is complete. A leftover .tmp
 * file is resumed with a Range header from its current length. Failures after the request is
 * queued go through handleFailure and retryDownload, which start a new downloadAttempt with the
 * counter raised, so one download makes up to four attempts before onError. Input errors are
 * reported on the caller's thread; progress, success and network-side errors come from OkHttp's
 * callback thread.
 */
package app.download;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Downloader {
    /**
     * onProgress receives a percentage from 0 to 100, or 0 while the total size is unknown, and
     * onSuccess receives the final path.
     */
    public interface DownloadListener {
        void onSuccess(String filePath);

        void onError(Exception e);

        void onProgress(int progress);
    }

    /**
     * Callback of startDownload: progress 0-100, then the saved path or the failure.
     */
    public interface Callback {
        void onProgress(int progress);

        void onSuccess(String savePath);

        void onFailure(Exception e);
    }

    /** The name a download of url is saved under, see getFileName. */
    public static String fileNameFor(String url) {
        return url == null ? null : getFileName(url);
    }

    /**
     * Downloads url into dir like download, then renames the finished file to fileName inside
     * dir (an existing file of that name is replaced).
     */
    public static void startDownload(final String url, final String dir, final String fileName, final Callback callback) {
        download(url, dir, new DownloadListener() {
            @Override
            public void onSuccess(String filePath) {
                // filePath is named after the URL, so the target is placed beside it. When
                // fileName matches that name, nothing is deleted or renamed.
                File done = new File(filePath);
                File target = new File(done.getParentFile(), fileName);
                if (!target.getAbsolutePath().equals(done.getAbsolutePath())) {
                    if (target.exists() && !target.delete()) {
                        callback.onFailure(new IOException("delete old file failed"));
                        return;
                    }
                    if (!done.renameTo(target)) {
                        callback.onFailure(new IOException("rename failed"));
                        return;
                    }
                }
                callback.onSuccess(target.getAbsolutePath());
            }

            @Override
            public void onError(Exception e) {
                callback.onFailure(e);
            }

            @Override
            public void onProgress(int progress) {
                callback.onProgress(progress);
            }
        });
    }

    public static void download(final String url, final String dir, final DownloadListener listener) {
        downloadWithExtension(url, dir, null, listener);
    }

    /**
     * @param url url
     * @param dir output dir
     * @param ext extension of the temporary file (without dot)
     * @param listener 回调
     */
    public static void downloadWithExtension(final String url, final String dir,
                                             final String ext, final DownloadListener listener) {
        downloadAttempt(url, dir, ext, listener, 0);
    }

    public static void downloadAttempt(final String url, final String dir, final String ext,
                                       final DownloadListener listener, final int retry) {
        // Blank URLs and rejected paths fail at once through onError and are never retried,
        // because they return before any request is queued.
        if (url == null || url.trim().isEmpty()) {
            listener.onError(new IOException("empty url"));
            return;
        }
        final String baseDir;
        try {
            baseDir = ensureDirectory(dir);
        } catch (IOException e) {
            listener.onError(e);
            return;
        }
        final String finalPath = baseDir + File.separator + getFileName(url);
        try {
            // Rejects names that do not resolve to a child of baseDir. A URL ending in a slash
            // gives an empty name, so finalPath canonicalizes to baseDir itself, and a name of ..
            // resolves to its parent.
            if (!isInsideDirectory(new File(baseDir), new File(finalPath))) {
                listener.onError(new IOException("invalid file name: " + url));
                return;
            }
        } catch (IOException e) {
            listener.onError(e);
            return;
        }
        // the extension only goes on the temporary file, the finished file keeps the plain name
        final String tmpPath = (ext == null || ext.trim().isEmpty()
                ? finalPath
                : finalPath + "." + ext.trim()) + ".tmp";
        // For finalPath /data/dl/app.apk, ext zip gives /data/dl/app.apk.zip.tmp and a null ext
        // gives /data/dl/app.apk.tmp.
        final File tmpFile = new File(tmpPath);
        // A tmp file left by an earlier attempt or call sets the resume point; with 1000 bytes
        // present, the request carries Range: bytes=1000-.
        final long offset = tmpFile.exists() ? tmpFile.length() : 0L;

        Request.Builder builder = new Request.Builder().url(url);
        if (offset > 0L) {
            builder.addHeader("Range", "bytes=" + offset + "-");
        }
        Request request = builder.build();

        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleFailure(url, dir, ext, listener, retry, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    int code = response.code();
                    // 416 is checked before the general status test so the stale tmp file is
                    // dropped; the retry it triggers still counts toward the limit.
                    if (code == 416) {
                        // Range 错位：删 tmp，重试时会重新发完整请求
                        boolean deleted = tmpFile.delete();
                        handleFailure(url, dir, ext, listener, retry,
                                new IOException("HTTP 416, drop tmp=" + deleted));
                        return;
                    }
                    if (code != 200 && code != 206) {
                        throw new IOException("HTTP " + code);
                    }
                    // A 200 reply carries the whole file, even if Range was sent, so the tmp file
                    // is overwritten and counting starts at 0. Only a 206 reply appends after the
                    // offset bytes.
                    boolean appended = code == 206;
                    is = response.body().byteStream();
                    long contentLength = response.body().contentLength();
                    // With offset 1000 and a 500-byte partial body, the total is 1500.
                    // contentLength is -1 when unknown, which keeps progress at 0 for a full or
                    // partial response.
                    long contentTotal = appended && contentLength >= 0L
                            ? offset + contentLength : contentLength;
                    fos = new FileOutputStream(tmpFile, appended);
                    byte[] buf = new byte[4096];
                    // Bytes already on disk count as done, so with contentTotal 1500 and sum 750
                    // the listener gets 50 and a resumed download does not restart from 0.
                    long sum = appended ? offset : 0L;
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        int progress = contentTotal > 0L
                                ? (int) ((sum * 1.0f / contentTotal) * 100)
                                : 0;
                        listener.onProgress(progress);
                    }
                    fos.flush();
                    fos.close();
                    // Nulling fos stops the finally block from closing the stream a second time.
                    fos = null;
                    File finalFile = new File(finalPath);
                    if (finalFile.exists() && !finalFile.delete()) {
                        throw new IOException("delete old file failed");
                    }
                    if (!tmpFile.renameTo(finalFile)) {
                        throw new IOException("rename tmp failed");
                    }
                    listener.onSuccess(finalPath);
                } catch (Exception e) {
                    handleFailure(url, dir, ext, listener, retry, e);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignore) {
                            Log.w("SampleApp", "swallowed IOException", ignore);
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignore) {
                            Log.w("SampleApp", "swallowed IOException", ignore);
                        }
                    }
                    response.close();
                }
            }
        });
    }

    public static void handleFailure(String url, String dir, String ext,
                                     DownloadListener listener, int retry, Exception e) {
        retryDownload(url, dir, ext, listener, retry, e);
    }

    /**
     * Returns the text after the last slash, or the whole url when it has no slash; a url ending
     * in a slash gives an empty string.
     */
    public static String getFileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * The separator added to the prefix keeps /data/dl2/x from passing as inside /data/dl, and
     * canonical paths resolve .. segments before the comparison.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return target.getCanonicalPath().startsWith(prefix);
    }

    /**
     * retry counts the attempts already made: a failure at retry 0 to 2 starts another attempt
     * with retry plus one, and a failure at retry 3 is passed to onError.
     */
    public static void retryDownload(String url, String dir, String ext,
                                     DownloadListener listener, int retry, Exception e) {
        if (retry < 3) {
            downloadAttempt(url, dir, ext, listener, retry + 1);
        } else {
            listener.onError(e);
        }
    }

    /**
     * mkdirs returns false both when the directory already exists and when it cannot be made. The
     * result of createNewFile is ignored and the absolute path is returned in either case; an
     * IOException propagates.
     */
    public static String ensureDirectory(String dir) throws IOException {
        File file = new File(dir);
        if (!file.mkdirs()) {
            //noinspection ResultOfMethodCallIgnored
            file.createNewFile();
        }
        return file.getAbsolutePath();
    }
}
