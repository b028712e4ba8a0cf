/*
 * Process-wide singleton that carries one pick request to ImagesGridActivity. pick stores the
 * mode, limit, listener and request code, then starts the grid page; that page reads isMulti and
 * getSelectLimit and finally calls notifyPickComplete. Only one request is held at a time, so a
 * second pick before the first completes overwrites its listener and request code.
 */
package com.lj.ljshell.imagepicker;

import android.app.Activity;
import android.content.Intent;

import com.lj.ljshell.imagepicker.bean.ImageItem;

import java.util.List;

/**
 * 图片选择器：打开相册页面（ImagesGridActivity），单选或多选，选好后通过监听回调选中的图片和 requestCode
 */
public class AndroidImagePicker {
    private static AndroidImagePicker sInstance = null;

    private OnImagePickCompleteListener mListener;
    private boolean mMulti = false;
    private int mSelectLimit = 1;
    private int mRequestCode = 0;

    public interface OnImagePickCompleteListener {
        void onImagePickComplete(List<ImageItem> items, int requestCode);
    }

    public static synchronized AndroidImagePicker getInstance() {
        if (sInstance == null) {
            sInstance = new AndroidImagePicker();
        }
        return sInstance;
    }

    /**
     * After this, getInstance builds a fresh picker, while a grid page that is still open keeps
     * its own reference to the old instance and its listener.
     */
    public static synchronized void delInstance() {
        sInstance = null;
    }

    public void pickSingle(Activity act, boolean showCamera, OnImagePickCompleteListener l, int requestCode) {
        pick(act, false, 1, l, requestCode);
    }

    public void pickMulti(Activity act, boolean showCamera, int selectLimit, OnImagePickCompleteListener l, int requestCode) {
        pick(act, true, selectLimit, l, requestCode);
    }

    private void pick(Activity act, boolean multi, int selectLimit, OnImagePickCompleteListener l, int requestCode) {
        mMulti = multi;
        mSelectLimit = selectLimit;
        mListener = l;
        mRequestCode = requestCode;
        // Plain startActivity: the result comes back only through mListener, together with the
        // stored mRequestCode.
        act.startActivity(new Intent(act, ImagesGridActivity.class));
    }

    boolean isMulti() {
        return mMulti;
    }

    int getSelectLimit() {
        return mSelectLimit;
    }

    void notifyPickComplete(List<ImageItem> items) {
        if (mListener != null) {
            mListener.onImagePickComplete(items, mRequestCode);
        }
    }
}
