/*
 * Draws a stroked outline along the view's own bounds, using one of two colours chosen by a valid
 * flag. onSizeChanged keeps the rectangle matched to the current size, and onDraw skips drawing
 * until a size has been set. Each setter stores its value and calls invalidate so the next draw
 * uses it. XML attributes are applied once at construction through the same setters.
 */
package com.lj.ljshell.Attendence;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.lj.ljshell.R;

public class ljAttendanceFaceLineBox extends View
{
    /**
     * Fallback stroke width in pixels, used when no lineWidth attribute is given.
     */
    private static final int DEFAULT_LINEWIDTH = 5;

    /**
     * Created on the first size change; while null, onDraw draws nothing.
     */
    private Rect mDrawRect = null;
    private int mInvalidColor = Color.RED;
    private int mValidColor = Color.GREEN;
    private int mLineWidth = DEFAULT_LINEWIDTH;
    /**
     * Starts false, so the box first draws in the invalid colour.
     */
    private boolean mIsValid = false;

    /**
     * One paint is shared by all draws and fully reconfigured in onDraw, so the setters never
     * touch it.
     */
    private Paint mDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Both shorter constructors chain here, so XML attributes are applied whichever constructor is
     * used.
     */
    public ljAttendanceFaceLineBox(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initAttribute(context, attrs);
    }

    public ljAttendanceFaceLineBox(Context context)
    {
        this(context, null);
    }

    public ljAttendanceFaceLineBox(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mDrawRect == null)
        {
            mDrawRect = new Rect();
        }
        // Covers 0..w by 0..h in view coordinates; the stroke is centred on these edges, so part
        // of it lies outside the view's bounds.
        mDrawRect.set(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (mDrawRect == null)
        {
            return;
        }

        // Colour, width and style are set on every draw, so a change made through any setter shows
        // on the next frame.
        mDrawPaint.setColor(mIsValid ? mValidColor : mInvalidColor);
        mDrawPaint.setStrokeWidth(mLineWidth);
        mDrawPaint.setStyle(Paint.Style.STROKE);

        canvas.drawRect(mDrawRect, mDrawPaint);
    }

    public void setLineWidth(int width)
    {
        mLineWidth = width;
        invalidate();
    }

    public void setInvalidColor(int color)
    {
        mInvalidColor = color;
        invalidate();
    }

    public void setValidColor(int color)
    {
        mValidColor = color;
        invalidate();
    }

    public void setValid(boolean valid)
    {
        mIsValid = valid;
        invalidate();
    }

    private void initAttribute(Context context, AttributeSet attrs)
    {
        try
        {
            TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.ljAttendanceFaceLineBox);
            // Only attributes actually present in attrs are visited, so absent ones keep the field
            // defaults.
            for (int i = 0; i < attr.getIndexCount(); i++)
            {
                int attrIndex = attr.getIndex(i);
                // a failing attribute is reported and the remaining ones are still read
                try
                {
                    switch (attrIndex)
                    {
                    case R.styleable.ljAttendanceFaceLineBox_invalidColor:
                        setInvalidColor(attr.getColor(attrIndex, Color.RED));
                        break;
                    case R.styleable.ljAttendanceFaceLineBox_lineWidth:
                        // Converts a dimension such as 2dp into whole pixels for the screen
                        // density; 5 is used only if the value is missing.
                        setLineWidth(attr.getDimensionPixelSize(attrIndex, DEFAULT_LINEWIDTH));
                        break;
                    case R.styleable.ljAttendanceFaceLineBox_validColor:
                        setValidColor(attr.getColor(attrIndex, Color.GREEN));
                        break;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            attr.recycle();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
