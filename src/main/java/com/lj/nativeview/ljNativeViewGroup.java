package com.lj.nativeview;

public class ljNativeViewGroup extends ljNativeView {
    public boolean Init()
    {
        m_strViewID = "Layout_" + ljNativeViewMgr.createViewID();
        return true;
    }
}
