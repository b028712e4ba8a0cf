package com.lj.nativeview;

public class ljNativeInputView extends ljNativeView {
    public boolean Init()
    {
        m_strViewID = "input_" + ljNativeViewMgr.createViewID();
        return true;
    }
}
