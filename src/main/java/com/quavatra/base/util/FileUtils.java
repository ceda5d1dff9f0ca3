/*
 * Small helpers for local files: delete files in one directory by suffix, read a whole text file
 * as GBK, copy a file, and create a directory under external storage. getInstance() hands out one
 * shared instance. It holds no state, so the methods neither depend on each other nor on call
 * order. Failures are printed and turned into an empty string or false rather than thrown.
 */
package com.quavatra.base.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 文件读写工具
 */
public class FileUtils {

    private static FileUtils instance;

    /**
     * Synchronized so two threads calling it first at the same moment still get the same instance.
     */
    public static synchronized FileUtils getInstance() {
        if (instance == null) {
            instance = new FileUtils();
        }
        return instance;
    }

    /**
     * 删除目录下以给定后缀结尾的文件
     */
    public void deleteFiles(String dirPath, String... suffixes) {
        File dir = new File(dirPath);
        // listFiles() gives null when the path is missing or is not a directory, which makes the
        // call a no-op.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Subdirectories are skipped and never descended into.
            if (!file.isFile()) {
                continue;
            }
            // With no suffixes nothing is deleted, while an empty suffix matches every file. The
            // break stops after the first matching suffix, so each file is deleted at most once.
            for (String suffix : suffixes) {
                if (file.getName().endsWith(suffix)) {
                    file.delete();
                    break;
                }
            }
        }
    }

    /**
     * 按 GBK（每日一签压缩包里文字的编码）读出整个文本文件，读不到时返回空串
     */
    public String readTxtFile(String filePath) {
        StringBuilder builder = new StringBuilder();
        File file = new File(filePath);
        if (!file.isFile()) {
            return "";
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "GBK"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, gets a trailing newline, so a file "a\nb" comes
                // back as "a\nb\n". If reading fails midway, the lines read so far are returned.
                builder.append(line).append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

    /**
     * 复制文件，源文件不存在时不做任何事
     */
    public boolean copyFile(String oldPath, String newPath) {
        File oldFile = new File(oldPath);
        if (!oldFile.isFile()) {
            return false;
        }
        File newFile = new File(newPath);
        // Missing parent directories are created first. The copy overwrites any existing file at
        // newPath.
        if (newFile.getParentFile() != null && !newFile.getParentFile().exists()) {
            newFile.getParentFile().mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(oldFile);
            out = new FileOutputStream(newFile);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
            // true is returned only after the whole stream has been written and flushed; the
            // finally block still closes both streams.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 在外部存储根目录下建目录（如 "Rhythm/"），返回该目录
     */
    public File createRootFile(String dirName) {
        // The directory is returned even when mkdirs fails, because its result is not checked.
        File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
