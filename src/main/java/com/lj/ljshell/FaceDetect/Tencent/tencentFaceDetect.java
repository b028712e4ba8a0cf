/*
 * Face detection and face search through the Youtu cloud client, run on a private HandlerThread.
 * begin creates the client, thread and handler once. detectFace and searchFace pack their
 * arguments into an Object array and queue MSG_DETECT or MSG_SEARCH; the handler runs these one at
 * a time and passes each result to the base class's post methods. end clears pending tasks and
 * stops the thread, and calls made before begin or after end are dropped without notice.
 */
package com.lj.ljshell.FaceDetect.Tencent;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.lj.ljshell.FaceDetect.ljFaceDetect;
import com.youtu.Youtu;

import org.json.JSONArray;
import org.json.JSONObject;

// 腾讯优图的人脸检测和人脸搜索：任务在工作线程上排队调用云服务，结果回到UI线程
public class tencentFaceDetect extends ljFaceDetect
{
    private static final String TAG = "tencentFaceDetect";
    private static final int MSG_DETECT = 1;
    private static final int MSG_SEARCH = 2;
    private static final double MIN_CONFIDENCE = 80;       // 搜索结果的最低置信度

    private HandlerThread mThread = null;
    private Handler mTaskHandler = null;
    private Youtu mYoutu = null;

    @Override
    public void begin(ljFaceDetectListener listener)
    {
        super.begin(listener);
        // A repeated begin only passes the listener to the superclass; the worker is created once.
        if (mThread != null)
        {
            return;
        }

        mYoutu = new Youtu();
        mThread = new HandlerThread(TAG);
        mThread.start();
        mTaskHandler = new Handler(mThread.getLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // The argument order must match the arrays built in detectFace and searchFace:
                // user data, bitmap, count; or user data, bitmap, group, count.
                Object[] args = (Object[]) msg.obj;
                if (msg.what == MSG_DETECT)
                {
                    postDetectFaceResult(doDetectFace(args[0], (Bitmap) args[1], (Integer) args[2]));
                }
                else if (msg.what == MSG_SEARCH)
                {
                    postSearchFaceResult(doSearchFace(args[0], (Bitmap) args[1], (String) args[2], (Integer) args[3]));
                }
            }
        };
    }

    @Override
    public void end()
    {
        super.end();
        if (mThread != null)
        {
            // Pending tasks are removed before the looper quits, so no queued request runs.
            mTaskHandler.removeCallbacksAndMessages(null);
            mThread.quit();
            mThread.interrupt();        // 放弃正在进行的请求
            mThread = null;
            mTaskHandler = null;
        }
    }

    @Override
    public void detectFace(Object userData, Bitmap image, int maxFaceNum)
    {
        if (mTaskHandler != null)
        {
            mTaskHandler.obtainMessage(MSG_DETECT, new Object[]{userData, image, maxFaceNum}).sendToTarget();
        }
    }

    @Override
    public void searchFace(Object userData, Bitmap image, String faceGroup, int maxUserNum)
    {
        if (mTaskHandler != null)
        {
            mTaskHandler.obtainMessage(MSG_SEARCH, new Object[]{userData, image, faceGroup, maxUserNum}).sendToTarget();
        }
    }

    @Override
    public void clearDetectFaceTask()
    {
        if (mTaskHandler != null)
        {
            // Removes only queued detections; a detection already running still posts its result.
            mTaskHandler.removeMessages(MSG_DETECT);
        }
    }

    @Override
    public void clearSearchFaceTask()
    {
        if (mTaskHandler != null)
        {
            mTaskHandler.removeMessages(MSG_SEARCH);
        }
    }

    private ljDetectFaceResult doDetectFace(Object userData, Bitmap image, int maxFaceNum)
    {
        ljDetectFaceResult result = new ljDetectFaceResult();
        result.mUserData = userData;
        result.mOriginData = image;
        try
        {
            JSONObject json = mYoutu.DetectFace(image, 0);
            // A missing errorcode throws, and the result is then reported with code -1.
            result.mResultCode = json.getInt("errorcode");
            // The dimensions fall back to the bitmap's own size when the response omits them.
            result.mImageWidth = json.optInt("image_width", image.getWidth());
            result.mImageHeight = json.optInt("image_height", image.getHeight());
            JSONArray faces = json.optJSONArray("face");
            // Keeps at most maxFaceNum faces, in response order; a value of zero or less keeps
            // none.
            for (int i = 0; faces != null && i < faces.length() && i < maxFaceNum; i++)
            {
                JSONObject face = faces.getJSONObject(i);
                ljDetectFaceResult.faceInfo info = new ljDetectFaceResult.faceInfo();
                info.mFaceX = face.getInt("x");
                info.mFaceY = face.getInt("y");
                info.mFaceWidth = face.getInt("width");
                info.mFaceHeight = face.getInt("height");
                result.mFaceInfoList.add(info);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "detect face failed: " + e);
            // Faces added before the failure stay in the list.
            result.mResultCode = -1;
        }
        return result;
    }

    private ljSearchFaceResult doSearchFace(Object userData, Bitmap image, String faceGroup, int maxUserNum)
    {
        ljSearchFaceResult result = new ljSearchFaceResult();
        result.mUserData = userData;
        try
        {
            JSONObject json = mYoutu.FaceIdentify(image, faceGroup);
            JSONArray candidates = json.optJSONArray("candidates");
            // The errorcode is checked on every iteration, so a non-zero code yields an empty
            // list; filtering comes before the limit, so maxUserNum counts only accepted
            // candidates.
            for (int i = 0; json.getInt("errorcode") == 0 && candidates != null && i < candidates.length()
                    && result.mUserInfoList.size() < maxUserNum; i++)
            {
                JSONObject candidate = candidates.getJSONObject(i);
                if (candidate.getDouble("confidence") >= MIN_CONFIDENCE)
                {
                    ljSearchFaceResult.userInfo info = new ljSearchFaceResult.userInfo();
                    info.mUserName = candidate.getString("tag");
                    // person_id must be a decimal string; otherwise the exception ends the search
                    // and keeps the users already added.
                    info.mUserId = Integer.parseInt(candidate.getString("person_id"));
                    result.mUserInfoList.add(info);
                }
            }
        }
        catch (Exception e)
        {
            // Unlike detection, a failed search sets no result code; the result is posted with
            // whatever users were collected.
            Log.e(TAG, "search face failed: " + e);
        }
        return result;
    }
}
