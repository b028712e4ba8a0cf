/*
 * Runs one HTTPS upload on its own thread. start launches work, which connects, sends audio from a
 * blocking VoiceStream, then stores response fields in a concurrent map. Meanwhile the caller
 * polls isConnected, feeds frames with sendVoice and calls stop to end the stream. A connection
 * failure is rethrown by isConnected. A send or read failure instead becomes an exception entry in
 * getResult, and in that case the response fields are not stored.
 */
package com.altemex.edu.oraleval.sdk.sep15.threads;

import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.handlers.OnlineHTTP;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.SDKErrorException;
import com.altemex.edu.oraleval.sdk.sep15.utils.http.HttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTPS备份的工作线程：连接、边说边上传声音、结束后读取应答
 * 结果放在 getResult()：exception(SDKError)、code(Integer)、result、error、url
 */
public class Http {
    static final String TAG = "Http";

    private final String _host;
    /**
     * A concurrent map, because work fills it on the background thread while callers read it.
     * ConcurrentHashMap rejects null values, which is why the put helper skips nulls.
     */
    private final Map<String, Object> _result = new ConcurrentHashMap<String, Object>();
    private final VoiceStream _voice = new VoiceStream();
    /**
     * Both flags are volatile so the polling thread sees what the worker thread writes.
     */
    private volatile boolean _connected = false;
    private volatile IOException _connectError;
    private HttpConnection _con;
    private Thread _thread;

    public Http(String host) {
        _host = host;
    }

    public void start(final HttpConnection con) {
        _con = con;
        _thread = new Thread(new Runnable() {
            @Override
            public void run() {
                work(con);
            }
        }, "OralEval-Http");
        _thread.start();
    }

    private void work(HttpConnection con) {
        try {
            // The stream is attached before connecting, so frames added by sendVoice before the
            // connection is up wait in its queue.
            con.setVoice(_voice);
            con.connect(_host);
            con.connect();
        } catch (Throwable e) {
            // Any failure, including a runtime error, is stored as an IOException so isConnected
            // can rethrow one checked type; _connected stays false.
            _connectError = e instanceof IOException ? (IOException) e : new IOException(e);
            return;
        }
        _connected = true;
        try {
            con.send();
            con.flush();
        } catch (Exception e) {
            // A failed upload records an error and skips reading the response.
            _result.put("exception", new SDKError(SDKError.Category.Network, OnlineHTTP.SEND_FAIL, e));
            return;
        }
        try {
            HashMap<Integer, Object> response = con.getResponse();
            // Only non-null fields are stored, so a missing key means the response did not carry
            // that field.
            put("url", response.get(HttpConnection.PLAY_URL));
            put("result", response.get(HttpConnection.EVAL_RESULT));
            put("error", response.get(HttpConnection.ERROR));
            put("code", response.get(HttpConnection.CODE));
        } catch (Exception e) {
            _result.put("exception", new SDKError(SDKError.Category.Network, OnlineHTTP.READ_FAIL, e));
        }
    }

    private void put(String key, Object value) {
        if (value != null) {
            _result.put(key, value);
        }
    }

    /**
     * Returns false while connecting and true once connected. If connecting failed, it throws the
     * stored error on this call and on every later call.
     */
    public boolean isConnected() throws IOException {
        if (_connectError != null) {
            throw _connectError;
        }
        return _connected;
    }

    public void sendVoice(List<byte[]> opus) {
        _voice.add(opus);
    }

    // 声音发完，请求结束后等待应答
    public void stop() throws SDKErrorException {
        // Ending the stream makes read return -1 once every queued frame has been consumed, so a
        // reader of the stream can finish.
        _voice.end();
    }

    /**
     * Ends the stream first, so a reader blocked in read wakes up, then closes the connection. A
     * failure to close is only logged.
     */
    public void quit() {
        _voice.end();
        if (_con != null) {
            try {
                _con.close();
            } catch (Exception e) {
                LogBuffer.ONE.w(TAG, "close " + e);
            }
        }
    }

    public Map<String, Object> getResult() {
        return _result;
    }

    // 声音流：没有数据时等待，结束后返回-1
    static class VoiceStream extends InputStream {
        /**
         * Packets are queued whole and handed out in order. A single read copies from at most one
         * packet, so a request for 10 bytes against a 4-byte packet returns 4.
         */
        private final LinkedList<byte[]> _packs = new LinkedList<byte[]>();
        private byte[] _cur;
        private int _pos;
        private boolean _ended;

        synchronized void add(List<byte[]> packs) {
            _packs.addAll(packs);
            notifyAll();
        }

        synchronized void end() {
            _ended = true;
            notifyAll();
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            // Masks to 0–255 so the data byte 0xFF is not mistaken for the -1 end-of-stream value.
            return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
        }

        @Override
        public synchronized int read(byte[] dst, int off, int len) throws IOException {
            // Loops because wait can return without new data. End of stream is reported only after
            // every queued packet is drained.
            while (_cur == null || _pos >= _cur.length) {
                if (!_packs.isEmpty()) {
                    _cur = _packs.removeFirst();
                    _pos = 0;
                } else if (_ended) {
                    return -1;
                } else {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt becomes an IOException, which ends the current read with an
                        // error.
                        throw new IOException(e);
                    }
                }
            }
            int n = Math.min(len, _cur.length - _pos);
            System.arraycopy(_cur, _pos, dst, off, n);
            _pos += n;
            return n;
        }
    }
}
