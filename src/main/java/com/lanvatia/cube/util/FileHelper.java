/*
 * Builds paths under the app's internal files directory for daily logs, per-app-key config files
 * and assets unpacked once, plus small stream, read and write helpers. The log and extract helpers
 * create their directories as a side effect, and the copy helper closes both streams it is handed.
 */
package com.lanvatia.cube.util;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件工具：应用目录、日志与配置文件、assets资源解压
 */
public class FileHelper {
    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    public static File getLogFileDir(Application application) {
        File dir = new File(getFilesDir(application), "lanvatia_log");
        // mkdirs runs on every lookup and does nothing when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    /** 当天日志：log目录/yyyyMMdd/yyyyMMdd.log */
    public static File getLogFile(Application application) {
        // The same 8-digit day names both the folder and the file, so logging moves to a new file
        // after local midnight.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE).format(new Date());
        File dir = new File(getLogFileDir(application), day);
        dir.mkdirs();
        return new File(dir, day + ".log");
    }

    public static File getConfigFile(Application application, String appKey) {
        // The app key is part of the name, so each key keeps its own config file.
        return new File(getFilesDir(application), "lanvatia_" + appKey + "_config.xml");
    }

    /**
     * Copies in 8 KiB chunks until read returns -1, then closes output and input, so callers must
     * not reuse the input stream.
     */
    public static void copyInputStreamToFile(InputStream input, File file) throws IOException {
        OutputStream output = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
        } finally {
            output.close();
            input.close();
        }
    }

    public static String readFileAsString(File file) throws IOException {
        InputStream input = new FileInputStream(file);
        try {
            // The buffer is sized to the length at open time; the loop stops when it is full or
            // read returns 0 or less, and only the off bytes actually read are decoded as UTF-8.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int len;
            while (off < data.length && (len = input.read(data, off, data.length - off)) > 0) {
                off += len;
            }
            return new String(data, 0, off, "UTF-8");
        } finally {
            input.close();
        }
    }

    public static void writeFileAsString(File file, String text) throws IOException {
        OutputStream output = new FileOutputStream(file);
        try {
            // Replaces any existing content with the whole string encoded as UTF-8.
            output.write(text.getBytes("UTF-8"));
        } finally {
            output.close();
        }
    }

    /** 解压assets里的zip到 files/<名字去掉.zip>/，已解压完的（有完成标记）不再解压 */
    public static File extractResourceOnce(Context context, String assetName) throws IOException {
        // The target folder is the asset name without a trailing ".zip", e.g. "res.zip" unpacks
        // into files/res.
        File dir = new File(getFilesDir(context), assetName.replaceAll("\\.zip$", ""));
        // The marker is created only after every entry is written, so an extraction that throws
        // leaves no marker and the next call unpacks again, overwriting files.
        File done = new File(dir, ".extracted");
        if (done.exists()) {
            return dir;
        }
        ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetName));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created per file because an archive need not list directory
                // entries before their files.
                target.getParentFile().mkdirs();
                OutputStream output = new FileOutputStream(target);
                byte[] buffer = new byte[8192];
                int len;
                // zip.read returns -1 at the end of the current entry, not the whole archive.
                while ((len = zip.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
                output.close();
            }
        } finally {
            zip.close();
        }
        // Written after the archive stream is closed; from then on the early return skips the
        // archive entirely.
        done.createNewFile();
        return dir;
    }

    /** 复制assets里的注册文件到 files/，已存在则不再复制 */
    public static File extractProvisionOnce(Context context, String assetName) throws IOException {
        File file = new File(getFilesDir(context), assetName);
        // Only existence is checked, so a file already present is kept even if the asset has
        // changed.
        if (!file.exists()) {
            copyInputStreamToFile(context.getAssets().open(assetName), file);
        }
        return file;
    }
}
