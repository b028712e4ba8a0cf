/*
 * A tip view that stacks a text label over an image and sizes itself to the larger child in each
 * dimension. The label is centered horizontally at a set top margin.
 */
package com.lj.ljshell.CustomWidget.CenterSeek;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CenterSeekIndicator extends RelativeLayout{
    private CenterSeekImageView mImage;
    private TextView mText;
    private int mTextTopMargin = 0;

    CenterSeekIndicator(Context context) {
        super(context);
        mImage = new CenterSeekImageView(context);
        mImage.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mImage);

        mText = new TextView(context);
        mText.setText("0");
        addView(mText);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mText.setLayoutParams(lp);

        setClipChildren(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super has measured the children, so their measured sizes are known; for
        // example, text 30x20 and image 50x40 give 50x40.
        setMeasuredDimension(mText.getMeasuredWidth() > mImage.getMeasuredWidth() ? mText.getMeasuredWidth() : mImage.getMeasuredWidth(),
                mText.getMeasuredHeight() > mImage.getMeasuredHeight() ? mText.getMeasuredHeight() : mImage.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        mText.layout(l, t, r, b);
        // With a 50 px wide tip and a 30 px label, X becomes 10.
        mText.setX((getMeasuredWidth() - mText.getMeasuredWidth()) / 2);
        // The margin is applied only here, so a change shows after the next layout.
        mText.setY(mTextTopMargin);
    }

    public void setImageWidth(int pixelCount) {
        mImage.setWidth(pixelCount);
    }

    public void setImageHeight(int pixelCount) {
        mImage.setHeight(pixelCount);
    }

    public void setText(String text) {
        mText.setText(text);
    }

    /**
     * TextView.setTextSize treats the int as sp.
     */
    public void setTextSize(int spCount) {
        mText.setTextSize(spCount);
    }

    public void setTextColor(int color) {
        mText.setTextColor(color);
    }

    public void setTextTopMargin(int pixelCount) {
        mTextTopMargin = pixelCount;
    }

    public void setImage(int resourceId) {
        mImage.setImageResource(resourceId);
    }
}
