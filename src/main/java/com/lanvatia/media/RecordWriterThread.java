/*
 * Runs a Looper thread that drains queued recording chunks to an abstract sink. Producers call
 * post, which queues a chunk and sends message 0 to wake the thread. Every message drains the
 * queue through write; message 1 also calls finish and quits the loop, so anything queued before
 * it is written first. As an AudioRecord position listener, each periodic notification drains the
 * queue as well, and the thread must be started before getHandler can return.
 */
package com.lanvatia.media;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 录音写文件线程：收到的PCM数据排队，在本线程写出；消息1写完剩余数据后结束
 */
public abstract class RecordWriterThread<T> extends Thread implements AudioRecord.OnRecordPositionUpdateListener {
    private final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<>();
    /**
     * Released once the handler exists, so getHandler blocks its callers until run has created the
     * handler.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    private Handler handler;

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                drain();
                // Draining first means data queued before the stop message is still written before
                // finish runs.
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
            // Waits until run has set the handler; if interrupted, it returns whatever handler
            // holds, which may be null.
            ready.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return handler;
    }

    // 录音缓冲是共用的，调用者传入复制的一份
    protected void post(T data) {
        queue.add(data);
        getHandler().sendEmptyMessage(0);
    }

    private void drain() {
        T data;
        try {
            // An IOException from write ends this drain; the remaining chunks stay queued for the
            // next message.
            while ((data = queue.poll()) != null) {
                write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected abstract void write(T data) throws IOException;

    protected abstract void finish();

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        drain();
    }
}
