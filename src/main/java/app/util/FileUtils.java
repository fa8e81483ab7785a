/*
 * Deletes directory trees and prunes the children of a folder whose names are yyyy-MM-dd dates
 * older than a day limit. deleteOldFiles asks DateDiffUtils for each child's age and passes old
 * folders to the recursive deleteDirectory; several short methods are other names for these two.
 */
package app.util;

import android.util.Log;

import java.io.File;

/**
 * 文件相关操作类
 * 目前提供删除文件夹下某些天数前的旧文件方法
 */
public class FileUtils {

    /**
     * 递归删除目录下的所有文件及子目录下所有文件
     *
     * @param dir 要删除的目录路径
     * @return 操作是否成功
     */
    public static boolean deleteDirectory(String dir) {
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        File dirFile = new File(dir);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if ((!dirFile.exists()) || (!dirFile.isDirectory())) {
            Log.d("AxsEdu", "删除目录失败：" + dir + "不存在！");
            return false;
        }
        boolean flag = true;
        // 删除文件夹中的所有文件包括子目录
        File[] files = dirFile.listFiles();
        if (files == null) {
            return false;
        }
        // Deletion goes depth first, because files and subfolders must be gone before the folder
        // itself can be removed; the first failure stops the loop and leaves the remaining entries
        // in place.
        for (File file : files) {
            // 删除子文件
            if (file.isFile()) {
                flag = file.delete();
                if (!flag) {
                    break;
                }
            }
            // 删除子目录
            else if (file.isDirectory()) {
                flag = deleteDirectory(file.getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }
        // If any child failed, the directory is kept and false is returned; otherwise the result
        // of File.delete on the now-empty directory decides the return value.
        if (!flag) {
            Log.d("AxsEdu", "删除目录失败！");
            return false;
        }
        // 删除当前目录
        if (dirFile.delete()) {
            Log.d("AxsEdu", "删除目录" + dir + "成功！");
            return true;
        } else {
            return false;
        }
    }

    /**
     * 删除目录下以日期（yyyy-MM-dd）命名、距今超过指定天数的文件或子目录
     *
     * @param filePath 目录路径
     * @param days     保留的天数
     */
    public static void deleteOldFiles(String filePath, int days) {
        File file = new File(filePath);
        if (file.isDirectory() && file.exists()) {
            // 遍历目录下的所有子项
            File[] children = file.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                // Only a child whose name parses as a date more than days old is removed: with
                // days set to 7, a folder from 8 days ago is deleted and one from 7 days ago
                // stays, while non-date names give -1 and stay. Results of the deletions are
                // ignored.
                if (child.exists() && DateDiffUtils.daysSinceDate(child.getName()) > days) {
                    if (child.isFile()) {
                        child.delete();
                    } else if (child.isDirectory()) {
                        deleteDirectory(child.getAbsolutePath());
                    }
                }
            }
        }
    }

    public static void cleanExpired(String filePath, int days) {
        deleteOldFiles(filePath, days);
    }

    public static void clearOld(String filePath, int days) {
        deleteOldFiles(filePath, days);
    }

    public static boolean deleteFolder(String dir) {
        return deleteDirectory(dir);
    }

    /**
     * 删除文件或整个目录树
     */
    public static boolean delete(File file) {
        // Delegates to deleteFileTree in the download package.
        return app.download.FileUtils.deleteFileTree(file);
    }

}
