/*
 * Bridges Android broadcasts and the Cocos2d-x side, using the ljshell.thisPage context. Static
 * calls send a broadcast built from a JSON object and register or unregister receivers by action.
 * Each receiver turns the extras of a matching broadcast into JSON and passes the UTF-8 bytes to
 * Cocos2dxHelper.SendJavaReturnBuf. Registered receivers are kept in a static list so that they
 * can be unregistered later.
 */
package com.lj.ljshell.Common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.lj.ljshell.ljshell;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ljSystemBroadcastReceiver extends BroadcastReceiver{

    /**
     * Created by the first add; while it is null, the remove calls return at once.
     */
    protected static List<ljSystemBroadcastReceiver> m_lstObjects;

    /**
     * Posts to the UI thread. Each top-level JSON value becomes a string extra, so
     * {"a":1,"b":true} sends a="1" and b="true". A JSON parse error drops the broadcast without
     * notice.
     */
    public static void SendSystemBroadcast(final String _strAction, final String _strJson)
    {
        ljshell.thisPage.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent= new Intent(_strAction);

                    if(_strJson != null && _strJson.length() > 0)
                    {
                        JSONObject jo = (JSONObject)new JSONTokener(_strJson).nextValue();
                        if(jo != null)
                        {
                            Iterator<String> il = jo.keys();
                            while(il.hasNext())
                            {
                                String strKey = il.next();
                                intent.putExtra(strKey, jo.get(strKey).toString());
                            }
                        }
                    }

                    ljshell.thisPage.sendBroadcast(intent);
                } catch(JSONException e) {}
            }
        });

    }

    /**
     * Does not check for duplicates: adding the same action twice registers two receivers, and
     * each one needs its own remove call.
     */
    public static void AddSystemBroadcastReceiver(String _strAction)
    {
        if(m_lstObjects == null)
            m_lstObjects = new ArrayList<ljSystemBroadcastReceiver>();
        if(m_lstObjects != null)
        {
            ljSystemBroadcastReceiver receiver = new ljSystemBroadcastReceiver(_strAction);
            m_lstObjects.add(receiver);
            IntentFilter filter = new IntentFilter();
            filter.addAction(_strAction);
            ljshell.thisPage.registerReceiver(receiver, filter);
        }
    }

    public static void RemoveSystemBroadcastReceiver(String _strAction)
    {
        if(m_lstObjects == null)
            return;

        // Unregisters only the first receiver with this action; the break also stops the loop from
        // using an index that shifted after the removal.
        for(int i=0; i<m_lstObjects.size(); ++i)
        {
            if(m_lstObjects.get(i).m_strAction.equals(_strAction))
            {
                ljshell.thisPage.unregisterReceiver(m_lstObjects.get(i));
                m_lstObjects.remove(i);
                break;
            }
        }
    }

    public static void RemoveAllSystemBroadcastReceiver()
    {
        if(m_lstObjects == null)
            return;
        while(m_lstObjects.size() > 0)
        {
            ljshell.thisPage.unregisterReceiver(m_lstObjects.get(0));
            m_lstObjects.remove(0);
        }
    }

    private String m_strAction = "";
    ljSystemBroadcastReceiver(String _strAction)
    {
        super();
        m_strAction = _strAction;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Sends {"action": action, "result": {extra: String.valueOf(value)}}. With no extras the
        // result object is empty, and any exception is ignored.
        if(intent.getAction().equals(m_strAction))
        {
            try {
                Bundle bundle = intent.getExtras();
                JSONObject retObj = new JSONObject();
                retObj.put("action", m_strAction);
                JSONObject resultObj = new JSONObject();
                Set<String> keys = bundle != null ? bundle.keySet() : new java.util.HashSet<String>();
                for(String key: keys)
                {
                    Object v = bundle.get(key);
                    resultObj.put(key, String.valueOf(v));
                }
                retObj.put("result", resultObj);
                byte[]buf = retObj.toString().getBytes("utf-8");
                Cocos2dxHelper.SendJavaReturnBuf(20000, 0, 0, 0, buf.length, buf);
            }catch(Exception e) {}
        }
    }
}
