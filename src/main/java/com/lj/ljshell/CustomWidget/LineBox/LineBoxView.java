/*
 * Draws a crop box centred in the view, with row and column guide lines and thick corner and edge
 * handles that the user drags to resize it. On touch-down the view finds which handle region holds
 * the point. Each move event turns the finger delta into a new box size, which is clamped between
 * the view size and a minimum set by the handle lengths, then re-centred. Every draw rebuilds the
 * guide lines, handle rectangles and hit regions from the shared size fields, so the hit areas
 * always match what was last drawn. With a fixed aspect ratio, sizes are forced to that ratio and
 * the four edge-centre handles are neither drawn nor hit-tested; setters that change the reference
 * size set a flag so the box is rebuilt on the next draw or getLineBoxRect call.
 */
package com.lj.ljshell.CustomWidget.LineBox;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lj.ljshell.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineBoxView extends View
{
    /**
     * Integer ratio codes taken by setWidthHeightRatio and the lineBoxRatio attribute.
     * _getWidthHightRatio maps each code to a width:height pair, and RATIO_FREE means no ratio is
     * enforced on the box.
     */
    public class WidthHightRatio
    {
        public static final int RATIO_FREE = 0;
        /**
         * The ratio is read from the default display's current size in pixels rather than from a
         * fixed pair.
         */
        public static final int RATIO_PHONE = 1;
        public static final int RATIO_1_1 = 2;
        public static final int RATIO_2_3 = 3;
        public static final int RATIO_3_2 = 4;
        public static final int RATIO_3_4 = 5;
        public static final int RATIO_4_3 = 6;
        public static final int RATIO_9_16 = 7;
        public static final int RATIO_16_9 = 8;
    }

    /**
     * Guide lines, rebuilt from scratch by _calculateLinePoint on every draw: the row lines come
     * first, then the column lines.
     */
    private List<Line> mLineList = new ArrayList<Line>();
    private int mLineColor = Color.WHITE;
    private int mLineWidth = 1;

    /**
     * Handle bar rectangles in view coordinates, rewritten in place by _calculateTouchLineRect on
     * every draw.
     */
    private TouchLine mTouchLine = new TouchLine();
    /**
     * Hit-test table from region code to rectangles, cleared and refilled by _fillTouchRegion
     * right after the handle bars are positioned.
     */
    private TouchRegion mTouchRegion = new TouchRegion();
    private int mTouchLineColor = Color.WHITE;
    private int mTouchLineWidth = 6;
    /**
     * Length of each corner arm. Together with the centre length it sets the minimum box side in
     * _applyNewLineBoxSize: 40*2+60 = 140 px with the defaults.
     */
    private int mTouchLineCornerLength = 40;
    private int mTouchLineCenterLength = 60;
    private int mTouchLineAlpha = 255;

    /**
     * Numbers of horizontal and vertical lines, including the two border lines. The setters keep
     * them at 2 or more, so the spacing divisor in _calculateLinePoint is never zero; for example,
     * 4 gives a three-by-three grid.
     */
    private int mRowLineNum = 2;
    private int mColLineNum = 2;

    /**
     * Reference size that _resetLineBoxSize turns into the box size. After each drag step it is
     * overwritten with the dragged size, so a later rebuild keeps what the user chose.
     */
    private int mReferWidth = 100;
    private int mReferHeight = 100;

    private int mWidthHeightRatio = WidthHightRatio.RATIO_FREE;
    /**
     * Current box size in pixels. The box is always centred in the view, so these two values fully
     * fix its position.
     */
    private int mLineBoxWidth = 0;
    private int mLineBoxHeight = 0;

    /**
     * Region grabbed on ACTION_DOWN. It selects which edges a move changes and goes back to NULL
     * on up or cancel.
     */
    private int mCurrentTouchRegion = TouchRegion.TOUCH_REGION_NULL;
    /**
     * Position of the previous touch event; move deltas are measured from it.
     */
    private Point mLastTouchPoint = new Point();

    /**
     * View bounds from onSizeChanged. While it is empty the view has not been laid out yet.
     */
    private Rect mViewRect = new Rect();
    /**
     * Box rectangle in view coordinates, set by _calculateLinePoint and copied out by
     * getLineBoxRect.
     */
    private Rect mLineBoxRect = new Rect();

    /**
     * True while the box must be rebuilt from the reference size. It starts true, so the first
     * draw builds the box.
     */
    private boolean mResetLineBoxSize = true;

    public LineBoxView(Context context)
    {
        super(context);
    }

    public LineBoxView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public LineBoxView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Attributes go through the public setters, so they get the same clamping as calls made at
        // runtime.
        _initAttribute(context, attrs);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Keeps the bounds used for centring and clamping in step with layout.
        mViewRect.set(0, 0, w, h);

        if(mLineBoxWidth < 0)
            mLineBoxWidth = w;

        if(mLineBoxHeight < 0)
            mLineBoxHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // _applyNewLineBoxSize does nothing while the view has no size, so the pending rebuild
        // runs here, after layout has filled mViewRect.
        if(mResetLineBoxSize == true)
        {
            _resetLineBoxSize();
            mResetLineBoxSize = false;
        }

        // Recomputed on each draw so the lines and mLineBoxRect follow changes to both the box
        // size and the view size.
        _calculateLinePoint();

        Paint paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintLine.setColor(mLineColor);
        paintLine.setStrokeWidth(mLineWidth);
        // Each line is stroked at mLineWidth. The endpoints from _calculateLinePoint overhang the
        // box so the corners close.
        for(int index=0; index<mLineList.size(); index++)
        {
            Line line = mLineList.get(index);
            canvas.drawLine(line.mBeginX, line.mBeginY, line.mEndX, line.mEndY, paintLine);
        }

        // This also refills mTouchRegion, so hit tests use the rectangles from this draw.
        _calculateTouchLineRect();
        Paint paintTouchLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintTouchLine.setColor(mTouchLineColor);
        // setAlpha comes after setColor because setColor also sets alpha from the colour's alpha
        // byte; this order lets mTouchLineAlpha win.
        paintTouchLine.setAlpha(mTouchLineAlpha);
        paintTouchLine.setStyle(Paint.Style.FILL);
        // The eight corner arms are always drawn; the four edge-centre bars are drawn only in free
        // mode.
        List<Rect> touchRectList = mTouchLine.getTouchRectList(mWidthHeightRatio);
        for(int i=0; i<touchRectList.size(); i++)
        {
            canvas.drawRect(touchRectList.get(i), paintTouchLine);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int currentPointX = (int)event.getX();
        int currentPointY = (int)event.getY();

        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Returning false for a down outside every handle lets the gesture go to views below,
            // and this view then gets no later events from that gesture.
            mCurrentTouchRegion = mTouchRegion.judgeTouchRegion(currentPointX, currentPointY);
            if (mCurrentTouchRegion != TouchRegion.TOUCH_REGION_NULL)
            {
                mLastTouchPoint.set(currentPointX, currentPointY);
            }
            else
            {
                return false;
            }
        }
        else if(event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // The new size is measured from the previous point, so the point is updated only after
            // _touchMove has used it.
            _touchMove(currentPointX, currentPointY);
            mLastTouchPoint.set(currentPointX, currentPointY);
        }
        else if(event.getAction() == MotionEvent.ACTION_CANCEL ||
                event.getAction() == MotionEvent.ACTION_UP)
        {
            mCurrentTouchRegion = TouchRegion.TOUCH_REGION_NULL;
        }

        return true;
    }

    public void setReferWidth(int referWidth)
    {
        mReferWidth = referWidth;
        // The rebuild is deferred to the next draw or getLineBoxRect call, which then applies the
        // ratio and the view limits.
        _enableResetLineBoxSize();
    }

    public void setReferHeight(int referHeight)
    {
        mReferHeight = referHeight;
        _enableResetLineBoxSize();
    }

    /**
     * Both sides are set before one rebuild. The rebuild uses whichever side is smaller as its
     * base.
     */
    public void setReferSize(int referWidth, int referHeight)
    {
        mReferWidth = referWidth;
        mReferHeight = referHeight;
        _enableResetLineBoxSize();
    }

    public void setLineColor(int color)
    {
        mLineColor = color;
        this.invalidate();
    }

    public void setLineWidth(int lineWidth)
    {
        // Widths below 1 become 1.
        mLineWidth = lineWidth<1?1:lineWidth;
        this.invalidate();
    }

    public void setTouchLineColor(int color)
    {
        mTouchLineColor = color;
        this.invalidate();
    }

    /**
     * Alpha is clamped to the 0..255 range that Paint takes.
     */
    public void setTouchLineAlpha(int alpha)
    {
        if(alpha < 0)
            alpha = 0;
        else if(alpha > 255)
            alpha = 255;
        mTouchLineAlpha = alpha;

        this.invalidate();
    }

    public void setTouchLineWidth(int lineWidth)
    {
        mTouchLineWidth = lineWidth<1?1:lineWidth;
        this.invalidate();
    }

    public void setTouchLineCornerLength(int length)
    {
        // There is no rebuild here. The handles change on the next draw, but the minimum box size
        // only applies at the next resize.
        mTouchLineCornerLength = length;
        this.invalidate();
    }

    public void setTouchLineCenterLength(int length)
    {
        mTouchLineCenterLength = length;
        this.invalidate();
    }

    /**
     * Values below 2 become 2, so both border lines stay and the spacing divisor (count minus 1)
     * is at least 1.
     */
    public void setRowLineNum(int rowLineNum)
    {
        if(rowLineNum < 2)
        {
            mRowLineNum = 2;
        }
        else
        {
            mRowLineNum = rowLineNum;
        }
        this.invalidate();
    }

    public void setColLineNum(int colLineNum)
    {
        if(colLineNum < 2)
        {
            mColLineNum = 2;
        }
        else
        {
            mColLineNum = colLineNum;
        }
        this.invalidate();
    }

    public void setWidthHeightRatio(int ratio)
    {
        // Repeating the current ratio returns early, so the box keeps its dragged size.
        if(ratio == mWidthHeightRatio)
            return;

        mWidthHeightRatio = ratio;
        // Switching to free makes the current box size the reference, so the rebuild keeps the box
        // as it is instead of going back to an older reference.
        if(mWidthHeightRatio == WidthHightRatio.RATIO_FREE)
        {
            mReferWidth = mLineBoxWidth;
            mReferHeight = mLineBoxHeight;
        }
        _enableResetLineBoxSize();
    }

    /**
     * Get relative rect of the line box.
     * @return relative rect of the line box.
     */
    public Rect getLineBoxRect()
    {
        // 绘制前也要返回当前的裁剪框
        if(mResetLineBoxSize == true && !mViewRect.isEmpty())
        {
            // The rebuild is skipped while mViewRect is empty, so the flag stays set until a
            // laid-out draw or call can honour it.
            _resetLineBoxSize();
            mResetLineBoxSize = false;
        }
        // Fills mLineBoxRect from the current size. The returned copy means callers cannot change
        // this view's own rect.
        _calculateLinePoint();
        return new Rect(mLineBoxRect);
    }

    protected void _enableResetLineBoxSize()
    {
        mResetLineBoxSize = true;
        this.invalidate();
    }

    /**
     * Builds the box from the reference size. The smaller reference side is kept and, with a fixed
     * ratio, the other side is derived from it; the result then goes through the same clamping as
     * a drag. Example: reference 300x500 with RATIO_4_3 keeps width 300 and sets height 300*3/4 =
     * 225.
     */
    protected void _resetLineBoxSize()
    {
        Size widthHeightRatio = _getWidthHightRatio();
        Size referSize = new Size(mReferWidth, mReferHeight);

        // Uses smaller size as base
        if(mReferWidth <= mReferHeight)
        {
            referSize.mWidth = mReferWidth;
            // In free mode the reference pair is passed on unchanged.
            if(mWidthHeightRatio != WidthHightRatio.RATIO_FREE)
                referSize.mHeight = (mReferWidth*widthHeightRatio.mHeight)/widthHeightRatio.mWidth;
        }
        else
        {
            // Example: reference 500x300 with RATIO_16_9 keeps height 300 and sets width 300*16/9
            // = 533 by integer division.
            referSize.mHeight = mReferHeight;
            if(mWidthHeightRatio != WidthHightRatio.RATIO_FREE)
                referSize.mWidth = (mReferHeight*widthHeightRatio.mWidth)/widthHeightRatio.mHeight;
        }

        _applyNewLineBoxSize(referSize);
    }

    /**
     * Applies one move step. If the clamped size equals the current one, the redraw and the
     * reference update are skipped.
     */
    protected void _touchMove(int currentPointX, int currentPointY)
    {
        Size newSize = _calculateNewLineBoxSize(currentPointX, currentPointY);
        if(mLineBoxWidth == newSize.mWidth && mLineBoxHeight == newSize.mHeight)
            return;

        _applyNewLineBoxSize(newSize);

        this.invalidate();

        // The dragged size becomes the new reference, so a later rebuild (for example after a
        // ratio change) starts from it.
        mReferWidth = mLineBoxWidth;
        mReferHeight = mLineBoxHeight;
    }

    /**
     * Turns finger motion since the last event into a requested box size. Each region compares the
     * current point with mLastTouchPoint and adds or subtracts the absolute deltas: moving a
     * handle outward grows the side and moving it inward shrinks it. Because the box is re-centred
     * afterwards, each edge visibly moves by half the change.
     */
    protected Size _calculateNewLineBoxSize(int currentPointX, int currentPointY)
    {
        // Picks the leading side when a fixed ratio is enforced: true keeps the new width and
        // derives the height, false keeps the height and derives the width.
        boolean bigThanHeightRatio = true;

        Size oldSize = new Size(mLineBoxWidth, mLineBoxHeight);
        // Absolute deltas; the direction comes from the branch tests below.
        Size newSizeDis = new Size(Math.abs(currentPointX - mLastTouchPoint.x),
                Math.abs(currentPointY - mLastTouchPoint.y));

        switch (mCurrentTouchRegion)
        {
            case TouchRegion.TOUCH_REGION_LEFTTOP:
            {
                // Moving the top-left handle right and down shrinks both sides, and the larger
                // delta picks the leading side. Example: dx 10 and dy 4 shrink the width by 10 and
                // the height by 4, with the width leading.
                if(currentPointX >= mLastTouchPoint.x && currentPointY >= mLastTouchPoint.y)
                {
                    oldSize.mWidth -= newSizeDis.mWidth;
                    oldSize.mHeight -= newSizeDis.mHeight;
                    if(newSizeDis.mWidth < newSizeDis.mHeight)
                    {
                        bigThanHeightRatio = false;
                    }
                }
                else if(currentPointX >= mLastTouchPoint.x && currentPointY <= mLastTouchPoint.y)
                {
                    // Mixed directions make the width shrink and the height grow, with the height
                    // leading.
                    oldSize.mWidth -= newSizeDis.mWidth;
                    oldSize.mHeight += newSizeDis.mHeight;
                    bigThanHeightRatio = false;
                }
                else if(currentPointX <= mLastTouchPoint.x && currentPointY <= mLastTouchPoint.y)
                {
                    // Moving left and up grows both sides.
                    oldSize.mWidth += newSizeDis.mWidth;
                    oldSize.mHeight += newSizeDis.mHeight;
                    if(newSizeDis.mWidth < newSizeDis.mHeight)
                    {
                        bigThanHeightRatio = false;
                    }
                }
                else if(currentPointX <= mLastTouchPoint.x && currentPointY >= mLastTouchPoint.y)
                {
                    oldSize.mWidth += newSizeDis.mWidth;
                    oldSize.mHeight -= newSizeDis.mHeight;
                    bigThanHeightRatio = false;
                }
            }
            break;
            // The edge-centre cases change one side only. They are reachable only in free mode,
            // because addTouchRegion drops their regions otherwise.
            case TouchRegion.TOUCH_REGION_LEFTCENTER:
            {
                if(currentPointX >= mLastTouchPoint.x)
                {
                    oldSize.mWidth -= newSizeDis.mWidth;
                }
                else
                {
                    oldSize.mWidth += newSizeDis.mWidth;
                }
            }
            break;
            case TouchRegion.TOUCH_REGION_LEFTBOTTOM:
            {
                // Bottom-left mirrors top-left with the vertical sense flipped: moving right and
                // up shrinks both sides.
                if(currentPointX >= mLastTouchPoint.x && currentPointY <= mLastTouchPoint.y)
                {
                    oldSize.mWidth -= newSizeDis.mWidth;
                    oldSize.mHeight -= newSizeDis.mHeight;
                    if(newSizeDis.mWidth < newSizeDis.mHeight)
                    {
                        bigThanHeightRatio = false;
                    }
                }
                else if(currentPointX >= mLastTouchPoint.x && currentPointY >= mLastTouchPoint.y)
                {
                    oldSize.mWidth -= newSizeDis.mWidth;
                    oldSize.mHeight += newSizeDis.mHeight;
                    bigThanHeightRatio = false;
                }
                else if(currentPointX <= mLastTouchPoint.x && currentPointY >= mLastTouchPoint.y)
                {
                    oldSize.mWidth += newSizeDis.mWidth;
                    oldSize.mHeight += newSizeDis.mHeight;
                    if(newSizeDis.mWidth < newSizeDis.mHeight)
                    {
                        bigThanHeightRatio = false;
                    }
                }
                else if(currentPointX <= mLastTouchPoint.x && currentPointY <= mLastTouchPoint.y)
                {
                    oldSize.mWidth += newSizeDis.mWidth;
                    oldSize.mHeight -= newSizeDis.mHeight;
                    bigThanHeightRatio = false;
                }
            }
            break;
            case TouchRegion.TOUCH_REGION_BOTTOMCENTER:
            {
                bigThanHeightRatio = false;

                if(currentPointY >= mLastTouchPoint.y)
                {
                    oldSize.mHeight += newSizeDis.mHeight;
                }
                else
                {
                    oldSize.mHeight -= newSizeDis.mHeight;
                }
            }
            break;
            case TouchRegion.TOUCH_REGION_RIGHTBOTTOM:
            {
                // Bottom-right: moving left and up shrinks both sides, and moving right and down
                // grows them.
                if(currentPointX <= mLastTouchPoint.x && currentPointY <= mLastTouchPoint.y)
                {
                    oldSize.mWidth -= newSizeDis.mWidth;
                    oldSize.mHeight -= newSizeDis.mHeight;
                    if(newSizeDis.mWidth < newSizeDis.mHeight)
                    {
                        bigThanHeightRatio = false;
                    }
                }
                else if(currentPointX <= mLastTouchPoint.x && currentPointY >= mLastTouchPoint.y)
                {
                    oldSize.mWidth -= newSizeDis.mWidth;
                    oldSize.mHeight += newSizeDis.mHeight;
                    bigThanHeightRatio = false;
                }
                else if(currentPointX >= mLastTouchPoint.x && currentPointY >= mLastTouchPoint.y)
                {
                    oldSize.mWidth += newSizeDis.mWidth;
                    oldSize.mHeight += newSizeDis.mHeight;
                    if(newSizeDis.mWidth < newSizeDis.mHeight)
                    {
                        bigThanHeightRatio = false;
                    }
                }
                else if(currentPointX >= mLastTouchPoint.x && currentPointY <= mLastTouchPoint.y)
                {
                    oldSize.mWidth += newSizeDis.mWidth;
                    oldSize.mHeight -= newSizeDis.mHeight;
                    bigThanHeightRatio = false;
                }
            }
            break;
            case TouchRegion.TOUCH_REGION_RIGHTCENTER:
            {
                if(currentPointX <= mLastTouchPoint.x)
                {
                    oldSize.mWidth -= newSizeDis.mWidth;
                }
                else
                {
                    oldSize.mWidth += newSizeDis.mWidth;
                }
            }
            break;
            case TouchRegion.TOUCH_REGION_RIGHTTOP:
            {
                // Top-right: moving left and down shrinks both sides, and moving right and up
                // grows them.
                if(currentPointX <= mLastTouchPoint.x && currentPointY >= mLastTouchPoint.y)
                {
                    oldSize.mWidth -= newSizeDis.mWidth;
                    oldSize.mHeight -= newSizeDis.mHeight;
                    if(newSizeDis.mWidth < newSizeDis.mHeight)
                    {
                        bigThanHeightRatio = false;
                    }
                }
                else if(currentPointX <= mLastTouchPoint.x && currentPointY <= mLastTouchPoint.y)
                {
                    oldSize.mWidth -= newSizeDis.mWidth;
                    oldSize.mHeight += newSizeDis.mHeight;
                    bigThanHeightRatio = false;
                }
                else if(currentPointX >= mLastTouchPoint.x && currentPointY <= mLastTouchPoint.y)
                {
                    oldSize.mWidth += newSizeDis.mWidth;
                    oldSize.mHeight += newSizeDis.mHeight;
                    if(newSizeDis.mWidth < newSizeDis.mHeight)
                    {
                        bigThanHeightRatio = false;
                    }
                }
                else if(currentPointX >= mLastTouchPoint.x && currentPointY >= mLastTouchPoint.y)
                {
                    oldSize.mWidth += newSizeDis.mWidth;
                    oldSize.mHeight -= newSizeDis.mHeight;
                    bigThanHeightRatio = false;
                }
            }
            break;
            case TouchRegion.TOUCH_REGION_TOPCENTER:
            {
                bigThanHeightRatio = false;

                // For the top handle, upward motion grows the height.
                if(currentPointY <= mLastTouchPoint.y)
                {
                    oldSize.mHeight += newSizeDis.mHeight;
                }
                else
                {
                    oldSize.mHeight -= newSizeDis.mHeight;
                }
            }
            break;
        }

        Size widthHeightRatio = _getWidthHightRatio();
        // newSize is the same object as oldSize. Adjusting it in place is harmless because oldSize
        // is not read again.
        Size newSize = oldSize;
        // Example with RATIO_3_2 and width leading: a new width of 300 gives a height of 300*2/3 =
        // 200.
        if(mWidthHeightRatio != WidthHightRatio.RATIO_FREE)
        {
            if(bigThanHeightRatio == true)
                newSize.mHeight = (newSize.mWidth * widthHeightRatio.mHeight)/widthHeightRatio.mWidth;
            else
                newSize.mWidth = (newSize.mHeight * widthHeightRatio.mWidth)/widthHeightRatio.mHeight;
        }

        // The result can still exceed the view or fall below the minimum; _applyNewLineBoxSize
        // clamps it.
        return newSize;
    }

    /**
     * Clamps a requested size between the handle minimum and the view size and stores it in
     * mLineBoxWidth and mLineBoxHeight. Only the first matching case is handled: width too large,
     * width too small, height too large, height too small, or otherwise the size is taken as is.
     * With a fixed ratio the other side is rederived and scaled back if it then breaks its own
     * limit.
     */
    protected void _applyNewLineBoxSize(Size newSize)
    {
        int viewWidth = mViewRect.width();
        // Minimum side length: two corner arms plus a centre handle along one edge, which is 140
        // px with the defaults.
        int viewMinWidth = mTouchLineCornerLength*2 + mTouchLineCenterLength;
        int viewHeight = mViewRect.height();
        int viewMinHeight = mTouchLineCornerLength*2 + mTouchLineCenterLength;

        // Before layout, or with zero handle lengths, nothing is stored and the box keeps its
        // previous size.
        if(viewWidth == 0 || viewMinWidth == 0 || viewHeight == 0 || viewMinHeight == 0)
            return;

        Size widthHeightRatio = _getWidthHightRatio();

        int lineBoxWidth = newSize.mWidth;
        int lineBoxHeight = newSize.mHeight;
        if(lineBoxWidth > viewWidth) // wider than the view
        {
            mLineBoxWidth = viewWidth;
            if(mWidthHeightRatio != WidthHightRatio.RATIO_FREE)
                mLineBoxHeight = (mLineBoxWidth * widthHeightRatio.mHeight) / widthHeightRatio.mWidth;
            else
                mLineBoxHeight = lineBoxHeight;
            // Example: view 1000x600, RATIO_1_1, request width 1200. The width becomes 1000 and
            // the height 1000; since 1000 exceeds 600, the width becomes 1000*600/1000 = 600 and
            // the height 600.
            if(mLineBoxHeight > viewHeight)
            {
                if(mWidthHeightRatio != WidthHightRatio.RATIO_FREE)
                    mLineBoxWidth = (int)((float)viewWidth*viewHeight/mLineBoxHeight);
                mLineBoxHeight = viewHeight;
            }
        }
        else if(lineBoxWidth < viewMinWidth) // narrower than the minimum
        {
            mLineBoxWidth = viewMinWidth;
            if(mWidthHeightRatio != WidthHightRatio.RATIO_FREE)
                mLineBoxHeight = (mLineBoxWidth * widthHeightRatio.mHeight) / widthHeightRatio.mWidth;
            else
                mLineBoxHeight = Math.min(lineBoxHeight, viewHeight);
            // If the height ends up below the minimum, the width is scaled by minHeight/height and
            // the height is set to the minimum.
            if(mLineBoxHeight < viewMinHeight)
            {
                float compressHeight = viewMinHeight/(float)mLineBoxHeight;
                mLineBoxWidth = (int)(mLineBoxWidth*compressHeight);
                mLineBoxHeight = viewMinHeight;
            }
        }
        else if(lineBoxHeight > viewHeight) // taller than the view
        {
            mLineBoxHeight = viewHeight;
            if(mWidthHeightRatio != WidthHightRatio.RATIO_FREE)
                mLineBoxWidth = (mLineBoxHeight * widthHeightRatio.mWidth) / widthHeightRatio.mHeight;
            else
                mLineBoxWidth = lineBoxWidth;
            // Example: view 500x1000, RATIO_16_9, request height 1200. The height becomes 1000 and
            // the width 1000*16/9 = 1777, which exceeds 500, so the height becomes 1000*500/1777 =
            // 281 and the width 500.
            if(mLineBoxWidth > viewWidth)
            {
                float compressWidth = viewWidth/(float)mLineBoxWidth;
                mLineBoxHeight = (int)(mLineBoxHeight*compressWidth);
                mLineBoxWidth = viewWidth;
            }
        }
        else if(lineBoxHeight < viewMinHeight) // lower than the minimum
        {
            mLineBoxHeight = viewMinHeight;
            if(mWidthHeightRatio != WidthHightRatio.RATIO_FREE)
                mLineBoxWidth = (mLineBoxHeight * widthHeightRatio.mWidth) / widthHeightRatio.mHeight;
            else
                mLineBoxWidth = lineBoxWidth;
            // If the derived width is below the minimum, the height is scaled by minWidth/width
            // and the width is set to the minimum.
            if(mLineBoxWidth < viewMinWidth)
            {
                float compressWidth = viewMinWidth/(float)mLineBoxWidth;
                mLineBoxHeight = (int)(mLineBoxHeight*compressWidth);
                mLineBoxWidth = viewMinWidth;
            }
        }
        else
        {
            // Within all limits, the request is stored unchanged.
            mLineBoxWidth = lineBoxWidth;
            mLineBoxHeight = lineBoxHeight;
        }
    }

    /**
     * Returns the ratio as a width:height pair. For RATIO_FREE and any code not listed below it
     * stays -1:-1; each caller in this class reads it only when the mode is not RATIO_FREE.
     */
    protected Size _getWidthHightRatio()
    {
        Size size = new Size(-1, -1);

        switch (mWidthHeightRatio)
        {
            case WidthHightRatio.RATIO_PHONE:
            {
                // The ratio comes from the default display's size in pixels, so it follows that
                // display's current dimensions.
                WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Point screenPoint = new Point();
                display.getSize(screenPoint);
                size.mWidth = screenPoint.x;
                size.mHeight = screenPoint.y;
            }
            break;
            case WidthHightRatio.RATIO_1_1:
            {
                size.mWidth = 1;
                size.mHeight = 1;
            }
            break;
            case WidthHightRatio.RATIO_2_3:
            {
                size.mWidth = 2;
                size.mHeight = 3;
            }
            break;
            case WidthHightRatio.RATIO_3_2:
            {
                size.mWidth = 3;
                size.mHeight = 2;
            }
            break;
            case WidthHightRatio.RATIO_3_4:
            {
                size.mWidth = 3;
                size.mHeight = 4;
            }
            break;
            case WidthHightRatio.RATIO_4_3:
            {
                size.mWidth = 4;
                size.mHeight = 3;
            }
            break;
            case WidthHightRatio.RATIO_9_16:
            {
                size.mWidth = 9;
                size.mHeight = 16;
            }
            break;
            case WidthHightRatio.RATIO_16_9:
            {
                size.mWidth = 16;
                size.mHeight = 9;
            }
            break;
        }

        return size;
    }

    /**
     * Rebuilds the guide lines and mLineBoxRect for the box centred in the view. Row lines span
     * the box width and column lines span its height, spaced evenly with the borders included.
     */
    protected void _calculateLinePoint()
    {
        mLineList = new ArrayList<Line>();

        // Spacing between neighbouring lines. Example: box width 300 with 4 column lines gives 100
        // px steps.
        float rowWidthUnit = (float)mLineBoxWidth / (mColLineNum - 1);
        float rowHeightUnit = (float)mLineBoxHeight / (mRowLineNum - 1);

        // Centring offset. Example: a view 1080 px wide with a 600 px box puts the left edge at
        // 240.
        float widthStartWorldPos = (mViewRect.width() - mLineBoxWidth)/2.f;
        float heightStartWorldPos = (mViewRect.height() - mLineBoxHeight)/2.f;

        mLineBoxRect.set((int)widthStartWorldPos,
                (int)heightStartWorldPos,
                (int)(widthStartWorldPos + mLineBoxWidth),
                (int)(heightStartWorldPos + mLineBoxHeight));

        for(int rowIndex=0; rowIndex<mRowLineNum; rowIndex++)
        {
            float curPosWidth = widthStartWorldPos;
            float curPosHeight = heightStartWorldPos + rowIndex*rowHeightUnit;
            // Horizontal lines reach half a stroke past both vertical borders, so they cover the
            // corners where the vertical lines end.
            float lineEndXPos = widthStartWorldPos+mLineBoxWidth + mLineWidth/2.f;

            Line line = new Line();
            line.mBeginX = curPosWidth - mLineWidth/2.f;
            line.mBeginY = curPosHeight;
            line.mEndX = lineEndXPos;
            line.mEndY = curPosHeight;

            mLineList.add(line);
        }

        for(int colIndex=0; colIndex<mColLineNum; colIndex++)
        {
            float curPosWidth = widthStartWorldPos+colIndex*rowWidthUnit;
            float curPosHeight = heightStartWorldPos;
            // Vertical lines use integer halving of the stroke and a 1 px inset at each end.
            // Stroke 3 gives an offset of 0, so the line runs exactly from the top to the bottom
            // border; stroke 1 runs from top+1 to bottom-1.
            float lineEndYPos = heightStartWorldPos+mLineBoxHeight + mLineWidth/2 - 1;

            Line line = new Line();
            line.mBeginX = curPosWidth;
            line.mBeginY = curPosHeight - mLineWidth/2 + 1;
            line.mEndX = curPosWidth;
            line.mEndY = lineEndYPos;

            mLineList.add(line);
        }
    }

    /**
     * Places the twelve handle bars around the current box: a horizontal and a vertical arm at
     * each corner and one bar centred on each edge. Each bar is mTouchLineWidth thick and
     * straddles the box border. Integer halving means odd widths lose a pixel at the halves. The
     * hit regions are rebuilt at the end.
     */
    public void _calculateTouchLineRect()
    {
        int widthStartWorldPos = (mViewRect.width() - mLineBoxWidth)/2;
        int heightStartWorldPos = (mViewRect.height() - mLineBoxHeight)/2;
        int heightEndWorldPos = heightStartWorldPos + mLineBoxHeight;
        int widthEndWorldPos = widthStartWorldPos + mLineBoxWidth;

        // The horizontal arm starts where the vertical arm's right side ends, so the two meet at
        // the corner, and the arm reaches mTouchLineCornerLength from the border.
        mTouchLine.mLeftTopH.left = widthStartWorldPos + mTouchLineWidth/2;
        mTouchLine.mLeftTopH.top = heightStartWorldPos - mTouchLineWidth/2;
        mTouchLine.mLeftTopH.right = mTouchLine.mLeftTopH.left + mTouchLineCornerLength - mTouchLineWidth/2;
        mTouchLine.mLeftTopH.bottom = mTouchLine.mLeftTopH.top + mTouchLineWidth;

        // The vertical arm covers the corner itself. Example: top 100, width 6 and length 40 make
        // it span from 97 to 140.
        mTouchLine.mLeftTopV.left = widthStartWorldPos - mTouchLineWidth/2;
        mTouchLine.mLeftTopV.top = heightStartWorldPos - mTouchLineWidth/2;
        mTouchLine.mLeftTopV.right = mTouchLine.mLeftTopV.left + mTouchLineWidth;
        mTouchLine.mLeftTopV.bottom = mTouchLine.mLeftTopV.top + mTouchLineCornerLength + mTouchLineWidth/2;

        mTouchLine.mLeftCenter.left = widthStartWorldPos - mTouchLineWidth/2;
        // Centred on the left edge. Example: box height 400 with a centre length of 60 starts the
        // bar 170 px below the top.
        mTouchLine.mLeftCenter.top = heightStartWorldPos + (mLineBoxHeight - mTouchLineCenterLength)/2;
        mTouchLine.mLeftCenter.right = mTouchLine.mLeftCenter.left + mTouchLineWidth;
        mTouchLine.mLeftCenter.bottom = mTouchLine.mLeftCenter.top + mTouchLineCenterLength;

        mTouchLine.mLeftBottomH.left = widthStartWorldPos + mTouchLineWidth/2;
        mTouchLine.mLeftBottomH.top = heightEndWorldPos - mTouchLineWidth/2;
        mTouchLine.mLeftBottomH.right = mTouchLine.mLeftBottomH.left + mTouchLineCornerLength - mTouchLineWidth/2;
        mTouchLine.mLeftBottomH.bottom = heightEndWorldPos + mTouchLineWidth/2;

        mTouchLine.mLeftBottomV.left = widthStartWorldPos - mTouchLineWidth/2;
        // The bottom-left vertical arm is measured up from the bottom border and reaches half a
        // stroke below it.
        mTouchLine.mLeftBottomV.top = heightEndWorldPos - mTouchLineCornerLength;
        mTouchLine.mLeftBottomV.right = mTouchLine.mLeftBottomV.left + mTouchLineWidth;
        mTouchLine.mLeftBottomV.bottom = heightEndWorldPos + mTouchLineWidth/2;

        mTouchLine.mBottomCenter.left = widthStartWorldPos + (mLineBoxWidth - mTouchLineCenterLength)/2;
        mTouchLine.mBottomCenter.top = heightEndWorldPos - mTouchLineWidth/2;
        mTouchLine.mBottomCenter.right = mTouchLine.mBottomCenter.left + mTouchLineCenterLength;
        mTouchLine.mBottomCenter.bottom = mTouchLine.mBottomCenter.top + mTouchLineWidth;

        // The right-side arms start one corner length left of the right border. The horizontal
        // ones end half a stroke short of it, where the vertical arm begins.
        mTouchLine.mRightBottomH.left = widthEndWorldPos - mTouchLineCornerLength;
        mTouchLine.mRightBottomH.top = heightEndWorldPos - mTouchLineWidth/2;
        mTouchLine.mRightBottomH.right = mTouchLine.mRightBottomH.left + mTouchLineCornerLength - mTouchLineWidth/2;
        mTouchLine.mRightBottomH.bottom = heightEndWorldPos + mTouchLineWidth/2;

        mTouchLine.mRightBottomV.left = widthEndWorldPos - mTouchLineWidth/2;
        mTouchLine.mRightBottomV.top = heightEndWorldPos - mTouchLineCornerLength;
        mTouchLine.mRightBottomV.right = mTouchLine.mRightBottomV.left + mTouchLineWidth;
        mTouchLine.mRightBottomV.bottom = heightEndWorldPos + mTouchLineWidth/2;

        mTouchLine.mRightCenter.left = widthEndWorldPos - mTouchLineWidth/2;
        mTouchLine.mRightCenter.top = heightStartWorldPos + (mLineBoxHeight - mTouchLineCenterLength)/2;
        mTouchLine.mRightCenter.right = mTouchLine.mRightCenter.left + mTouchLineWidth;
        mTouchLine.mRightCenter.bottom = mTouchLine.mRightCenter.top + mTouchLineCenterLength;

        mTouchLine.mRightTopH.left = widthEndWorldPos - mTouchLineCornerLength;
        mTouchLine.mRightTopH.top = heightStartWorldPos - mTouchLineWidth/2;
        mTouchLine.mRightTopH.right = mTouchLine.mRightTopH.left + mTouchLineCornerLength - mTouchLineWidth/2;
        mTouchLine.mRightTopH.bottom = mTouchLine.mRightTopH.top + mTouchLineWidth;

        mTouchLine.mRightTopV.left = widthEndWorldPos - mTouchLineWidth/2;
        mTouchLine.mRightTopV.top = heightStartWorldPos - mTouchLineWidth/2;
        mTouchLine.mRightTopV.right = mTouchLine.mRightTopV.left + mTouchLineWidth;
        mTouchLine.mRightTopV.bottom = mTouchLine.mRightTopV.top + mTouchLineCornerLength + mTouchLineWidth/2;

        mTouchLine.mTopCenter.left = widthStartWorldPos + (mLineBoxWidth - mTouchLineCenterLength)/2;
        mTouchLine.mTopCenter.top = heightStartWorldPos - mTouchLineWidth/2;
        mTouchLine.mTopCenter.right = mTouchLine.mTopCenter.left + mTouchLineCenterLength;
        mTouchLine.mTopCenter.bottom = mTouchLine.mTopCenter.top + mTouchLineWidth;

        // fill touch region data...
        _fillTouchRegion();
    }

    /**
     * Rebuilds the hit table. It first adds the drawn handle bars, then one larger area per handle
     * that reaches outside the box by the corner length and inside by a sixth of the shorter box
     * side. With a fixed ratio, addTouchRegion drops the edge-centre entries.
     */
    protected void _fillTouchRegion()
    {
        int widthStartWorldPos = (mViewRect.width() - mLineBoxWidth)/2;
        int heightStartWorldPos = (mViewRect.height() - mLineBoxHeight)/2;
        int heightEndWorldPos = heightStartWorldPos + mLineBoxHeight;
        int widthEndWorldPos = widthStartWorldPos + mLineBoxWidth;

        // Cleared first because addTouchRegion appends. Without this, rectangles from earlier
        // draws would stay hittable.
        mTouchRegion.reset();

        // The touch line rects themselves are touch regions
        mTouchRegion.addTouchLine(mTouchLine, mWidthHeightRatio);

        // Extra corner and center regions around the line box
        int widthTouchRegion = mLineBoxWidth/6;
        int heightTouchRegion = mLineBoxHeight/6;
        int cornerSize = mTouchLineCornerLength;
        // Example: a 600x300 box gives 100 and 50, so with the defaults the corner areas reach 50
        // px into the box and 40 px outside it.
        int cornerExternalSize = widthTouchRegion<heightTouchRegion?widthTouchRegion:heightTouchRegion;
        int lineBoxCenterRegionSize = widthTouchRegion<heightTouchRegion?widthTouchRegion:heightTouchRegion;
        // Edge-centre areas are at least half the centre handle long. With the defaults that is
        // 30, so a box 120 px high (a sixth is 20) still gets 30.
        if(lineBoxCenterRegionSize < mTouchLineCenterLength/2)
            lineBoxCenterRegionSize = mTouchLineCenterLength/2;
        mTouchRegion.addTouchRegion(TouchRegion.TOUCH_REGION_LEFTTOP, new Rect(widthStartWorldPos-cornerSize,
                heightStartWorldPos-cornerSize,
                widthStartWorldPos+cornerExternalSize,
                heightStartWorldPos+cornerExternalSize),
                mWidthHeightRatio);
        // Left-centre area: from half a centre length outside the left edge to the inner size
        // inside it, centred vertically on the edge.
        mTouchRegion.addTouchRegion(TouchRegion.TOUCH_REGION_LEFTCENTER, new Rect(widthStartWorldPos - mTouchLineCenterLength/2,
                heightStartWorldPos+mLineBoxHeight/2-lineBoxCenterRegionSize/2,
                widthStartWorldPos+lineBoxCenterRegionSize,
                heightStartWorldPos+mLineBoxHeight/2+lineBoxCenterRegionSize/2),
                mWidthHeightRatio);
        mTouchRegion.addTouchRegion(TouchRegion.TOUCH_REGION_LEFTBOTTOM, new Rect(widthStartWorldPos-cornerSize,
                heightEndWorldPos-cornerExternalSize,
                widthStartWorldPos+cornerExternalSize,
                heightEndWorldPos+cornerSize),
                mWidthHeightRatio);
        // Bottom-centre area: from the inner size above the bottom edge to half a centre length
        // below it, centred horizontally.
        mTouchRegion.addTouchRegion(TouchRegion.TOUCH_REGION_BOTTOMCENTER, new Rect(widthStartWorldPos+mLineBoxWidth/2-lineBoxCenterRegionSize/2,
                heightEndWorldPos-lineBoxCenterRegionSize,
                widthStartWorldPos+mLineBoxWidth/2+lineBoxCenterRegionSize/2,
                heightEndWorldPos+mTouchLineCenterLength/2),
                mWidthHeightRatio);
        mTouchRegion.addTouchRegion(TouchRegion.TOUCH_REGION_RIGHTBOTTOM, new Rect(widthEndWorldPos-cornerExternalSize,
                heightEndWorldPos-cornerExternalSize,
                widthEndWorldPos+cornerSize,
                heightEndWorldPos+cornerSize),
                mWidthHeightRatio);
        mTouchRegion.addTouchRegion(TouchRegion.TOUCH_REGION_RIGHTCENTER, new Rect(widthEndWorldPos-lineBoxCenterRegionSize,
                heightStartWorldPos+mLineBoxHeight/2-lineBoxCenterRegionSize/2,
                widthEndWorldPos+mTouchLineCenterLength/2,
                heightStartWorldPos+mLineBoxHeight/2+lineBoxCenterRegionSize/2),
                mWidthHeightRatio);
        mTouchRegion.addTouchRegion(TouchRegion.TOUCH_REGION_RIGHTTOP, new Rect(widthEndWorldPos-cornerExternalSize,
                heightStartWorldPos-cornerSize,
                widthEndWorldPos+cornerSize,
                heightStartWorldPos+cornerExternalSize),
                mWidthHeightRatio);
        mTouchRegion.addTouchRegion(TouchRegion.TOUCH_REGION_TOPCENTER, new Rect(widthStartWorldPos+mLineBoxWidth/2-lineBoxCenterRegionSize/2,
                heightStartWorldPos-mTouchLineCenterLength/2,
                widthStartWorldPos+mLineBoxWidth/2+lineBoxCenterRegionSize/2,
                heightStartWorldPos+lineBoxCenterRegionSize),
                mWidthHeightRatio);
    }

    /**
     * Holds the twelve bar rectangles. The same Rect objects are reused and filled in place on
     * every draw.
     */
    class TouchLine
    {
        public Rect mLeftTopH = new Rect();
        public Rect mLeftTopV = new Rect();
        public Rect mLeftCenter = new Rect();
        public Rect mLeftBottomH = new Rect();
        public Rect mLeftBottomV = new Rect();
        public Rect mBottomCenter = new Rect();
        public Rect mRightBottomH = new Rect();
        public Rect mRightBottomV = new Rect();
        public Rect mRightCenter = new Rect();
        public Rect mRightTopH = new Rect();
        public Rect mRightTopV = new Rect();
        public Rect mTopCenter = new Rect();

        /**
         * Returns the bars to draw: the eight corner arms always, and the four edge-centre bars
         * only in free mode, matching what the hit table accepts. The list holds the live rects
         * themselves.
         */
        public List<Rect> getTouchRectList(int widthHeightRatio)
        {
            List<Rect> list = new ArrayList<>();
            list.add(mLeftTopH);
            list.add(mLeftTopV);
            list.add(mLeftBottomH);
            list.add(mLeftBottomV);
            list.add(mRightBottomH);
            list.add(mRightBottomV);
            list.add(mRightTopH);
            list.add(mRightTopV);
            if(widthHeightRatio == WidthHightRatio.RATIO_FREE)
            {
                list.add(mLeftCenter);
                list.add(mBottomCenter);
                list.add(mRightCenter);
                list.add(mTopCenter);
            }

            return list;
        }
    }

    /**
     * Maps region codes to the rectangles that select them. Codes 0 to 7 follow the handles down
     * the left side, across the bottom, up the right and across the top.
     */
    class TouchRegion
    {
        public static final int TOUCH_REGION_NULL = -1;
        public static final int TOUCH_REGION_LEFTTOP = 0;
        public static final int TOUCH_REGION_LEFTCENTER = 1;
        public static final int TOUCH_REGION_LEFTBOTTOM = 2;
        public static final int TOUCH_REGION_BOTTOMCENTER = 3;
        public static final int TOUCH_REGION_RIGHTBOTTOM = 4;
        public static final int TOUCH_REGION_RIGHTCENTER = 5;
        public static final int TOUCH_REGION_RIGHTTOP = 6;
        public static final int TOUCH_REGION_TOPCENTER = 7;

        private Map<Integer, List<Rect>> mTouchRegionMap = new HashMap<>();

        /**
         * Appends a copy of rect under the region and creates the list on first use. Edge-centre
         * regions are ignored when a ratio is fixed. Because the rect is copied, later changes to
         * the TouchLine rects do not move stored hit areas until the next refill.
         */
        public void addTouchRegion(int region, Rect rect, int widthHeightRatio)
        {
            if(widthHeightRatio != WidthHightRatio.RATIO_FREE)
            {
                if(region == TOUCH_REGION_LEFTCENTER ||
                        region == TOUCH_REGION_BOTTOMCENTER ||
                        region == TOUCH_REGION_RIGHTCENTER ||
                        region == TOUCH_REGION_TOPCENTER)
                    return;
            }

            Rect r = new Rect(rect);
            List<Rect> rectList = mTouchRegionMap.get(region);
            if(rectList == null)
            {
                rectList = new ArrayList<Rect>();
                rectList.add(r);
                mTouchRegionMap.put(region, rectList);
            }
            else
            {
                rectList.add(r);
            }
        }

        /**
         * Registers every bar under its handle's region, two bars per corner and one per edge
         * centre.
         */
        public void addTouchLine(TouchLine touchLine, int widthHeightRatio)
        {
            if(touchLine == null)
                return;

            addTouchRegion(TOUCH_REGION_LEFTTOP, touchLine.mLeftTopH, widthHeightRatio);
            addTouchRegion(TOUCH_REGION_LEFTTOP, touchLine.mLeftTopV, widthHeightRatio);
            addTouchRegion(TOUCH_REGION_LEFTCENTER, touchLine.mLeftCenter, widthHeightRatio);
            addTouchRegion(TOUCH_REGION_LEFTBOTTOM, touchLine.mLeftBottomH, widthHeightRatio);
            addTouchRegion(TOUCH_REGION_LEFTBOTTOM, touchLine.mLeftBottomV, widthHeightRatio);
            addTouchRegion(TOUCH_REGION_BOTTOMCENTER, touchLine.mBottomCenter, widthHeightRatio);
            addTouchRegion(TOUCH_REGION_RIGHTBOTTOM, touchLine.mRightBottomH, widthHeightRatio);
            addTouchRegion(TOUCH_REGION_RIGHTBOTTOM, touchLine.mRightBottomV, widthHeightRatio);
            addTouchRegion(TOUCH_REGION_RIGHTCENTER, touchLine.mRightCenter, widthHeightRatio);
            addTouchRegion(TOUCH_REGION_RIGHTTOP, touchLine.mRightTopH, widthHeightRatio);
            addTouchRegion(TOUCH_REGION_RIGHTTOP, touchLine.mRightTopV, widthHeightRatio);
            addTouchRegion(TOUCH_REGION_TOPCENTER, touchLine.mTopCenter, widthHeightRatio);
        }

        /**
         * Returns the first region that has a rect containing the point, or NULL. Rect.contains
         * excludes the right and bottom edges. Where areas of two regions overlap, the HashMap's
         * key iteration order decides which one is returned.
         */
        public int judgeTouchRegion(int x, int y)
        {
            for(int key : mTouchRegionMap.keySet())
            {
                List<Rect> rectList = mTouchRegionMap.get(key);
                for(int rectIndex=0; rectIndex<rectList.size(); rectIndex++)
                {
                    Rect rect = rectList.get(rectIndex);
                    if(rect.contains(x, y) == true)
                    {
                        return key;
                    }
                }
            }
            return TOUCH_REGION_NULL;
        }

        public void reset()
        {
            mTouchRegionMap.clear();
        }
    }

    /**
     * One line segment in view coordinates, stored as floats so half-stroke offsets are kept.
     */
    class Line
    {
        public float mBeginX = 0;
        public float mBeginY = 0;

        public float mEndX = 0;
        public float mEndY = 0;

        public Line()
        {
        }
    }

    /**
     * Mutable int pair used both for box sizes and for width:height ratios.
     */
    class Size
    {
        public int mWidth = 0;
        public int mHeight = 0;

        public Size()
        {
        }

        public Size(int width, int height)
        {
            mWidth = width;
            mHeight = height;
        }
    }

    /**
     * Reads the LineBoxView styled attributes and passes each to its setter. getIndex yields only
     * the attributes present in the attribute set, so the field defaults apply to the rest.
     * Exceptions from a single attribute are swallowed, so one bad value does not stop the others
     * being applied.
     */
    protected void _initAttribute(Context context, AttributeSet attributeSet)
    {
        try {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.LineBoxView);
            for(int i=0; i< typedArray.getIndexCount(); i++)
            {
                int index = typedArray.getIndex(i);
                switch (index)
                {
                    case R.styleable.LineBoxView_colLineNum:
                    {
                        try {
                            setColLineNum(typedArray.getInteger(index, 2));
                        } catch (Exception e) {
                        }
                    }
                    break;
                    case R.styleable.LineBoxView_lineBoxRatio:
                    {
                        try {
                            // RATIO_FREE here equals the initial value and returns early in the
                            // setter; any other code marks the box for a rebuild on the first
                            // draw.
                            setWidthHeightRatio(typedArray.getInt(index, WidthHightRatio.RATIO_1_1));
                        } catch (Exception e) {
                        }
                    }
                    break;
                    case R.styleable.LineBoxView_lineColor:
                    {
                        try {
                            setLineColor(typedArray.getColor(index, Color.WHITE));
                        } catch (Exception e) {
                        }
                    }
                    break;
                    case R.styleable.LineBoxView_lineThickness:
                    {
                        try {
                            setLineWidth(typedArray.getDimensionPixelSize(index, 1));
                        } catch (Exception e) {
                        }
                    }
                    break;
                    case R.styleable.LineBoxView_referHeight:
                    {
                        try {
                            setReferHeight(typedArray.getDimensionPixelSize(index, 100));
                        } catch (Exception e) {
                        }
                    }
                    break;
                    case R.styleable.LineBoxView_referWidth:
                    {
                        try {
                            setReferWidth(typedArray.getDimensionPixelSize(index, 100));
                        } catch (Exception e) {
                        }
                    }
                    break;
                    case R.styleable.LineBoxView_rowLineNum:
                    {
                        try {
                            setRowLineNum(typedArray.getInteger(index, 2));
                        } catch (Exception e) {
                        }
                    }
                    break;
                    case R.styleable.LineBoxView_touchLineAlpha:
                    {
                        try {
                            setTouchLineAlpha(typedArray.getInteger(index, 255));
                        } catch (Exception e) {
                        }
                    }
                    break;
                    case R.styleable.LineBoxView_touchLineCenterLength:
                    {
                        try {
                            setTouchLineCenterLength(typedArray.getDimensionPixelSize(index, 60));
                        } catch (Exception e) {
                        }
                    }
                    break;
                    case R.styleable.LineBoxView_touchLineColor:
                    {
                        try {
                            setTouchLineColor(typedArray.getColor(index, Color.WHITE));
                        } catch (Exception e) {
                        }
                    }
                    break;
                    case R.styleable.LineBoxView_touchLineCornerLength:
                    {
                        try {
                            setTouchLineCornerLength(typedArray.getDimensionPixelSize(index, 40));
                        } catch (Exception e) {
                        }
                    }
                    break;
                    case R.styleable.LineBoxView_touchLineWidth:
                    {
                        try {
                            setTouchLineWidth(typedArray.getDimensionPixelSize(index, 6));
                        } catch (Exception e) {
                        }
                    }
                    break;
                }
            }
            // Returns the TypedArray once every present attribute has been read.
            typedArray.recycle();
        } catch (Exception e) {
        }
    }
}
