package com.minobex.blepenlib.update;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.minobex.blepenlib.callback.BleCheckVersionCallback;
import com.minobex.blepenlib.callback.BleDownLoadCallback;
import com.minobex.blepenlib.utils.BleLog;
import com.minobex.blepenlib.utils.ThreadManager;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 固件更新：向更新服务器检查新版本，下载并解压固件（每个zip条目是一个固件包，每行一条十六进制指令），上报升级记录。
 * 回调都在主线程。
 */
public class Updater {
    // 更新服务器地址（设置项）
    private static String sServer = "http://203.0.113.10:83";
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static String getServer() {
        return sServer;
    }

    public static void setServer(String server) {
        sServer = server;
    }

    // 服务器回答JSON：有新固件时为{"version":..,"url":..}，没有时不含url
    public static void check(final String url, final BleCheckVersionCallback callback) {
        ThreadManager.getThreadPollProxy().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = new JSONObject(new String(get(url, null), "UTF-8"));
                    final String version = answer.optString("version");
                    final String downUrl = answer.optString("url");
                    sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCheckVersion(!downUrl.isEmpty(), version, downUrl);
                        }
                    });
                } catch (final Exception e) {
                    sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCheckFailure(e.toString());
                        }
                    });
                }
            }
        });
    }

    public static void downloadAndUnzip(final String url, final BleDownLoadCallback callback) {
        ThreadManager.getThreadPollProxy().execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<SparseArray<String>> packages = null;
                try {
                    packages = unzip(get(url, callback));
                } catch (Exception e) {
                    BleLog.d("downloadAndUnzip: " + e);
                }
                final ArrayList<SparseArray<String>> result = packages;
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDownLoadFinished(result);
                    }
                });
            }
        });
    }

    public static void uploadUpdateLog(final String softVersion, final String penSerial) {
        ThreadManager.getThreadPollProxy().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    get(sServer + "/Main/UpLog?version=" + URLEncoder.encode(softVersion, "UTF-8")
                            + "&serial=" + URLEncoder.encode(penSerial, "UTF-8"), null);
                } catch (Exception e) {
                    BleLog.d("uploadUpdateLog: " + e);
                }
            }
        });
    }

    private static ArrayList<SparseArray<String>> unzip(byte[] zip) throws Exception {
        ArrayList<SparseArray<String>> packages = new ArrayList<>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            if (entry.isDirectory()) {
                continue;
            }
            SparseArray<String> commands = new SparseArray<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    commands.put(commands.size(), line.trim());
                }
            }
            packages.add(commands);
        }
        return packages;
    }

    private static byte[] get(String url, final BleDownLoadCallback progress) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            int total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (progress != null && total > 0) {
                    final int percent = (int) (out.size() * 100L / total);
                    sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.onDownLoading(percent);
                        }
                    });
                }
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
