package com.lj.nativeview;

public class ljNativeLabelView extends ljNativeView {
    public boolean Init()
    {
        m_strViewID = "Label_" + ljNativeViewMgr.createViewID();
        return true;
    }
}
