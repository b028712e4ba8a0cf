/*
 * Captures 16 kHz mono 16-bit PCM through AudioRecord and writes it to a file through one of two
 * writer threads, an Mp3EncoderThread backed by LameProxy or a WavRecordWriter, chosen by the
 * AIConfig MP3 flag. start initializes the recorder with up to three attempts, spawns an
 * AIRecordTask that does the actual reading, and spins until that task reports recording. stop
 * clears running, joins the task and then the writer. The task works directly on the package
 * fields recorder, running, buffer, isInterrupted, the writer threads and the latch. stop leaves
 * isInterrupted set, so start returns -1 until reset is called.
 */
package com.lanvatia.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Message;
import android.util.Log;

import com.lanvatia.AIConfig;
import com.lanvatia.cube.util.constant.ErrorCode;
import com.lanvatia.cube.util.logger.CubeLogger;
import com.lanvatia.lame.LameProxy;
import com.lanvatia.lame.Mp3EncoderThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 声音录制类
 */
public final class AIRecorder implements IRecorder {
    private static final String TAG = "AIRecorder";
    // 线程是否打断标识
    boolean isInterrupted;
    // 录音状态监听器
    private OnRecordStateListener onRecordStateListener;
    // 录音器
    volatile AudioRecord recorder;
    /**
     * Set true by AIRecordTask before it starts recording and false by stop; volatile because
     * start and stop poll or write it from other threads while the task reads it on each loop
     * pass.
     */
    volatile boolean running;
    // 录音线程
    private Thread thread;
    // 录音读取缓冲
    short[] buffer;

    /**
     * Created by stop only when synchronized stop is on, before running is cleared; AIRecordTask
     * counts it down after its read loop, and stop waits on it for at most one second.
     */
    CountDownLatch countDownLatch;

    private boolean synchronizedStop;

    /**
     * initRecorder creates either lameThread or audioThread according to the MP3 flag;
     * AIRecordTask and releaseRecorder pick between them by reading that flag again.
     */
    Mp3EncoderThread lameThread;

    WavRecordWriter audioThread;

    /**
     * AudioRecord音频来源
     */
    private final int audioSource = AudioSource.DEFAULT;

    /**
     * 采样率 : 16k
     */
    private final int sampleRateInHz = 16000;

    /**
     * 录音通道
     */
    private final int channelConfig = AudioFormat.CHANNEL_IN_MONO;

    /**
     * 音频格式
     */
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * lame质量
     */
    private final int lameQuality = 5;

    /**
     * LAME声道数
     */
    private final int lameChannel = 1;

    /**
     * LAME输出码率
     */
    private final int lameOutBitrate = 32;

    /**
     * 採样间隔
     */
    private int interval = 50;

    @Override
    public boolean isSynchronizedStop() {
        return synchronizedStop;
    }

    @Override
    public void setSynchronizedStop(boolean synchronizedStop) {
        this.synchronizedStop = synchronizedStop;
    }

    public AIRecorder() {
    }

    /**
     * 设置录音状态监听器
     */
    @Override
    public void setOnRecordStateListener(OnRecordStateListener onRecordStateListener) {
        this.onRecordStateListener = onRecordStateListener;
    }

    @Override
    public boolean isRunning() {
        return this.running;
    }

    /**
     * Stack frame index used by every log line here; the class, method and file names captured in
     * start come from the same index and are passed to AIRecordTask.
     */
    int medStackIndex = 2;

