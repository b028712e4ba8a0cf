package com.lanvatia.media;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * WAV写文件线程：收到PCM数据写入文件，消息1结束并写入文件头
 */
public class WavRecordWriter extends Thread implements AudioRecord.OnRecordPositionUpdateListener {
    private final RandomAccessFile out;
    private final int channels;
    private final int bits;
    private final int rate;
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private final CountDownLatch ready = new CountDownLatch(1);
    private Handler handler;

    public WavRecordWriter(File file, int channels, int bits, int rate) throws FileNotFoundException {
        this.out = new RandomAccessFile(file, "rw");
        this.channels = channels;
        this.bits = bits;
        this.rate = rate;
        try {
            out.setLength(0);
            out.write(new byte[44]);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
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

    public void enqueue(byte[] data, int len) {
        queue.add(Arrays.copyOf(data, len));
        getHandler().sendEmptyMessage(0);
    }

    private void drain() {
        byte[] data;
        try {
            while ((data = queue.poll()) != null) {
                out.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void finish() {
        try {
            int dataLen = (int) out.length() - 44;
            int byteRate = rate * channels * bits / 8;
            out.seek(0);
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + dataLen));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) channels));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(byteRate));
            out.writeShort(Short.reverseBytes((short) (channels * bits / 8)));
            out.writeShort(Short.reverseBytes((short) bits));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataLen));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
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
