/*
 * Builds a seek bar from a progress view, which draws the line and thumb, and a floating tip above
 * the thumb that shows the current integer value. The progress view is constructed with this bar
 * as its CenterSeekInterface, so thumb touches arrive through the three callbacks. On each
 * callback the bar converts the progress into a value, moves the tip over the thumb and notifies
 * the listener. XML attributes are read once in the constructor and pushed into the two child
 * views. The tip is either always shown or shown only while the thumb is touched.
 */
package com.lj.ljshell.CustomWidget.CenterSeek;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lj.ljshell.R;

public class CenterSeekBar extends RelativeLayout implements CenterSeekInterface{
    /**
     * Callbacks for the owner: a touch-down on the thumb, and each change of the integer value.
     */
    public interface OnSeekBarChangeListener {
        public void onProgressIndicatorTouchDown();
        public void onProgressChanged(int progress);
    }
    /**
     * Set from tipVisible: true keeps the tip always shown, and false shows it only between touch
     * down and touch up.
     */
    private boolean mShowSeekIndicator = false;
    /**
     * Multiplier from progress to the shown value; valueRange in the XML replaces it.
     */
    private int mSeekRange = 45;
    /**
     * True until the first layout; the tip is positioned then, because its width and height are
     * known only after layout.
     */
    private boolean mFirstLayout = true;
    private OnSeekBarChangeListener mSeekBarChangeListener;
    /**
     * Starts far from any usual value so that the first update runs; after that, an update whose
     * integer value is unchanged is skipped.
     */
    private int mLastIndicatorValue = 99999999;

    private CenterSeekProgress mSeekProgress;
    private CenterSeekIndicator mSeekIndicator;

    public CenterSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        //進度
        mSeekProgress = new CenterSeekProgress(getContext(), this);
        addView(mSeekProgress);
        // 進度指示器
        mSeekIndicator = new CenterSeekIndicator(getContext());
        addView(mSeekIndicator);

        // Runs after both child views exist, because it calls their setters. It also runs before
        // the visibility choice below, because it sets mShowSeekIndicator.
        _initAttribute(context, attributeSet);

        if(mShowSeekIndicator)
            mSeekIndicator.setVisibility(VISIBLE);
        else
            mSeekIndicator.setVisibility(INVISIBLE);

