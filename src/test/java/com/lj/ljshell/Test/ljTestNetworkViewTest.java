/*
 * Tests the network test view that ljshell.showTestNetworkView opens, with
 * ShadowTestNetworkView.serveLocalSite called first. test() enters a request count, taps the test
 * button, waits for the log rows and reads each as "host sendnum result", checking each time cell.
 * close() hides the view after every test and checks its button is gone.
 */
package com.lj.ljshell.Test;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.R;
import com.lj.ljshell.ljshell;

import org.cocos2dx.host.ShadowTestNetworkView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ljTestNetworkViewTest {
    private View mRoot;

    @Before
    public void show() throws Exception {
        Robolectric.buildActivity(ljshell.class).setup();
        ShadowTestNetworkView.serveLocalSite();
        assertTrue(ljshell.showTestNetworkView(true));
        shadowOf(Looper.getMainLooper()).idle();
        // The view is found through ContentViewManager's root, not an activity lookup.
        mRoot = ContentViewManager.getInstance().getRoot();
    }

    // 关闭界面，它的轮询随之停止（否则会取走下一个界面的结果）
    @After
    public void close() {
        ljshell.showTestNetworkView(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(mRoot.findViewById(R.id.btnTest));
    }

    // 输入次数，点击测试，等结果行出现："host sendnum result"
    private List<String> test(String count, int rows) throws Exception {
        ((TextView) mRoot.findViewById(R.id.editCount)).setText(count);
        mRoot.findViewById(R.id.btnTest).performClick();
        ListView list = mRoot.findViewById(R.id.logList);
        // Waits up to 500 × 10 ms for the expected row count, then 300 ms more so any extra rows
        // appear and fail the exact-list checks.
        for (int i = 0; i < 500 && list.getAdapter().getCount() < rows; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row's time reads like "35ms".
            assertTrue(((TextView) row.findViewById(R.id.tv_time)).getText().toString().matches("\\d+ms"));
            texts.add(((TextView) row.findViewById(R.id.tv_host)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_sendsum)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_result)).getText());
        }
        return texts;
    }

    @Test
    public void countRequestsGiveRows() throws Exception {
        // An empty count sends nothing and gives no rows.
        assertEquals("[]", test("", 0).toString());
        String host = "http://www.baidu.com";
        // Rows are numbered from 1 by send number and each shows status 200.
        assertEquals("[" + host + " 1 200, " + host + " 2 200, " + host + " 3 200]", test("3", 3).toString());
    }

    @Test
    public void testAgainStartsOverAndAFailingHostGivesFailureRows() throws Exception {
        test("3", 3);
        // Port 0 binds a free port; closing it leaves a local port that refuses connections.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        // HOST_SETTING sends the requests to the closed port while the shown host text stays the
        // same. Every row shows -1, and only two rows follow the earlier three.
        System.setProperty(ShadowTestNetworkView.HOST_SETTING, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        String host = "http://www.baidu.com";
        assertEquals("[" + host + " 1 -1, " + host + " 2 -1]", test("2", 2).toString());
    }
}
