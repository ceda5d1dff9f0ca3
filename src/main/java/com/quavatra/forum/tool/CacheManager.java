/*
 * Measures and empties cache folders on disk by walking the file tree recursively. getFormatSize
 * turns the byte total from getFolderSize into a readable string.
 */
package com.quavatra.forum.tool;

import java.io.File;
import java.math.BigDecimal;

/**
 * 缓存目录的大小计算与清理
 */
public class CacheManager {

    /**
     * 文件夹（含子目录）中所有文件的字节数，不存在时为 0
     */
    public static long getFolderSize(File file) {
        long size = 0;
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        // listFiles returns null when a directory cannot be read, and such a directory then counts
        // as 0 bytes.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }

    /**
     * 字节数格式化为 B/KB/MB/GB/TB，保留两位小数，如 104857600 -> 100.00MB
     */
    public static String getFormatSize(double size) {
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            // Below 1024 the raw double is printed, so 500 gives 500.0B.
            return size + "B";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            // Example: 1536 bytes gives kiloByte 1.5, which is rounded to 1.50KB.
            return new BigDecimal(Double.toString(kiloByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            return new BigDecimal(Double.toString(megaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }
        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            return new BigDecimal(Double.toString(gigaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
        }
        return new BigDecimal(teraBytes).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
    }

    /**
     * 删除目录下的所有文件；deleteThisPath 为 true 时连同目录本身一起删除
     */
    public static void deleteFolderFile(String filePath, boolean deleteThisPath) {
        if (filePath == null || filePath.length() == 0) {
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Children are always deleted with true, so subdirectories are removed
                    // entirely; only the top directory's own removal depends on deleteThisPath.
                    deleteFolderFile(f.getAbsolutePath(), true);
                }
            }
        }
        // A plain file path is deleted whatever deleteThisPath says. A directory is removed only
        // when asked, and File.delete succeeds only once it is empty.
        if (deleteThisPath || !file.isDirectory()) {
            file.delete();
        }
    }
}
