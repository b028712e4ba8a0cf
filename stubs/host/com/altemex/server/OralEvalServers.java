// Stand-in for the altemex oral-evaluation servers (not reachable here), on 127.0.0.1: the private protocol over TCP
// (framing of the SDK's own privprotocol classes: start, voice packets, stop) on a port and its backup port, and the
// HTTPS backup (POST /eval/opus, multipart text/mode/voice) with a certificate made by this run (keytool) that the
// client trusts. Both decode the Opus voice they receive and answer the score threads.Offline.score computes from
// the text and that voice; a text with a word of no vowel (one the stand-in can't say) gets the unknown-word error.
package com.altemex.server;

import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.altemex.edu.oraleval.sdk.sep15.privprotocol.Attribute;
import com.altemex.edu.oraleval.sdk.sep15.privprotocol.Request;
import com.altemex.edu.oraleval.sdk.sep15.privprotocol.Response;
import com.altemex.edu.oraleval.sdk.sep15.threads.Offline;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.github.jaredmdobson.concentus.OpusDecoder;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class OralEvalServers {
    public static final int UNKNOWN_WORD = 0xE006;
    static final char[] PASS = "stand-in".toCharArray();

    private static ServerSocket sPriv, sPrivBackup;
    private static HttpsServer sHttps;
    public static int privPort, privBackupPort, httpsPort;
    /** A busy server: while set, a private-protocol session reads nothing more after answering the start, and the
     *  ports started meanwhile have a small receive window, so that the client's send buffer soon fills. */
    public static volatile boolean hold;

    /** Starts both servers on 127.0.0.1 and points the SDK there. */
    public static synchronized void start() throws Exception {
        if (sHttps != null) {
            return;
        }
        startPriv();
        startHttps();
    }

    /** (Re)starts the private-protocol server on two new ports and points the SDK there. */
    public static synchronized void startPriv() throws Exception {
        sPriv = listen();
        sPrivBackup = listen();
        privPort = sPriv.getLocalPort();
        privBackupPort = sPrivBackup.getLocalPort();
        OralEvalSDKFactory.setServer("127.0.0.1", privPort, privBackupPort, "127.0.0.1:" + httpsPort);
    }

    /** Closes the private-protocol ports (both), so connecting to them fails. */
    public static synchronized void stopPriv() throws Exception {
        sPriv.close();
        sPrivBackup.close();
    }

    /** (Re)starts the HTTPS backup on a new port and points the SDK there. */
    public static synchronized void startHttps() throws Exception {
        KeyStore ks = certificate();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASS);
        SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
        server.init(kmf.getKeyManagers(), null, null);
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("stand-in", ks.getCertificate("stand-in"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trust);
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

        sHttps = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8);
        sHttps.setHttpsConfigurator(new HttpsConfigurator(server));
        sHttps.createContext("/eval/opus", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                evalHttp(ex);
            }
        });
        sHttps.start();
        httpsPort = sHttps.getAddress().getPort();
        OralEvalSDKFactory.setServer("127.0.0.1", privPort, privBackupPort, "127.0.0.1:" + httpsPort);
    }

    public static synchronized void stopHttps() {
        sHttps.stop(0);
    }

    /** A key pair and self-signed certificate for 127.0.0.1, made by the JDK's keytool for this run. */
    private static KeyStore certificate() throws Exception {
        File file = new File("target/altemex-stand-in.p12");
        file.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", new String(PASS), "-keypass", new String(PASS))
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(file);
        try {
            ks.load(in, PASS);
        } finally {
            in.close();
        }
        return ks;
    }

    private static ServerSocket listen() throws Exception {
        final ServerSocket ss = new ServerSocket();
        if (hold) {
            ss.setReceiveBufferSize(1024);
        }
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        final Socket s = ss.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                session(s);
                            }
                        }, "altemex-priv-session").start();
                    } catch (Exception e) {
                        // closed
                    }
                }
            }
        }, "altemex-priv-server");
        t.setDaemon(true);
        t.start();
        return ss;
    }

    /** One evaluation over the private protocol: START, VOICE..., STOP. */
    static void session(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String text = null;
            List<byte[]> frames = new ArrayList<byte[]>();
            while (true) {
                int cmd = in.readInt();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                if (cmd == Request.START) {
                    String appKey = null;
                    for (Attribute a : Attribute.readAll(ByteBuffer.wrap(body))) {
                        if (a.Code == 24) {
                            text = displayText(a.Value);
                        } else if (a.Code == 13) {
                            appKey = a.Value;
                        }
                    }
                    if (appKey == null || appKey.isEmpty()) {
                        answer(out, 0xE001, null, null);
                        break;
                    }
                    if (unknownWord(text)) {
                        answer(out, UNKNOWN_WORD, null, null);
                        break;
                    }
                    answer(out, 0, null, "http://127.0.0.1:" + s.getLocalPort() + "/mp3/" + UUID.randomUUID() + ".mp3");
                    while (hold) {
                        Thread.sleep(50);
                    }
                } else if (cmd == Request.VOICE) {
                    ByteBuffer bb = ByteBuffer.wrap(body);
                    bb.get();
                    int len = bb.getInt();
                    frames(body, Attribute.HEAD_LEN, Attribute.HEAD_LEN + len, frames);
                } else if (cmd == Request.STOP || cmd == Request.STOP_ASYNC) {
                    answer(out, 0, Offline.score(text, decode(frames)), null);
                    break;
                }
            }
            out.flush();
        } catch (Exception e) {
            System.out.println("altemex stand-in server: " + e);
        } finally {
            try {
                s.close();
            } catch (Exception e) {
                // closed
            }
        }
    }

    private static void answer(OutputStream out, int code, String value, String mp3) throws Exception {
        List<Attribute> attrs = new ArrayList<Attribute>();
        if (value != null) {
            attrs.add(new Attribute(Response.ATTR_VALUE, value));
        }
        if (mp3 != null) {
            attrs.add(new Attribute(Response.ATTR_MP3_URL, mp3));
        }
        attrs.add(new Attribute(Attribute.END, null));
        int len = 0;
        for (Attribute a : attrs) {
            len += a.length();
        }
        ByteBuffer bb = ByteBuffer.allocate(8 + len);
        bb.putInt(code);
        bb.putInt(len);
        for (Attribute a : attrs) {
            a.put(bb);
        }
        out.write(bb.array());
        out.flush();
    }

    /** HTTPS backup: the multipart body's text and voice, answered with the score (501 for an unknown word). */
    static void evalHttp(HttpExchange ex) {
        try {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = ex.getRequestBody().readAllBytes();
            byte[] delim = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes("UTF-8");
            String text = null;
            List<byte[]> frames = new ArrayList<byte[]>();
            int at = indexOf(body, delim, 0);
            while (at >= 0) {
                int next = indexOf(body, delim, at + delim.length);
                int headEnd = indexOf(body, "\r\n\r\n".getBytes("UTF-8"), at);
                if (next < 0 || headEnd < 0 || headEnd > next) {
                    break;
                }
                String head = new String(body, at, headEnd - at, "UTF-8");
                if (head.contains("name=\"text\"")) {
                    text = displayText(new String(body, headEnd + 4, next - headEnd - 4, "UTF-8"));
                } else if (head.contains("name=\"voice\"")) {
                    frames(body, headEnd + 4, next, frames);
                }
                at = next;
            }
            byte[] reply;
            if (text == null || unknownWord(text)) {
                reply = "unknown word".getBytes("UTF-8");
                ex.sendResponseHeaders(501, reply.length);
            } else {
                reply = Offline.score(text, decode(frames)).getBytes("UTF-8");
                ex.getResponseHeaders().set("session-id", "https://127.0.0.1:" + httpsPort + "/mp3/"
                        + ex.getRequestHeaders().getFirst("session-id") + ".mp3");
                ex.sendResponseHeaders(200, reply.length);
            }
            ex.getResponseBody().write(reply);
        } catch (Exception e) {
            System.out.println("altemex stand-in https: " + e);
        } finally {
            ex.close();
        }
    }

    // [len 2B little-endian][opus] frames between from and to
    private static void frames(byte[] b, int from, int to, List<byte[]> frames) {
        int i = from;
        while (i + 2 <= to) {
            int len = (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8);
            if (i + 2 + len > to) {
                break;
            }
            byte[] f = new byte[len];
            System.arraycopy(b, i + 2, f, 0, len);
            frames.add(f);
            i += 2 + len;
        }
    }

    private static List<byte[]> decode(List<byte[]> frames) throws Exception {
        OpusDecoder dec = new OpusDecoder(16000, 1);
        List<byte[]> pcm = new ArrayList<byte[]>();
        short[] buf = new short[960];
        for (byte[] f : frames) {
            int n = dec.decode(f, 0, f.length, buf, 0, buf.length, false);
            ByteArrayOutputStream o = new ByteArrayOutputStream(n * 2);
            for (int i = 0; i < n; i++) {
                o.write(buf[i] & 0xff);
                o.write((buf[i] >> 8) & 0xff);
            }
            pcm.add(o.toByteArray());
        }
        return pcm;
    }

    // the text, or its DisplayText when it is JSON (Chinese mode)
    private static String displayText(String text) {
        try {
            return text.trim().startsWith("{") ? new JSONObject(text).optString("DisplayText", "") : text;
        } catch (Exception e) {
            return text;
        }
    }

    // a Latin word without a vowel is one the stand-in can't say
    static boolean unknownWord(String text) {
        for (String w : text.split("[^A-Za-z\\u00c0-\\u024f']+")) {
            if (!w.isEmpty() && !w.toLowerCase().matches(".*[aeiouy].*")) {
                return true;
            }
        }
        return false;
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i + what.length <= b.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
