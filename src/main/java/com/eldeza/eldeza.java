/*
 * Full-screen camera activity that previews on a SurfaceView and captures one photo to the path
 * passed as the "SaveFile" extra. The photo is rotated and, for the front camera, mirrored to
 * match the device orientation, then written as a JPEG before RESULT_OK is returned. Every camera
 * operation goes through the ljCameraManager singleton, addressed by the string mCameraKey; an
 * empty key means no camera is open, and the helpers return early on it. onResume opens the camera
 * through initCamera and rollerCamera, while onPause and surfaceDestroyed release it. The flash
 * button only records a choice; the torch is set at capture and switched off again in
 * onPictureTaken.
 */
package com.eldeza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lj.ljshell.Common.ljCameraManager;
import com.lj.ljshell.R;
import com.lj.ljshell.ljshell;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class eldeza extends Activity implements OnClickListener, PictureCallback, SurfaceHolder.Callback {
	private static final String TAG = "eldeza";
	public static final String PIC_RESULT = "PIC_RESULT";
	public static final int INVALID_CAMERA_ID = -1;

	// for incoming params. should get params from outside.
	private String mTmpPhotoName = "";

	private boolean mIsFlash = false;
	private TextView mFlashView;
	/**
	 * Set when the shutter is pressed and cleared only when a capture fails, so repeated taps
	 * cannot start a second capture.
	 */
	private boolean m_bClickPhoto = false;
	private Activity mSelf = null;

	private boolean mLandscape = false;

	// Camera impl
	private String mCameraKey = "";
	private SurfaceView mPreview;
	private SurfaceHolder mHolder;
	private ljOrientationEventListener mOrientationEventListener;
	/**
	 * Requested picture size from the intent extras. Both default to 0 when the extras are absent.
	 */
	private int mWidth = 0;
	private int mHeight = 0;

	// for handler
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG + " onCreate:", "start");

		super.onCreate(savedInstanceState);

		Intent it = getIntent();
		if (it != null) {
			mTmpPhotoName = it.getStringExtra("SaveFile");
			mWidth = it.getIntExtra("width",0);
			mHeight = it.getIntExtra("height",0);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.eldeza);

		int landScape = ljshell.getLandScape();
		// Only 90 and 270 count as landscape; getNearestResolution uses this flag to decide
		// whether to swap the preview dimensions.
		mLandscape = (landScape == 270 || landScape == 90);

		mPreview = (SurfaceView) findViewById(R.id.camsurfaceview);
		mHolder = mPreview.getHolder();
		mHolder.addCallback(this);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mFlashView = (TextView) findViewById(R.id.camflash);
		mFlashView.setBackgroundResource(R.drawable.pai2);

		findViewById(R.id.camback).setOnClickListener(this);
		findViewById(R.id.camtake).setOnClickListener(this);
		findViewById(R.id.camroller).setOnClickListener(this);
		findViewById(R.id.camflash).setOnClickListener(this);

		mOrientationEventListener = new ljOrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL);
		if (mOrientationEventListener.canDetectOrientation()) {
			mOrientationEventListener.enable();
		}

		Log.i(TAG + " onCreate:", "end");

		mSelf = this;
	}

	@Override
	protected void onResume() {
		Log.i(TAG + " onResume:", "start");

		super.onResume();
		mOrientationEventListener.enable();

		initCamera();

		Log.i(TAG + " onResume:", "end");
	}

	@Override
	protected void onPause() {
		Log.i(TAG + " onPause:", "start");

		super.onPause();
		mOrientationEventListener.disable();
		releaseCameraAndPreview();

		Log.i(TAG + " onPause:", "end");
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG + " onDestory:", "start");

		mOrientationEventListener.disable();
		super.onDestroy();

		Log.i(TAG + " onDestory:", "end");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG + " onKeyDown:", "start");

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();

			Log.i(TAG + " onKeyDown:", "end1");
			return true;
		}

		Log.i(TAG + " onKeyDown:", "end2");
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Records the choice and updates the icon, then sets the flash mode to off whichever way it
	 * was toggled; the torch is only turned on in onClick, right before capture.
	 */
	private void switchFlashView(boolean on) {
		mIsFlash = on;
		if (on) {
			mFlashView.setBackgroundResource(R.drawable.pai3);
		} else {
			mFlashView.setBackgroundResource(R.drawable.pai2);
		}

		turnFlashOff();
	}

	@Override
	public void onClick(View v) {
		Log.i(TAG + " onClick:", "start");

		switch (v.getId()) {
		case R.id.camback:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.camtake:
			if (m_bClickPhoto) {
				break;
			} else {
				m_bClickPhoto = true;
			}
			// The torch is switched on just for the capture and is switched off again at the start
			// of onPictureTaken.
			if (mIsFlash) {
				turnFlashOn();
			}
			ljCameraManager.getInstance().takePicture(mCameraKey, this);
			break;

		case R.id.camroller:
			rollerCamera();
			break;

		case R.id.camflash:
			switchFlashView(!mIsFlash);
			break;
		}

		Log.i(TAG + " onClick:", "end");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG + "surfaceCreated:", "start");

		if (!mCameraKey.isEmpty() ) {
			setCameraParam();
			ljCameraManager.getInstance().startPreview(mCameraKey);
			ljCameraManager.getInstance().cancelAutoFocus(mCameraKey);
		}

		Log.i(TAG + "surfaceCreated:", "end");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i(TAG + "surfaceChanged:", "start");

		Log.i(TAG + "surfaceChanged:", "end");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// 释放摄像头
		if (!mCameraKey.isEmpty() ) {
			releaseCameraAndPreview();
		}
	}

	// 初始化摄像头
	private void initCamera() {
		boolean hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		if (!hasCamera) {
			Log.e(TAG + " initCamera:", "No camera");
		} else {
			rollerCamera();
		}
	}

	// 释放摄像头
	private void releaseCameraAndPreview() {
		// Clearing the key afterwards marks the camera as closed for every other helper, and lets
		// rollerCamera open the back camera fresh on the next resume.
		if (mCameraKey.isEmpty() ) {
			return;
		}
		ljCameraManager.getInstance().stopPreview(mCameraKey);
		ljCameraManager.getInstance().closeCamera(mCameraKey, true);
		mCameraKey = "";
	}

	/**
	 * Camera sizes are landscape, so the larger requested dimension is passed as the width. A
	 * request of 720x1280 becomes 1280x720. The preview size is then matched to the chosen picture
	 * size, and the SurfaceView is resized to keep the preview's aspect ratio within the screen.
	 */
	private void getNearestResolution() {
		boolean portrait = mHeight > mWidth;
		int width = portrait ? mHeight : mWidth;
		int height = portrait ? mWidth : mHeight;
		Camera.Size pitureSize = ljCameraManager.getInstance().setNearestPictureSize(mCameraKey, width, height);
		if ( pitureSize == null) {
			return;
		}

		Camera.Size previewSize = ljCameraManager.getInstance().setNearestPreviewSize(mCameraKey, pitureSize.width, pitureSize.height);
		if ( previewSize == null){
			return;
		}

		WindowManager wm = this.getWindowManager();
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();

		// The preview dimensions are swapped to the screen's orientation unless the app is in
		// landscape.
		float previewWidth = mLandscape ? previewSize.width : previewSize.height;
		float previewHeight = mLandscape ? previewSize.height : previewSize.width;
		boolean byWidth = true;

		ViewGroup.LayoutParams params = mPreview.getLayoutParams();
		// byWidth is true only when the width mismatch is strictly larger than the height
		// mismatch. Worked example: a portrait 1080x1920 screen with a 1920x1080 preview gives
		// 1080x1920 after the swap. Both differences are 0, so byWidth becomes false.
		if (!(Math.abs(width - previewWidth) > Math.abs(height - previewHeight))) {
			byWidth = false;
		}

		if (previewWidth > width && previewHeight > height) {
			if (byWidth) {
				params.width = width; // x = tw
				params.height = (int)(params.width * (previewHeight / previewWidth)); // y = xh/w
			} else {
				params.height = height;
				params.width = (int) (params.height * (previewWidth / previewHeight));
			}
		} else if (previewWidth > width) { // 薄而宽
			// 以边定距
			params.width = width;
			params.height = (int) (params.width * (previewHeight / previewWidth));
		} else if (previewHeight > height) {
			// 以高定距
			params.height = height;
			params.width = (int) (params.height * (previewWidth / previewHeight));

		} else { // 预览尺寸都不超过屏幕
			// Continuing that example, neither side exceeds the screen and byWidth is false. The
			// width is therefore set to 1080 and the height to 1080 * 1920 / 1080 = 1920.
			if (!byWidth) { // 以宽定高
				params.width = width;
				params.height = (int) (params.width * (previewHeight / previewWidth));
			} else { // 以高定宽
				params.height = height;
				params.width = (int) (params.height * (previewWidth / previewHeight));
			}
		}

		mPreview.setLayoutParams(params);
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		Log.i(TAG + " onPictureTaken:", "start");

		turnFlashOff();
		try {
			if (data != null && !mTmpPhotoName.isEmpty()) {
				Matrix matrix = new Matrix();
				matrix.reset();

				CameraInfo cameraInfo = ljCameraManager.getInstance().getCameraInfo(mCameraKey);
				// For the front camera the device angle is subtracted and the image is mirrored
				// horizontally; for example, a sensor at 270 with the device at 90 gives 180. For
				// the back camera the angles are added, so 90 + 90 gives 180.
				if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
					matrix.setRotate((cameraInfo.orientation - mOrientationEventListener.mOrientation + 360) % 360);
					matrix.postScale(-1, 1);
				} else {
					matrix.setRotate((cameraInfo.orientation + mOrientationEventListener.mOrientation) % 360);
				}

				Bitmap taken = BitmapFactory.decodeByteArray(data, 0, data.length);
				Bitmap rotated = Bitmap.createBitmap(taken, 0, 0, taken.getWidth(), taken.getHeight(), matrix, true);

				File file = new File(mTmpPhotoName);
				// Any existing file at the target path is removed before the new JPEG is written.
				if (file.exists()) {
					file.delete();
				}

				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
				try {
					// Quality 100 is the maximum JPEG quality; the stream is closed in finally
					// even if compress or flush throws.
					rotated.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
					bufferedOutputStream.flush();
				} finally {
					bufferedOutputStream.close();
				}

				// 通知ljshell，完成拍照
				mHandler.postDelayed(new Runnable() {
					public void run() {
						setResult(RESULT_OK);
						mSelf.finish();
					}
				}, 500);
			} else {
				Log.i(TAG + " onPictureTaken:", "onPictureTaken data null");
				// On missing data, an empty target path or any exception, the shutter is
				// re-enabled and the preview restarted so another capture can be tried.
				m_bClickPhoto = false;
				ljCameraManager.getInstance().startPreview(mCameraKey);
			}
		} catch (Exception e) {
			e.printStackTrace();
			m_bClickPhoto = false;
			ljCameraManager.getInstance().startPreview(mCameraKey);
		}

		Log.i(TAG + " onPictureTaken:", "end");
	}

	private void setCameraParam() {
		ljCameraManager.getInstance().setPictureJPGFormat(mCameraKey);
		ljCameraManager.getInstance().enablePictureContinousFocusMode(mCameraKey);
		ljCameraManager.getInstance().setFlashMode(mCameraKey, ljCameraManager.FLASH_MODE_AUTO);
		ljCameraManager.getInstance().setDisplayDefaultOrientation(mCameraKey, this);
		ljCameraManager.getInstance().setPreviewDisplay(mCameraKey, mHolder);
	}

	// 切换前后摄像头
	public void rollerCamera() {
		if (mCameraKey.isEmpty()) {
			mCameraKey = ljCameraManager.getInstance().openCamera(ljCameraManager.TYPE_CAMERA_BACK);
		} else {
			CameraInfo cameraInfo = ljCameraManager.getInstance().getCameraInfo(mCameraKey);
			releaseCameraAndPreview();
			mCameraKey = ljCameraManager.getInstance().openCamera(cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT ? ljCameraManager.TYPE_CAMERA_BACK : ljCameraManager.TYPE_CAMERA_FRONT);
		}
		// An empty key means openCamera failed, so sizing and preview are skipped.
		if ( mCameraKey.isEmpty() ) {
			return;
		}

		getNearestResolution();
		setCameraParam();
		ljCameraManager.getInstance().startPreview(mCameraKey);
	}

	// 打开闪光灯
	private void turnFlashOn() {
		if (mCameraKey.isEmpty() ) {
			return;
		}

		ljCameraManager.getInstance().setFlashMode(mCameraKey, ljCameraManager.FLASH_MODE_TORCH);
	}

	// 关闭闪光灯
	private void turnFlashOff() {
		if (mCameraKey.isEmpty() ) {
			return;
		}

		ljCameraManager.getInstance().setFlashMode(mCameraKey, ljCameraManager.FLASH_MODE_OFF);
	}
}
