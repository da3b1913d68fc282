/*
 * File helpers that report failure through their result rather than exceptions: false from
 * writeFile, "" from the readers.
 */
package com.netease.ntunisdk.base.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
    /**
     * Creates missing parent directories first, then overwrites the file or, with append true,
     * adds the text as UTF-8; answers false on any IOException, such as when the directory cannot
     * be made.
     */
    public static boolean writeFile(String path, String text, boolean append) {
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            FileOutputStream out = new FileOutputStream(file, append);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The file's text, or "" when it cannot be read. */
    public static String readFile(String path, String charset) {
        try {
            // An unknown charset name also ends here as "", since out.toString throws
            // UnsupportedEncodingException, an IOException.
            return read(new FileInputStream(path), charset);
        } catch (IOException e) {
            return "";
        }
    }

    /** The asset's text, or "" when it is missing. */
    public static String readAssetsFileAsString(Context context, String name) {
        try {
            return read(context.getAssets().open(name), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Reads the stream to its end in 4 KB chunks and closes it, even when reading fails.
     */
    private static String read(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString(charset);
        } finally {
            in.close();
        }
    }
}
