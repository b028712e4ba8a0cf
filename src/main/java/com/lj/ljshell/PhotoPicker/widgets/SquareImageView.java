/*
 * An ImageView that always measures as a square. Its side is fixed in the constructor to a third
 * of the screen width left after a 4dp gap.
 */
package com.lj.ljshell.PhotoPicker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lj.ljshell.PhotoPicker.utils.OtherUtils;

/**
 * 一个正方形的ImageView
 */

public class SquareImageView extends ImageView
{
    Context mContext;
    int mWidth = 0;

    public SquareImageView(Context context)
    {
        this(context, null);
    }

    public SquareImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.mContext = context;
        int screenW = OtherUtils.getWidthInPx(mContext);
        int len = OtherUtils.dip2px(mContext, 4.0F);//4dp间隔
        // Computed only once, so later rotation does not change it. For example, a width of 1080
        // and a 12-pixel gap give (1080 - 12) / 3 = 356 by integer division.
        mWidth = (screenW - len) / 3;//横屏的时候也显示3列
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        // Both measure specs are ignored, so parent constraints never change the size.
        setMeasuredDimension(mWidth, mWidth);//作为正方形
    }

}
