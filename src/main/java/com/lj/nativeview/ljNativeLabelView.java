/*
 * Shows text in a TextView that serves directly as m_view; createView obtains it from the
 * overridable createTextView, which the input subclass replaces with an EditText.
 */
package com.lj.nativeview;

import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.lj.ljshell.Common.ContentViewManager;

import org.json.JSONObject;

public class ljNativeLabelView extends ljNativeView {
    private TextView m_txtView = null;              // 真实的标签view

    public boolean Init()
    {
        m_strViewID = "Label_" + ljNativeViewMgr.createViewID();
        return true;
    }

    @Override
    public boolean createView()
    {
        ContentViewManager viewMgr = ContentViewManager.getInstance();
        if (viewMgr == null)
            return false;

        m_txtView = createTextView();
        m_view = m_txtView;
        m_view.setBackgroundColor(Color.TRANSPARENT);
        return true;
    }

    // 创建显示文字的view，输入框重载它
    protected TextView createTextView()
    {
        return new TextView(ContentViewManager.getInstance().getContex());
    }

    @Override
    public boolean setParams(JSONObject infoParams)
    {
        try {
            // All four keys must be present; a missing or badly formatted one stops at that step
            // and returns false, and the settings applied before it stay in place.
            m_txtView.setText(infoParams.getString("text"));
            m_txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) infoParams.getDouble("fontsize"));
            m_txtView.setTextColor(parseColor(infoParams.getString("textcolor")));
            // This background colour replaces the transparent one set in createView, and
            // parseColor always makes it fully opaque.
            m_txtView.setBackgroundColor(parseColor(infoParams.getString("backgroundcolor")));
            m_txtView.setPadding(0, 0, 0, 0);
            return true;
        }
        catch (Exception e)
        {
            Log.e("error", e.toString());
        }
        return false;
    }
}
