/*
 * Image view whose measured size is always the pixel width and height set on it, whatever the
 * parent's measure specs are; each setter requests a new layout.
 */
package com.lj.ljshell.CustomWidget.CenterSeek;

import android.content.Context;
import android.widget.ImageView;

// 进度指示器的气泡图片：测量尺寸跟随setWidth/setHeight设置的像素值
public class CenterSeekImageView extends ImageView {
    private int mWidth = 0;
    private int mHeight = 0;

    public CenterSeekImageView(Context context) {
        super(context);
    }

    public void setWidth(int pixelCount) {
        mWidth = pixelCount;
        requestLayout();
    }

    public void setHeight(int pixelCount) {
        mHeight = pixelCount;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until both setters have been called, the view measures as 0 by 0 in the unset dimension.
        setMeasuredDimension(mWidth, mHeight);
    }
}
