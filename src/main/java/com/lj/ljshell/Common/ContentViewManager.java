/*
 * Hosts native views in one full-screen RelativeLayout laid over the activity's content, stacking
 * them by a numeric z-order. A caller runs init once with an Activity, then adds and removes views
 * through addContentView and delContentView. mViewList mirrors the root's children sorted by
 * ascending z-order, so a view's place in the list is the child index it gets; since later
 * children draw over earlier ones, a higher z-order ends up on top. destroy detaches the root and
 * empties the list, and further calls do nothing until init is run again.
 */
package com.lj.ljshell.Common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ContentViewManager {
    /**
     * Z-order presets, lowest to highest; a view added with a larger value sits above views with
     * smaller ones, so for example the 10000 preset draws above every other preset here.
     */
    public static final int ZORDER_WEBVIEW = 100;
    public static final int ZORDER_ADVIEW = 1000;
    public static final int ZORDER_ADHOTREGION = 2000;
    public static final int ZORDER_IMAGEEDIT = 3000;
    public static final int ZORDER_CHECKNOTIFICATION = 4000;
    public static final int ZORDER_VIDEOPHONE = 5000;
    public static final int ZORDER_NATIVEVIEW = 6000;
    public static final int ZORDER_SPLASHVIEW = 10000;

    private RelativeLayout mRootLayout;
    /**
     * Entries kept sorted by ascending mZOrder; after each successful add they line up one-to-one
     * with the root's children.
     */
    private List<ViewInfo> mViewList = new ArrayList<ViewInfo>();

    private static ContentViewManager mContentViewManager;
    private ContentViewManager() {

    }
    /**
     * Lazily creates the single shared instance on first call, with no locking, so the first call
     * is expected on one thread.
     */
    public static ContentViewManager getInstance() {
        if (mContentViewManager == null) {
            mContentViewManager = new ContentViewManager();
        }

        return mContentViewManager;
    }
    /**
     * Unlike getInstance this never creates the instance and returns null if getInstance was not
     * called yet.
     */
    public static ContentViewManager getThis() {
        return mContentViewManager;
    }

    public void init(Activity activity) {
        if (activity == null) return;

        // The layout is built from the activity, so getContex later returns that activity as the
        // context.
        mRootLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams LP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // addContentView places the root over the current content view instead of replacing it,
        // and MATCH_PARENT makes it cover the window.
        activity.addContentView(mRootLayout, LP);
        mRootLayout.setClipChildren(true);
    }

    /**
     * Returns null before init and after destroy, when no root layout exists.
     */
    public Context getContex() {
        if (mRootLayout != null) {
            return mRootLayout.getContext();
        }

        return null;
    }

    public RelativeLayout getRoot() {
        return mRootLayout;
    }

    /**
     * Removes every hosted view and detaches the root from the window; afterwards add and delete
     * calls return early until init builds a new root.
     */
    public void destroy() {
        if (mRootLayout == null) return;

        mRootLayout.removeAllViews();

        ViewGroup parentViewGroup = (ViewGroup) mRootLayout.getParent();
        parentViewGroup.removeView(mRootLayout);

        mRootLayout = null;
        mViewList.clear();
    }

    /**
     * Ignored before init, for a null view, and for a view already tracked. The view is first put
     * in the sorted list, and its sorted position becomes the child index. Example: with z-orders
     * 100 and 6000 present, adding 1000 sorts to [100, 1000, 6000], so the view is inserted at
     * index 1, between the other two.
     */
    public void addContentView(final View view, final ViewGroup.LayoutParams layoutParams, int zOrder) {
        if (mRootLayout == null) return;

        if (view != null) {
            // Matching is by reference, so adding the same View object a second time does nothing
            // and keeps its first z-order.
            if (_isViewExist(view) == true) return;

            ViewInfo viewInfo = new ViewInfo();
            viewInfo.mView = view;
            viewInfo.mZOrder = zOrder;
            mViewList.add(viewInfo);
            // Collections.sort is stable and the new entry was appended last, so a view added with
            // a z-order equal to existing ones lands after them and draws on top of them.
            Collections.sort(mViewList, new Comparator<ViewInfo>() {
                @Override
                public int compare(ViewInfo lhs, ViewInfo rhs) {
                    return (lhs.mZOrder - rhs.mZOrder);
                }
            });

            int insertIndex = -1;
            try {
                // The index can be clamped when the list holds entries whose views were removed
                // from the root by other means; see _calculateViewInsertIndex.
                insertIndex = _calculateViewInsertIndex(view);
                mRootLayout.addView(view,insertIndex,layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("addContentView","Fail to add view");

                // Undoes the list insertion so that a view that failed to attach leaves no entry
                // that would skew later insert indexes.
                _delViewInfo(view);
            }
        }
    }

    /**
     * Drops the tracking entry and the child together; a view that was never added leaves both
     * unchanged.
     */
    public void delContentView(View view) {
        if (mRootLayout == null) return;

        if (view != null) {
            _delViewInfo(view);
            mRootLayout.removeView(view);
        }
    }

    private boolean _isViewExist(View view) {
        for (int i=0;i<mViewList.size();i++) {
            if (mViewList.get(i).mView == view) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the view's position in the sorted list. If that position is beyond the root's child
     * count, the list holds stale entries, so the view is appended as the last child and every
     * other entry whose view is no longer a child is pruned. Example: the list has four entries,
     * the new view sorts to index 3, but the root has only one child; the index becomes 1 and the
     * two stale entries are removed.
     */
    private int _calculateViewInsertIndex(View view) {
        int insertIndex = -1;
        for (int i=0;i<mViewList.size();i++) {
            if (mViewList.get(i).mView == view) {
                insertIndex = i;
                break;
            }
        }

        if (insertIndex > mRootLayout.getChildCount()) {
            insertIndex = mRootLayout.getChildCount();

            // drop entries whose views are no longer children of the root layout
            Iterator<ViewInfo> it = mViewList.iterator();
            while (it.hasNext()) {
                ViewInfo viewInfo = it.next();
                if (viewInfo.mView == view) {
                    // The new view is not a child yet, so it must be skipped here or it would be
                    // pruned as stale.
                    continue;
                }

                boolean findInChildren = false;
                for (int i = 0;i < mRootLayout.getChildCount();i ++) {
                    View childView = mRootLayout.getChildAt(i);
                    if (viewInfo.mView == childView) {
                        findInChildren = true;
                        break;
                    }
                }

                if (findInChildren == false) {
                    it.remove();
                }
            }
        }

        return insertIndex;
    }

    /**
     * Removes only the first entry matching by reference, which is enough because _isViewExist
     * keeps entries unique.
     */
    private void _delViewInfo(View view) {
        for (int i=0;i<mViewList.size();i++) {
            if (mViewList.get(i).mView == view) {
                mViewList.remove(i);
                break;
            }
        }
    }

    /**
     * Pairs a hosted view with the z-order it was added with; it is non-static and exists only
     * inside this manager.
     */
    class ViewInfo {
        public View mView;
        public int mZOrder = 0;
    };
}
