/*
 * Base class for face detection and face search backends: a subclass implements detectFace,
 * searchFace and the two clear methods, fills an ljDetectFaceResult or ljSearchFaceResult, and
 * hands it to postDetectFaceResult or postSearchFaceResult. Those two methods move the call onto
 * the main looper, so the listener always runs on the UI thread, whatever thread produced the
 * result. begin stores the listener and end clears it. A result is delivered only if a listener is
 * set when its posted runnable actually runs.
 */
package com.lj.ljshell.FaceDetect;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

// 人脸检测、人脸搜索：各家服务实现它；结果在UI线程回调给listener，mUserData原样带回
public abstract class ljFaceDetect
{
    public interface ljFaceDetectListener
    {
        void searchFaceResult(ljSearchFaceResult result);
        void detectFaceResult(ljDetectFaceResult result);
    }

    public static class ljDetectFaceResult
    {
        public static class faceInfo
        {
            public int mFaceX;
            public int mFaceY;
            public int mFaceWidth;
            public int mFaceHeight;
        }

        public Object mUserData;
        public int mResultCode = 0;                                 // 0成功
        public List<faceInfo> mFaceInfoList = new ArrayList<>();
        public int mImageWidth;                                     // 人脸坐标所在的图片尺寸
        public int mImageHeight;
        public Bitmap mOriginData;                                  // 送去检测的图片
    }

    public static class ljSearchFaceResult
    {
        public static class userInfo
        {
            public String mUserName;
            public int mUserId;
        }

        public Object mUserData;
        public List<userInfo> mUserInfoList = new ArrayList<>();
    }

    /**
     * Bound to the main looper when the object is built, so a subclass can post results from any
     * worker thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ljFaceDetectListener mListener = null;

    public void begin(ljFaceDetectListener listener)
    {
        mListener = listener;
    }

    // 结束后不再回调
    public void end()
    {
        mListener = null;
        // Passing null removes every pending runnable of this handler, so results that are queued
        // but not yet delivered are discarded together with the listener.
        mMainHandler.removeCallbacksAndMessages(null);
    }

    // maxFaceNum：最多返回的人脸数
    public abstract void detectFace(Object userData, Bitmap image, int maxFaceNum);

    // maxUserNum：最多返回的人数
    public abstract void searchFace(Object userData, Bitmap image, String faceGroup, int maxUserNum);

    public abstract void clearDetectFaceTask();

    public abstract void clearSearchFaceTask();

    protected void postDetectFaceResult(final ljDetectFaceResult result)
    {
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked when the runnable runs rather than when it is posted, so a result that a
                // subclass posts after end() is silently dropped.
                if (mListener != null)
                {
                    mListener.detectFaceResult(result);
                }
            }
        });
    }

    protected void postSearchFaceResult(final ljSearchFaceResult result)
    {
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mListener != null)
                {
                    mListener.searchFaceResult(result);
                }
            }
        });
    }
}
