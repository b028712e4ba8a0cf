/*
 * Drives the image-edit overlay for native callers through static methods. Each method returns
 * false when there is no current page and otherwise posts its work to the UI thread. openImageEdit
 * inflates the layout, wires up the edit view, crop box and rotation slider, and adds the overlay
 * above the game; the setters adjust the image shown. saveImage crops by the box and reports the
 * path through Cocos2dxHelper.SendJavaReturnBuf, and closeImageEdit removes the overlay. The
 * static view fields are written only inside these UI-thread runnables, and each setter does
 * nothing when no editor is open.
 */
package com.lj.ljshell.CustomWidget.ImageEditView;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.CustomWidget.CenterSeek.CenterSeekBar;
import com.lj.ljshell.CustomWidget.LineBox.LineBoxView;
import com.lj.ljshell.R;
import com.lj.ljshell.ljshell;

import org.cocos2dx.lib.Cocos2dxHelper;

// 图片编辑界面：显示在游戏之上(ZORDER_IMAGEEDIT)，由native端打开、设置、保存和关闭
public class ljImageEditMgr {
    public static final int RETURN_ID_SAVE = 3000;        // 保存结果返回native的ID：p1 0成功/-1失败，内容为图片路径或""

    private static View mRootView = null;
    private static ImageEditView mEditView = null;
    private static LineBoxView mLineBox = null;
    private static float mRote = 0;            // native设置的旋转角度，滑杆的值在此基础上微调
    /**
     * Slider offset in degrees, added to mRote; both values reset to 0 when the editor opens.
     */
    private static int mSeekRote = 0;

    // 打开图片编辑界面 ratio:LineBoxView.WidthHightRatio
    public static boolean openImageEdit(final String imagePath, final int ratio) {
        if (ljshell.thisPage == null) return false;

        ljshell.thisPage.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reopening replaces any editor already shown rather than stacking a second one.
                _close();
                Context context = ContentViewManager.getInstance().getContex();
                // The caller has already received true, so a missing context is not reported.
                if (context == null) return;

                mRootView = LayoutInflater.from(context).inflate(R.layout.image_edit, null);
                mEditView = (ImageEditView) mRootView.findViewById(R.id.image_edit_view);
                mLineBox = (LineBoxView) mRootView.findViewById(R.id.image_edit_linebox);
                CenterSeekBar seekBar = (CenterSeekBar) mRootView.findViewById(R.id.image_edit_seekbar);
                mRote = 0;
                mSeekRote = 0;

                mLineBox.setWidthHeightRatio(ratio);
                mEditView.setImage(imagePath);
                // 裁剪框以图片显示的大小为参考
                mEditView.setOnImageEditViewChangeListener(new ImageEditView.OnImageEditViewChangeListener() {
                    @Override
                    public void isReady() {
                        // Skips an unknown image size so the crop box never gets a zero reference
                        // size.
                        if (mEditView.getImageWidth() > 0 && mEditView.getImageHeight() > 0) {
                            mLineBox.setReferSize(mEditView.getImageWidth(), mEditView.getImageHeight());
                        }
                    }
                });
                seekBar.setOnSeekBarChangeListener(new CenterSeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressIndicatorTouchDown() {
                    }

                    @Override
                    public void onProgressChanged(int progress) {
                        // For example, a native rotation of 90 and a slider value of 15 rotate the
                        // image by 105 degrees.
                        mSeekRote = progress;
                        if (mEditView != null) mEditView.setImageRote(mRote + mSeekRote);
                    }
                });

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                ContentViewManager.getInstance().addContentView(mRootView, lp, ContentViewManager.ZORDER_IMAGEEDIT);
            }
        });
        // True means the work was queued, not that it succeeded.
        return true;
    }

    // 旋转角度(度)
    public static boolean setImageRotate(final float rote) {
        if (ljshell.thisPage == null) return false;

        ljshell.thisPage.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRote = rote;
                // Keeps the slider offset, so a new base angle keeps the user's fine adjustment.
                if (mEditView != null) mEditView.setImageRote(mRote + mSeekRote);
            }
        });
        return true;
    }

    public static boolean setImageScale(final float scaleX, final float scaleY) {
        if (ljshell.thisPage == null) return false;

        ljshell.thisPage.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEditView != null) mEditView.setImageScale(scaleX, scaleY);
            }
        });
        return true;
    }

    // 平移(像素)
    public static boolean setImageTranslate(final int x, final int y) {
        if (ljshell.thisPage == null) return false;

        ljshell.thisPage.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEditView == null) return;
                mEditView.setImageTranslateX(x);
                mEditView.setImageTranslateY(y);
            }
        });
        return true;
    }

    public static boolean setImageFlip(final boolean flipX, final boolean flipY) {
        if (ljshell.thisPage == null) return false;

        ljshell.thisPage.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEditView == null) return;
                mEditView.enableImageFlipX(flipX);
                mEditView.enableImageFlipY(flipY);
            }
        });
        return true;
    }

    // 按裁剪框保存图片，路径(失败为"")通过RETURN_ID_SAVE返回
    public static boolean saveImage() {
        if (ljshell.thisPage == null) return false;

        ljshell.thisPage.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String path = "";
                if (mEditView != null) {
                    // mLineBox is assigned together with mEditView, so it is set whenever
                    // mEditView is.
                    Rect rect = mLineBox.getLineBoxRect();
                    // An empty crop box skips saving, and the call reports failure.
                    if (!rect.isEmpty()) path = mEditView.saveImage(rect);
                }
                try {
                    byte[] bytes = path.getBytes("UTF8");
                    // p1 is 0 when the path is set and -1 when the buffer is empty; the buffer
                    // carries the path as UTF-8 bytes.
                    Cocos2dxHelper.SendJavaReturnBuf(RETURN_ID_SAVE, path.isEmpty() ? -1 : 0, 0, 0, bytes.length, bytes);
                } catch (Exception e) {
                }
            }
        });
        return true;
    }

    public static boolean closeImageEdit() {
        if (ljshell.thisPage == null) return false;

        ljshell.thisPage.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _close();
            }
        });
        return true;
    }

    private static void _close() {
        if (mRootView != null) {
            // The fields are cleared even when no view was open, so later setters do nothing.
            ContentViewManager.getInstance().delContentView(mRootView);
        }
        mRootView = null;
        mEditView = null;
        mLineBox = null;
    }
}
