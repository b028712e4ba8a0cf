/*
 * Shows a single bitmap stretched to the view's bounds with FIT_XY; the ImageView itself is
 * m_view, so there is no wrapper layout.
 */
package com.lj.nativeview;

import android.graphics.Color;
import android.util.Log;
import android.widget.ImageView;

import com.lj.ljshell.Common.ContentViewManager;

import org.json.JSONObject;

public class ljNativeImageView extends ljNativeView {
    private ImageView m_imgView = null;             // 真实的图片view

    public boolean Init()
    {
        m_strViewID = "image_" + ljNativeViewMgr.createViewID();
        return true;
    }

    @Override
    public boolean createView()
    {
        ContentViewManager viewMgr = ContentViewManager.getInstance();
        if (viewMgr == null)
            return false;

        m_imgView = new ImageView(viewMgr.getContex());
        m_imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        m_view = m_imgView;
        m_view.setBackgroundColor(Color.TRANSPARENT);
        return true;
    }

    @Override
    public boolean setParams(JSONObject infoParams)
    {
        try {
            String strImage = infoParams.getString("normalimage");
            // The "normalimage" key is required. An empty value clears the image; otherwise
            // loadAssetImage strips a leading "assets/" and decodes the file, and a missing asset
            // ends in the catch and returns false.
            m_imgView.setImageBitmap(strImage.isEmpty() ? null : loadAssetImage(strImage));
            return true;
        }
        catch (Exception e)
        {
            Log.e("error", e.toString());
        }
        return false;
    }
}
