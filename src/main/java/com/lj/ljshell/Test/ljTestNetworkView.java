/*
 * Shows a screen that starts a native network test and lists the results as they arrive.
 * createView inflates the layout into a new instance and then calls initView, which looks up the
 * inflated children. A button click reads the repeat count, starts the native test, empties the
 * shared result list and restarts a timer. Every 100 ms that timer posts to a UI-thread Handler,
 * which pulls results from native code and appends them to the list the adapter shows. Polling
 * stops when the view leaves the window.
 */
package com.lj.ljshell.Test;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lj.ljshell.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ljTestNetworkView extends RelativeLayout
{
    //native方法:执行测试
    private native static void testNetwork(String host, int count);
    //native方法:获取测试结果
    private native static Object getTestResult();

    //测试次数编辑框
    private EditText mEditCountView;
    /**
     * Backs the adapter, and getView reads it directly by position. Changes here show only after
     * notifyDataSetChanged.
     */
    private List<ljTestNetworkResult> mListResult = new ArrayList<ljTestNetworkResult>();

    private ljLogAdapter mAdapter = null;

    public ljTestNetworkView(Context context) {
        super(context);
    }

    public static View createView(Context context)
    {
        ljTestNetworkView view = new ljTestNetworkView(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_testnetwork, view);
        // Must come after inflate, because initView finds the inflated children by id.
        view.initView();
        return view;
    }

    private void initView()
    {
        Button btnTest = (Button)findViewById(R.id.btnTest);
        btnTest.setOnClickListener(new OnClickListener() {
            public void onClick(View v)
            {
                String host = "http://www.baidu.com";
                int count;
                try {
                    count = Integer.parseInt(mEditCountView.getText().toString());
                } catch (NumberFormatException e) {
                    // An empty or non-numeric count ends the click silently: no test starts and
                    // the old results stay on screen.
                    return;
                }
                testNetwork(host, count);

                mListResult.clear();
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();

                // Stop comes before begin because beginGetResult returns at once while a timer
                // still exists; this pair restarts polling.
                stopGetResult();
                beginGetResult();
            }
        });

        mAdapter = new ljLogAdapter(this.getContext(), R.layout.item_testnetwork, mListResult);
        ListView lvLog = (ListView) findViewById(R.id.logList);
        lvLog.setAdapter(mAdapter);
        mEditCountView = (EditText)findViewById(R.id.editCount);
    }

    //定时器
    private Timer mResultTimer = null;
    private void beginGetResult()
    {
        // Keeps at most one polling timer running.
        if(mResultTimer != null)return;

        // Built without a Looper argument, so it binds to the calling thread. Since the caller is
        // the click handler, that is the UI thread, where the adapter may be touched.
        final Handler handler = new Handler(){
            public void handleMessage(Message msg) {
                // Every returned entry is appended without deduplication, so the list grows by
                // exactly what the native call hands back on each poll.
                List<ljTestNetworkResult> listNew = (List<ljTestNetworkResult>)getTestResult();
                if(listNew.size() > 0)
                {
                    for(ljTestNetworkResult result : listNew)
                    {
                        mListResult.add(result);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            };
        };

        mResultTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
        // The first tick fires at once, then every 100 ms on the timer's own thread; that thread
        // only posts a message.
        mResultTimer.schedule(task, 0, 100);
    }

    private void stopGetResult()
    {
        if(mResultTimer == null)return;

        mResultTimer.cancel();
        // Clearing the field lets a later beginGetResult create a new Timer, because a cancelled
        // Timer cannot be scheduled again.
        mResultTimer = null;
    }

    //关闭界面时停止轮询
    @Override
    protected void onDetachedFromWindow()
    {
        // Ends the timer thread once the view is removed, so no further posts reach the handler
        // from it.
        stopGetResult();
        super.onDetachedFromWindow();
    }

    /**
     * 测试结果展示Adapter
     */
    class ljLogAdapter extends ArrayAdapter<ljTestNetworkResult> {

        private int mResourceId;
        private LayoutInflater mLayoutInflater;

        ljLogAdapter(Context context, int resourceId, List<ljTestNetworkResult> listItem) {
            super(context, resourceId, listItem);

            this.mResourceId = resourceId;
            this.mLayoutInflater = LayoutInflater.from(context);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ljTestNetworkResult item;
            // Reuses a recycled row when one is offered and inflates a new one only otherwise.
            if (convertView == null) {
                view = mLayoutInflater.inflate(this.mResourceId, parent, false);
            } else {
                view = convertView;
            }
            item = mListResult.get(position);

            TextView tvHost = (TextView) view.findViewById(R.id.tv_host);
            TextView tvSendSum = (TextView) view.findViewById(R.id.tv_sendsum);
            TextView tvResult = (TextView) view.findViewById(R.id.tv_result);
            TextView tvTime = (TextView) view.findViewById(R.id.tv_time);

            tvHost.setText(item.mHost);
            tvResult.setText(String.valueOf(item.mResult));
            tvSendSum.setText(String.valueOf(item.mSendNum));
            // For example, a send time of 1000 and a receive time of 1250 display as 250ms.
            long  time = item.mRecvTime - item.mSendTime;
            tvTime.setText(String.valueOf(time) + "ms");
            return view;
        }
    }
}
