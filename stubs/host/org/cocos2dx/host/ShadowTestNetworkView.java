// Stand-in for the native half of the network self-test (testNetwork and getTestResult of
// com.lj.ljshell.Test.ljTestNetworkView, in the app's native library, not here): a worker thread really times an HTTP
// GET of the host, count times, and hands back ljTestNetworkResult items (host, HTTP status or -1, send number, send
// and receive times). No request leaves this machine: the tested host is pointed at the address in the setting
// HOST_SETTING (the console serves one on 127.0.0.1); without the setting every request fails.
// Registered in robolectric.properties, which also has Robolectric instrument the package.
package org.cocos2dx.host;

import com.lj.ljshell.Test.ljTestNetworkResult;
import com.lj.ljshell.Test.ljTestNetworkView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@Implements(ljTestNetworkView.class)
public class ShadowTestNetworkView extends ShadowViewGroup {
    /** The address the tested host is pointed at. */
    public static final String HOST_SETTING = "ljshell.testnetwork.url";

    private static final List<Object> sResults = new ArrayList<Object>();
    private static int sRun = 0;

    /** Serves a plain page on 127.0.0.1 and points the tested host at it. */
    public static void serveLocalSite() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        System.setProperty(HOST_SETTING, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    // 新的测试开始时，上一次还没取走的结果作废
    @Implementation
    protected static void testNetwork(final String host, final int count) {
        final int run;
        synchronized (sResults) {
            sResults.clear();
            run = ++sRun;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 1; i <= count; i++) {
                    long sendTime = System.currentTimeMillis();
                    int result = request(System.getProperty(HOST_SETTING));
                    Object item = newResult(host, result, i, sendTime, System.currentTimeMillis());
                    synchronized (sResults) {
                        if (run != sRun) {
                            return;
                        }
                        sResults.add(item);
                    }
                }
            }
        }, "testNetwork").start();
    }

    @Implementation
    protected static Object getTestResult() {
        synchronized (sResults) {
            List<Object> results = new ArrayList<Object>(sResults);
            sResults.clear();
            return results;
        }
    }

    @Resetter
    public static void reset() {
        synchronized (sResults) {
            sResults.clear();
            sRun++;
        }
    }

    private static int request(String url) {
        if (url == null) {
            return -1;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            try {
                return connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return -1;
        }
    }

    // 用ljTestNetworkResult自己的构造函数（包内可见）
    private static Object newResult(String host, int result, int sendNum, long sendTime, long recvTime) {
        try {
            Constructor<ljTestNetworkResult> constructor = ljTestNetworkResult.class.getDeclaredConstructor(
                    String.class, int.class, int.class, long.class, long.class);
            constructor.setAccessible(true);
            return constructor.newInstance(host, result, sendNum, sendTime, recvTime);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
