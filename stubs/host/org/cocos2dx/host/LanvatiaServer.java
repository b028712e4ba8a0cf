// Stand-in for the lanvatia SDK's HTTP services, on 127.0.0.1: the Chinese-to-pinyin service (the protocol
// PinyinConvertTask speaks, pinyin from jpinyin), the log-config server (the XML LogConfigLoader reads) and the
// activation server, which always refuses (the licence stays in force). start() points CoreService's settings here.
package org.cocos2dx.host;

import com.github.stuxuhai.jpinyin.PinyinFormat;
import com.github.stuxuhai.jpinyin.PinyinHelper;
import com.lanvatia.core.CoreService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanvatiaServer implements HttpHandler {
    private static HttpServer server;

    public static synchronized int start() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new LanvatiaServer());
            server.start();
        }
        int port = server.getAddress().getPort();
        CoreService.serverHost = "127.0.0.1:" + port;
        CoreService.pinyinServerUrl = "http://127.0.0.1:" + port + "/v2/cnword2pinyin";
        return port;
    }

    @Override
    public void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            String body = in.hasNext() ? in.next() : "";
            if (path.equals("/v2/cnword2pinyin")) {
                reply(exchange, 200, pinyin(body));
            } else if (path.startsWith("/conf/") && path.endsWith("/config.xml")) {
                reply(exchange, 200, "<log><enable>true</enable><level><from>info</from><to>error</to></level></log>");
            } else if (path.equals("/activation")) {
                reply(exchange, 403, "{\"errId\":950010,\"error\":\"activation refused\"}");
            } else {
                reply(exchange, 404, "{}");
            }
        } catch (Exception e) {
            try {
                reply(exchange, 500, "{\"error\":{\"errno\":1}}");
            } catch (Exception ignore) {
            }
        }
    }

    /** word=<base64 utf-8>&encode=utf-8 → each character with its tone-number pinyin */
    private static String pinyin(String form) throws Exception {
        String word = null;
        for (String pair : form.split("&")) {
            if (pair.startsWith("word=")) {
                word = new String(Base64.getDecoder().decode(pair.substring(5).trim()), "UTF-8");
            }
        }
        JSONArray pinyin = new JSONArray();
        for (char c : word.toCharArray()) {
            String s = String.valueOf(c);
            pinyin.put(new JSONObject().put(s, PinyinHelper.convertToPinyinString(s, " ", PinyinFormat.WITH_TONE_NUMBER)));
        }
        JSONObject origin = new JSONObject().put("chn_input", word).put("pinyin", pinyin);
        return new JSONObject().put("error", new JSONObject().put("errno", 0))
                .put("data", new JSONObject().put("origin", origin.toString())).toString();
    }

    private static void reply(HttpExchange exchange, int code, String text) throws Exception {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
