package com.garrevan.driver.utils;

import java.io.File;

/**
 * 文件工具类
 */
public class FileUtil {

    /**
     * Deletes a file, or a folder with all it holds; a missing one is no error.
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
