// Stand-in for the phone's cameras behind android.hardware.Camera: Robolectric's ShadowCamera keeps the state, this
// shadow adds what a device hands back. Two cameras: 0 at the back (mounted at 90°, flash, continuous focus), 1 at the
// front (270°); a camcorder profile each; takePicture hands a JPEG of the picture size, and while previewing with a
// preview callback an NV21 frame of the preview size comes every 100 ms. Both are drawn from the scene in front of the
// camera (setScene: a PNG file, "blank", or "" for a test chart), turned by the camera's mounting as a sensor sees it.
// Decoding and drawing need Robolectric's native graphics (@GraphicsMode(NATIVE)).
package org.cocos2dx.host;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    private static final int[] ORIENTATION = {90, 270};
    private static String sScene = "";

    @RealObject private Camera mReal;
    private int mId;
    private boolean mHasCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFrameTask = new Runnable() {
        @Override
        public void run() {
            if (!mHasCallback || !isPreviewing() || isReleased()) {
                return;
            }
            Camera.Size size = mReal.getParameters().getPreviewSize();
            invokePreviewCallback(nv21(frame(mId, size.width, size.height)));
            mHandler.postDelayed(this, 100);
        }
    };

    /** The device's camera features, as its package manager reports them. */
    public static void install() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT,
                PackageManager.FEATURE_CAMERA_FLASH, PackageManager.FEATURE_CAMERA_AUTOFOCUS}) {
            shadowOf(pm).setSystemFeature(feature, true);
        }
    }

    /** What is in front of the camera: a PNG file, "blank" (an even grey), or "" (a test chart). */
    public static String setScene(String scene) {
        sScene = scene == null ? "" : scene;
        return sScene;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return ORIENTATION.length;
    }

    @Implementation
    protected static void getCameraInfo(int id, Camera.CameraInfo info) {
        info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = ORIENTATION[id];
    }

    @Implementation
    protected static Camera open(int id) {
        if (id < 0 || id >= ORIENTATION.length) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(id);
        ((DeviceCamera) Shadow.extract(camera)).mId = id;
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("focus-mode-values", "auto,continuous-picture,continuous-video");
        if (id == 0) {
            parameters.set("flash-mode-values", "off,auto,on,torch");
        } else {
            parameters.remove("flash-mode-values");
            parameters.remove("flash-mode");
        }
        camera.setParameters(parameters);
        ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        return camera;
    }

    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        mHasCallback = callback != null;
        mHandler.removeCallbacks(mFrameTask);
        mHandler.postDelayed(mFrameTask, 100);
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        mHandler.removeCallbacks(mFrameTask);
        mHandler.postDelayed(mFrameTask, 100);
    }

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        Camera.Size size = mReal.getParameters().getPictureSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame(mId, size.width, size.height).compress(Bitmap.CompressFormat.JPEG, 90, out);
        final byte[] data = out.toByteArray();
        super.stopPreview();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data, mReal);
                }
            }
        });
    }

    /** The scene, upright as a person in front of the phone sees it (portrait). */
    private static Bitmap scene() {
        if (!sScene.isEmpty() && !sScene.equals("blank")) {
            try {
                byte[] png = Files.readAllBytes(Paths.get(sScene));
                Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
                if (bitmap != null) {
                    return bitmap;
                }
            } catch (IOException e) {
                System.out.println("camera: no scene " + sScene);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        if (sScene.isEmpty()) {
            // 测试图：左上角一块深色，看得出方向
            Canvas canvas = new Canvas(bitmap);
            canvas.clipRect(0, 0, 150, 200);
            canvas.drawColor(Color.DKGRAY);
        }
        return bitmap;
    }

    /** What the sensor of a camera sees: the scene turned back by the camera's mounting, scaled to width x height. */
    static Bitmap frame(int id, int width, int height) {
        int degree = ORIENTATION[id];
        boolean turned = degree % 180 != 0;
        Bitmap upright = Bitmap.createScaledBitmap(scene(), turned ? height : width, turned ? width : height, true);
        Matrix matrix = new Matrix();
        matrix.setRotate(-degree);
        return Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), matrix, true);
    }

    private static byte[] nv21(Bitmap bitmap) {
        int w = bitmap.getWidth() & ~1, h = bitmap.getHeight() & ~1;
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] yuv = new byte[w * h * 3 / 2];
        int uv = w * h;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = argb[j * w + i];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                yuv[j * w + i] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    yuv[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
