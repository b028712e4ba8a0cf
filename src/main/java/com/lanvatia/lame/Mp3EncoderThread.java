package com.lanvatia.lame;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * MP3编码线程：收到PCM数据经LAME编码写入文件，消息1结束并关闭文件
 */
public class Mp3EncoderThread extends Thread implements AudioRecord.OnRecordPositionUpdateListener {
    private final FileOutputStream out;
    private final byte[] mp3Buffer;
    private final LinkedBlockingQueue<short[]> queue = new LinkedBlockingQueue<>();
    private final CountDownLatch ready = new CountDownLatch(1);
    private Handler handler;

    public Mp3EncoderThread(File file, int bufferSize) throws FileNotFoundException {
        this.out = new FileOutputStream(file);
        this.mp3Buffer = new byte[(int) (7200 + bufferSize * 2 * 1.25)];
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                drain();
                if (msg.what == 1) {
                    finish();
                    Looper.myLooper().quit();
                }
            }
        };
        ready.countDown();
        Looper.loop();
    }

    public Handler getHandler() {
        try {
            ready.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return handler;
    }

    // 录音缓冲是共用的，这里复制一份
    public void enqueue(short[] data, int len) {
        queue.add(Arrays.copyOf(data, len));
        getHandler().sendEmptyMessage(0);
    }

    private void drain() {
        short[] data;
        try {
            while ((data = queue.poll()) != null) {
                int n = LameProxy.encode(data, data, data.length, mp3Buffer);
                if (n > 0) {
                    out.write(mp3Buffer, 0, n);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void finish() {
        try {
            int n = LameProxy.flush(mp3Buffer);
            if (n > 0) {
                out.write(mp3Buffer, 0, n);
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            LameProxy.close();
        }
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        drain();
    }
}
