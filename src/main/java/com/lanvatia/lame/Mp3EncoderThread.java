/*
 * Encodes recorded PCM to MP3 on the writer thread inherited from RecordWriterThread. enqueue
 * copies each buffer and posts it, and write passes each chunk through LameProxy and appends the
 * encoded bytes to the file. finish, which runs after message 1, flushes the encoder and closes
 * the file, then closes LameProxy even if the write failed.
 */
package com.lanvatia.lame;

import com.lanvatia.media.RecordWriterThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * MP3编码线程：收到PCM数据经LAME编码写入文件，消息1结束并关闭文件
 */
public class Mp3EncoderThread extends RecordWriterThread<short[]> {
    private final FileOutputStream out;
    private final byte[] mp3Buffer;

    public Mp3EncoderThread(File file, int bufferSize) throws FileNotFoundException {
        this.out = new FileOutputStream(file);
        // The size is 7200 plus 1.25 times two bytes per buffered sample; for bufferSize 4096 that
        // is 7200 + 10240 = 17440 bytes.
        this.mp3Buffer = new byte[(int) (7200 + bufferSize * 2 * 1.25)];
    }

    // 录音缓冲是共用的，这里复制一份
    public void enqueue(short[] data, int len) {
        post(Arrays.copyOf(data, len));
    }

    @Override
    protected void write(short[] data) throws IOException {
        // Returns the count of encoded bytes; a zero or negative count writes nothing.
        int n = LameProxy.encode(data, data, data.length, mp3Buffer);
        if (n > 0) {
            out.write(mp3Buffer, 0, n);
        }
    }

    @Override
    protected void finish() {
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
}
