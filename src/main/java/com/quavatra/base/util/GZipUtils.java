/*
 * Inflates a complete gzip byte array in memory and returns the decompressed bytes; the whole
 * output is held in one ByteArrayOutputStream.
 */
package com.quavatra.base.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * gzip 解压
 */
public class GZipUtils {

    /**
     * Input that is not gzip, or is truncated, surfaces as an IOException from the constructor or
     * from read.
     */
    public static byte[] uncompress(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
