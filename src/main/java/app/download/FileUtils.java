/*
 * Static file helpers that mostly take string paths and answer empty input with false, null or no
 * action instead of throwing. createFile and writeTextFile build on createFileIfAbsent, which
 * first makes missing parent directories through getParentPath and ensureDirectoryPath.
 * deleteFileTree and deleteFileTreeAt call each other to remove a whole tree, while deleteFilesIn
 * and deleteTreeWithLog delete only what a filter selects. Only writeTextFile declares
 * IOException.
 */
package app.download;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Objects;

public class FileUtils {

    public static final String fileSeparator = File.separator;

    /**
     * Computed once at class initialization, with a trailing separator so that names can be
     * appended directly.
     */
    public static final String externalStorageDir = Environment.getExternalStorageDirectory() + fileSeparator;

    /**
     * Returns true only when this call created the file; a null file, a parent that cannot be
     * made, an existing file and a logged IOException all give false.
     */
    public static boolean createFileIfAbsent(File file) {
        if (file == null)
            return false;
        String parentPath = getParentPath(file.getAbsolutePath());
        if (!ensureDirectoryPath(parentPath))
            return false;
        if (!file.exists()) {
            try {
                return file.createNewFile();
            } catch (IOException e) {
                Log.e("SampleApp", "exception", e);
            }
        }
        return false;
    }

    public static boolean createFile(String path) {
        if (TextUtils.isEmpty(path))
            return false;
        File file = new File(path);
        return createFileIfAbsent(file);
    }

    /**
     * Deletes path itself if it is a file. For a directory it deletes only the regular files
     * directly inside that pass filter, or all of them when filter is null; subdirectories and the
     * directory itself stay.
     */
    public static void deleteFilesIn(String path, FilenameFilter filter) {
        if (TextUtils.isEmpty(path))
            return;
        File file = new File(path);
        if (!file.exists())
            return;
        if (file.isFile()) {
            file.delete();
        }
        if (!file.isDirectory())
            return;

        File[] files;
        if (filter != null)
            files = file.listFiles(filter);
        else
            files = file.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isFile()) {
                f.delete();
            }
        }
    }

    /**
     * Each child directory is removed through deleteFileTreeAt before the directory itself, and
     * only that last delete decides the result, so a child that could not be removed leaves the
     * call false. A missing path counts as success.
     */
    public static boolean deleteFileTree(File file) {
        Objects.requireNonNull(file, "file is null");
        if (!file.exists())
            return true;
        if (file.isFile()) {
            return file.delete();
        }
        if (!file.isDirectory())
            return false;

        File[] files = file.listFiles();
        if (files == null)
            return true;

        for (File f : files) {
            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                deleteFileTreeAt(f.getAbsolutePath());
            }
        }
        return file.delete();
    }

    public static boolean deleteFileTreeAt(String path) {
        if (TextUtils.isEmpty(path))
            return true;
        File file = new File(path);
        return deleteFileTree(file);
    }

    /**
     * Unlike deleteFilesIn, this descends into subdirectories and applies filter at every level.
     * It logs each file's delete result and deletes each subdirectory after its contents, but
     * keeps the top directory.
     */
    public static void deleteTreeWithLog(String path, FilenameFilter filter) {
        if (TextUtils.isEmpty(path))
            return;
        File file = new File(path);
        if (!file.exists())
            return;
        if (file.isFile()) {
            Log.i("deleteFolder", file.getName() + " " + file.delete());
        }
        if (!file.isDirectory())
            return;

        File[] files;
        if (filter != null)
            files = file.listFiles(filter);
        else
            files = file.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isFile()) {
                Log.i("deleteFolder", f.getName() + " " + f.delete());
            }
            if (f.isDirectory()) {
                deleteTreeWithLog(f.getAbsolutePath(), filter);
                f.delete();
            }
        }
    }

    /**
     * Cuts at the last separator: /sdcard/a/b.txt gives /sdcard/a, and b.txt gives an empty
     * string.
     */
    public static String getParentPath(String path) {
        if (TextUtils.isEmpty(path))
            return path;
        int index = path.lastIndexOf(File.separator);
        if (index == -1) {
            return "";
        }
        return path.substring(0, index);
    }

    public static boolean isExternalStorageMounted() {
        String stage = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(stage);
    }

    public static boolean isExistingFile(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return false;

        File file = new File(filePath);
        return file.exists() && file.isFile();
    }

    /**
     * True when dir is already a directory or mkdirs created it; a regular file at that path gives
     * false.
     */
    public static boolean ensureDirectory(File dir) {
        if (dir == null)
            return false;
        if (dir.exists() && dir.isDirectory())
            return true;
        return dir.mkdirs();
    }

    public static boolean ensureDirectoryPath(String dirPath) {
        if (TextUtils.isEmpty(dirPath))
            return false;
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory())
            return true;
        return dir.mkdirs();
    }

    /**
     * @param path: file path
     * @return null if some error happen
     */
    public static String readTextFile(String path) {
        return readTextFile(path, "utf-8");
    }

    /**
     * Reads the whole file into a buffer sized by its length with one read call; an empty encoding
     * falls back to utf-8, and an empty path, a non-file or a logged exception yields null.
     */
    public static String readTextFile(String path, String encoding) {
        if (TextUtils.isEmpty(path))
            return null;
        if (TextUtils.isEmpty(encoding)) {
            encoding = "utf-8";
        }
        File file = new File(path);
        if (!file.isFile())
            return null;
        FileInputStream fis = null;
        try {
            file = new File(path);
            byte[] bytes = new byte[Long.valueOf(file.length()).intValue()];
            fis = new FileInputStream(file);
            fis.read(bytes);
            return new String(bytes, encoding);
        } catch (Exception e) {
            Log.e("SampleApp", "exception", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e("SampleApp", "exception", e);
                }
            }
        }
        return null;
    }

    /**
     * Returns false without writing for an empty path or text. The result of createFile is
     * ignored, since it is also false for an existing file; FileWriter then appends or overwrites
     * according to append, using the platform default charset.
     */
    public static boolean writeTextFile(String path, String text, boolean append) throws IOException {
        if (TextUtils.isEmpty(path))
            return false;
        if (TextUtils.isEmpty(text))
            return false;
        FileWriter fileWriter = null;
        try {
            createFile(path);
            fileWriter = new FileWriter(path, append);
            fileWriter.write(text);
            fileWriter.flush();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    Log.e("SampleApp", "exception", e);
                }
            }
        }
        return true;
    }
}
