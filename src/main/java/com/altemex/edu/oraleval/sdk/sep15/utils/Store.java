/*
 * Holds the audio captured for one evaluation in two forms: raw PCM packs as the recorder delivers
 * them, and Opus packs encoded from that PCM, each with a two-byte length prefix. Each constructor
 * call publishes the new Store through the static THIS, so the Store built last is the one other
 * code reaches. Readers fetch packs by index and name themselves with a Consumer value. The
 * offline consumer takes PCM packs over, and OpusStream reads the Opus packs as one byte stream.
 * clear() releases the encoder and drops both stores, leaving pcm and opus null.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import cn.yunzhisheng.oraleval.sdk.OpusEncoder;

import com.altemex.edu.oraleval.sdk.sep15.handlers.VoiceSource;
import com.altemex.edu.oraleval.sdk.sep15.intf.ISDK;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public class Store {
    final static String TAG = "Store";

    /**
     * Names who reads a pack; only offline changes anything, by clearing the PCM slot it reads.
     */
    public static enum Consumer {
        onlinePriv,
        onlineHttp,
        offline
    }

    /**
     * Set by every constructor call, so it points to the Store created last.
     */
    static public Store THIS;

    public PCMStore pcm;
    public OpusStore opus;

    public Store() {
        THIS = this;
        pcm = new PCMStore();
        opus = new OpusStore();
    }

    /**
     * Call once per Store; afterwards pcm and opus are null, so neither store nor clear itself can
     * be used again.
     */
    public void clear() {
        opus.encoder.destory();
        opus.encoder = null;
        pcm._pcms = null;
        opus._opus = null;
        pcm = null;
        opus = null;
    }

    public static class PCMStore {

        //一次吐出的PCM数据
        LinkedList<byte[]> _pcms;

        public PCMStore() {
            _pcms = new LinkedList<byte[]>();
        }

        public void append(byte[] pcms) {
            LogBuffer.ONE.i(TAG, "store " + pcms.length + "pcm");
            _pcms.add(pcms);
        }

        /**
         * Counts every pack as VoiceSource.PCM_PACK_LEN bytes rather than summing real array
         * lengths. Example: 3 packs give 3 * PCM_PACK_LEN.
         */
        public int byteCount() {
            return _pcms.size() * VoiceSource.PCM_PACK_LEN;
        }

        public int packCount() {
            return _pcms.size();
        }

        /**
         * The offline consumer takes the pack over, so its slot is cleared.
         *
         * @param idx  -pack index
         * @param comm - consumer
         */
        public byte[] get(int idx, Consumer comm) {
            byte[] pack = _pcms.get(idx);
            if (comm.equals(Consumer.offline)) {
                // Any later get of this index, by any consumer, returns null.
                _pcms.set(idx, null);
            }
            return pack;
        }

        /**
         * Replaces the pack with an empty array instead of removing it, so later packs keep their
         * indices and packCount does not change.
         */
        public void free(int idx) {
            _pcms.set(idx, new byte[0]);
        }
    }

    public static class OpusStore {

        /**
         * Each entry is one encoded frame together with its two-byte length header.
         */
        public LinkedList<byte[]> _opus;

        OpusEncoder encoder;
        /**
         * Running sum of all stored Opus bytes, headers included, so byteCount need not walk the
         * list.
         */
        int totalByteCount = 0;

        public OpusStore() {
            _opus = new LinkedList<byte[]>();
            encoder = new OpusEncoder();
        }

        /**
         * Splits the PCM into 640-byte chunks and encodes each into a 1024-byte scratch buffer. It
         * prefixes the encoded length, stores the pack and hands it to the SDK callback at once.
         * Example: 1280 PCM bytes make two chunks; an encoder result of 40 bytes gives a 42-byte
         * pack.
         */
        public void encodeAppend(byte[] pcms, ISDK sdk) {
            int bufLen = 1024;
            int len = 640;
            int total = 0;
            byte[] buffer = new byte[bufLen];
            byte[] readBuf = new byte[len];
            int i = 0;
            while (i < pcms.length) {
                int pos = 0;
                System.arraycopy(pcms, i, readBuf, pos, len);
                // encode returns how many bytes it wrote into buffer, and that count becomes the
                // pack's payload length.
                int bytes = encoder.encode(readBuf, buffer);
                // each pack is prefixed with its encoded length, little-endian, 2 bytes
                byte[] opus = new byte[bytes + 2];
                if (opus.length > 0) {
                    // Example: 300 encoded bytes are 0x012C, so opus[0] = 0x2C and opus[1] = 0x01.
                    opus[0] = (byte) (bytes & 0xff);
                }
                if (opus.length > 1) {
                    opus[1] = (byte) ((bytes & 0xff00) >> 8);
                }
                System.arraycopy(buffer, 0, opus, 2, bytes);
                total += opus.length;
                _opus.add(opus);
                // Each pack reaches the callback as soon as it is encoded, before the next chunk
                // is read.
                sdk.cb().onOpusData(sdk, opus, 0, opus.length);
                totalByteCount += opus.length;
                i += len;
            }

            LogBuffer.ONE.i(TAG, "store " + total + " opus");
        }

        public int byteCount() {
            return totalByteCount;
        }

        public int packCount() {
            return _opus.size();
        }

        /**
         * The consumer is ignored here; Opus packs are never cleared on read.
         */
        public byte[] get(int idx, Consumer comm) {
            return _opus.get(idx);
        }

        /**
         * Reads the Opus packs from _idx onward as a byte stream. Each stream keeps its own
         * cursor, so several streams can read the same packs.
         */
        class OpusStream extends InputStream {

            private Consumer _consumer;
            int _idx = 0;

            public OpusStream(Consumer com) {
                _consumer = com;
            }

            @Override
            public int available() throws IOException {
                int count = 0;
                // Sums the bytes of all whole packs not yet read, including packs appended after
                // the stream was created.
                for (int i = _idx; i < OpusStore.this.packCount(); i++) {
                    count += OpusStore.this.get(i, _consumer).length;
                }
                return count;
            }

            @Override
            public void close() throws IOException {
                //nothing
            }

            @Override
            public int read() throws IOException {
                byte[] buff = new byte[1];
                int ret = read(buff);
                // When no whole pack fits in the one-byte buffer, read(buff) returns 0, and that 0
                // is passed back unchanged.
                if (ret > 0) {
                    return buff[0] & 0xff;
                } else {
                    return ret;
                }
            }

            @Override
            public int read(byte[] dst, int off, int len) {

                int toRead = len;
                int d_off = off;
                int rd = 0;
                // only whole packs are copied
                while (_idx < OpusStore.this.packCount()) {
                    byte[] pack = OpusStore.this.get(_idx, _consumer);
                    // A pack larger than the room left waits for the next call, so a buffer
                    // smaller than the next pack gets 0 bytes. Example: len 100 with packs of 42
                    // and 60 copies only the first and returns 42.
                    if (toRead < pack.length) {
                        break;
                    }
                    int p_len = pack.length;

                    System.arraycopy(pack, 0, dst, d_off, p_len);

                    d_off += p_len;
                    toRead -= p_len;
                    rd += p_len;
                    _idx += 1;
                }
                return rd;
            }
        }
    }
}
