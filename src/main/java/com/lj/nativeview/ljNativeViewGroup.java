/*
 * Provides a container: a transparent RelativeLayout that native child views are added into
 * through addView; setParams only sets its background colour.
 */
package com.lj.nativeview;

import android.graphics.Color;
import android.util.Log;
import android.widget.RelativeLayout;

import com.lj.ljshell.Common.ContentViewManager;

import org.json.JSONObject;

public class ljNativeViewGroup extends ljNativeView {
    public boolean Init()
    {
        m_strViewID = "Layout_" + ljNativeViewMgr.createViewID();
        return true;
    }

    // 区域是一个可以容纳子对象的RelativeLayout
    @Override
    public boolean createView()
    {
        ContentViewManager viewMgr = ContentViewManager.getInstance();
        if (viewMgr == null)
            return false;

        m_view = new RelativeLayout(viewMgr.getContex());
        m_view.setBackgroundColor(Color.TRANSPARENT);
        return true;
    }

    @Override
    public boolean setParams(JSONObject infoParams)
    {
        try {
            // A missing or malformed "backgroundcolor" key is logged and returns false, and the
            // previous background stays.
            m_view.setBackgroundColor(parseColor(infoParams.getString("backgroundcolor")));
            return true;
        }
        catch (Exception e)
        {
            Log.e("error", e.toString());
        }
        return false;
    }
}
