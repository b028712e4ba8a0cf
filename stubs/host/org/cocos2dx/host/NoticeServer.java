// Stand-in for the push (notice) server that LJShellService keeps a TCP connection to. It listens on 127.0.0.1 and
// speaks the service's framing: [4-byte length, low byte first (CommonFunc)][cmd UTF-8][0][data UTF-8][0].
// It checks User.Login against the token of the current login session and answers User.LoginAckS (0, or 10101 when
// another device holds the session), takes Ping and Push.NotificationAckC, and sends what the console asks for.
// writeShareFiles writes the files the native side leaves for the service (share/ShareSettings.json and the rest).
package org.cocos2dx.host;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class NoticeServer {
    private final ServerSocket mServer;
    private volatile Socket mClient;
    private volatile String mToken;
    private int mSession = 1;
    /** Every frame the server got, as "cmd data". */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    public NoticeServer(String token) throws IOException {
        mToken = token;
        mServer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = mServer.accept();
                        Socket old = mClient;
                        mClient = socket;
                        if (old != null) {
                            old.close();
                        }
                        Thread reader = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "notice-client");
                        reader.setDaemon(true);
                        reader.start();
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "notice-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public String getToken() {
        return mToken;
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] head = new byte[4];
            while (true) {
                in.readFully(head);
                int length = (head[0] & 0xFF) | (head[1] & 0xFF) << 8 | (head[2] & 0xFF) << 16 | (head[3] & 0xFF) << 24;
                if (length <= 0 || length > 131068) {
                    throw new IOException("bad frame length " + length);
                }
                byte[] body = new byte[length];
                in.readFully(body);
                int end = 0;
                while (end < length && body[end] != 0) {
                    end++;
                }
                String cmd = new String(body, 0, end, StandardCharsets.UTF_8);
                String data = end + 1 < length ? new String(body, end + 1, length - end - 2, StandardCharsets.UTF_8) : "";
                received.add(cmd + " " + data);
                System.out.println("notice server got " + cmd + " " + data);
                if (cmd.equals("User.Login")) {
                    String token = new JSONObject(data).optString("token");
                    send(socket, "User.LoginAckS", "{\"result\":" + (token.equals(mToken) ? 0 : 10101) + "}");
                }
            }
        } catch (Exception e) {
            received.add("closed ");
            System.out.println("notice server: client connection closed");
        }
    }

    private static synchronized void send(Socket socket, String cmd, String data) throws IOException {
        byte[] c = cmd.getBytes(StandardCharsets.UTF_8);
        byte[] d = data.getBytes(StandardCharsets.UTF_8);
        int length = c.length + 1 + d.length + 1;
        byte[] buf = new byte[4 + length];
        for (int i = 0; i < 4; i++) {
            buf[i] = (byte) (length >> (8 * i));
        }
        System.arraycopy(c, 0, buf, 4, c.length);
        System.arraycopy(d, 0, buf, 4 + c.length + 1, d.length);
        OutputStream out = socket.getOutputStream();
        out.write(buf);
        out.flush();
        System.out.println("notice server sent " + cmd + " " + data);
    }

    /** Sends a frame to the connected client (data must be a JSON object). */
    public String send(String cmd, String data) throws Exception {
        Socket client = mClient;
        if (client == null || client.isClosed()) {
            return "error: no client connected";
        }
        new JSONObject(data.isEmpty() ? "{}" : data);
        send(client, cmd, data.isEmpty() ? "{}" : data);
        return null;
    }

    /** Another device logs in with this account: a new session token, and this client's connection is dropped. */
    public void kick() throws IOException {
        mToken = mToken.replaceAll("#\\d+$", "") + "#" + (++mSession);
        Socket client = mClient;
        if (client != null) {
            client.close();
        }
        System.out.println("notice server: another device logged in, session " + mToken);
    }

    /** Waits for the next frame whose command is cmd, or returns null. */
    public String await(String cmd, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        String frame;
        while ((frame = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (frame.startsWith(cmd + " ")) {
                return frame;
            }
        }
        return null;
    }

    /**
     * The files the native side writes for the push service under <storage>/<doc root>/share: the login
     * (ShareSettings.json, pointing NoticeServer at this server), NickName.json, and the user's applist.json and
     * UserSettings.json.
     */
    public void writeShareFiles(File share, int uid, String token, int lastLoginTime) throws Exception {
        File user = new File(share, "user/" + uid);
        user.mkdirs();
        JSONObject login = new JSONObject().put("uid", uid).put("logintoken", token).put("lastlogintime", lastLoginTime);
        JSONObject setting = new JSONObject().put("NoticeServer", "127.0.0.1 : " + getPort()).put("SocketTimeout", 5)
                .put("HeartBeatSecond", 5);
        write(new File(share, "ShareSettings.json"), new JSONObject().put("new_device", 1).put("device_name", "console")
                .put("device_type", 4).put("version", 1).put("LoginUserInfo", login).put("setting", setting).toString());
        write(new File(share, "NickName.json"), "{\"N20001\":\"小明\",\"N20002\":\"小红\",\"N20003\":\"小刚\"}");
        write(new File(user, "applist.json"), "{\"app\":[{\"app_id\":3001,\"app_name\":\"作业\"}]}");
        write(new File(user, "UserSettings.json"), "{\"NewMsgVoice\":1,\"NewMsgVibrator\":1}");
    }

    private static void write(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
