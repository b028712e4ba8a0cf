/*
 * Sends one spoken answer to the online evaluation service over HTTPS and collects its reply.
 * newInstance stores the settings, and setVoice wraps the voice stream in an HttpBody.
 * connect(region) builds the URL and headers, and connect() opens the link. Then send streams the
 * whole body, flush ends it, and getResponse reads the status, the session header and the JSON or
 * error text. tick writes through the output that only send opens. close ignores errors from each
 * part, so it can follow any step.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils.http;

import android.text.TextUtils;
import android.util.Log;

import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class HttpConnection {

    /**
     * connect(region) replaces _HOST_TBR_ with the region, which becomes the host of the URL.
     */
    static final String _URL_ = "https://_HOST_TBR_/eval/opus";

    /**
     * Keys of the map that getResponse returns.
     */
    public static final Integer PLAY_URL = 1;
    public static final Integer EVAL_RESULT = 2;
    public static final Integer ERROR = 3;
    public static final Integer CODE = 4;

    private HttpBody _body;
    private HttpsURLConnection _conn;
    private OutputStream _out;

    private String _text;
    private String _mode;
    private String _bound;
    private int _conTimeout;
    private int _readTimeout;
    private String _deviceid;
    private String _appkey;
    private String _sessionId;
    private String _proxy;
    private OralEvalEnum oralEvalMode = OralEvalEnum.OnlineUS;

    public static HttpConnection newInstance(int conTimeout,
                                             int readTimeout,
                                             String deviceId,
                                             String appkey,
                                             String text,
                                             String mode,
                                             String sessionId,
                                             String proxy,
                                             OralEvalEnum oralEvalMode)
            throws IOException {
        HttpConnection the = new HttpConnection();
        // The session id without its hyphens also serves as the multipart boundary.
        the._bound = sessionId.replaceAll("-", "");
        the._text = text;
        the._mode = mode;
        the._conTimeout = conTimeout;
        the._readTimeout = readTimeout;
        the._deviceid = deviceId;
        the._appkey = appkey;
        the._sessionId = sessionId;
        the._proxy = proxy;
        the.oralEvalMode = oralEvalMode;
        return the;
    }

    /**
     * Must run before send or tick, which both read from the body; the voice stream is closed when
     * the body reaches it end, or on close.
     */
    public void setVoice(InputStream in) {
        _body = new HttpBody(_bound, _text, _mode, in);
    }

    public void connect(String region) throws IOException {

        URL u;
        // _proxy, when set, is an HTTP proxy as "host[:port]"
        if (_proxy != null && !_proxy.trim().equals("")) {
            // Example: "proxyhost:8080" gives port 8080 and "proxyhost" gives port 80. Any other
            // number of colons uses only the text before the first colon, with port 80. A
            // non-numeric port throws NumberFormatException.
            String[] split = _proxy.split(":");
            Proxy proxy = null;
            if (split.length == 2) {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(split[0],
                        Integer.parseInt(split[1])));
            } else {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(split[0],
                        80));
            }
            u =
                    new URL(
                            _URL_.replace("_HOST_TBR_", region));
            _conn = (HttpsURLConnection) u.openConnection(proxy);
        } else {
            u =
                    new URL(
                            _URL_.replace("_HOST_TBR_", region));
            _conn = (HttpsURLConnection) u.openConnection();
        }
        // Only OnlineCH mode sends the X-EngineType header; other modes send none.
        if (oralEvalMode == OralEvalEnum.OnlineCH) {
            _conn.setRequestProperty("X-EngineType", "oral.zh_CH");
        }

        _conn.setConnectTimeout(_conTimeout);
        _conn.setReadTimeout(_readTimeout);
        _conn.setDoOutput(true);
        // Chunked streaming lets the body go out without a Content-Length, which is unknown until
        // the voice stream ends.
        _conn.setChunkedStreamingMode(1);
        _conn.setRequestProperty("Connection", "close");
        _conn.setRequestProperty("X-Attr", region);
        _conn.setRequestProperty("session-id", _sessionId);
        _conn.setRequestProperty("device-id", _deviceid);
        _conn.setRequestProperty("appkey", _appkey);

        // Uses the same _bound that HttpBody writes, so the server can split the parts.
        _conn.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + this._bound);

    }

    public HttpBody getBody() {
        return _body;
    }

    public int tick(int bufLen) throws IOException {
        byte[] buf = new byte[bufLen];
        return tick(buf);
    }

    /**
     * Copies one body read to the output and returns its count: 0 when nothing fit, or -1 at the
     * end of the body. _out is set only by send.
     */
    public int tick(byte[] buf) throws IOException {

        int read = _body.read(buf);
        if (read > 0) {

            _out.write(buf, 0, read);
        }
        return read;
    }

    public HashMap<Integer, Object> getResponse() throws IOException {
        HashMap<Integer, Object> response = new HashMap<Integer, Object>(4);

        // getResponseCode sends any pending request and waits for the status; the second call
        // below reuses the cached code.
        response.put(CODE, _conn.getResponseCode());

        if (200 == _conn.getResponseCode()) {
            // On 200, the session-id reply header, if not empty, is returned under PLAY_URL.
            String header = _conn.getHeaderField("session-id");
            if (!TextUtils.isEmpty(header)) {
                response.put(PLAY_URL, header);
            }
        }

        InputStream stream = null;
        try {
            // For error statuses getInputStream throws, so the catch falls back to the error
            // stream that holds the server's message.
            stream = _conn.getInputStream();
            if (stream == null) {
                stream = _conn.getErrorStream();
                if (stream == null)
                    return response;
            }
        } catch (Exception ex) {
            Log.d("getResponse", String.valueOf(ex.getMessage()));
            try {
                stream = _conn.getErrorStream();
            } catch (Exception ex2) {
                Log.d("getResponse", String.valueOf(ex2.getMessage()));
                return response;
            }
            if (stream == null)
                return response;
        }

        ByteArrayOutputStream total = new ByteArrayOutputStream(2048);
        int rd = 0;
        byte[] buf = new byte[1024];
        // Collects the whole reply until a read returns 0 or less.
        do {
            rd = stream.read(buf);
            if (rd > 0) {
                total.write(buf, 0, rd);
            }
        } while (rd > 0);

        // Decoded with the platform default charset. A body starting with "{" is taken as the JSON
        // result; anything else, even an empty body, goes under ERROR.
        String jsdata = new String(total.toByteArray());
        if (!jsdata.startsWith("{")) {
            response.put(ERROR, jsdata);
        } else {
            response.put(EVAL_RESULT, jsdata);
        }
        try {
            stream.close();
        } catch (Exception ex) {
        }
        return response;
    }

    /**
     * Each release has its own catch, so a failure in one still lets the rest run. After the
     * fields are nulled, setVoice and connect(region) must run again before reuse.
     */
    public void close() throws IOException {
        try {
            _out.close();
        } catch (Exception ex) {
        }
        try {
            _body.close();
        } catch (Exception ex) {
        }
        try {
            _conn.disconnect();
        } catch (Exception ex) {
        }

        _out = null;
        _body = null;
        _conn = null;
    }

    /**
     * Opens the connection that connect(region) configured, so connect(region) must run first.
     */
    public void connect() throws Exception {

        _conn.connect();

    }

    /**
     * Opens the request output and copies the body in 1024-byte reads until a read returns 0 or
     * less. That covers the prefix, the voice and the closing boundary.
     */
    public void send() throws Exception {
        _out = _conn.getOutputStream();
        int read = 0;
        do {
            byte[] buf = new byte[1024];
            read = _body.read(buf);
            if (read > 0) {
                _out.write(buf, 0, read);
            }
        } while (read > 0);

    }

    /**
     * Closing the output ends the chunked request body so getResponse can read the reply; the
     * later close() call on _out is then ignored if it fails.
     */
    public void flush() throws Exception {
        _out.close();
    }
}
