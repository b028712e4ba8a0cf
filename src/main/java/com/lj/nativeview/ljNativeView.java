/*
 * Base class for the native views: it holds the Android View, the ID, the parent link and an alpha
 * on a 0–255 scale. The static factory maps a type code to a subclass and runs its Init, which
 * assigns the ID. The subclass's createView then builds m_view, and setParams configures it from
 * JSON. addView and removeView keep the parent link in step with the Android hierarchy, and
 * destroy uses that link to detach the view from its parent or from the ContentViewManager.
 */
package com.lj.nativeview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.ljshell;

import org.json.JSONObject;

import java.io.InputStream;

public class ljNativeView {
    protected ljNativeView		m_pobjParent = null;
    protected String		    m_strViewID = "";                // 对象ID
    protected View				m_view;                          // 实际的对象View
    protected int m_nTranslateAlpha = 255;                      // 透明度

    public static ljNativeView createNativeViewFromType(int nType)
    {
        ljNativeView	pObject = null;
        // An unknown type code leaves pObject null, and an Init that returns false also yields
        // null, so callers need only one null check.
        switch (nType )
        {
            case	ljNativeViewMgr.NATIVEVIEW_TYPE_BUTTON:
                pObject = new ljNativeButtonView();
                break;
            case	ljNativeViewMgr.NATIVEVIEW_TYPE_INPUT:
                pObject = new ljNativeInputView();
                break;
            case	ljNativeViewMgr.NATIVEVIEW_TYPE_IMAGE:
                pObject = new ljNativeImageView();
                break;
            case	ljNativeViewMgr.NATIVEVIEW_TYPE_TEXT:
                pObject = new ljNativeLabelView();
                break;
            case	ljNativeViewMgr.NATIVEVIEW_TYPE_LAYOUT:
                pObject = new ljNativeViewGroup();
                break;
            default:
                break;
        }

        if (pObject != null) {
            if (!pObject.Init()) {
                pObject = null;
            }
        }

        return pObject;
    }

    public boolean Init()
    {
        // Subclasses override this to assign m_strViewID and return true.
        return false;
    }

    // 创建对象View
    public boolean createView()
    {
        return false;
    }

    // 获得透明度
    public int getTransparentAlpha()
    {
        return m_nTranslateAlpha;
    }

    // 设置透明度
    public void	setTransparentAlpha(int nAlpha)
    {
        m_nTranslateAlpha = nAlpha;
        if (m_view != null)
        {
            // Zero hides the view with GONE, which also takes it out of layout, and leaves the
            // previous alpha unchanged. Any other value shows the view with alpha nAlpha/255; for
            // example, 128 gives about 0.50.
            if (m_nTranslateAlpha == 0) {
                m_view.setVisibility(View.GONE);
            }
            else {
                m_view.setVisibility(View.VISIBLE);
                m_view.setAlpha((float) m_nTranslateAlpha / 255.0f);
            }
        }
    }

    // 加入子对象
    public boolean addView(ljNativeView pView, RelativeLayout.LayoutParams params)
    {
        if (m_view == null || pView.m_view == null)
            return false;

        pView.m_pobjParent = this;
        ((ViewGroup)m_view).addView(pView.m_view, params);
        return true;
    }

    // 移除一个子对象
    public boolean removeView(ljNativeView pView)
    {
        if (m_view == null || pView.m_view == null)
            return false;

        // Only the recorded parent detaches the child; the method still returns true when pView
        // belongs elsewhere.
        if (pView.m_pobjParent == this) {
            ((ViewGroup) m_view).removeView(pView.m_view);
            pView.m_pobjParent = null;
        }
        return true;
    }

    // 销毁对象
    public boolean destroy()
    {
        if (m_view != null)
        {
            if (m_view instanceof ViewGroup)
            {
                ((ViewGroup)m_view).removeAllViews();
            }

            // A view with a parent is removed from that parent's ViewGroup, and a top-level view
            // is removed from the ContentViewManager. Setting m_view to null afterwards makes a
            // repeated destroy do nothing.
            if (m_pobjParent != null)
            {
                ViewGroup parentView = (ViewGroup)m_pobjParent.getView();
                if (parentView != null)
                    parentView.removeView(m_view);
            }
            else
            {
                // 从ContentViewMgr移除
                ContentViewManager viewMgr = ContentViewManager.getInstance();
                if (viewMgr != null) {
                    viewMgr.delContentView(m_view);
                }
            }

            m_view = null;
        }
        return true;
    }

    public boolean	setParams(JSONObject infoParams)
    {
        return false;
    }

    public View		getView()
    {
        return m_view;
    }

    public String	getViewID()
    {
        return m_strViewID;
    }

    // 解析"r,g,b"格式的颜色
    protected static int parseColor(String str)
    {
        // For "255, 128, 0" the trimmed parts give an opaque orange. Alpha is always 255, extra
        // parts are ignored, and fewer than three parts or a non-number throw.
        String rgb[] = str.split(",");
        return Color.argb(255, Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
    }

    // 从assets中读取图片，路径开头的"assets/"会被去掉
    protected static Bitmap loadAssetImage(String path) throws Exception
    {
        if (path.indexOf("assets/") == 0) {
            path = path.substring(7);
        }

        InputStream stream = ljshell.thisPage.getResources().getAssets().open(path);
        try {
            // The finally closes the asset stream even when decoding throws.
            return BitmapFactory.decodeStream(stream);
        }
        finally {
            stream.close();
        }
    }
}
