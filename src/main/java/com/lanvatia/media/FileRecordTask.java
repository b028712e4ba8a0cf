/*
 * Plays an audio file into a recorder's listener as if it were captured live: skips a WAV header,
 * passes each buffer read along with a volume estimate, then marks the recorder stopped and
 * signals the end of the file.
 */
package com.lanvatia.media;

import java.io.RandomAccessFile;

/**
 * 文件录音线程：读取音频文件（PCM或WAV）交给录音回调，如同来自麦克风
 */
class FileRecordTask implements Runnable {
    private final FileRecorder recorder;

    FileRecordTask(FileRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        OnRecordListener listener = recorder.mOnRecordListener;
        try {
            recorder.input = new RandomAccessFile(recorder.mRecordFile, "r");
            byte[] head = new byte[4];
            // WAV文件跳过44字节文件头
            if (recorder.input.read(head) == 4 && "RIFF".equals(new String(head, "US-ASCII"))) {
                // A file starting with "RIFF" is taken as WAV with a fixed 44-byte header;
                // anything else, including a file shorter than 4 bytes, is read from byte 0 as raw
                // PCM.
                recorder.input.seek(44);
            } else {
                recorder.input.seek(0);
            }
            recorder.running = true;
            int len;
            while (recorder.running && (len = recorder.input.read(recorder.buffer)) > 0) {
                // Rounds each chunk down to whole 16-bit samples, so an odd last byte is not
                // passed on.
                len &= ~1;
                listener.callback(recorder.buffer, 0, len);
                double sum = 0;
                for (int i = 0; i + 1 < len; i += 2) {
                    short s = (short) ((recorder.buffer[i] & 0xff) | (recorder.buffer[i + 1] << 8));
                    sum += s * s;
                }
                // Volume is 10*log10 of the mean squared sample plus 1; silence gives 0, and a
                // full-scale chunk gives about 90.
                listener.onRealTimeVolume(10 * Math.log10(sum / Math.max(1, len / 2) + 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after normal end, a stop or an exception, so the latch and onRecordFileEnd are
        // always reached.
        recorder.running = false;
        if (recorder.isSynchronizedStop() && recorder.countDownLatch != null) {
            recorder.countDownLatch.countDown();
        }
        listener.onRecordFileEnd();
    }
}
