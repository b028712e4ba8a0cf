/*
 * Records 16 kHz PCM from the AudioRecord owned by AIRecorder on the thread that AIRecorder.start
 * creates, reading and writing that recorder's package fields directly. Each chunk read goes to
 * one writer thread (the MP3 encoder or the WAV writer, chosen by the AIConfig MP3 flag), to the
 * listener as bytes, and into a volume figure. The read loop ends when AIRecorder.stop clears
 * running; the task then counts down the stop latch, stops the recorder, tells the writer to
 * finish with message 1 and releases the recorder. If AIRecorder was already interrupted when the
 * task starts, it tears everything down and deletes the record file instead.
 */
package com.lanvatia.media;

import android.media.AudioRecord;
import android.os.Message;
import android.util.Log;

import com.lanvatia.AIConfig;
import com.lanvatia.cube.util.PcmConverter;
import com.lanvatia.cube.util.constant.ErrorCode;
import com.lanvatia.cube.util.logger.CubeLogger;

import java.io.File;

/**
 * Holds the caller's class, method and file names captured in AIRecorder.start, so each log line
 * here reads like a stack frame of that caller; only the line number is looked up fresh on this
 * thread.
 */
class AIRecordTask implements Runnable {
    private final AIRecorder recorder;
    private final String callerClass;
    private final String callerMethod;
    private final String callerFile;
    private final File recordFile;
    private final OnRecordListener listener;

    AIRecordTask(AIRecorder recorder, String callerClass, String callerMethod, String callerFile, File recordFile, OnRecordListener listener) {
        this.recorder = recorder;
        this.callerClass = callerClass;
        this.callerMethod = callerMethod;
        this.callerFile = callerFile;
        this.recordFile = recordFile;
        this.listener = listener;
    }

