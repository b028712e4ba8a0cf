// Stand-in for the Cocos2d-x engine's Java layer (org.cocos2dx.lib.Cocos2dxHelper with the product's SendJavaReturn
// additions): the native side is not here, so each return is printed as one line
// "return <id> <p1> <p2> <p3> <utf-8 text>" and kept for the console and the tests to read.
package org.cocos2dx.lib;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Cocos2dxHelper {
    public static class Return {
        public final int id, p1, p2, p3;
        public final String text;

        Return(int id, int p1, int p2, int p3, String text) {
            this.id = id; this.p1 = p1; this.p2 = p2; this.p3 = p3; this.text = text;
        }

        @Override
        public String toString() {
            return "return " + id + " " + p1 + " " + p2 + " " + p3 + " " + text;
        }
    }

    private static final List<Return> sReturns = new ArrayList<Return>();

    public static void SendJavaReturn(int id, int p1, int p2, int p3) {
        keep(new Return(id, p1, p2, p3, ""));
    }

    public static void SendJavaReturnBuf(int id, int p1, int p2, int p3, int cbBuf, byte[] buf) {
        int len = buf == null ? 0 : Math.min(Math.max(cbBuf, 0), buf.length);
        keep(new Return(id, p1, p2, p3, len == 0 ? "" : new String(buf, 0, len, StandardCharsets.UTF_8)));
    }

    private static void keep(Return r) {
        synchronized (sReturns) {
            sReturns.add(r);
        }
        System.out.println(r);
    }

    /** Takes the returns kept so far (the console and the tests read them). */
    public static List<Return> takeReturns() {
        synchronized (sReturns) {
            List<Return> all = new ArrayList<Return>(sReturns);
            sReturns.clear();
            return all;
        }
    }
}
