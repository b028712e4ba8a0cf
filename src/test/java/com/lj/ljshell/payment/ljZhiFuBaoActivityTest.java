/*
 * Tests the payment page started by ljshell.payZhiFuBao. pay() builds the main activity, calls
 * payZhiFuBao with the order JSON, and builds the activity from the intent that call started. It
 * then idles the main looper until exactly one return with id 30 arrives, and checks that the page
 * is finishing. The tests cover an order passed as a signed string, an order built from v1 fields
 * and an RSA key whose signature is checked, and orders with a missing field or an unusable key
 * that come back as -1 with empty text.
 */
package com.lj.ljshell.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.lj.ljshell.ljshell;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ljZhiFuBaoActivityTest {
    /**
     * The payment page from the latest pay call, kept so the page can be checked for finishing.
     */
    private Activity mPayPage;

    // 通过ljshell发起支付，等待30的返回
    private Cocos2dxHelper.Return pay(JSONObject info) throws Exception {
        Robolectric.buildActivity(ljshell.class).setup();
        Cocos2dxHelper.takeReturns();
        // payZhiFuBao must accept the order and start the payment activity; its intent is fetched
        // next and fed to the page.
        assertTrue(ljshell.payZhiFuBao(info.toString()));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        mPayPage = Robolectric.buildActivity(ljZhiFuBaoActivity.class, intent).setup().get();
        // Polls at most 200 times, idling the looper and sleeping 10 ms between tries, before the
        // test fails with no return 30.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Cocos2dxHelper.Return> returns = Cocos2dxHelper.takeReturns();
            if (!returns.isEmpty()) {
                assertEquals(1, returns.size());
                assertEquals(30, returns.get(0).id);
                assertTrue(mPayPage.isFinishing());
                return returns.get(0);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no return 30");
    }

    private static JSONObject v1(String privateKey) throws Exception {
        // money 150 is expected to appear in the order as total_fee "1.5", i.e. divided by 100.
        return new JSONObject().put("parter", "2088").put("seller", "pay@example.com").put("privatekey", privateKey)
                .put("tradeno", "T1").put("productname", "课程").put("note", "一节课").put("money", 150)
                .put("notifyurl", "http://127.0.0.1/notify");
    }

    @Test
    public void v2OrderAnswersUnpaid() throws Exception {
        // When signcontent is given, the same string comes back unchanged inside result={...}.
        Cocos2dxHelper.Return r = pay(new JSONObject().put("signcontent", "app_id=1&sign=abc"));
        assertEquals("0 0", r.p2 + " " + r.p3);
        assertEquals("resultStatus={6001};memo={用户中途取消};result={app_id=1&sign=abc}", r.text);
    }

    @Test
    public void v1OrderIsSignedWithTheKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        Cocos2dxHelper.Return r = pay(v1(Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP)));
        assertEquals(0, r.p2);
        assertTrue(r.text, r.text.startsWith("resultStatus={6001};"));
        // Takes the order out of result={...}: the +8 skips the "result={" prefix and length()-1
        // drops the closing brace.
        String order = r.text.substring(r.text.indexOf("result={") + 8, r.text.length() - 1);
        // The signed text is everything before &sign="; the signature runs from at+7, just past
        // that marker, up to the next quote and is URL-decoded before Base64 decoding.
        int at = order.indexOf("&sign=\"");
        String raw = order.substring(0, at);
        assertTrue(raw.contains("&total_fee=\"1.5\"") && raw.contains("&out_trade_no=\"T1\""));
        assertTrue(order.endsWith("\"&sign_type=\"RSA\""));
        String sign = URLDecoder.decode(order.substring(at + 7, order.indexOf('"', at + 7)), "utf-8");
        // The check uses SHA1WithRSA over the UTF-8 bytes of the unsigned part, with the public
        // half of the generated key pair.
        Signature verify = Signature.getInstance("SHA1WithRSA");
        verify.initVerify(keys.getPublic());
        verify.update(raw.getBytes("UTF-8"));
        assertTrue(verify.verify(Base64.decode(sign, Base64.DEFAULT)));
    }

    @Test
    public void missingFieldOrBadKeyFails() throws Exception {
        // Besides the missing tradeno, this order carries a placeholder key string.
        JSONObject noTradeNo = v1("AAAA");
        noTradeNo.remove("tradeno");
        Cocos2dxHelper.Return r = pay(noTradeNo);
        assertEquals("-1 0 ", r.p2 + " " + r.p3 + " " + r.text);
        // A key string that cannot be used gives the same -1, 0 and empty text as the missing
        // field.
        r = pay(v1("not a key"));
        assertEquals("-1 0 ", r.p2 + " " + r.p3 + " " + r.text);
    }
}
