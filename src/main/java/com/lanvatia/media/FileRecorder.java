/*
 * Implements the recorder interface by running a FileRecordTask on a new thread, passing it this
 * instance and sharing, through package fields, the source file, the listener, the
 * RandomAccessFile, the byte buffer, the running flag and the latch. start stores the file and
 * listener, then yields up to 32767 times waiting for running to become true, which nothing in
 * this class sets. stop clears running, joins the task and optionally waits on the latch. reset
 * closes the stream and forgets the file and listener.
 */
package com.lanvatia.media;

import android.util.Log;

import com.lanvatia.AIConfig;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class FileRecorder implements IRecorder {
    private static final String TAG = "FileRecorder";
    /**
     * 录音状态监听器
     */
    OnRecordStateListener onRecordStateListener;
    /**
     * 音频文件
     */
    File mRecordFile;
    /**
     * 录音流
     */
    RandomAccessFile input;
    /**
     * 缓冲数组
     */
    byte[] buffer;
    /**
     * 是否录音
     */
    volatile boolean running;
    /**
     * 回调监听器
     */
    OnRecordListener mOnRecordListener;

    private Thread thread;

    /**
     * 缓冲数组大小
     */
    private int bufferSize;
    CountDownLatch countDownLatch;
    private boolean synchronizedStop;
    private AIConfig config;

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * 设置缓冲数组大小
     */
    public void setBufferSize(int bufferSize) {
        // Sizes below 128 are raised to 128; the buffer array is allocated once in the constructor
        // with 1024 bytes, so later calls change only the value getBufferSize returns.
        this.bufferSize = Math.max(bufferSize, 128);
    }

    public AIConfig getConfig() {
        if (config == null) {
            config = AIConfig.getInstance();
        }
        return config;
    }

    public FileRecorder() {
        setBufferSize(1024);
        buffer = new byte[getBufferSize()];
    }

    /**
     * 设置录音状态监听器
     */
    @Override
    public void setOnRecordStateListener(OnRecordStateListener onRecordStateListener) {
        this.onRecordStateListener = onRecordStateListener;
    }

    @Override
    public void setSynchronizedStop(boolean synchronizedStop) {
        this.synchronizedStop = synchronizedStop;
    }

    @Override
    public boolean isSynchronizedStop() {
        return synchronizedStop;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public int start(File file, OnRecordListener listener) {
        if (getConfig().isAndroidDebug()) {
            Log.d(TAG, "FileRecorder start");
        }
        if (isRunning()) {
            return 0;
        }
        // reset runs before the new file and listener are stored, so a stream left from an earlier
        // run is closed first.
        reset();

        this.mRecordFile = file;
        this.mOnRecordListener = listener;
        this.thread = new Thread(new FileRecordTask(this));
        this.thread.start();
        int yield;
        for (yield = Short.MAX_VALUE; !this.running && yield != 0; yield--) {
            Thread.yield();
        }
        // start always returns 0, even when the yield budget runs out before the task sets
        // running.
        return 0;
    }

    @Override
    public int stop() {
        if (isRunning()) {
            try {
                // The latch is created before running is cleared, and after the join stop waits on
                // it for at most one second.
                if (isSynchronizedStop()) {
                    countDownLatch = new CountDownLatch(1);
                }
                this.running = false;
                thread.join();
                if (isSynchronizedStop()) {
                    countDownLatch.await(1000, TimeUnit.MILLISECONDS);
                }
            } catch (Exception e) {
                return -1;
            }
        }
        return 0;
    }


    @Override
    public void reset() {
        // With no open stream reset does nothing, leaving running and the stored file and listener
        // unchanged; if close throws, only running is cleared.
        if (this.input == null) {
            return;
        }
        try {
            this.running = false;
            this.input.close();
            this.input = null;
            this.mRecordFile = null;
            this.mOnRecordListener = null;
        } catch (IOException e) {
            this.running = false;
            return;
        }
    }
}
