/*
 * Keeps a static registry from string IDs to native view objects and offers static calls to
 * create, move, configure, show and free them. Each call looks up the ID under a lock on the map,
 * then posts the Android work to the UI thread of ljshell.thisPage and returns at once. A true
 * result therefore only means the ID was found, not that the UI change succeeded. Creation
 * registers the object before its view exists; later calls from the same thread are queued behind
 * the creation runnable, so they run after the view is built.
 */
package com.lj.nativeview;

import android.support.v4.util.SimpleArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.ljshell;

import org.json.JSONObject;

public class ljNativeViewMgr {
    public static final int		NATIVEVIEW_TYPE_BUTTON		= 4;            // 按钮
    public static final int		NATIVEVIEW_TYPE_INPUT		= 10;           // 输入框
    public static final int		NATIVEVIEW_TYPE_IMAGE		= 20;           // 图片
    public static final int		NATIVEVIEW_TYPE_TEXT		= 1;            // 标签
    public static final int		NATIVEVIEW_TYPE_LAYOUT      = 200;          // 区域

    // 全局的计数，用于生成ViewID
    static private int m_nViewOffset = 1;
    static private SimpleArrayMap<String, ljNativeView> m_mapViewInfo = new SimpleArrayMap<String, ljNativeView>();

    // 创建contentlayout
    protected static boolean initNativeViewFrameContainer()
    {
        ContentViewManager.getInstance();
        return true;
    }

    // 生成唯一的ID
    static public int createViewID()
    {
        // The post-increment returns the current value, so the first ID is 1.
        return m_nViewOffset++;
    }

    // 通过类型创建插件
    public static String createNativeViewFromType(final String strParentViewID, final int nType, final int nLeft, final int nTop, final int nWidth, final int nHeight) {
        Log.d("nativeview", "createNativeViewFromType ...................." + strParentViewID + " nType=" + nType + " pos=" + nLeft + "," + nTop + "," + nWidth + "," + nHeight);

        ContentViewManager viewMgr = ContentViewManager.getInstance();
        if (viewMgr == null)
            return "";

        final ljNativeView resObject = ljNativeView.createNativeViewFromType(nType);
        // An unknown type code gives an empty ID string.
        if (resObject == null)
            return "";

        // 获得ViewID
        final String res = resObject.getViewID();
        synchronized (m_mapViewInfo) {
            // Registering now, before the view exists, lets later calls use the returned ID
            // straight away.
            m_mapViewInfo.put(res, resObject);
        }

        // 在UI线程中创建
        ljshell.thisPage.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 获得ID所在的父节点
                final ljNativeView pParent;
                // The parent is resolved when the runnable runs; an unknown parent ID also gives
                // null, and the view is then added at top level.
                if (!strParentViewID.isEmpty())
                    pParent = getNativeViewFromID(strParentViewID);
                else
                    pParent = null;

                resObject.createView();

                // 初始化一下 隐藏掉
                resObject.setTransparentAlpha(0);

                // 创建布局
                final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(nWidth, nHeight);
                rlp.alignWithParent = true;

                // nLeft and nTop go into the left and top margins; moveViewPosition later rewrites
                // these margins together with the width and height.
                rlp.leftMargin = nLeft;
                rlp.topMargin = nTop;

                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rlp.addRule(RelativeLayout.CENTER_VERTICAL);

                if (pParent != null) {
                    pParent.addView(resObject, rlp);
                } else {
                    // A view without a parent is added to the content view at the
                    // ZORDER_NATIVEVIEW layer.
                    viewMgr.addContentView(resObject.getView(), rlp, ContentViewManager.ZORDER_NATIVEVIEW);
                }
            }
        });

        return res;
    }

    // 获得一个對象View通过ID
    public static ljNativeView getNativeViewFromID(String strViewID)
    {
        synchronized (m_mapViewInfo) {
            return m_mapViewInfo.get(strViewID);
        }
    }

    // 移动窗口的位置和大小
    public static boolean	moveViewPosition(View pView, int nLeft, int nTop, int nWidth, int nHeight)
    {
        // The cast relies on the view having RelativeLayout.LayoutParams, which
        // createNativeViewFromType gives every view it adds.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)pView.getLayoutParams();
        params.leftMargin = nLeft;
        params.topMargin = nTop;
        params.width = nWidth;
        params.height = nHeight;
        pView.setLayoutParams(params);
        return true;
    }

    // 移动View的位置
    public static boolean moveNativeView(String strViewID, final int nLeft, final int nTop, final int nWidth, final int nHeight) {
        Log.d("nativeview", "moveNativeView ...................." + strViewID  + " pos=" + nLeft + "," + nTop + "," + nWidth + "," + nHeight);
        final ljNativeView view = getNativeViewFromID(strViewID);
        if (view == null)
            return false;

        ljshell.thisPage.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                moveViewPosition(view.getView(), nLeft, nTop, nWidth, nHeight);
            }
        });
        return true;
    }

    // 给View设置属性，不同的类型设置的属性值不同
    public static boolean setNativeViewInfo(String strViewID, final String strParams)
    {
        Log.d("nativeview", "setNativeViewInfo ...................." + strViewID  + " param=" + strParams);
        final ljNativeView	view = getNativeViewFromID(strViewID);
        if (view == null)
            return false;

        ljshell.thisPage.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Parsing errors and exceptions thrown by setParams are logged here; a false
                    // return from setParams is ignored.
                    JSONObject json = new JSONObject(strParams);
                    view.setParams(json);
                } catch (Exception e) {
                    Log.e("error", "setNativeViewInfo Param error!!");
                }
            }
        });
        return true;
    }

    // 销毁View，并释放
    public static boolean freeNativeView(String strViewID)
    {
        Log.d("nativeview", "freeNativeView ...................." + strViewID);
        final ljNativeView view = getNativeViewFromID(strViewID);
        if (view == null)
            return false;

        synchronized (m_mapViewInfo) {
            // The ID is dropped from the map right away, so later calls with it return false even
            // before destroy runs on the UI thread.
            m_mapViewInfo.remove(strViewID);
        }

        ljshell.thisPage.runOnUiThread(new Runnable() {
            public void run() {
                view.destroy();
            }
        });
        return true;
    }

    // 设定一个对象的显示和隐藏，本质是设置一个透明值
    public static boolean seNativeViewVisible(String strViewID, final int nAlpha) {
        final ljNativeView view = getNativeViewFromID(strViewID);
        Log.d("nativeview", "seNativeViewVisible ...................." + strViewID + "  alpha=" + nAlpha);
        if (view == null)
            return false;

        ljshell.thisPage.runOnUiThread(new Runnable() {
            public void run() {
                // nAlpha is on the 0–255 scale, and 0 hides the view.
                view.setTransparentAlpha(nAlpha);
            }
        });
        return true;
    }
}
