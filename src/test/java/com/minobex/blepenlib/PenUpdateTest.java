package com.minobex.blepenlib;

import android.os.Looper;

import com.lj.ljshell.digitalpen.DigitalPenApi;
import com.lj.ljshell.ljshell;
import com.minobex.blepenlib.callback.BleCheckVersionCallback;
import com.minobex.blepenlib.callback.BleUpdateCallback;

import org.cocos2dx.host.BlePenStandIn;
import org.cocos2dx.host.PenUpdateServer;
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
public class PenUpdateTest {
    /**
     * Events appended by the callbacks, in arrival order. Tests clear it between phases because
     * await matches the first hit in the whole list.
     */
    private final List<String> mEvents = new ArrayList<String>();
    private BlePenStandIn mPen;
    private PenUpdateServer mServer;

    @Before
    public void setUp() throws Exception {
        mPen = BlePenStandIn.start(RuntimeEnvironment.getApplication());
        mServer = PenUpdateServer.start();
        Robolectric.buildActivity(ljshell.class).setup();
        DigitalPenApi.init(1, "key".getBytes());
        DigitalPenApi.beginScan();
        idle(100);
        DigitalPenApi.connect(BlePenStandIn.MAC);
        idle(200);
        DigitalPenApi.getPenData(BlePenStandIn.MAC);
        // Two seconds of looper time let the pen's delayed replies to the data request all be
        // delivered.
        idle(2000);
    }

    /**
     * Advances the paused main looper's clock by ms and runs the tasks that come due, so delayed
     * posts run without real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (and lets the HTTP threads work) until an event starting with the prefix came. */
    private String await(String prefix) throws Exception {
        // Up to 500 rounds, each sleeping 10 ms of real time so the HTTP threads can work and then
        // idling 100 ms of looper time, fails with the events seen so far.
        for (int i = 0; i < 500; i++) {
            for (String e : mEvents) {
                if (e.startsWith(prefix)) {
                    return e;
                }
            }
            Thread.sleep(10);
            idle(100);
        }
        throw new AssertionError("no " + prefix + " in " + mEvents);
    }

    private final BleCheckVersionCallback mCheck = new BleCheckVersionCallback() {
        @Override
        public void onCheckVersion(boolean hasNewVersion, String version, String url) {
            // With no newer firmware the version and url come back empty, giving "check false  "
            // with two trailing spaces.
            mEvents.add("check " + hasNewVersion + " " + version + " " + url);
        }

        @Override
        public void onCheckFailure(String errorInfo) {
            mEvents.add("check failed " + errorInfo);
        }
    };

    private final BleUpdateCallback mUpdate = new BleUpdateCallback() {
        @Override
        public void onUpdateStart() {
            mEvents.add("start");
        }

        @Override
        public void onUpdating(int step, String msg, int progress) {
            // msg is dropped, so the order check in the update test compares only step numbers and
            // progress values.
            mEvents.add("step " + step + " " + progress);
        }

        @Override
        public void onUpdateFinished(int code, String msg) {
            mEvents.add("finished " + code);
        }
    };

    @Test
    public void checkVersionReportsOnlyANewerFirmware() throws Exception {
        // The server's 1.6.0 is not newer than the pen's firmware, so the check reports false.
        // After 1.7.0 is published it reports true with the url that setFirmware returned.
        mServer.setFirmware("TD-602", "1.6.0", PenUpdateServer.makePackages("1.6.0"));
        BlePenStreamManager.getInstance().checkVersion(false, mCheck);
        assertEquals("check false  ", await("check"));
        // Without clearing, await("check") would return the first event again.
        mEvents.clear();
        String url = mServer.setFirmware("TD-602", "1.7.0", PenUpdateServer.makePackages("1.7.0"));
        BlePenStreamManager.getInstance().checkVersion(false, mCheck);
        assertEquals("check true 1.7.0 " + url, await("check"));
    }

    @Test
    public void updateWritesEveryPackageInOrder() throws Exception {
        String url = mServer.setFirmware("TD-602", "1.7.0", PenUpdateServer.makePackages("1.7.0"));
        BlePenStreamManager.getInstance().updata(url, mUpdate);
        await("finished");
        // The full sequence must match exactly, including the two progress reports of step 3 at 0
        // and 50.
        assertEquals("[start, step 1 0, step 2 0, step 3 0, step 3 50, step 4 100, finished 0]", mEvents.toString());
        assertEquals(8, mPen.firmware.size());
        // The eight firmware commands the pen got in boot must equal, in order, the ones the
        // server's packages hold.
        assertEquals(mServer.commands, mPen.firmware);
        // The server's log arrives on its own thread, so this waits up to about 100 ms of real
        // time for it.
        for (int i = 0; i < 100 && mServer.logs.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // The logged entry is the pen's version before the update followed by its serial.
        assertEquals("[1.6.0 " + BlePenStandIn.SERIAL + "]", mServer.logs.toString());

        mEvents.clear();
        // A url with no package behind it must still report start, then finish with code 1.
        BlePenStreamManager.getInstance().updata(mServer.url() + "/firmware/missing.zip", mUpdate);
        assertEquals("finished 1", await("finished"));
        assertTrue(mEvents.contains("start"));
    }
}