    /**
     * 初始化录音器
     */
    private void initRecorder(File file) {
        Log.i(TAG, "initRecorder");

        {
            // Each log builds a "Class.method(File:line)" prefix by fetching the stack trace four
            // times at the same frame index.
            int lineNumber = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
            String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
            String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
            String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();
            String log = className + "." + methodName +
                    "(" + fileName + ":" + lineNumber + ")" +
                    " " + methodName + " invokes.";
            CubeLogger.info(null, log);
        }

        try {
            // A recorder left from an earlier failed attempt is released, and its writer is ended
            // and joined, before a new recorder and writer are built for the file.
            if (this.recorder != null) {
                // 上一次没能初始化的录音器和它的写文件线程
                releaseRecorder();
            }
            // Clearing running makes start's wait loop wait for the new AIRecordTask to raise it
            // again.
            this.running = false;
            // 50 ms at 256000 bits per second gives 50 × 256000 / 1000 / 8 = 1600 bytes; the
            // platform minimum replaces it if that is larger.
            int bufferSize = interval * 256000 / 1000 / 8;
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig,
                    audioFormat);
            bufferSize = Math.max(minBufferSize, bufferSize);
            Log.d("sdk2_record", "minBufferSize=" + minBufferSize);
            // 按160个采样对齐
            int samples = bufferSize / 2;
            if(samples % 160 != 0){
                samples += (160 - samples % 160);
                bufferSize = samples*2;
            }
            this.recorder = new AudioRecord(this.audioSource, this.sampleRateInHz, channelConfig,
                    this.audioFormat, bufferSize);

            // The read buffer holds bufferSize shorts, so one read can return up to bufferSize
            // samples, twice the byte size passed to AudioRecord.
            buffer = new short[bufferSize];
            Log.d("sdk2_record", "recorder=" + recorder + " bufferSize=" + bufferSize);

            if (AIConfig.getInstance().isAudioFormatMp3()) {
                // MP3缓冲类初始化
                lameThread = new Mp3EncoderThread(file, bufferSize);
                lameThread.start();
                // The encoder thread is registered as position listener on its own handler and
                // notified every 160 frames, which is 10 ms at 16 kHz.
                recorder.setRecordPositionUpdateListener(lameThread, lameThread.getHandler());
                this.recorder.setPositionNotificationPeriod(160);
                // 初始化lame，准备转码

                try {
                    // The 16 kHz rate is passed as both input and output rate, with one channel,
                    // 32 kbps and quality 5; an UnsatisfiedLinkError is only printed, so setup and
                    // recording go on.
                    LameProxy.init(sampleRateInHz, lameChannel, sampleRateInHz, lameOutBitrate,
                            lameQuality);
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }

            } else {
                this.audioThread = new WavRecordWriter(file, 1, 16, sampleRateInHz);
                this.audioThread.start();
                // 给录音器设置回调，每当数据达到音频定点数则进行当前buffer数据
                recorder.setRecordPositionUpdateListener(this.audioThread, this.audioThread.getHandler());
                this.recorder.setPositionNotificationPeriod(160);
            }
        } catch (FileNotFoundException e) {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }

            e.printStackTrace();


