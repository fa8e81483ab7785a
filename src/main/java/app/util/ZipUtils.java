/*
 * Writes a file or folder tree into a zip archive. zipPaths turns path strings into Files,
 * treating blank paths as null; zipFile opens the output stream and closes it when done; addToZip
 * walks the tree recursively, adding one entry per file and one per empty folder, each with the
 * same comment.
 */
package app.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 文件压缩工具类，支持将文件或文件夹压缩为 zip
 */
public final class ZipUtils {

    /**
     * 空白路径返回 null，否则转换为 File 对象
     */
    public static File toFileOrNull(String filePath) {
        return isBlank(filePath) ? null : new File(filePath);
    }

    /**
     * 检查字符串是否为空（null、空字符串、全空格）
     */
    public static boolean isBlank(String str) {
        // null, "" and "  " all count as blank; a single non-whitespace character makes the string
        // not blank.
        if (str == null) {
            return true;
        }
        int length = str.length();
        for (int i = 0; i < length; i++) {
            if (Character.isWhitespace(str.charAt(i)) == false) {
                // 有一个非空格字符
                return false;
            }
        }
        return true;
    }

    /**
     * 将 sourceFile 压缩到 targetFile 中，添加文件注释 comment。
     *
     * @return 成功返回 true。
     */

    public static boolean zipFile(File sourceFile, File targetFile, String comment) throws IOException {
        // A null source or target returns false before the target file is created or truncated.
        if (sourceFile == null || targetFile == null) {
            return false;
        }
        ZipOutputStream targetZipOs = null;
        try {
            FileOutputStream fileOutput = new FileOutputStream(targetFile);
            targetZipOs = new ZipOutputStream(fileOutput);
            return addToZip(sourceFile, "", targetZipOs, comment);
        } finally {
            if (targetZipOs != null) {
                // Closing in finally finishes the archive and releases the file even when addToZip
                // throws.
                targetZipOs.close();
            }
        }
    }

    /**
     * 将 sourceFile 文件或文件夹递归压缩进 targetZipOs 打开的 zip 文件中。
     *
     * @param sourceFile      被压缩的文件或文件夹
     * @param sourceFileInZip 压缩进 zip 后的文件名或者文件夹名
     * @param targetZipOs     zip 压缩流，使用完毕后记得关闭
     * @param comment         压缩文件注释
     * @return 成功返回 true
     */

    public static boolean addToZip(File sourceFile, String sourceFileInZip, ZipOutputStream targetZipOs, String comment) throws IOException {
        // Entry names join the parent path and this file's name with File.separator; the root call
        // passes an empty prefix, so a folder docs holding a.txt gives the entry docs/a.txt where
        // the separator is '/'.
        String newSourceFileInZip = sourceFileInZip + (isBlank(sourceFileInZip) ? "" : File.separator) + sourceFile.getName();
        if (sourceFile.isDirectory()) {
            File[] subFiles = sourceFile.listFiles();
            if (subFiles != null && subFiles.length > 0) {
                for (File file : subFiles) {
                    // Stops at the first child that reports failure; every path in this method
                    // returns true or throws IOException, so false from zipFile comes only from
                    // its null check.
                    if (!addToZip(file, newSourceFileInZip, targetZipOs, comment)) {
                        return false;
                    }
                }
            } else {
                // A trailing '/' marks a directory entry, so empty folders survive in the archive;
                // non-empty folders get no entry of their own.
                ZipEntry entry = new ZipEntry(newSourceFileInZip + "/");
                entry.setComment(comment);
                targetZipOs.putNextEntry(entry);
                targetZipOs.closeEntry();
            }
        } else {
            InputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(sourceFile));
                ZipEntry entry = new ZipEntry(newSourceFileInZip);
                entry.setComment(comment);
                targetZipOs.putNextEntry(entry);
                byte[] buffer = new byte[8192];
                int read = 0;
                // Copies in 8 KB chunks until read returns -1; the entry is closed after the last
                // chunk, and the input stream is closed in finally even if writing fails.
                while ((read = is.read(buffer, 0, buffer.length)) != -1) {
                    targetZipOs.write(buffer, 0, read);
                }
                targetZipOs.closeEntry();
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }
        return true;
    }

    /**
     * 将 sourcePath 的文件或文件夹压缩到 targetPath
     */
    public static boolean zipPaths(String sourcePath, String targetPath) throws IOException {
        // A null comment is passed, so the entries carry no comment.
        return zipFile(toFileOrNull(sourcePath), toFileOrNull(targetPath), null);
    }

    public static boolean zip(String sourcePath, String targetPath) throws IOException {
        return zipPaths(sourcePath, targetPath);
    }
}
