// Stand-in for the pen maker's firmware update server (the SDK's Updater; address 203.0.113.10:83 in the code), on
// 127.0.0.1: /Main/Down and /Main/TestDown answer whether a newer firmware exists for the pen type and version asked,
// /firmware/<name>.zip serves the firmware zip made by the run (one entry per package, one hex command a line),
// /Main/UpLog keeps the update logs. The console's "ota ..." commands drive the SDK's checkVersion and updata.
package org.cocos2dx.host;

import com.minobex.blepenlib.BlePenStreamManager;
import com.minobex.blepenlib.callback.BleCheckVersionCallback;
import com.minobex.blepenlib.callback.BleUpdateCallback;
import com.minobex.blepenlib.update.Updater;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PenUpdateServer {
    public static PenUpdateServer sServer;

    /** Update logs received ("version serial"), and the firmware commands of the last zip made, in order. */
    public final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> commands = new ArrayList<String>();
    private final Map<String, String[]> mFirmware = new HashMap<String, String[]>();   // pentype -> version, zip name
    private final Map<String, byte[]> mZips = new HashMap<String, byte[]>();
    private final HttpServer mHttp;
    private String mLastUrl;

    private PenUpdateServer() throws Exception {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mHttp.createContext("/", this::handle);
        mHttp.start();
    }

    /** Starts the server and points the SDK's update server setting at it. */
    public static PenUpdateServer start() throws Exception {
        if (sServer != null) {
            sServer.mHttp.stop(0);
        }
        sServer = new PenUpdateServer();
        Updater.setServer(sServer.url());
        return sServer;
    }

    public String url() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort();
    }

    /** Makes and serves a firmware zip for the pen type: one entry per package, each a list of hex commands. */
    public synchronized String setFirmware(String pentype, String version, List<List<String>> packages) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        commands.clear();
        for (int i = 0; i < packages.size(); i++) {
            zip.putNextEntry(new ZipEntry("package" + i + ".txt"));
            zip.write((String.join("\n", packages.get(i)) + "\n").getBytes("UTF-8"));
            zip.closeEntry();
            commands.addAll(packages.get(i));
        }
        zip.close();
        String name = pentype + "-" + version + ".zip";
        mZips.put(name, bytes.toByteArray());
        mFirmware.put(pentype, new String[]{version, name});
        return url() + "/firmware/" + name;
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<String, String>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            byte[] body;
            synchronized (this) {
                if (path.equals("/Main/Down") || path.equals("/Main/TestDown")) {
                    String[] fw = mFirmware.get(query.get("pentype"));
                    boolean newer = fw != null && query.get("version") != null && compare(fw[0], query.get("version")) > 0;
                    body = (newer ? "{\"version\":\"" + fw[0] + "\",\"url\":\"" + url() + "/firmware/" + fw[1] + "\"}" : "{}").getBytes("UTF-8");
                } else if (path.equals("/Main/UpLog")) {
                    logs.add(query.get("version") + " " + query.get("serial"));
                    body = "{}".getBytes("UTF-8");
                } else if (path.startsWith("/firmware/") && mZips.containsKey(path.substring(10))) {
                    body = mZips.get(path.substring(10));
                } else {
                    body = null;
                }
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        } catch (Exception e) {
            System.out.println("update server: " + e);
        } finally {
            exchange.close();
        }
    }

    /** Compares dotted versions number by number. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** Two packages of firmware commands: 0x42 package start, two 0x01 data commands, 0x02 package end. */
    public static List<List<String>> makePackages(String version) {
        List<List<String>> packages = new ArrayList<List<String>>();
        for (int p = 0; p < 2; p++) {
            List<String> lines = new ArrayList<String>();
            lines.add(BlePenStandIn.hex(BlePenStandIn.frame(0x42, p)));
            for (int d = 0; d < 2; d++) {
                lines.add(BlePenStandIn.hex(BlePenStandIn.frame(0x01, p, d, version.hashCode() & 0xff, 0x5A)));
            }
            lines.add(BlePenStandIn.hex(BlePenStandIn.frame(0x02, p)));
            packages.add(lines);
        }
        return packages;
    }

    /** Console: "ota firmware <version>", "ota check", "ota update [url]" (default: the url the last check gave). */
    public static String command(String args) throws Exception {
        String[] words = args.trim().split("\\s+");
        if (words[0].equals("firmware") && words.length > 1) {
            return "ota firmware: " + sServer.setFirmware("TD-602", words[1], makePackages(words[1]));
        } else if (words[0].equals("check")) {
            BlePenStreamManager.getInstance().checkVersion(false, new BleCheckVersionCallback() {
                @Override
                public void onCheckVersion(boolean hasNewVersion, String version, String url) {
                    if (hasNewVersion) {
                        sServer.mLastUrl = url;
                    }
                    System.out.println("ota check: " + (hasNewVersion ? "new " + version + " " + url : "no new version"));
                }

                @Override
                public void onCheckFailure(String errorInfo) {
                    System.out.println("ota check failed: " + errorInfo);
                }
            });
            return "ota check sent";
        } else if (words[0].equals("update")) {
            BlePenStreamManager.getInstance().updata(words.length > 1 ? words[1] : sServer.mLastUrl, new BleUpdateCallback() {
                @Override
                public void onUpdateStart() {
                    System.out.println("ota update: start");
                }

                @Override
                public void onUpdating(int step, String msg, int progress) {
                    System.out.println("ota update: step " + step + " " + msg + " " + progress + "%");
                }

                @Override
                public void onUpdateFinished(int code, String msg) {
                    System.out.println("ota update: finished " + code + " " + msg + "; pen got the firmware in order: "
                            + (BlePenStandIn.sPen != null && BlePenStandIn.sPen.firmware.equals(sServer.commands)));
                }
            });
            return "ota update sent";
        }
        return "error: ota firmware <version> | ota check | ota update [url]";
    }
}