        // Lets the tip, placed at a negative Y above the bar, draw outside this view's bounds.
        setClipChildren(false);
    }

    @Override
    public void progressIndicatorTouchUp() {
        if(!mShowSeekIndicator)
            mSeekIndicator.setVisibility(INVISIBLE);
    }

    @Override
    public void progressIndicatorTouchDown() {
        // When the tip is always shown, this only refreshes it. The listener hears of the touch
        // before the value update.
        if(!mShowSeekIndicator)
            mSeekIndicator.setVisibility(VISIBLE);
        if(mSeekBarChangeListener != null)
            mSeekBarChangeListener.onProgressIndicatorTouchDown();

        _updateSeekIndicator();
    }

    @Override
    public void progressIndicatorTouchMove() {
        _updateSeekIndicator();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(mFirstLayout) {
            _updateSeekIndicator();
        }
        mFirstLayout = false;
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        mSeekBarChangeListener = onSeekBarChangeListener;
    }

    /**
     * Takes effect on the next update; the shown value is not recomputed here.
     */
    public void setSeekRange(int range) {
        mSeekRange = range;
    }

    /**
     * The value is progress times range, truncated toward zero: progress 0.5 with range 45 gives
     * 22, and -0.5 gives -22. When the value is unchanged, the tip keeps its text and position and
     * the listener gets no call.
     */
    protected void _updateSeekIndicator(){
        float progressValue = mSeekProgress.getProgress();
        int indicatorValue = (int)(progressValue * mSeekRange);
        if(mLastIndicatorValue == indicatorValue)
            return;

        mSeekIndicator.setText(String.valueOf(indicatorValue));
        CenterSeekProgress.Position indicatorPosition = mSeekProgress.getIndicatorPosition();
        // Centers the tip on the thumb X reported by the progress view; width / 2 is integer
        // division.
        float indicatorX = indicatorPosition.getX() - mSeekIndicator.getWidth() / 2;
        // Puts the tip's bottom edge at the bar's top.
        float indicatorY = 0 - mSeekIndicator.getHeight();
        mSeekIndicator.setX(indicatorX);
        mSeekIndicator.setY(indicatorY);
        if(mSeekBarChangeListener != null)
            mSeekBarChangeListener.onProgressChanged(indicatorValue);
        // Stored last, so the listener is called once for each distinct value, including the first
        // one set at layout.
        mLastIndicatorValue = indicatorValue;
    }

    /**
     * Only attributes present in the XML are visited. Each setter has its own try, so one failing
     * value does not stop the rest, and recycle returns the TypedArray to the framework.
     */
    protected void _initAttribute(Context context, AttributeSet attributeSet) {
        try{
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.CenterSeekBar);
            final int n = typedArray.getIndexCount();
            for(int i=0; i < n; i++)
            {
                final int resourceID = typedArray.getIndex(i);
                switch (resourceID)
                {   //進度
                    case R.styleable.CenterSeekBar_bgLineColor:
                        try{
                            mSeekProgress.setBackgroundLineColor(
                                    typedArray.getColor(resourceID, Color.GRAY)
                            );
                        }catch (Exception ex){}
                        break;
                    case R.styleable.CenterSeekBar_bgLineWidth:
                        try{
                            mSeekProgress.setBackgroundLineWidth(
                                    typedArray.getDimensionPixelSize(resourceID, 1)
                            );
                        }catch (Exception ex){}
                        break;
                    case R.styleable.CenterSeekBar_frontLineColor:
                        try{
                            mSeekProgress.setFrontLineColor(
                                    typedArray.getColor(resourceID, Color.GREEN)
                            );
                        }catch (Exception ex){}
                        break;
                    case R.styleable.CenterSeekBar_frontLineWidth:
                        try{
                            mSeekProgress.setFrontLineWidth(
                                    typedArray.getDimensionPixelSize(resourceID, 1)
                            );
                        }catch (Exception ex){}
                        break;
                    case R.styleable.CenterSeekBar_linePadding:
                        try{
                            mSeekProgress.setLinePadding(
                                    typedArray.getDimensionPixelSize(resourceID, 0)
                            );
                        }catch (Exception ex){}
                        break;

                    case R.styleable.CenterSeekBar_pointFillColor:
                        try{
                            mSeekProgress.setCenterPointFillColor(
                                    typedArray.getColor(resourceID, Color.BLUE)
                            );
                        }catch (Exception ex){}
                        break;
                    case R.styleable.CenterSeekBar_pointRadius:
                        try{
                            mSeekProgress.setCenterPointRadius(
                                    typedArray.getDimensionPixelSize(resourceID, 1)
                            );
                        }catch (Exception ex){}
                        break;

                    case R.styleable.CenterSeekBar_thumbBorderColor:
                        try{
                            mSeekProgress.setIndicatorBorderColor(
                                    typedArray.getColor(resourceID, Color.BLUE)
                            );
                        }catch (Exception ex){}
                        break;
                    case R.styleable.CenterSeekBar_thumbBorderWidth:
                        try{
                            mSeekProgress.setIndicatorBorderWidth(
                                    typedArray.getDimensionPixelSize(resourceID, 1)
                            );
                        }catch (Exception ex){}
                        break;
                    case R.styleable.CenterSeekBar_thumbFillColor:
                        try{
                            mSeekProgress.setIndicatorFillColor(
                                    typedArray.getColor(resourceID, Color.WHITE)
                            );
                        }catch (Exception ex){}
                        break;
                    case R.styleable.CenterSeekBar_thumbRadius:
                        try{
                            mSeekProgress.setIndicatorRadius(
                                    typedArray.getDimensionPixelSize(resourceID, 1)
                            );
                        }catch (Exception ex){}
                        break;

                    case R.styleable.CenterSeekBar_tipImage:
                        try{
                            mSeekIndicator.setImage(
                                    typedArray.getResourceId(resourceID, -1)
                            );
                        }catch (Exception ex){}
                        break;
                    case R.styleable.CenterSeekBar_tipImageHeight:
                        try{
                            mSeekIndicator.setImageHeight(
                                    typedArray.getDimensionPixelSize(resourceID, 0)
                            );
                        }catch (Exception ex){}
                        break;
                    case R.styleable.CenterSeekBar_tipImageWidth:
                        try{
                            mSeekIndicator.setImageWidth(
                                    typedArray.getDimensionPixelSize(resourceID, 0)
                            );
                        }catch (Exception ex){}
                        break;
                    case R.styleable.CenterSeekBar_tipTextColor:
                        try{
                            mSeekIndicator.setTextColor(
                                    typedArray.getColor(resourceID, Color.BLACK)
                            );
                        }catch (Exception ex){}
                        break;
                    case R.styleable.CenterSeekBar_tipTextSize:
                        try{
                            mSeekIndicator.setTextSize(
                                    typedArray.getDimensionPixelSize(resourceID, 8)
                            );
                        }catch (Exception ex){}
                        break;
                    case R.styleable.CenterSeekBar_tipTextTopMargin:
                        try{
                            mSeekIndicator.setTextTopMargin(
                                    typedArray.getDimensionPixelSize(resourceID, 0)
                            );
                        }catch (Exception ex){}
                        break;
                    case R.styleable.CenterSeekBar_tipVisible:
                        try {
                            // Stored here; the constructor applies it right after this method
                            // returns.
                            mShowSeekIndicator = typedArray.getBoolean(resourceID, false);
                        }catch (Exception ex){}
                        break;
                    case R.styleable.CenterSeekBar_valueRange:
                        try{
                            // A valueRange of 0 makes every shown value 0.
                            mSeekRange = typedArray.getInt(resourceID, 0);
                        }catch (Exception ex){}
                        break;
                }
            }
            typedArray.recycle();
        }catch (Exception ex){}
    }
}
