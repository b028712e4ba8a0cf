/*
 * Writes recorded PCM bytes to a WAV file on the writer thread. The constructor truncates the file
 * and reserves a 44-byte zeroed header, and write appends each queued chunk after it. finish,
 * which runs after message 1, seeks back and fills in the RIFF, fmt and data header from the final
 * file length before closing the file.
 */
package com.lanvatia.media;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * WAV写文件线程：收到PCM数据写入文件，消息1结束并写入文件头
 */
public class WavRecordWriter extends RecordWriterThread<byte[]> {
    private final RandomAccessFile out;
    private final int channels;
    private final int bits;
    private final int rate;

    public WavRecordWriter(File file, int channels, int bits, int rate) throws FileNotFoundException {
        this.out = new RandomAccessFile(file, "rw");
        this.channels = channels;
        this.bits = bits;
        this.rate = rate;
        try {
            out.setLength(0);
            // The placeholder header keeps the audio data starting at offset 44, which finish
            // relies on to compute the data length.
            out.write(new byte[44]);
        } catch (IOException e) {
            // Wraps the setup failure in the exception type the constructor declares.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    public void enqueue(byte[] data, int len) {
        post(Arrays.copyOf(data, len));
    }

    @Override
    protected void write(byte[] data) throws IOException {
        out.write(data);
    }

    @Override
    protected void finish() {
        try {
            int dataLen = (int) out.length() - 44;
            // For example, 16000 Hz mono at 16 bits gives 16000*1*16/8 = 32000 bytes per second.
            int byteRate = rate * channels * bits / 8;
            out.seek(0);
            out.writeBytes("RIFF");
            // RandomAccessFile writes big-endian, so each field is byte-reversed into the
            // little-endian order WAV uses; the RIFF size is the file length minus the 8-byte RIFF
            // preamble, which equals 36 plus the data length.
            out.writeInt(Integer.reverseBytes(36 + dataLen));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Audio format 1 means uncompressed PCM.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) channels));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(byteRate));
            // Block align is the number of bytes per sample frame; for example, 2 channels at 16
            // bits gives 4.
            out.writeShort(Short.reverseBytes((short) (channels * bits / 8)));
            out.writeShort(Short.reverseBytes((short) bits));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataLen));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
