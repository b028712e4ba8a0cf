package com.lj.nativeview;

public class ljNativeImageView extends ljNativeView {
    public boolean Init()
    {
        m_strViewID = "image_" + ljNativeViewMgr.createViewID();
        return true;
    }
}
