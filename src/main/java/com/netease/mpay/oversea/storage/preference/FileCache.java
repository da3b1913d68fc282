/*
 * Keeps a byte blob in files whose directory comes from CachePaths, writing two copies on each
 * save. One copy is named by SdkConfig.withPrefix(fileName) inside a subfolder named by the hex
 * MD5 of the app's package name, and the other uses the plain fileName in the top directory. load
 * reads only the subfolder copy. Both save and load first run migrateFile, which copies an
 * existing top-level file into the subfolder when the subfolder copy is missing. save and load do
 * not call encrypt or decrypt themselves.
 */
package com.netease.mpay.oversea.storage.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.netease.mpay.oversea.crypto.ByteUtils;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.tools.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCache extends SaltedCipher {
    public static class CachePaths {
        public static String getFilePath(@NonNull Context context, String name, boolean preferExternalStorage) {
            return buildFilePath(context, null, name, preferExternalStorage);
        }

        @SuppressLint("SdCardPath")
        public static String getDirPath(@NonNull Context context, String[] subFolders, boolean preferExternalStorage) {
            StringBuilder dirBuilder;
            if (preferExternalStorage) {
                // Uses the external cache directory when it exists and is writable, and the
                // internal files directory otherwise.
                File candidate = context.getExternalCacheDir();
                if (null == candidate || !candidate.canWrite()) {
                    candidate = context.getFilesDir();
                }
                dirBuilder = new StringBuilder(candidate.getAbsolutePath());
            } else {
                String sdcardPath = Environment.getExternalStorageDirectory().getPath();
                // An empty or null external storage path falls back to the literal "/sdcard".
                if (sdcardPath == null || sdcardPath.equals("")) {
                    sdcardPath = "/sdcard";
                }
                dirBuilder = new StringBuilder(sdcardPath);
                dirBuilder.append(File.separator).append("netease").
                        append(File.separator).append("mpay").
                        append(File.separator).append("oversea").
                        append(File.separator).append("preference");
            }
            dirBuilder.append(File.separator);
            if (subFolders != null) {
                for (String sub : subFolders) {
                    dirBuilder.append(sub).append(File.separator);
                }
            }
            return dirBuilder.toString();
        }

        private static String buildFilePath(@NonNull Context context, String[] subFolders, String name, boolean preferExternalStorage) {
            return new StringBuilder(getDirPath(context, subFolders, preferExternalStorage)).append(name).toString();
        }

        private static void ensureDir(@NonNull Context context, String[] subFolders, boolean preferExternalStorage) {
            File dir = new File(getDirPath(context, subFolders, preferExternalStorage));
            // The result of mkdirs is ignored; a directory that cannot be made shows up later as a
            // failed file create.
            dir.mkdirs();
        }
    }

    /**
     * Name of the top-level copy, also the name migrated from.
     */
    private String fileName;
    /**
     * Name of the subfolder copy, derived from fileName by SdkConfig.withPrefix.
     */
    private String hashedName;
    /**
     * Null when the package name is unavailable, in which case the prefixed copy goes in the top
     * directory.
     */
    private String[] subDirs;
    private boolean externalStorage;

    public FileCache(Context context, String key, String fileName, boolean externalStorage) {
        super(context, key);
        this.fileName = fileName;
        this.hashedName = SdkConfig.withPrefix(fileName);
        this.externalStorage = externalStorage;

        String appPkgName = null;
        try {
            appPkgName = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }
        if (TextUtils.isEmpty(appPkgName)) {
            subDirs = null;
        } else {
            // One 32-character hex folder name built from the 16-byte MD5 of the package name.
            subDirs = new String[]{ByteUtils.bytesToHex(ByteUtils.md5(appPkgName.getBytes()))};
        }
    }

    // Copies the old top-level file into the per-package folder if it is not there yet
    private synchronized void migrateFile(Context context) {
        try {
            File newFile = new File(CachePaths.buildFilePath(context, subDirs, hashedName, externalStorage));
            File oldFile = new File(CachePaths.getFilePath(context, fileName, externalStorage));
            // Copies only when the subfolder file is missing, so data written there earlier is
            // never overwritten by the old file.
            if (!newFile.exists() && oldFile.exists()) {
                CachePaths.ensureDir(context, subDirs, externalStorage);
                newFile.createNewFile();
                FileInputStream fis = null;
                FileOutputStream fos = null;
                try {
                    fis = new FileInputStream(oldFile);
                    fos = new FileOutputStream(newFile);
                    byte[] read = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((len = fis.read(read)) > 0) {
                        fos.write(read, 0, len);
                    }
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                }
            }
        } catch (IOException e) {
            Logging.logStackTrace(e);
        }
    }

    private void writeCache(String[] subDir, byte[] cipherText) {
        writeFile(subDir, cipherText, hashedName);
    }

    private void writeFile(String[] subDir, byte[] cipherText, String fileName) {
        // Null bytes leave any existing file untouched.
        if (cipherText == null) {
            return;
        }
        FileOutputStream fos = null;
        try {
            File fileCache = new File(CachePaths.buildFilePath(context, subDir, fileName, externalStorage));
            // Deleting and recreating the file makes the write replace the old contents; a missing
            // file instead needs its directory created first.
            if (fileCache.exists()) {
                fileCache.delete();
            } else {
                CachePaths.ensureDir(context, subDir, externalStorage);
            }
            fileCache.createNewFile();
            fos = new FileOutputStream(fileCache);
            fos.write(cipherText);
        } catch (Exception e) {
            Logging.logStackTrace(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    Logging.logStackTrace(e);
                }
            }
        }
    }

    private void writeNamed(byte[] cipherText) {
        writeFile(null, cipherText, fileName);
    }

    protected void save(byte[] plainText) {
        // Migration runs first; the two writes that follow then overwrite both copies with the new
        // bytes.
        migrateFile(context);
        writeCache(subDirs, plainText);
        writeNamed(plainText);
    }

    protected final String[] getSubDirs() {
        return subDirs;
    }

    protected byte[] load() {
        FileInputStream fis = null;
        try {
            migrateFile(context);
            File fileCache = new File(CachePaths.buildFilePath(context, subDirs, hashedName, externalStorage));
            if (!fileCache.exists()) {
                return null;
            }
            fis = new FileInputStream(fileCache);
            // Sizes the buffer from available() and fills it with one read; a missing file or any
            // exception gives null.
            byte[] bytes = new byte[fis.available()];
            fis.read(bytes);
            return bytes;
        } catch (Exception e) {
            Logging.logStackTrace(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    Logging.logStackTrace(e);
                }
            }
        }
        return null;
    }
}