    @Override
    public void run() {

        {
            int lineNumber = Thread.currentThread().getStackTrace()[recorder.medStackIndex].getLineNumber();

            String log = callerClass + "." + callerMethod +
                    "(" + callerFile + ":" + lineNumber + ")" +
                    " record thread works.";
            CubeLogger.debug(null, log);
        }

        // isInterrupted is set by AIRecorder.stop, so a stop that lands before this task runs ends
        // here: the position listener is detached, the writer is told to finish (lameThread if one
        // was ever created, otherwise audioThread), the AudioRecord is released and the partly
        // written file is deleted.
        if (recorder.isInterrupted) {
            if (recorder.recorder != null) {
                recorder.recorder.setRecordPositionUpdateListener(null, null);
                Message.obtain(recorder.lameThread != null ? recorder.lameThread.getHandler() : recorder.audioThread.getHandler(), 1).sendToTarget();
                recorder.recorder.release();
                recorder.recorder = null;
            }

            if (AIConfig.getInstance().isAndroidDebug()) {
                Log.e("AIRecorder", "recorder run interrupt and delete recordfile");
            }

            {
                int lineNumber = Thread.currentThread().getStackTrace()[recorder.medStackIndex].getLineNumber();

                String log = callerClass + "." + callerMethod +
                        "(" + callerFile + ":" + lineNumber + ")" +
                        " record thread works, but interruptted, maybe an error arrived!";
                CubeLogger.warn(null, log);
            }

            recordFile.delete();
        } else {
            // A missing AudioRecord is reported as error 923010, and the task ends without
            // touching the writer threads.
            if (recorder.recorder == null) {
                listener.onError(923010, ErrorCode.getErrorMsg(923010, 2));
            } else {
                // 提高线程优先级
                android.os.Process.setThreadPriority(android.os.Process
                        .THREAD_PRIORITY_URGENT_AUDIO);
                try {
                    // running is raised before startRecording is tried; AIRecorder.start spins
                    // until running is true and the state is RECORDSTATE_RECORDING, and
                    // AIRecorder.stop clears it to end the read loop below.
                    recorder.running = true;
                    // 开始录音
                    long retry = 3;
                    {
                        // At most three startRecording attempts: retry goes 3, 2, 1, 0, and the
                        // loop breaks at zero even if the state is still not recording; an
                        // IllegalStateException from an attempt is logged and counts as one
                        // attempt.
                        while (recorder.recorder.getRecordingState() != AudioRecord
                                .RECORDSTATE_RECORDING) {
                            Log.d("sdk2_record", "recorder startRecording-" + retry + " before " +
                                    "start=" + recorder.recorder.getRecordingState());
                            try {
                                recorder.recorder.startRecording();
                                Log.d("sdk2_record", "recorder startRecording-" + retry + " end " +
                                        "start=" + recorder.recorder.getRecordingState());
                            } catch (IllegalStateException e) {
                                Log.e("sdk2_record", "recorder startRecording-" + retry + " start " +
                                        "excpt", e);
                                {
                                    int lineNumber = Thread.currentThread().getStackTrace()[recorder.medStackIndex].getLineNumber();

                                    String log = callerClass + "." + callerMethod +
                                            "(" + callerFile + ":" + lineNumber + ")" +
                                            " recorder starts failed, recorder's state illegal.";
                                    CubeLogger.error(e, log);
                                }
                            }
                            if (--retry == 0) {
                                Log.d("sdk2_record", "recorder startRecording start_record_count=0" +
                                        " " +
                                        "break");
                                break;
                            }
                        }
                    }
                    // Only a recorder that actually reached RECORDSTATE_RECORDING enters the read
                    // loop; otherwise the writer is told to finish and error 923011 is reported.
                    if (recorder.recorder.getRecordingState() == AudioRecord
                            .RECORDSTATE_RECORDING) {
                        {
                            int lineNumber = Thread.currentThread().getStackTrace()[recorder.medStackIndex].getLineNumber();

                            String log = callerClass + "." + callerMethod +
                                    "(" + callerFile + ":" + lineNumber + ")" +
                                    " recorder start.";
                            CubeLogger.warn(null, log);
                        }
                        // 音频流读取循环
                        Log.d("sdk2_record", "recorder running " + recorder.running);
                        int index = 0;
                        // Each pass blocks in read until samples arrive, so a false written to the
                        // volatile running flag by AIRecorder.stop is seen only after the current
                        // read returns.
                        while (recorder.running) {
                            ++index;
                            Log.d("sdk2_record", "recorder running ===" + index);
                            if (index % 500 == 0) {
                                if (AIConfig.getInstance().isAndroidDebug()) {
                                    Log.i("AIRecorder", "recorder reading pcm...");
                                }
                            }
                            // 获取一组数据
                            int readPtr = 0;
                            // read returns the number of shorts copied into the shared buffer, or
                            // a negative error code; zero or negative results skip all processing
                            // and the loop reads again.
                            readPtr = recorder.recorder.read(recorder.buffer, readPtr, recorder.buffer
                                    .length);
                            Log.d("sdk2_record", "recorder read " + readPtr);
                            if (readPtr > 0) {

                                // In MP3 mode the raw shorts go to the encoder thread, and in WAV
                                // mode the byte form goes to audioThread further down, so each
                                // chunk is queued to one of the two writers, chosen by the MP3
                                // flag.
                                if (AIConfig.getInstance().isAudioFormatMp3()) {
                                    // 提交需要处理的数据
                                    recorder.lameThread.enqueue(recorder.buffer, readPtr);
                                }

                                // Copying exactly readPtr samples makes the byte conversion and
                                // the volume sum see only this read's data, not leftovers from an
                                // earlier, longer read still in the shared buffer.
                                short[] temptRawData = new short[readPtr];
                                System.arraycopy(recorder.buffer, 0, temptRawData, 0, readPtr);
                                // 将数组转换字节
                                byte[] tempWriteDatas = PcmConverter.toBytes(temptRawData);

                                if (!AIConfig.getInstance().isAudioFormatMp3()) {
                                    // 提交需要处理的数据
                                    recorder.audioThread.enqueue(tempWriteDatas, tempWriteDatas.length);
                                }

                                listener.callback(tempWriteDatas, 0, tempWriteDatas
                                        .length);
                                int length = temptRawData.length;
                                // Volume is 10·log10 of the sum of squared samples: 800 samples of
                                // value 100 give a sum of 8,000,000 and about 69.0. Each square
                                // fits in an int, since 32768² is 1,073,741,824, and an all-zero
                                // chunk gives log10(0), which is negative infinity.
                                double sum = 0;
                                for (int i = 0; i < length; i++) {
                                    sum += temptRawData[i] * temptRawData[i];
                                }
                                double amplitude = Math.log10(sum) * 10;
                                listener.onRealTimeVolume(amplitude);
                            }
                        }
                        // Counting down after the loop lets a synchronized AIRecorder.stop finish
                        // its await; stop creates the latch before clearing running, and the latch
                        // exists only when synchronized stop is on.
                        if (recorder.isSynchronizedStop() && recorder.countDownLatch != null) {
                            recorder.countDownLatch.countDown();
                        }
                        // 仍处于录音状态则停止录音
                        if (recorder.recorder != null && recorder.recorder.getRecordingState() != AudioRecord
                                .RECORDSTATE_STOPPED) {
                            Log.d("AIRecorder", "recorder stopped");
                            recorder.recorder.stop();
                            {
                                int lineNumber = Thread.currentThread().getStackTrace()[recorder.medStackIndex].getLineNumber();

                                String log = callerClass + "." + callerMethod +
                                        "(" + callerFile + ":" + lineNumber + ")" +
                                        " recorder stopped.";
                                CubeLogger.warn(null, log);
                            }
                        }
                        // Detaching the position listener ends the periodic notifications to the
                        // writer's handler before the writer is told to finish.
                        if (recorder.recorder != null) {
                            recorder.recorder.setRecordPositionUpdateListener(null, null);
                        }

                        // Message what 1 tells the writer this mode uses to finish;
                        // AIRecorder.stop then joins that writer for at most 3 seconds.
                        if (AIConfig.getInstance().isAudioFormatMp3()) {
                            Message.obtain(recorder.lameThread.getHandler(), 1).sendToTarget();
                        } else {
                            Message.obtain(recorder.audioThread.getHandler(), 1).sendToTarget();
                        }

                    } else {
                        {
                            int lineNumber = Thread.currentThread().getStackTrace()[recorder.medStackIndex].getLineNumber();

                            String log = callerClass + "." + callerMethod +
                                    "(" + callerFile + ":" + lineNumber + ")" +
                                    " recorder's state illegal, record cannot continue.";
                            CubeLogger.warn(null, log);
                        }
                        // 没录上音：写文件线程也要结束，关闭文件
                        Message.obtain(AIConfig.getInstance().isAudioFormatMp3() ? recorder.lameThread.getHandler() : recorder.audioThread.getHandler(), 1).sendToTarget();
                        listener.onError(923011, ErrorCode.getErrorMsg(923011, 2));
                    }
                } catch (IllegalStateException e2) {
                    Log.e("AIRecorder", "error", e2);
                    {
                        int lineNumber = Thread.currentThread().getStackTrace()[recorder.medStackIndex].getLineNumber();

                        String log = callerClass + "." + callerMethod +
                                "(" + callerFile + ":" + lineNumber + ")" +
                                " recorder stop failed, recorder state illegal.";
                        CubeLogger.warn(null, log);
                    }
                    e2.printStackTrace();
                } finally {
                    Log.d("AIRecorder", "recorder release");

                    {
                        int lineNumber = Thread.currentThread().getStackTrace()[recorder.medStackIndex].getLineNumber();

                        String log = callerClass + "." + callerMethod +
                                "(" + callerFile + ":" + lineNumber + ")" +
                                " recorder release.";
                        CubeLogger.warn(null, log);
                    }
                    // On every exit from the try, the finally releases and nulls the shared
                    // AudioRecord. AIRecorder.start's wait loop then ends once it sees null, and
                    // the next start builds a new recorder through initRecorder.
                    if (recorder.recorder != null) {
                        recorder.recorder.release();
                        recorder.recorder = null;
                    }
                }
            }
        }
    }
}
