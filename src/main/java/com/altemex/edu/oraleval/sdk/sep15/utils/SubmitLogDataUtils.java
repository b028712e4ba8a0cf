/*
 * Uploads a log data file as the body of a POST on a background thread, and deletes the file once
 * the server answers 200. The static isSubmit flag lets only one upload run at a time. submit sets
 * it, and the worker clears it in finally whatever the outcome. Calls made while an upload is
 * running return at once and are not queued.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SubmitLogDataUtils {
    private static final String TAG = "SubmitLogDataUtils";

    private SubmitLogDataUtils() {
    }

    /**
     * Set under the class lock in submit but cleared on the worker thread; volatile makes that
     * clear visible to the next submit.
     */
    private static volatile boolean isSubmit;

    public static synchronized void submit(final File dataFile, final String url) {
        if (isSubmit) {
            return;
        }
        isSubmit = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                submitLogData(dataFile, url);
            }
        }).start();
    }

    private static void submitLogData(File dataFile, String urlPath) {
        OutputStream ds = null;
        try {
            URL url = new URL(urlPath);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url
                    .openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            // Sends the body in chunks of up to 1 MB, so the file length need not be known before
            // writing.
            httpURLConnection.setChunkedStreamingMode(1024 * 1024);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("Charsert", "UTF-8");
            httpURLConnection.setConnectTimeout(30 * 1000);
            httpURLConnection.setRequestProperty("Content-Type",
                    "application/json;charset=UTF-8");
            // The server learns the file name only from this header, since the body holds just the
            // raw file bytes.
            httpURLConnection.setRequestProperty("fileName", dataFile.getName());
            httpURLConnection.connect();
            // 写数据
            ds = new DataOutputStream(httpURLConnection.getOutputStream());
            // 写文件内容
            DataInputStream fStream = new DataInputStream(new FileInputStream(dataFile));
            int bufferSize = 2048;
            byte[] buffer = new byte[bufferSize];
            int length = -1;
            while ((length = fStream.read(buffer)) != -1) {
                ds.write(buffer, 0, length);
            }
            fStream.close();
            ds.flush();
            // Blocks until the server replies to the fully written file.
            int res = httpURLConnection.getResponseCode();
            if (res == 200) {
                // Only a 200 reply deletes the file; on any other code or an exception it stays
                // for a later submit.
                dataFile.delete();
                BufferedReader bufferReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String line = "";
                // The reply body is only logged, never parsed.
                while ((line = bufferReader.readLine()) != null) {
                    Log.d(TAG, line);
                }
            }
            ds.close();
            httpURLConnection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, String.valueOf(e.getMessage()));
        } finally {
            // Runs after an exception too, so a failed upload never blocks later submits.
            isSubmit = false;
        }
    }

}