            {
                int lineNumber = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
                String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
                String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
                String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();
                String log = className + "." + methodName +
                        "(" + fileName + ":" + lineNumber + ") " +
                        methodName + " " +
                        "record file not exist," +
                        "please check!";
                CubeLogger.error(e, log);
            }

        }
    }

    /**
     * 释放录音器，结束写文件线程并等它关闭文件
     */
    private void releaseRecorder() {
        // Both callers check that recorder is non-null first; the writer is picked by the current
        // MP3 flag, told to finish with message 1 and joined for at most 3 seconds, and an
        // interrupt during the join is only printed.
        recorder.release();
        recorder = null;
        RecordWriterThread<?> writer = AIConfig.getInstance().isAudioFormatMp3() ? lameThread : audioThread;
        Message.obtain(writer.getHandler(), 1).sendToTarget();
        try {
            writer.join(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置中断标识
     */
    @Override
    public void reset() {

        {
            int lineNumber = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
            String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
            String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
            String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();
            String log = className + "." + methodName +
                    "(" + fileName + ":" + lineNumber + ")" +
                    " " + methodName + " invokes.";
            CubeLogger.info(null, log);
        }
        // Within this code, clearing isInterrupted here is the only way start can record again
        // after stop has set it.
        this.isInterrupted = false;
    }

    /**
     * 开始录音
     *
     * @param listener 音频数据回调
     */
    @Override
    public int start(File file, OnRecordListener listener) {
        Log.d(TAG, "recorder start");

        {
            int lineNumber = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
            String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
            String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
            String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();
            String log = className + "." + methodName +
                    "(" + fileName + ":" + lineNumber + ")" +
                    " " + methodName + " invokes.";
            CubeLogger.info(null, log);
        }

        // After stop and before reset, start refuses to record: any existing recorder is detached,
        // its writer is told to finish, the recorder is released, and -1 is returned without
        // notifying the state listener.
        if (this.isInterrupted) {
            if (recorder != null) {
                recorder.setRecordPositionUpdateListener(null, null);
                Message.obtain(lameThread != null ? lameThread.getHandler() : audioThread.getHandler(), 1).sendToTarget();
                recorder.release();
                recorder = null;
            }
            Log.d(TAG, "recorder start isInterrupted " + this.isInterrupted);

            {
                int lineNumber = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
                String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
                String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
                String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();
                String log = className + "." + methodName +
                        "(" + fileName + ":" + lineNumber + ")" +
                        " record start, but interripted, maybe an error arrived!";
                CubeLogger.warn(null, log);
            }

            return -1;
        }


        // A second start while recording returns 0 at once, ignoring the new file and listener.
        if (isRunning()) {
            return 0;
        }

        if (this.onRecordStateListener != null) {
            this.onRecordStateListener.onStart();
        }

        // Up to three initRecorder calls, one on each pass (retry 3, 2, 1) that finds no
        // initialized recorder; an initialized recorder left from an earlier start is reused as it
        // is and ends the loop at once.
        long retry = 3;
        do {
            if (this.recorder != null && this.recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                break;
            } else {
                initRecorder(file);
            }
        } while (--retry != 0);
        Log.d("sdk2_record", "recorder inited " + this.recorder);
        {
            int lineNumber = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
            String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
            String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
            String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();

            // If the recorder is still not initialized after the retries, it and its writer are
            // released, and error 923010 is reported to the listener with -1.
            if (this.recorder == null || this.recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                String log = className + "." + methodName +
                        "(" + fileName + ":" + lineNumber + ")" +
                        " recorder state not initialized, record cannot continue.";
                CubeLogger.warn(null, log);
                if (this.recorder != null) {
                    releaseRecorder();
                }
                listener.onError(923010, ErrorCode.getErrorMsg(923010, 2));
                return -1;
            }

            // The names taken from the frame at medStackIndex go to the task, so its logs point at
            // this call site.
            this.thread = new Thread(new AIRecordTask(this, className, methodName, fileName, file,
                    listener));
            this.thread.start();
        }

        {
            // Yields at most 32767 times until the task has set running and the recorder reports
            // recording; the wait also ends when stop sets isInterrupted or the task's finally
            // nulls the recorder.
            int yield = Short.MAX_VALUE; // 32767
            AudioRecord record;
            while (!this.running || ((record = this.recorder) != null &&
                    record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)) {
                Log.d("sdk2_record", "recorder thread yield!!! yield-" + yield);
                if (this.isInterrupted || yield == 0) {
                    break;
                }
                Thread.yield();
                --yield;
            }

            // The result reflects only the state after the wait: 0 if recording; -1 if not
            // recording, if the recorder is gone or if the yields ran out.
            int ret = -1;
            record = this.recorder;
            if (record != null && record.getRecordingState() ==
                    AudioRecord.RECORDSTATE_RECORDING) {
                ret = 0;
            }

            if (record != null) {
                android.util.Log.d(TAG, "recorder start return " + ret);
            }

            return ret;
        }
    }

    /**
     * 停止录音
     */
    @Override
    public int stop() {


        {
            int lineNumber = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
            String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
            String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
            String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();
            String log = className + "." + methodName +
                    "(" + fileName + ":" + lineNumber + ")" +
                    " " + methodName + " invokes.";
            CubeLogger.info(null, log);
        }

        if (this.onRecordStateListener != null) {
            this.onRecordStateListener.onStop();
        }
        // isInterrupted is set even when nothing is running, so any later start returns -1 until
        // reset is called.
        this.isInterrupted = true;
        if (isRunning()) {
            try {
                // The latch must exist before running goes false, because the task counts it down
                // right after its loop ends.
                if (isSynchronizedStop()) {
                    this.countDownLatch = new CountDownLatch(1);
                }
                this.running = false;
                // Joins the record task with no timeout, then the writer for at most 3 seconds;
                // any exception, including an interrupt, makes stop return -1.
                this.thread.join();
                // 等写文件线程写完录音文件
                Thread writer = AIConfig.getInstance().isAudioFormatMp3() ? lameThread : audioThread;
                writer.join(3000);
                if (synchronizedStop) {
                    this.countDownLatch.await(1000, TimeUnit.MILLISECONDS);
                }
            } catch (Exception e2) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Cloning always throws CloneNotSupportedException, and because the class is final no subclass
     * can change that.
     */
    @Override
    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
