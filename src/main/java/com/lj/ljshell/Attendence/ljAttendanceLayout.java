/*
 * Runs face-based attendance: it opens the front camera into a preview SurfaceView, turns a
 * preview frame into an upright bitmap at a set interval, and sends it to a face detector. When
 * exactly one face lies in the on-screen face box, that face is searched in a face group, and a
 * single match goes to the listener. Requests move IDLE, DETECT, SEARCH, then back to IDLE, and
 * each carries a new UUID so results for older requests are ignored. begin reads the view's
 * current width and height, so it relies on layout having happened; end releases the camera and
 * detector. A repeating handler resets a request still pending after 15 seconds.
 */
package com.lj.ljshell.Attendence;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lj.ljshell.Common.ljCameraManager;
import com.lj.ljshell.Common.ljGlobalScreenOrientation;
import com.lj.ljshell.FaceDetect.Tencent.tencentFaceDetect;
import com.lj.ljshell.FaceDetect.ljFaceDetect;
import com.lj.ljshell.R;
import com.lj.ljshell.ljshell;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ljAttendanceLayout extends RelativeLayout implements Camera.PictureCallback, ljFaceDetect.ljFaceDetectListener
{
    /**
     * Receives the single user matched by a search; it is held only through a WeakReference.
     */
    public interface ljAttendanceListener
    {
        void doAttenance(String userName, int userId);
    }

    /**
     * Defaults are a detection at most every 10 seconds against face group "11"; begin can
     * override either from JSON such as {"faceGroup":"staff","interval":5}.
     */
    private class ljAttendanceParams
    {
        private int mFaceInterval = 10;
        private String mFaceGroup = "11";

        /**
         * Absent keys keep their current values. A parse failure is logged, and any field read
         * before the failure keeps its new value.
         */
        private void parserParams(String value)
        {
            try
            {
                JSONObject jsonParams = (JSONObject)new JSONTokener(value).nextValue();

                if (jsonParams.has("faceGroup"))
                {
                    mFaceGroup = jsonParams.getString("faceGroup");
                }

                if (jsonParams.has("interval"))
                {
                    mFaceInterval = jsonParams.getInt("interval");
                }
            }
            catch (Exception e)
            {
                Log.v("ljAttendanceParams", "Fail to parser params");
            }
        }
    }

    /**
     * Runs for every preview frame but starts a detection only while idle and once the interval
     * has passed.
     */
    private class ljAttendancePreviewCallback implements Camera.PreviewCallback
    {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera)
        {
            try
            {
                if (mDetectFaceState != DETECT_FACE_STATE_IDLE)
                {
                    return;
                }

                // Whole seconds, matching mFaceInterval: with the last request at 1000 s and an
                // interval of 10, the first frame accepted is at 1010 s.
                long currentTimestamp = System.currentTimeMillis() / 1000;

                if ((currentTimestamp - mDetectFaceTime) >= mParams.mFaceInterval)
                {
                    Camera.Size prevSize = camera.getParameters().getPreviewSize();
                    // Frames are NV21 because setCameraParams selects that format; they are
                    // JPEG-encoded at quality 100 and then decoded to get a Bitmap.
                    YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, prevSize.width, prevSize.height, null);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    Rect rect = new Rect(0, 0, prevSize.width, prevSize.height);
                    yuvImage.compressToJpeg(rect, 100, bos);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.size());

                    Camera.CameraInfo cameraInfo = ljCameraManager.getInstance().getCameraInfo(mCameraKey);
                    Matrix matrix = new Matrix();
                    // Turns the sensor image upright for the current screen. For example,
                    // orientation 270 with the screen at 90 gives (270-90+360)%360 = 180; adding
                    // 360 keeps the value non-negative before the modulo.
                    matrix.setRotate((cameraInfo.orientation - ljGlobalScreenOrientation.getInstance().getScreenDegree() + 360) % 360);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    {
                        // Front-camera frames are also flipped horizontally after the rotation.
                        matrix.postScale(-1, 1);
                    }
                    Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                    // Both result callbacks drop any result whose user data differs from this id.
                    mDetectFaceId = UUID.randomUUID().toString();
                    // The state changes before the request goes out, so any result for this id,
                    // even one delivered during the call, passes the DETECT check.
                    mDetectFaceState = DETECT_FACE_STATE_DETECT;
                    mFaceApi.detectFace(mDetectFaceId, rotateBitmap, 1);

                    mDetectFaceTime = currentTimestamp;
                    // Starts the 15-second window that the monitor loop measures against.
                    resetMonitorStateTime();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private final String TAG = "ljAttendenceLayout";

    /**
     * IDLE waits for the next eligible frame, DETECT waits for detectFaceResult, and SEARCH waits
     * for searchFaceResult.
     */
    private final int DETECT_FACE_STATE_IDLE = 0;
    private final int DETECT_FACE_STATE_DETECT = 1;
    private final int DETECT_FACE_STATE_SEARCH = 2;

    private boolean mInitView = false;
    /**
     * Empty means no camera is open; otherwise this key is passed to every ljCameraManager call.
     */
    private String mCameraKey = "";
    private ljAttendanceParams mParams = new ljAttendanceParams();
    private ljAttendancePreviewCallback mPreviewCallback = null;
    private ljFaceDetect mFaceApi = null;
    private ljAttendanceFaceLineBox mFaceLineBox;
    private SurfaceView mCameraPreview;

    private int mDetectFaceState = DETECT_FACE_STATE_IDLE;
    private String mDetectFaceId = "";
    /**
     * Seconds since the epoch, whereas mMonitorStateTime is in milliseconds.
     */
    private long mDetectFaceTime = 0;
    private boolean mIsMonitorState = false;
    private long mMonitorStateTime = 0;

    private WeakReference<ljAttendanceListener> mListener = null;

    public ljAttendanceLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public ljAttendanceLayout(Context context)
    {
        this(context, null, 0);
    }

    public ljAttendanceLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Does nothing for a null activity. Params are parsed first so the interval applies, and
     * mDetectFaceTime starts at now so the first detection waits one full interval. If the camera
     * cannot be opened, end() undoes the setup.
     */
    public void begin(Activity activity, String params, ljAttendanceListener listener)
    {
        if (activity == null)
        {
            return;
        }

        mParams.parserParams(params);

        mDetectFaceTime = System.currentTimeMillis() / 1000;

        if (mFaceApi == null)
        {
            createFaceApi();
            // The layout registers itself as the detector's result listener.
            mFaceApi.begin(this);
        }

        if (!mInitView)
        {
            // Requires children with the ids camathPreview and faceBox; setCameraParams below uses
            // the preview view.
            initView();
            mInitView = true;
        }

        // A null listener keeps any listener set earlier.
        if (listener != null)
        {
            mListener = new WeakReference<>(listener);
        }

        if (openCamera())
        {
            beginMonitorState();
            setCameraParams(activity);
            ljCameraManager.getInstance().startPreview(mCameraKey);
        }
        else
        {
            end();
        }
    }

    /**
     * Stops the timeout loop, closes the camera and ends the detector. Because mFaceApi and
     * mInitView are reset, a later begin rebuilds both.
     */
    public void end()
    {
        endMonitorState();

        if (!mCameraKey.isEmpty())
        {
            ljCameraManager.getInstance().closeCamera(mCameraKey, true);
        }

        if (mFaceApi != null)
        {
            mFaceApi.end();
            mFaceApi = null;
        }

        mCameraKey = "";
        mInitView = false;
        mPreviewCallback = null;
        mCameraPreview = null;
        mListener = null;
    }

    private void initView()
    {
        mCameraPreview = (SurfaceView) findViewById(R.id.camathPreview);
        mFaceLineBox = (ljAttendanceFaceLineBox)findViewById(R.id.faceBox);
    }

    private boolean openCamera()
    {
        // Reuses an open camera; otherwise an empty key from openCamera means the front camera
        // could not be opened.
        if (!mCameraKey.isEmpty())
        {
            return true;
        }

        mCameraKey = ljCameraManager.getInstance().openCamera(ljCameraManager.TYPE_CAMERA_FRONT);
        if (!mCameraKey.isEmpty())
        {
            return true;
        }

        return false;
    }

    private void setCameraParams(Activity activity)
    {
        // Picks the supported preview size nearest the view's size; NV21 and the surface resize
        // are applied only when a size was found.
        Camera.Size size = ljCameraManager.getInstance().setNearestPreviewSize(mCameraKey, getWidth(), getHeight());
        if (size != null)
        {
            ljCameraManager.getInstance().setPreviewFormat(mCameraKey, ljCameraManager.PREVIEW_FORMAT_NV21);
        }

        ljCameraManager.getInstance().enablePictureContinousFocusMode(mCameraKey);
        ljCameraManager.getInstance().setFlashMode(mCameraKey, ljCameraManager.FLASH_MODE_OFF);

        if (size != null)
        {
            adjustSurfaceViewLayout(size);
        }

        ljCameraManager.getInstance().setDisplayDefaultOrientation(mCameraKey, activity);

        ljCameraManager.getInstance().setPreviewDisplay(mCameraKey, mCameraPreview.getHolder());

        mPreviewCallback = new ljAttendancePreviewCallback();
        ljCameraManager.getInstance().setPreviewCallback(mCameraKey, mPreviewCallback);
    }

    /**
     * Resizes the preview SurfaceView to keep the camera's aspect ratio. In portrait, width and
     * height are swapped because sensor sizes are given landscape. Example: a 1080x1920 portrait
     * view with a 1280x720 preview gives 720x1280; both are smaller, and fitWidth is false (360 vs
     * 640), so the width becomes 1080 and the height 1080*1280/720 = 1920.
     */
    private void adjustSurfaceViewLayout(Camera.Size prevSize)
    {
        int selfWidth = getWidth();
        int selfHeight = getHeight();

        boolean isLand = isLandscape();

        int prevWidth = isLand ? prevSize.width : prevSize.height;
        int prevHeight = isLand ? prevSize.height : prevSize.width;

        ViewGroup.LayoutParams prevLayoutParams = mCameraPreview.getLayoutParams();

        // True when the width gap is larger than the height gap.
        boolean fitWidth = Math.abs(selfWidth - prevWidth) > Math.abs(selfHeight - prevHeight);

        // When the preview is larger in both dimensions, it is fitted to the side with the larger
        // gap; the other side follows the ratio.
        if (prevWidth > selfWidth && prevHeight > selfHeight)
        {
            if (fitWidth)
            {
                prevLayoutParams.width = selfWidth;
                prevLayoutParams.height = (int) (prevLayoutParams.width * ((double)prevHeight / (double)prevWidth));
            }
            else
            {
                prevLayoutParams.height = selfHeight;
                prevLayoutParams.width = (int) (prevLayoutParams.height * ((double)prevWidth / (double)prevHeight));
            }
        }
        else if (prevWidth > selfWidth)
        {
            prevLayoutParams.width = selfWidth;
            prevLayoutParams.height = (int) (prevLayoutParams.width * ((double)prevHeight / (double)prevWidth));
        }
        else if (prevHeight > selfHeight)
        {
            prevLayoutParams.height = selfHeight;
            prevLayoutParams.width = (int) (prevLayoutParams.height * ((double)prevWidth / (double)prevHeight));
        }
        else
        {
            // When the preview is smaller in both dimensions, it is stretched to the side with the
            // smaller gap.
            if (!fitWidth)
            {
                prevLayoutParams.width = selfWidth;
                prevLayoutParams.height = (int) (prevLayoutParams.width * ((double) prevHeight / (double) prevWidth));
            }
            else
            {
                prevLayoutParams.height = selfHeight;
                prevLayoutParams.width = (int) (prevLayoutParams.height * ((double) prevWidth / (double) prevHeight));
            }
        }

        mCameraPreview.setLayoutParams(prevLayoutParams);
    }

    private boolean isLandscape()
    {
        // The ljshell.getLandScape degree counts as landscape at 90 or 270.
        final int currentDegree = ljshell.getLandScape();
        return currentDegree == 90 || currentDegree == 270;
    }

    private void createFaceApi()
    {
        if (mFaceApi != null)
        {
            return;
        }

        mFaceApi = new tencentFaceDetect();
    }

    private void beginMonitorState()
    {
        // Guards against starting a second loop while one is flagged as running.
        if (mIsMonitorState)
        {
            return;
        }

        // checks once a second whether a pending detect/search has timed out
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // While the flag is false, a run returns without reposting, which ends the loop.
                if (!mIsMonitorState)
                {
                    return;
                }

                long current = System.currentTimeMillis();
                // Measured from when the request went out: a request sent at 100000 ms is reset on
                // the first check after 115000 ms.
                if (mDetectFaceState != DETECT_FACE_STATE_IDLE && (current - mMonitorStateTime) > 15 * 1000)
                {
                    mFaceApi.clearDetectFaceTask();
                    mFaceApi.clearSearchFaceTask();
                    resetDetectState(true);
                    Toast.makeText(getContext(), "校验超时", Toast.LENGTH_LONG).show();
                }
                handler.postDelayed(this, 1000);
            }
        }, 1000);
        mIsMonitorState = true;
    }

    private void endMonitorState()
    {
        mIsMonitorState = false;
    }

    private void resetMonitorStateTime()
    {
        mMonitorStateTime = System.currentTimeMillis();
    }

    /**
     * Returns to IDLE and draws the box in its invalid colour. With true, mDetectFaceTime is moved
     * back one interval so the next frame may start at once: at 2000 s with an interval of 10 it
     * becomes 1990, and 2000-1990 >= 10. With false, the next detection waits a full interval.
     */
    private void resetDetectState(boolean invisibleFaceLine)
    {
        mDetectFaceState = DETECT_FACE_STATE_IDLE;
        mDetectFaceId = "";
        mDetectFaceTime = System.currentTimeMillis() / 1000;
        if (invisibleFaceLine)
        {
            mDetectFaceTime -= mParams.mFaceInterval;
        }
        mFaceLineBox.setValid(false);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera)
    {
        // Android's camera stops its preview when taking a picture, so the preview is restarted
        // here.
        ljCameraManager.getInstance().startPreview(mCameraKey);
    }

    @Override
    public void searchFaceResult(ljFaceDetect.ljSearchFaceResult result)
    {
        // Acts only on a pending search whose id matches the current request.
        if (mDetectFaceState != DETECT_FACE_STATE_SEARCH)
        {
            return;
        }

        String userData = (String)result.mUserData;
        if (!mDetectFaceId.equals(userData))
        {
            return;
        }

        // Only exactly one match reaches the listener; zero or several matches show a toast. Both
        // paths then wait a full interval before the next detection.
        if (result.mUserInfoList.size() == 1)
        {
            if (mListener != null)
            {
                ljAttendanceListener listener = mListener.get();
                if (listener != null)
                {
                    ljFaceDetect.ljSearchFaceResult.userInfo info = result.mUserInfoList.get(0);
                    listener.doAttenance(info.mUserName, info.mUserId);
                }
            }
        }
        else
        {
            Toast.makeText(getContext(), "不在人员库内", Toast.LENGTH_LONG).show();
        }

        resetDetectState(false);
    }

    @Override
    public void detectFaceResult(ljFaceDetect.ljDetectFaceResult result)
    {
        if (mDetectFaceState != DETECT_FACE_STATE_DETECT)
        {
            return;
        }

        String userData = (String)result.mUserData;
        if (!mDetectFaceId.equals(userData))
        {
            return;
        }

        // Needs result code 0 and at least one face; isFaceInValidBox then requires exactly one
        // face.
        if (result.mResultCode == 0 && result.mFaceInfoList.size() != 0)
        {
            if (isFaceInValidBox(result))
            {
                mFaceLineBox.setValid(true);
                mDetectFaceState = DETECT_FACE_STATE_SEARCH;
                // The search reuses the request id, so searchFaceResult can match it, and it uses
                // the detector's mOriginData in the configured group.
                mFaceApi.searchFace(mDetectFaceId, result.mOriginData, mParams.mFaceGroup, 1);
            }
            else
            {
                resetDetectState(true);
            }
        }
        else
        {
            // Only the state goes back to idle. mDetectFaceTime keeps the request's time, so the
            // retry waits an interval, and the box colour stays unchanged.
            mDetectFaceState = DETECT_FACE_STATE_IDLE;
            Toast.makeText(getContext(), "无法识别人脸，重试中", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the face rectangle from image pixels into this layout's coordinates and compares it
     * with the face box. The face passes if it is fully inside the box, or if it overlaps and its
     * top-left corner lies within 20% of the box's width and height from the box's corner.
     */
    private boolean isFaceInValidBox(ljFaceDetect.ljDetectFaceResult result)
    {
        if (result.mFaceInfoList.size() != 1)
        {
            return false;
        }

        // 人脸坐标换算到预览画面在本视图中的位置，和人脸框比较
        float xRatio = (float)result.mImageWidth / mCameraPreview.getWidth();
        // Image pixels per preview pixel: a 720-wide image shown 1080 wide gives about 0.667, so
        // face x 300 maps to 450 plus the preview's x offset.
        float yRatio = (float)result.mImageHeight / mCameraPreview.getHeight();

        ljFaceDetect.ljDetectFaceResult.faceInfo info = result.mFaceInfoList.get(0);
        int faceX = (int)(info.mFaceX / xRatio + mCameraPreview.getX());
        int faceY = (int)(info.mFaceY / yRatio + mCameraPreview.getY());
        int faceW = (int)(info.mFaceWidth / xRatio);
        int faceH = (int)(info.mFaceHeight / yRatio);
        Rect imageRect = new Rect(faceX, faceY, faceX + faceW, faceY + faceH);

        int boxX = (int)mFaceLineBox.getX();
        int boxY = (int)mFaceLineBox.getY();
        int boxW = mFaceLineBox.getWidth();
        int boxH = mFaceLineBox.getHeight();
        Rect boxRect = new Rect(boxX, boxY, boxX + boxW, boxY + boxH);

        if (boxRect.contains(imageRect))
        {
            return true;
        }

        if (Rect.intersects(boxRect, imageRect))
        {
            double threshold = 0.2;

            // Example: a box 400 wide at left 100 accepts a face at left 160 (60/400 = 0.15) and
            // rejects one at left 200 (0.25).
            double xOffset = (double)Math.abs(imageRect.left - boxRect.left) / boxRect.width();
            if (xOffset > threshold)
            {
                return false;
            }

            double yOffset = (double)Math.abs(imageRect.top - boxRect.top) / boxRect.height();
            if (yOffset > threshold)
            {
                return false;
            }

            return true;
        }

        return false;
    }
}
