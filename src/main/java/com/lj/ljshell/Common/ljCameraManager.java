/*
 * Shares hardware cameras among callers through opaque reference keys. openCamera returns a random
 * UUID key, reusing an already open camera of the same facing type when there is one, and every
 * other method looks up the shared ljCameraInfo by that key. Each shared record keeps a list of
 * the keys holding it, and the camera is released only when its last key is closed. Deferred
 * closes gather keys in mCloseList behind one restartable Timer, whose task posts a message so the
 * closes run on the Handler's thread.
 */
package com.lj.ljshell.Common;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ljCameraManager {
    /**
     * Modes for findNearestSize: plain nearest size, or nearest within the requested aspect ratio
     * first.
     */
    public static int FIND_NEAREST_SIZE = 1;
    public static int FIND_NEAREST_RATIO = 2;

    public static int TYPE_CAMERA_FRONT = 1;
    public static int TYPE_CAMERA_BACK = 2;

    public static int FLASH_MODE_ON = 1;
    public static int FLASH_MODE_OFF = 2;
    public static int FLASH_MODE_AUTO = 3;
    public static int FLASH_MODE_TORCH = 4;

    public static int PREVIEW_FORMAT_NV21 = 1;

    /**
     * Delay in milliseconds, 60 seconds, before deferred closes run.
     */
    private int delayCloseTime = 60*1000;

    private static ljCameraManager mManager;
    /**
     * Maps each issued key to its camera record; several keys can map to the same record, one
     * entry per caller holding that camera.
     */
    private Map<String, ljCameraInfo> mMapCamera = new HashMap<String, ljCameraInfo>();
    /**
     * A Handler built with no Looper argument binds to the thread that first calls getInstance, so
     * deferred closes run on that thread, which needs a Looper.
     */
    private ljHandler mHandler = new ljHandler(this);
    private List<String> mCloseList = new ArrayList<String>();
    private Timer mTimer = null;

    /**
     * Lazy creation without locking; the first call also decides which thread the Handler is bound
     * to.
     */
    public static ljCameraManager getInstance() {
        if (mManager == null) {
            mManager = new ljCameraManager();
        }

        return mManager;
    }

    private ljCameraManager() {
        // do nothing
    }

    /**
     * Returns a new key for the requested type, or "" if the type is unknown, no such camera
     * exists, or opening fails. Two calls for the back camera return two keys backed by one
     * Camera, and that record's mRefList then holds both keys.
     */
    public String openCamera(int cameraType) {
        String refKey = UUID.randomUUID().toString();

        ljCameraInfo findCameraInfo = null;
        Iterator<ljCameraInfo> iterator = mMapCamera.values().iterator();
        while(iterator.hasNext()) {
            findCameraInfo = iterator.next();
            if (findCameraInfo.mCameraType == cameraType) {
                break;
            }
            // Reset so that ending the loop without a match leaves null, not the last record
            // looked at.
            findCameraInfo = null;
        }

        if (findCameraInfo == null) {
            findCameraInfo = open(cameraType);
        }

        if (findCameraInfo != null) {
            findCameraInfo.mRefList.add(refKey);
            mMapCamera.put(refKey,findCameraInfo);
        } else {
            refKey = "";
        }

        return refKey;
    }

    /**
     * With closeNow the key is closed at once. Otherwise the key stays valid and in the map until
     * the timer fires, so a caller can keep using it and a new openCamera of the same type reuses
     * that camera in the meantime.
     */
    public void closeCamera(final String refKey,boolean closeNow) {
        if (closeNow == true) {
            close(refKey);
        } else {
            mCloseList.add(refKey);

            try {
                if (mTimer != null) {
                    // Each deferred close cancels the pending timer and starts a new one, so all
                    // queued keys close together 60 seconds after the latest deferred request, not
                    // each 60 seconds after its own.
                    mTimer.cancel();
                    mTimer = null;
                }

                mTimer = new Timer();
                TimerTask task = new TimerTask() {

                    @Override
                    public void run() {
                        // The TimerTask runs on the Timer's own thread; posting a message moves
                        // the actual close to the Handler's thread.
                        Message message = new Message();
                        message.what = ljHandler.MSG_CLOSE;
                        mHandler.sendMessage(message);
                    }
                };

                mTimer.schedule(task,delayCloseTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes every queued key and stops the timer. A queued key that was already closed directly
     * is no longer in the map, so close skips it.
     */
    public void clearAllDelayClose() {
        Iterator<String> iterator = mCloseList.iterator();
        while(iterator.hasNext()) {
            String refKey = iterator.next();
            close(refKey);
        }
        mCloseList.clear();

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public boolean isOpened(String refKey) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return false;

        return true;
    }

    /**
     * True if any key refers to a camera of this type, including keys waiting for a deferred
     * close.
     */
    public boolean isOpened(int cameraType) {
        ljCameraInfo findCameraInfo = null;
        Iterator<ljCameraInfo> iterator = mMapCamera.values().iterator();
        while(iterator.hasNext()) {
            findCameraInfo = iterator.next();
            if (findCameraInfo.mCameraType == cameraType) {
                return true;
            }
        }

        return false;
    }

    public boolean hasOpenedCamera() {
        return (mMapCamera.size() > 0);
    }

    public void lockCamera(String refKey) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return;

        try {
            findCameraInfo.mCamera.lock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unlockCamera(String refKey) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return;

        try {
            findCameraInfo.mCamera.unlock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for an unknown key or when the camera has no profile for the requested quality,
     * checked with hasProfile before get.
     */
    public CamcorderProfile getCamcorderProfile(String refKey,int quality) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return null;

        if (CamcorderProfile.hasProfile(findCameraInfo.mCameraId, quality) == false) return null;

        return CamcorderProfile.get(findCameraInfo.mCameraId, quality);
    }

    public List<Size> getSupportVideoSizes(String refKey) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return null;

        return findCameraInfo.mSupportedVideoSizeList;
    }

    public List<Size> getSupportPreviewSizes(String refKey) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return null;

        return findCameraInfo.mSupportedPreviewSizeList;
    }

    public Size bulidSize(String refKey,int width, int height) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return null;

        // Camera.Size is a non-static inner class, so it can only be made through an existing
        // Camera instance.
        return findCameraInfo.mCamera.new Size(width, height);
    }

    public void setVideoRecorderCamera(String refKey,MediaRecorder mediaRecorder) {
        if (mediaRecorder == null) return;
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return;

        try {
            mediaRecorder.setCamera(findCameraInfo.mCamera);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Snaps the requested size to the closest supported picture size using FIND_NEAREST_SIZE, then
     * applies it and the JPEG format. Returns the applied size, or null when no size matches or
     * the parameters are rejected.
     */
    public Size setNearestPictureSize(String refKey,int width, int height) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return null;

        Camera.Parameters parameters = findCameraInfo.mCamera.getParameters();
        Size des = findCameraInfo.mCamera.new Size(width, height);
        Size nearestSize = findNearestSize(findCameraInfo.mSupportedPictureSizeList,des,FIND_NEAREST_SIZE);
        if (nearestSize == null) return null;

        try {
            parameters.setPictureSize(nearestSize.width, nearestSize.height);
            parameters.setPictureFormat(ImageFormat.JPEG);
            findCameraInfo.mCamera.setParameters(parameters);
            return nearestSize;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setPictureJPGFormat(String refKey) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return;

        try {
            Parameters parameters = findCameraInfo.mCamera.getParameters();
            parameters.setPictureFormat(ImageFormat.JPEG);
            findCameraInfo.mCamera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as setNearestPictureSize but with the cached preview sizes, and it also forces the NV21
     * preview format.
     */
    public Size setNearestPreviewSize(String refKey,int width, int height) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return null;

        Camera.Parameters parameters = findCameraInfo.mCamera.getParameters();
        Size des = findCameraInfo.mCamera.new Size(width, height);
        Size nearestSize = findNearestSize(findCameraInfo.mSupportedPreviewSizeList,des,FIND_NEAREST_SIZE);
        if (nearestSize == null) return null;

        try {
            parameters.setPreviewSize(nearestSize.width, nearestSize.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            findCameraInfo.mCamera.setParameters(parameters);
            return nearestSize;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setPreviewDisplay(String refKey,SurfaceHolder surfaceHolder) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return;

        try {
            findCameraInfo.mCamera.setPreviewDisplay(surfaceHolder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works out the rotation from the display and the sensor; see calculateDisplayDefaultDegree.
     */
    public void setDisplayDefaultOrientation(String refKey,Activity activity) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return;

        setDisplayOrientation(refKey, calculateDisplayDefaultDegree(activity, findCameraInfo.mCameraId));
    }

    public void setDisplayOrientation(String refKey,int degree) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return;

        try {
            // Stored before the camera call, so getDisplayOrientation reports this value even if
            // the camera rejects it.
            findCameraInfo.mCameraPreviewDegree = degree;
            findCameraInfo.mCamera.setDisplayOrientation(degree);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getDisplayOrientation(String refKey) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return 0;

        return findCameraInfo.mCameraPreviewDegree;
    }

    public void setPreviewCallback(String refKey,Camera.PreviewCallback previewCallback) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return;

        try {
            findCameraInfo.mCamera.setPreviewCallback(previewCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPreviewFormat(String refKey,int previewFormat) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return;

        try {
            Camera.Parameters parameters = findCameraInfo.mCamera.getParameters();
            // Only the PREVIEW_FORMAT_NV21 constant is translated; any other value goes through
            // unchanged as an ImageFormat code.
            parameters.setPreviewFormat(previewFormat == PREVIEW_FORMAT_NV21 ? ImageFormat.NV21 : previewFormat);
            findCameraInfo.mCamera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unknown mode values return before the lookup. A mode the camera does not list, or a null
     * list of modes, leaves the parameters as they were, without error.
     */
    public void setFlashMode(String refKey,int flashMode) {
        String flashModeText = null;
        if (flashMode == FLASH_MODE_ON) {
            flashModeText = Parameters.FLASH_MODE_ON;
        } else if (flashMode == FLASH_MODE_OFF) {
            flashModeText = Parameters.FLASH_MODE_OFF;
        } else if (flashMode == FLASH_MODE_AUTO) {
            flashModeText = Parameters.FLASH_MODE_AUTO;
        } else if (flashMode == FLASH_MODE_TORCH) {
            flashModeText = Parameters.FLASH_MODE_TORCH;
        } else {
            return;
        }

        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return;

        try {
            Camera.Parameters parameters = findCameraInfo.mCamera.getParameters();
            List<String> flashModeList = parameters.getSupportedFlashModes();
            if (flashModeList != null && flashModeList.contains(flashModeText)) {
                parameters.setFlashMode(flashModeText);
                findCameraInfo.mCamera.setParameters(parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enablePictureContinousFocusMode(String refKey) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return;

        try {
            Camera.Parameters parameters = findCameraInfo.mCamera.getParameters();
            List<String> focusModeList = parameters.getSupportedFocusModes();
            // Continuous picture focus is applied only when the camera lists it; otherwise the
            // focus mode stays as it was.
            if (focusModeList != null && focusModeList.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                findCameraInfo.mCamera.setParameters(parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelAutoFocus(String refKey) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return;

        try {
            findCameraInfo.mCamera.cancelAutoFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startPreview(String refKey) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return;

        try {
            findCameraInfo.mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopPreview(String refKey) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return;

        try {
            findCameraInfo.mCamera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void takePicture(String refKey,Camera.PictureCallback pictureCallback) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return;

        try {
            // Passing null for the shutter and raw callbacks means only the JPEG callback is
            // delivered.
            findCameraInfo.mCamera.takePicture(null,null,pictureCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CameraInfo getCameraInfo(String refKey) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return null;

        // A new CameraInfo is filled on each call, so callers can change it without affecting the
        // manager.
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(findCameraInfo.mCameraId, info);

        return info;
    }

    /**
     * Returns null for null arguments, a zero width or height in des, or an empty list. An exact
     * match returns des itself, not the list element. Otherwise it keeps the sizes whose width is
     * closest to des and, among those, picks the one with the closest aspect ratio, keeping the
     * first on ties. Example: des 1280x720 against [1920x1080, 1280x960, 1024x576] gives width
     * gaps 640, 0 and 256, so the result is 1280x960.
     */
    public Size findNearestSize(List<Size> srcList, Size des,int findType) {
        if (srcList == null || des == null) {
            return null;
        }
        if (des.width == 0 || des.height == 0) {
            return null;
        }

        Size srcSize = null;

        for (Size size : srcList) {
            if (size.width == des.width && size.height == des.height) {
                srcSize = size;
                break;
            }
        }
        if (srcSize != null) {
            return des;
        }

        // In ratio mode the candidates are narrowed to sizes within 0.01 of the target ratio. If
        // none qualify, the full list is used, so this mode never returns null because of the
        // ratio alone.
        if (findType == FIND_NEAREST_RATIO) {
            List<Size> ratioList = new ArrayList<Size>();
            double desRatio = (double) des.width / (double) des.height;
            for (Size item : srcList) {
                double itemRatio = (double) item.width / (double) item.height;
                if (Math.abs(itemRatio - desRatio) <= 0.01) {
                    ratioList.add(item);
                }
            }
            if (ratioList.size() > 0) {
                srcList = ratioList;
            }
        }

        // Height plays no part in this pass; sizes sharing the smallest width gap are all kept for
        // the ratio pass below.
        List<Size> tmpList = new ArrayList<Size>();
        int minGap = 0;
        for (Size item : srcList) {
            if (tmpList.isEmpty()) {
                minGap = Math.abs(des.width - item.width);
                tmpList.add(item);
                continue;
            }

            int currentGap = Math.abs(des.width - item.width);
            if (currentGap == minGap) {
                tmpList.add(item);
            } else if (currentGap < minGap) {
                minGap = currentGap;
                tmpList.clear();
                tmpList.add(item);
            }
        }

        float desRatio = (float) des.width / (float) des.height;
        float minRatioGap = Float.MAX_VALUE;
        for (Size size : tmpList) {
            float ratio = (float) size.width / (float) size.height;
            float currentRatioGap = Math.abs(desRatio - ratio);
            if (currentRatioGap < minRatioGap) {
                minRatioGap = currentRatioGap;
                srcSize = size;
            }
        }

        return srcSize;
    }

    /**
     * Converts the type into a facing constant and opens the first camera with that facing. The
     * supported size lists are read once here and cached, so later nearest-size searches do not
     * query the parameters again.
     */
    private ljCameraInfo open(int cameraType) {
        int cameraId = -1;
        if (cameraType == TYPE_CAMERA_BACK) {
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        } else if (cameraType == TYPE_CAMERA_FRONT) {
            cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            return null;
        }

        ljCameraInfo camerastruc = new ljCameraInfo();
        camerastruc.mCameraId = findCameraId(cameraId);
        if (camerastruc.mCameraId == -1) return null;
        camerastruc.mCameraType = cameraType;

        try {
            camerastruc.mCamera = Camera.open(camerastruc.mCameraId);
            Camera.Parameters parameters = camerastruc.mCamera.getParameters();
            camerastruc.mSupportedPreviewSizeList = parameters.getSupportedPreviewSizes();
            camerastruc.mSupportedVideoSizeList = parameters.getSupportedVideoSizes();
            camerastruc.mSupportedPictureSizeList = parameters.getSupportedPictureSizes();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return camerastruc;
    }

    /**
     * Drops the key from the map and from the record's key list. The hardware is stopped and
     * released only when no other key still holds the record. Example: with keys A and B on one
     * camera, closing A keeps it open and closing B releases it.
     */
    private void close(String refKey) {
        ljCameraInfo findCameraInfo = mMapCamera.get(refKey);
        if (findCameraInfo == null) return;

        mMapCamera.remove(refKey);
        Iterator<String> iterator = findCameraInfo.mRefList.iterator();
        while(iterator.hasNext()) {
            String tmpStr =  iterator.next();
            if (tmpStr.equals(refKey)) {
                findCameraInfo.mRefList.remove(refKey);
                break;
            }
        }
        if (findCameraInfo.mRefList.size() > 0) return;

        try {
            findCameraInfo.mCamera.stopPreview();
            findCameraInfo.mCamera.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans camera indexes in order and returns the first one with the wanted facing, or -1 if the
     * device has none.
     */
    private int findCameraId(int type) {
        CameraInfo info = new CameraInfo();

        for (int i = 0; i < Camera.getNumberOfCameras(); i ++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == type) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Combines the display rotation with the sensor mounting angle. Back camera: (orientation -
     * rotation + 360) % 360, so a sensor at 90 with the display at ROTATION_0 gives 90. Front
     * camera: the sum is then negated to offset mirroring, so a sensor at 270 with ROTATION_0
     * gives (360 - 270) % 360 = 90. If the info lookup throws, the plain display rotation is
     * returned.
     */
    private int calculateDisplayDefaultDegree(Activity activity, int cameraId) {
        int degree = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }

        try {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                degree = (info.orientation + degree) % 360;
                degree = (360 - degree) % 360;
            } else { // back-facing
                degree = (info.orientation - degree + 360) % 360;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return degree;
    }

    /**
     * State shared by every key for one physical camera; mRefList holds the keys currently sharing
     * it.
     */
    private class ljCameraInfo {
        private Camera mCamera = null;
        private int mCameraId = -1;
        private int mCameraType = -1;
        private int mCameraPreviewDegree = 0;

        private List<Size> mSupportedPreviewSizeList = null;
        private List<Size> mSupportedPictureSizeList = null;
        private List<Size> mSupportedVideoSizeList = null;

        private List<String> mRefList = new ArrayList<String>();
    }

    /**
     * Static with a weak reference, so pending messages do not keep the manager alive; a message
     * arriving after the manager is gone is ignored.
     */
    private static class ljHandler extends Handler {
        private static final int MSG_CLOSE = 1;

        private WeakReference<ljCameraManager> mManager;

        private ljHandler(ljCameraManager manager) {
            mManager = new WeakReference<ljCameraManager>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            ljCameraManager manager = mManager.get();
            if (manager == null) return;

            if (msg.what == MSG_CLOSE) {
                manager.clearAllDelayClose();
            }
        }
    };
}
