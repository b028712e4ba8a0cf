/*
 * Camera activity that captures one or several photos as JPEG files and returns their paths to the
 * caller. The target directory comes from the "path" intent extra. Each shot is rotated and
 * written as prefix plus index plus ".jpg"; mFileIndex counts the saved files and indexes
 * mFilePaths. The camera is opened in onResume and released in onPause or when the preview surface
 * goes away, all through ljCameraManager with the key held in mCameraKey. Results go back in the
 * "result" extra as a JSON array of paths, or as small JSON objects for cancel and demo. A gallery
 * picker can supply the paths instead of the camera.
 */
package com.lj.camath;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.eldeza.ljOrientationEventListener;
import com.lj.ljshell.Common.ljCameraManager;
import com.lj.ljshell.R;
import com.lj.ljshell.imagepicker.AndroidImagePicker;
import com.lj.ljshell.imagepicker.bean.ImageItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONArray;

public class Camath extends Activity
        implements Camera.PictureCallback, SurfaceHolder.Callback, View.OnClickListener {

    private final static String TAG = "Camath";

    /**
     * Caps both camera shots and gallery picks and sizes mFilePaths, so valid indices run from 0
     * to 59.
     */
    private final int MAX_PHOTO_LIMIT = 60;

    private final int MODE_SINGLE = 0;
    private final int MODE_MULTIPLE = 1;

    private SurfaceView mPreview = null;
    private SurfaceHolder mHolder = null;
    /**
     * Empty whenever no camera is open; every camera helper checks it before calling
     * ljCameraManager.
     */
    private String mCameraKey = "";

    /**
     * Requested picture size. findNearestResolution orders it as a 960 long side and a 540 short
     * side, whichever field holds which.
     */
    private int mWidth = 540;
    private int mHeight = 960;
    private String mPath = "";
    private String mPrefix = "camath";
    private String[] mFilePaths = new String[MAX_PHOTO_LIMIT];
    private int mFileIndex = 0;
    private int mMode = MODE_SINGLE;
    /**
     * While true, the function button opens the gallery. In multiple mode it turns false with the
     * first saved photo, after which the button finishes with the photos taken.
     */
    private boolean mGallery = true;
    private boolean mFlashOn = false;

    private RelativeLayout mContainer = null;
    private Button mBadge = null;
    private ImageView mImageView = null;
    private RadioButton mSwitchSingle = null;
    private Button mFinish = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.camath);

        mPreview = (SurfaceView) findViewById(R.id.camath_preview);
        mHolder = mPreview.getHolder();
        mHolder.addCallback(this);
        // Before Honeycomb, a SurfaceView needs push buffers to show a camera preview; later
        // versions set this type automatically.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        Intent intent = getIntent();
        // getStringExtra gives null when the extra is absent. onPictureTaken builds every file
        // path from this value.
        mPath = intent.getStringExtra("path");

        findViewById(R.id.camath_back).setOnClickListener(this);
        mSwitchSingle = (RadioButton) findViewById(R.id.camath_switch_single);
        mSwitchSingle.setOnClickListener(this);
        findViewById(R.id.camath_switch_multiple).setOnClickListener(this);
        findViewById(R.id.camath_demo).setOnClickListener(this);
        findViewById(R.id.camath_camera).setOnClickListener(this);
        mFinish = (Button) findViewById(R.id.camath_func);
        mFinish.setOnClickListener(this);
        findViewById(R.id.camath_flash).setOnClickListener(this);

        mContainer = (RelativeLayout) findViewById(R.id.camath_image_container);
        mBadge = (Button) findViewById(R.id.camath_badge);
        mImageView = (ImageView) findViewById(R.id.camath_images);
        mImageView.setScaleType(ImageView.ScaleType.CENTER);
        // The thumbnail and count badge stay hidden until the first photo of a multiple-mode
        // session.
        mContainer.setVisibility(RelativeLayout.GONE);

        mOrientationEventListener = new ljOrientationEventListener(Camath.this, SensorManager.SENSOR_DELAY_NORMAL);
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is re-enabled here and disabled in onPause. open() reacquires the camera
        // that onPause released.
        mOrientationEventListener.enable();
        open();
    }

    @Override
    public void onPause() {
        mOrientationEventListener.disable();
        // The camera is released before super.onPause, so it is not held while the activity is in
        // the background.
        close();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mOrientationEventListener.disable();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handled as a cancel and returns the cancel result instead of the default
            // back behaviour.
            finish(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Log.i("Camath onPictureTaken:", "start");

        // The torch is switched off after each shot, and mFlashOn follows it.
        turnOffFlash();

        try {
            if (data == null || mPath.isEmpty()) {
                ljCameraManager.getInstance().startPreview(mCameraKey);
                return;
            }

            // With path "/sdcard/x" and mFileIndex 2 this gives "/sdcard/x/camath2.jpg". The slot
            // is filled before writing, but mFileIndex only advances after a successful write, so
            // the next shot reuses the slot of a failed one.
            String path = mPath + '/' + mPrefix + mFileIndex + ".jpg";
            mFilePaths[mFileIndex] = path;

            Matrix mtx = new Matrix();
            mtx.reset();
            // A front-facing camera rotates the image by 270 degrees and any other camera by 90.
            // The rotated bitmap replaces the decoded one.
            mtx.setRotate(ljCameraManager.getInstance().getCameraInfo(mCameraKey).facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90);

            Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
            photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), mtx, true);

            File file = new File(path);
            // A file left from an earlier session with the same name is removed first. A failed
            // delete is only logged, and the write still goes ahead.
            if (file.exists()) {
                if (!file.delete()) {
                    Log.e(TAG, "Fail to delete file. File:" + path);
                }
            }

            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            try {
                // JPEG quality 100. The stream is closed in finally even when compress or flush
                // throws, and the exception then reaches the outer catch, which restarts the
                // preview.
                photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
            } finally {
                bos.close();
            }
            mFileIndex++;

            // Single mode returns at once with its one path. Multiple mode keeps shooting until
            // the done button is pressed; once 60 shots are saved, the capture button no longer
            // takes pictures.
            if (mMode == MODE_SINGLE) {
                setResult(RESULT_OK);
                finish(false);
            } else if (mMode == MODE_MULTIPLE) {
                ljCameraManager.getInstance().startPreview(mCameraKey);

                // The first saved shot switches the screen into multi-shot state: the thumbnail
                // shows, single mode is locked out, and the function button is relabelled done and
                // stops opening the gallery.
                if (mFileIndex == 1) {
                    mContainer.setVisibility(RelativeLayout.VISIBLE);
                    mSwitchSingle.setEnabled(false);
                    mFinish.setText(R.string.camath_done);
                    mGallery = false;
                }
                // The badge shows the running count and the thumbnail shows the latest photo.
                mBadge.setText(String.format("%s", mFileIndex));
                mImageView.setImageURI(Uri.fromFile(new File(path)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ljCameraManager.getInstance().startPreview(mCameraKey);
        }
    }

    /**
     * Assigned in onCreate, enabled in onCreate and onResume, and disabled in onPause and
     * onDestroy.
     */
    private ljOrientationEventListener mOrientationEventListener = null;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If open() obtained a camera before the surface existed, the parameters, including the
        // preview display, are applied again now that the holder has a surface.
        if (mCameraKey.isEmpty()) return;
        setCameraParam();
        ljCameraManager.getInstance().startPreview(mCameraKey);
        ljCameraManager.getInstance().cancelAutoFocus(mCameraKey);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCameraKey.isEmpty()) return;
        // The camera is released when its preview surface is destroyed; onResume reopens it.
        close();
    }

    /**
     * Applies JPEG output, continuous focus, auto flash and the activity's display orientation,
     * then binds the preview to mHolder.
     */
    private void setCameraParam() {
        ljCameraManager.getInstance().setPictureJPGFormat(mCameraKey);
        ljCameraManager.getInstance().enablePictureContinousFocusMode(mCameraKey);
        ljCameraManager.getInstance().setFlashMode(mCameraKey, ljCameraManager.FLASH_MODE_AUTO);

        ljCameraManager.getInstance().setDisplayDefaultOrientation(mCameraKey, this);
        ljCameraManager.getInstance().setPreviewDisplay(mCameraKey, mHolder);
    }

    /**
     * Any camera still held is closed before the back camera is opened. An empty key from
     * openCamera means opening failed, and nothing else is configured. The resolution is chosen
     * before the other parameters and before the preview starts.
     */
    private void open() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Log.e(TAG, "initialize: No camera found!");
            return;
        }

        if (!mCameraKey.isEmpty()) {
            ljCameraManager.getInstance().closeCamera(mCameraKey, true);
            mCameraKey = "";
        }

        mCameraKey = ljCameraManager.getInstance().openCamera(ljCameraManager.TYPE_CAMERA_BACK);
        if (mCameraKey.isEmpty()) return;

        findNearestResolution();
        setCameraParam();
        ljCameraManager.getInstance().startPreview(mCameraKey);
    }

    private void close() {
        if (mCameraKey.isEmpty()) return;
        ljCameraManager.getInstance().stopPreview(mCameraKey);
        ljCameraManager.getInstance().closeCamera(mCameraKey, true);
        mCameraKey = "";
    }

    private void turnOnFlash() {
        if (mCameraKey.isEmpty()) return;
        ljCameraManager.getInstance().setFlashMode(mCameraKey, ljCameraManager.FLASH_MODE_TORCH);
        mFlashOn = true;
    }

    private void turnOffFlash() {
        if (mCameraKey.isEmpty()) return;
        ljCameraManager.getInstance().setFlashMode(mCameraKey, ljCameraManager.FLASH_MODE_OFF);
        mFlashOn = false;
    }

    /**
     * Picks the camera picture size nearest the requested one, then the preview size nearest that
     * picture size, and scales the SurfaceView to the preview's aspect ratio. Preview width and
     * height are swapped into fWidth and fHeight because the camera sizes are landscape while the
     * view is tall. Example: a 1280x720 preview on a 1080x1920 screen gives fWidth 720 and fHeight
     * 1280. Neither side exceeds the screen, and adjustWidth is false because 360 is not greater
     * than 640. The view therefore becomes 1080 wide and 1080*1280/720 = 1920 tall.
     */
    private void findNearestResolution() {
        int largerWidth;
        int shortWidth;

        boolean switchWandH = mHeight > mWidth;
        if (switchWandH) {
            largerWidth = mHeight;
            shortWidth = mWidth;
        } else {
            largerWidth = mWidth;
            shortWidth = mHeight;
        }

        Camera.Size pictureSize = ljCameraManager.getInstance().setNearestPictureSize(mCameraKey, largerWidth, shortWidth);
        // If either size lookup fails, the view's layout is left untouched.
        if (pictureSize == null) return;
        Camera.Size previewSize = ljCameraManager.getInstance().setNearestPreviewSize(mCameraKey, pictureSize.width, pictureSize.height);
        if (previewSize == null) return;

        WindowManager wm = this.getWindowManager();
        int screenWidth = wm.getDefaultDisplay().getWidth();
        int screenHeight = wm.getDefaultDisplay().getHeight();
        Log.i(TAG, "getNearestResolution:screen:" + screenWidth + "x" + screenHeight);

        float fWidth = previewSize.height;
        float fHeight = previewSize.width;
        Log.i(TAG, "getNearestResolution:switchWandH:" + switchWandH);
        Log.i(TAG, "getNearestResolution:fwh:" + fWidth + "x" + fHeight);

        ViewGroup.LayoutParams lp = mPreview.getLayoutParams();
        // adjustWidth is true when the width gap to the screen is larger than the height gap.
        boolean adjustWidth = Math.abs(screenWidth - fWidth) > Math.abs(screenHeight - fHeight);
        // If both sides exceed the screen, the side with the larger gap is clamped to the screen.
        // If only one side exceeds, that side is clamped. If neither does, the side with the
        // smaller gap (width on a tie) is stretched to the screen. In every case the other side
        // follows the aspect ratio.
        if (fWidth > screenWidth && fHeight > screenHeight) {
            if (adjustWidth) {
                lp.width = screenWidth;
                lp.height = (int) (lp.width * (fHeight / fWidth));
            } else {
                lp.height = screenHeight;
                lp.width = (int) (lp.height * (fWidth / fHeight));
            }
        } else {
            if (fWidth > screenWidth) {
                lp.width = screenWidth;
                lp.height = (int) (lp.width * (fHeight / fWidth));
            } else if (fHeight > screenHeight) {
                lp.height = screenHeight;
                lp.width = (int) (lp.height * (fWidth / fHeight));
            } else {
                if (!adjustWidth) {
                    lp.width = screenWidth;
                    lp.height = (int) (lp.width * (fHeight / fWidth));
                } else {
                    lp.height = screenHeight;
                    lp.width = (int) (lp.height * (fWidth / fHeight));
                }
            }
        }
        Log.i(TAG, "getNearestResolution:setLayoutParams:" + lp.width + "x" + lp.height);
        mPreview.setLayoutParams(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camath_back:
                finish(true);
                break;
            case R.id.camath_demo:
                demo();
                break;
            case R.id.camath_camera:
                // Ignored when no camera is open or once 60 photos are saved. The picture arrives
                // in onPictureTaken.
                if (!mCameraKey.isEmpty() && mFileIndex < MAX_PHOTO_LIMIT) {
                    ljCameraManager.getInstance().takePicture(mCameraKey, this);
                }
                break;
            case R.id.camath_func:
                // Before any multi-shot photo this button picks from the gallery; after one, it
                // returns the photos taken.
                if (mGallery) {
                    pickFromGallery();
                } else {
                    finish(false);
                }
                break;
            case R.id.camath_switch_single:
                // Mode changes only affect later captures and picks. Single cannot be chosen again
                // after the first multi-shot photo, because its button is disabled.
                mMode = MODE_SINGLE;
                break;
            case R.id.camath_switch_multiple:
                mMode = MODE_MULTIPLE;
                break;
            case R.id.camath_flash:
                if (mFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
                // The label names the action the next tap performs, while the icon shows the
                // current state: with the torch on, the button shows the flash-off text and the
                // flash-on icon.
                Button switchFlash = (Button) findViewById(R.id.camath_flash);
                switchFlash.setText(mFlashOn ? R.string.camath_flash_off : R.string.camath_flash_on);
                Drawable flashIcon = getResources().getDrawable(mFlashOn ? R.drawable.camath_flash_on : R.drawable.camath_flash_off);
                // The bounds must be set because setCompoundDrawables, unlike its
                // WithIntrinsicBounds variant, uses the drawable's own bounds.
                flashIcon.setBounds(0, 0, flashIcon.getMinimumWidth(), flashIcon.getMinimumHeight());
                switchFlash.setCompoundDrawables(null, flashIcon, null, null);
                break;
            default:
                break;
        }
    }

    private void pickFromGallery() {
        // delInstance runs before getInstance, so a previous picker instance is dropped first. The
        // picked list comes back through the listener below with request code 0.
        AndroidImagePicker.delInstance();
        if (mMode == MODE_SINGLE) {
            AndroidImagePicker.getInstance().pickSingle(this, false,
                    mAndroidImagePickerOnImagePickCompleteListener, 0);
        } else if (mMode == MODE_MULTIPLE) {
            AndroidImagePicker.getInstance().pickMulti(this, false, MAX_PHOTO_LIMIT,
                    mAndroidImagePickerOnImagePickCompleteListener, 0);
        }
    }

    /**
     * A non-cancel result carries a JSON array of the saved paths in shot order. The replace
     * undoes org.json's escaping of '/' as '\/', so a path reads /a/b.jpg instead of the escaped
     * form. A cancel returns RESULT_CANCELED with an object whose type is "cancel".
     */
    private void finish(boolean cancel) {
        Intent data = new Intent();
        if (!cancel) {
            JSONArray result = new JSONArray();
            for (int i = 0; i < mFileIndex; i++) {
                result.put(mFilePaths[i]);
            }
            data.putExtra("result", result.toString().replace("\\/", "/"));
        } else {
            data.putExtra("result", "{\"type\": \"cancel\"}");
        }
        setResult(cancel ? RESULT_CANCELED : RESULT_OK, data);
        finish();
    }

    private void demo() {
        Intent data = new Intent();
        // Reports which mode was active, such as single set to true in single mode. It returns
        // RESULT_OK and no saved paths.
        data.putExtra("result", "{\"type\": \"demo\", \"single\":" + (mMode == MODE_SINGLE ? "true" : "false") + "}");
        setResult(RESULT_OK, data);
        finish();
    }

    private AndroidImagePicker.OnImagePickCompleteListener mAndroidImagePickerOnImagePickCompleteListener = new AndroidImagePicker.OnImagePickCompleteListener() {
        @Override
        public void onImagePickComplete(List<ImageItem> items, int requestCode) {
            if (items != null && items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    String path = items.get(i).path;
                    if (path.startsWith("file://")) {
                        path = path.substring(7, path.length());
                    }
                    mFilePaths[i] = path;
                    mFileIndex++;
                }
            }
            finish(false);
        }
    };
}
