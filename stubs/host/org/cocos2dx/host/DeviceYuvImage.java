// Stand-in for the phone's JPEG encoder behind android.graphics.YuvImage.compressToJpeg, which Robolectric's graphics
// don't provide: the NV21 picture (a camera's preview frame) is turned into RGB and written as a JPEG.
package org.cocos2dx.host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class DeviceYuvImage {
    @RealObject private YuvImage mReal;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        // Only NV21 is accepted here, while YuvImage also compresses YUY2.
        if (mReal.getYuvFormat() != ImageFormat.NV21) {
            throw new IllegalArgumentException("only NV21 here");
        }
        byte[] yuv = mReal.getYuvData();
        int w = mReal.getWidth(), h = mReal.getHeight();
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // Rows are read at the image width, ignoring the strides YuvImage keeps, unlike
                // the platform.
                int luma = (yuv[y * w + x] & 0xff) - 16;
                int uv = w * h + (y / 2) * w + (x & ~1);
                int v = (yuv[uv] & 0xff) - 128, u = (yuv[uv + 1] & 0xff) - 128;
                int c = 1192 * Math.max(luma, 0);
                int r = clamp((c + 1634 * v) >> 10), g = clamp((c - 833 * v - 400 * u) >> 10), b = clamp((c + 2066 * u) >> 10);
                argb[(y - rect.top) * rect.width() + x - rect.left] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
