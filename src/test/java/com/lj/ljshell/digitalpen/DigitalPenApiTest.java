/*
 * Drives DigitalPenApi against the BLE pen that BlePenStandIn.start sets up. Every call answers
 * through Cocos2dxHelper returns with id 9000 and a JSON body whose "code" names the reply. run()
 * advances the main looper by virtual time and collects those replies, and codes() joins their
 * codes, such as "13 12". openStream() runs init, scan, connect and getPenData. The pen's
 * connection state is static, so setUp stops it and drains old returns before each test.
 */
package com.lj.ljshell.digitalpen;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.lj.ljshell.ljshell;
import com.minobex.blepenlib.BlePenManager;
import com.minobex.blepenlib.callback.BleWriteCallback;
import com.minobex.blepenlib.exception.BleException;

import org.cocos2dx.host.BlePenStandIn;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DigitalPenApiTest {
    /**
     * The only address that scans, connects and streams; other addresses get no reply.
     */
    private static final String MAC = BlePenStandIn.MAC;
    private BlePenStandIn mPen;

    @Before
    public void setUp() {
        mPen = BlePenStandIn.start(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(ljshell.class).setup();
        // 前一个测试连着的笔先断开（笔的状态是静态的）
        DigitalPenApi.stop();
        // Advances 100 ms of looper time so the disconnect from stop completes before returns are
        // drained.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Cocos2dxHelper.takeReturns();
    }

    /** Runs the main looper for ms and gives the 9000 JSON replies sent meanwhile. */
    private static List<JSONObject> run(long ms) throws Exception {
        // idleFor moves the virtual clock, so run(30000) covers 30 s without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (Cocos2dxHelper.Return r : Cocos2dxHelper.takeReturns()) {
            assertEquals(9000, r.id);
            out.add(new JSONObject(r.text));
        }
        return out;
    }

    private static String codes(List<JSONObject> replies) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject o : replies) {
            sb.append(o.optInt("code")).append(' ');
        }
        // Codes are space-separated; trim drops the trailing space, and no replies give "".
        return sb.toString().trim();
    }

    private List<JSONObject> openStream() throws Exception {
        // "key" passes the key check that "any-key" and an empty key fail.
        DigitalPenApi.init(1, "key".getBytes());
        DigitalPenApi.beginScan();
        run(100);
        DigitalPenApi.connect(MAC);
        run(200);
        DigitalPenApi.getPenData(MAC);
        // Collects the three replies to getPenData: 11, 10, then 9.
        return run(2000);
    }

    @Test
    public void initRefusesTheKeyAndNeedsBluetoothAndLocation() throws Exception {
        DigitalPenApi.init(1, "any-key".getBytes());
        // Code 13 is the init reply: result -3 for a refused key, -1 with Bluetooth off, -2 with
        // location off.
        assertEquals("{\"code\":13,\"result\":-3}", run(10).get(0).toString());
        DigitalPenApi.init(1, new byte[0]);
        assertEquals(-3, run(10).get(0).getInt("result"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off even a refused key gives -1, so Bluetooth is checked before the key.
        DigitalPenApi.init(1, "any-key".getBytes());
        assertEquals(-1, run(10).get(0).getInt("result"));

        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // 关了GPS和网络定位（Android 9 以前关定位服务就是这样），被动定位仍报开启：不算定位服务
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
        DigitalPenApi.init(1, "any-key".getBytes());
        // Bluetooth is still off here yet the result is -2, so location is checked before
        // Bluetooth.
        assertEquals(-2, run(10).get(0).getInt("result"));
    }

    @Test
    public void scanConnectAndDisconnect() throws Exception {
        DigitalPenApi.init(1, "key".getBytes());
        DigitalPenApi.beginScan();
        List<JSONObject> replies = run(100);
        // Init reply 13, then scan result 12 listing the pen's name and mac.
        assertEquals("13 12", codes(replies));
        JSONObject device = replies.get(1).getJSONArray("devices").getJSONObject(0);
        assertEquals(BlePenStandIn.NAME, device.getString("name"));
        assertEquals(MAC, device.getString("mac"));
        DigitalPenApi.endScan();
        // After endScan no scan replies arrive even over 30 s.
        assertEquals("", codes(run(30000)));

        DigitalPenApi.connect("00:11:22:33:44:55");
        // Connecting to an unknown address gives no reply at all.
        assertEquals("", codes(run(200)));
        DigitalPenApi.connect(MAC);
        replies = run(200);
        // 0 reports a connection with the pen's address in penserial; 1 reports the disconnect.
        assertEquals("0", codes(replies));
        assertEquals(MAC, replies.get(0).getString("penserial"));
        DigitalPenApi.disconnect(MAC);
        assertEquals("1", codes(run(200)));
    }

    @Test
    public void streamGivesInfoStrokesAndWarnings() throws Exception {
        List<JSONObject> replies = openStream();
        // Order matters: 11 carries filllvl 12, 10 carries capacity 80, and 9 carries serial and
        // firmware.
        assertEquals("11 10 9", codes(replies));
        JSONObject info = replies.get(2);
        assertEquals(BlePenStandIn.SERIAL, info.getString("penserial"));
        assertEquals("1.6.0", info.getString("sw"));
        assertEquals(80, replies.get(1).getInt("capacity"));
        assertEquals(12, replies.get(0).getInt("filllvl"));

        BlePenStandIn.command("stroke");
        replies = run(300);
        // 系列编码不能变成抬笔（M4）
        assertEquals("5 3 3 3 4", codes(replies));
        // The first 3 after the 5 is the first point, carrying page serial, coordinates and force.
        JSONObject move = replies.get(1);
        assertEquals("1.2.3.4", move.getString("pageserial"));
        assertEquals(100, move.getInt("x"));
        assertEquals(200, move.getInt("y"));
        assertEquals(300, move.getInt("force"));

        // 丢了第二个包：ACK要求补发，点按顺序到达；之后的ACK不再要已收到的包
        BlePenStandIn.command("stroke lost");
        replies = run(300);
        assertEquals("5 3 3 3 4", codes(replies));
        // The resent second packet still arrives in order: the second point, with x 110, is the
        // third reply.
        assertEquals(110, replies.get(2).getInt("x"));
        assertTrue(mPen.acks.contains("021f02060490"));
        mPen.acks.clear();
        BlePenStandIn.command("stroke");
        assertEquals("5 3 3 3 4", codes(run(300)));
        // These are the acks of the following clean stroke only, after clearing the list.
        assertEquals("[021f01079c, 021f0108b1, 021f0109b6]", mPen.acks.toString());

        BlePenStandIn.command("battery");
        // A battery event from the pen gives code 8.
        assertEquals("8", codes(run(100)));
    }

    @Test
    public void lostPacketsAcrossTheWrapAreAskedForOnce() throws Exception {
        openStream();
        // 每笔3个包：第10笔丢31号（30、31、0），第21笔丢0号（31、0、1）
        for (int stroke = 0; stroke < 22; stroke++) {
            boolean lost = stroke == 10 || stroke == 21;
            mPen.acks.clear();
            BlePenStandIn.command(lost ? "stroke lost" : "stroke");
            assertEquals("stroke " + stroke, "5 3 3 3 4", codes(run(100)));
            // Only strokes 10 and 21 may carry a resend ack, and the others must not. The message
            // names the stroke and lists the acks.
            assertEquals("stroke " + stroke + " " + mPen.acks, lost, mPen.acks.toString().contains("021f02"));
        }
    }

    @Test
    public void failedAndUnansweredWrites() throws Exception {
        openStream();
        // 写失败的指令重发，排在后面的指令照样发出
        mPen.failWrites = 1;
        DigitalPenApi.getBatteryCapacity(MAC);
        DigitalPenApi.clearMemory(MAC);
        // The failed write is sent again, so both 11 and 10 come back, and clearMemory's frame
        // still reaches the pen.
        assertEquals("11 10", codes(run(200)));
        assertTrue(mPen.received.contains("021700bf"));

        // 没有回应的写入在断开时报失败
        mPen.unanswered = true;
        final List<String> results = new ArrayList<String>();
        // Writes straight through BlePenManager with its own callback, to a pen that never
        // answers.
        BlePenManager.getInstance().write(BlePenManager.getInstance().mac2BleDevice(MAC), "0000fff0-0000-1000-8000-00805f9b34fb",
                "0000fff3-0000-1000-8000-00805f9b34fb", new byte[]{0x02, 0x18, 0x00, 0x7C}, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        results.add("success");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        results.add("failure");
                    }
                });
        DigitalPenApi.disconnect(MAC);
        // Disconnecting reports 1 and ends the pending write with exactly one failure callback.
        assertEquals("1", codes(run(200)));
        assertEquals("[failure]", results.toString());
    }

    @Test
    public void batteryMemoryAndClear() throws Exception {
        openStream();
        DigitalPenApi.getBatteryCapacity(MAC);
        List<JSONObject> replies = run(200);
        assertEquals("11 10", codes(replies));
        DigitalPenApi.clearMemory(MAC);
        // clearMemory answers nothing itself; the fill level read afterwards drops from 12 to 0.
        assertEquals("", codes(run(200)));
        assertTrue(mPen.received.contains("021700bf"));
        DigitalPenApi.getMemoryFillLevel(MAC);
        replies = run(200);
        assertEquals("11 10", codes(replies));
        assertEquals(0, replies.get(0).getInt("filllvl"));
    }
}
