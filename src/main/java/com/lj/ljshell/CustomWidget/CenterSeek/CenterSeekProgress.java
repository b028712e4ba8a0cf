/*
 * Draws a horizontal seek bar centred on the view's midpoint: a background line spans the width
 * minus padding, a front line runs from the centre to a draggable circular indicator, and a small
 * circle marks the centre. onSizeChanged lays out every position, onTouchEvent passes down, move
 * and up events to the _touch methods, which move the indicator and notify the callback, and
 * onDraw paints the whole bar from these stored positions. getProgress turns the indicator's x
 * offset from the centre into a signed fraction of half the line length. None of the style setters
 * shown calls invalidate, so their changes appear on the next redraw.
 */
package com.lj.ljshell.CustomWidget.CenterSeek;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class CenterSeekProgress extends View {

    private int mBackgroundColor = Color.WHITE;
    private Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect mBackgroundRect = new Rect();

    private Padding mLinePadding = new Padding();

    private LineView mBackgroundLine;
    private LineView mFrontLine;

    private CircleView mIndicator;

    private boolean mIsTouchCircle = false;

    private CenterSeekInterface mSeekCallback;

    private CircleView mCenterPoint;

    /**
     * Horizontal distance in inches a drag must exceed before the indicator starts following it;
     * at 320 dpi this is 0.04375 * 320 = 14 pixels.
     */
    private final float MOVE_INCH = 0.04375f;
    /**
     * Holds the down coordinates truncated to ints, and the threshold check measures the move
     * distance from these values.
     */
    private Point mTouchDown = new Point();
    /**
     * Set once a gesture has passed the drag threshold, so later moves skip the check; cleared
     * when the gesture ends.
     */
    private boolean mIsMoved = false;

    /**
     * The callback is invoked without a null check in the touch handlers, so it must be non-null.
     */
    CenterSeekProgress(Context context, CenterSeekInterface callback) {
        super(context);

        mBackgroundLine = new LineView(8, Color.GRAY, false);
        mFrontLine = new LineView(6, Color.GREEN, false);

        mIndicator = new CircleView(30f, 3f, Color.BLUE, Color.WHITE);
        mCenterPoint = new CircleView(15f, 0f, Color.TRANSPARENT, Color.BLUE);

        mSeekCallback = callback;
    }

    /**
     * A straight stroke between two stored points, with its paint rebuilt from the stored width
     * and colour on every draw.
     */
    class LineView {
        private Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int mLineWidth;
        private int mLineColor;
        private boolean mLineIsRound;
        private Position mLineBeginPos = new Position();
        private Position mLineEndPos = new Position();

        LineView(int lineWidth, int lineColor, boolean lineIsRound) {
            mLineWidth = lineWidth;
            mLineColor = lineColor;
            mLineIsRound = lineIsRound;
        }

        public void setLineWidth(int lineWidth) {
            this.mLineWidth = lineWidth;
        }

        public void setLineColor(int lineColor) {
            this.mLineColor = lineColor;
        }

        /**
         * Copies the coordinates, so the line does not follow later changes to the caller's
         * Position object.
         */
        public void setBeginPosition(Position pos) {
            mLineBeginPos.setPosition(pos.getX(), pos.getY());
        }

        /**
         * Returns the internal object, so changing it moves the line end directly.
         */
        public Position getBeginPosition() {
            return mLineBeginPos;
        }

        public void setEndPosition(Position pos) {
            mLineEndPos.setPosition(pos.getX(), pos.getY());
        }

        public Position getEndPosition() {
            return mLineEndPos;
        }

        public void onDraw(Canvas canvas) {
            _setPaint();
            canvas.drawLine(mLineBeginPos.getX(), mLineBeginPos.getY(),
                    mLineEndPos.getX(), mLineEndPos.getY(), mLinePaint);
        }

        /**
         * Reapplying style, width, colour and cap here is what makes setLineWidth and setLineColor
         * show up on the next draw.
         */
        protected void _setPaint() {
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(mLineWidth);
            mLinePaint.setColor(mLineColor);

            if (mLineIsRound) {
                mLinePaint.setStrokeCap(Paint.Cap.ROUND);
            } else {
                mLinePaint.setStrokeCap(Paint.Cap.BUTT);
            }
        }
    }

    class CircleView {
        private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float mRadius;
        private float mBorderWidth;
        private int mBorderColor;
        private int mFillColor;
        private Position mPosition = new Position();

        /**
         * The border is drawn inside the radius, so the border width eats into the filled area
         * instead of adding to its size.
         */
        CircleView(float radius, float borderWidth,
                   int borderColor, int fillColor) {
            mRadius = radius;
            mBorderWidth = borderWidth;
            mBorderColor = borderColor;
            mFillColor = fillColor;
        }

        public void setRadius(float radius) {
            mRadius = radius;
        }

        public float getRadius() {
            return mRadius;
        }

        public void setBorderWidth(float borderWidth) {
            mBorderWidth = borderWidth;
        }

        public void setBorderColor(int borderColor) {
            mBorderColor = borderColor;
        }

        public void setFillColor(int fillColor) {
            mFillColor = fillColor;
        }

        public void setPosition(Position pos) {
            mPosition.setPosition(pos.getX(), pos.getY());
        }

        public Position getPosition() {
            return mPosition;
        }

        /**
         * The fill covers the full radius, and the border stroke is centred at radius minus half
         * its width, so its outer edge lands on the radius; with radius 30 and border 3 the stroke
         * centre is at 28.5 and covers 27 to 30.
         */
        public void onDraw(Canvas canvas) {
            RectF rect = new RectF();

            rect.set(mPosition.getX() - mRadius, mPosition.getY() - mRadius,
                    mPosition.getX() + mRadius, mPosition.getY() + mRadius);
            _setPain(true);
            canvas.drawOval(rect, mPaint);

            if (mBorderWidth > 0) {
                rect.set(mPosition.getX() - (mRadius - mBorderWidth / 2),
                        mPosition.getY() - (mRadius - mBorderWidth / 2),
                        mPosition.getX() + (mRadius - mBorderWidth / 2),
                        mPosition.getY() + (mRadius - mBorderWidth / 2));
                _setPain(false);
                canvas.drawOval(rect, mPaint);
            }
        }

        /**
         * Hit testing uses a square box of half-side radius plus half the border, not a circle, so
         * corner touches also count; for the default indicator that box is 63 by 63 pixels.
         */
        public boolean isInRange(float x, float y) {
            RectF rect = new RectF();
            float radius = 0;

            radius = mRadius + mBorderWidth / 2;
            rect.set(mPosition.getX() - radius, mPosition.getY() - radius,
                    mPosition.getX() + radius, mPosition.getY() + radius);
            if (rect.contains(x, y)) {
                return true;
            }

            return false;
        }

        protected void _setPain(boolean isFill) {
            if (isFill) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(mFillColor);
            } else {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(mBorderWidth);
                mPaint.setColor(mBorderColor);
            }
        }
    }

    /**
     * Only setLinePadding writes the left and right values; top and bottom stay 0 in the code
     * shown, so the background line sits at half the height.
     */
    class Padding {
        private int mLeftPadding = 0;
        private int mTopPadding = 0;
        private int mRightPadding = 0;
        private int mBottomPadding = 0;
    }

    class Position {
        private float mX;
        private float mY;

        Position() {
            mX = 0;
            mY = 0;
        }

        Position(float x, float y) {
            mX = x;
            mY = y;
        }

        public void setPosition(float x, float y) {
            mX = x;
            mY = y;
        }

        public float getX() {
            return mX;
        }

        public float getY() {
            return mY;
        }
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight,
                              int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        // Every resize moves the indicator back to the centre and collapses the front line; for a
        // 400 by 100 view with padding 20, the background runs from (20,50) to (380,50) and
        // everything else sits at (200,50).
        mBackgroundRect.set(0, 0, newWidth, newHeight);

        mBackgroundLine.setBeginPosition(
                new Position(mLinePadding.mLeftPadding,
                        (newHeight - mLinePadding.mTopPadding - mLinePadding.mBottomPadding) / 2));
        mBackgroundLine.setEndPosition(
                new Position(newWidth - mLinePadding.mRightPadding,
                        (newHeight - mLinePadding.mTopPadding - mLinePadding.mBottomPadding) / 2));

        // Begin and end are the same point, so the front line has zero length until the first
        // drag.
        mFrontLine.setBeginPosition(new Position(newWidth / 2, newHeight / 2));
        mFrontLine.setEndPosition(new Position(newWidth / 2, newHeight / 2));

        mIndicator.setPosition(new Position(newWidth / 2, newHeight / 2));

        mCenterPoint.setPosition(new Position(newWidth / 2, newHeight / 2));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x;
        float y;
        final int action = event.getAction();
        x = event.getX();
        y = event.getY();

        // Only the x distance counts toward the drag threshold, so a mostly vertical drag never
        // starts moving the indicator.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mTouchDown.x = (int)x;
                mTouchDown.y = (int)y;
                _touchDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsMoved) {        // 防滑动误操作
                    if (Math.abs(_convertDistanceFromPointToInch(
                            x - mTouchDown.x)) < MOVE_INCH) {
                        break;
                    }
                }
                mIsMoved = true;
                _touchMove(x);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                _touchUp();
                mIsMoved = false;
                break;
        }

        // Returning true for every action keeps this view receiving the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        _setBackgroundPain();
        canvas.drawRect(mBackgroundRect, mBackgroundPaint);

        // Draw order sets the stacking: the indicator is drawn last so it covers the centre point
        // and the end of the front line.
        mBackgroundLine.onDraw(canvas);
        mFrontLine.onDraw(canvas);

        mCenterPoint.onDraw(canvas);
        mIndicator.onDraw(canvas);
    }

    protected void _setBackgroundPain() {
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(mBackgroundColor);
    }

    protected void _touchDown(float x, float y) {
        // A gesture controls the indicator only if it starts inside the indicator's hit box; the
        // flag stays set until _touchUp.
        mIsTouchCircle = mIndicator.isInRange(x, y);
        if (mIsTouchCircle) {
            mSeekCallback.progressIndicatorTouchDown();
        }
    }

    /**
     * The begin point of the front line stays at the centre, so moving the indicator left or right
     * of the centre extends the green line to that side.
     */
    protected void _touchMove(float x) {
        if (!mIsTouchCircle) {
            return;
        }

        // mIndicator X位置限制在背景线范围内
        if (x < mBackgroundLine.getBeginPosition().getX()) {
            // With the line running from 20 to 380, a touch at x=400 puts the indicator at 380 and
            // one at x=5 puts it at 20.
            mIndicator.setPosition(
                    new Position(mBackgroundLine.getBeginPosition().getX(),
                            mIndicator.getPosition().getY()));
        } else if (x > mBackgroundLine.getEndPosition().getX()) {
            mIndicator.setPosition(
                    new Position(mBackgroundLine.getEndPosition().getX(),
                            mIndicator.getPosition().getY()));
        } else {
            mIndicator.setPosition(
                    new Position(x, mIndicator.getPosition().getY()));
        }

        // The end point is copied from the indicator, so it has to be set again after each
        // indicator move.
        mFrontLine.setEndPosition(mIndicator.getPosition());

        // The redraw is requested before the callback runs, and getProgress already reflects the
        // new position when the callback reads it.
        invalidate();

        mSeekCallback.progressIndicatorTouchMove();
    }

    /**
     * The callback fires only for gestures that began on the indicator; clearing the flag means
     * the next gesture must hit it again.
     */
    protected void _touchUp() {
        if (mIsTouchCircle) {
            mSeekCallback.progressIndicatorTouchUp();
        }
        mIsTouchCircle = false;
    }

    /**
     * Both sides get the same padding, which getProgress relies on; the new value only affects
     * layout at the next onSizeChanged.
     */
    public void setLinePadding(int padding) {
        mLinePadding.mLeftPadding = padding;
        mLinePadding.mRightPadding = padding;
    }

    public void setBackgroundLineColor(int backgroundLineColor) {
        mBackgroundLine.setLineColor(backgroundLineColor);
    }

    public void setBackgroundLineWidth(int backgroundLineWidth) {
        mBackgroundLine.setLineWidth(backgroundLineWidth);
    }

    public void setFrontLineColor(int frontLineColor) {
        mFrontLine.setLineColor(frontLineColor);
    }

    public void setFrontLineWidth(int frontLineWidth) {
        mFrontLine.setLineWidth(frontLineWidth);
    }

    public void setIndicatorRadius(float indicatorRadius) {
        mIndicator.setRadius(indicatorRadius);
    }

    public void setIndicatorBorderWidth(int indicatorBorderWidth) {
        mIndicator.setBorderWidth(indicatorBorderWidth);
    }

    public void setIndicatorBorderColor(int indicatorBorderColor) {
        mIndicator.setBorderColor(indicatorBorderColor);
    }

    public void setIndicatorFillColor(int indicatorFillColor) {
        mIndicator.setFillColor(indicatorFillColor);
    }

    public void setCenterPointFillColor(int centerPointFillColor) {
        mCenterPoint.setFillColor(centerPointFillColor);
    }

    public void setCenterPointRadius(int centerPointRadius) {
        mCenterPoint.setRadius(centerPointRadius);
    }

    /**
     * Returns the indicator's live Position object, not a copy.
     */
    public Position getIndicatorPosition() {
        return mIndicator.getPosition();
    }

    /**
     * Half the length is measured from the centre point to the right end of the background line,
     * and the result is in the range -1 to 1; with the centre at 200 and the end at 380, an
     * indicator at 290 gives 0.5 and one at 20 gives -1.
     */
    public float getProgress() {
        float progress = 0;
        Position center = mCenterPoint.getPosition();
        float halfLineLength = 0;
        halfLineLength = mBackgroundLine.getEndPosition().getX() - center.getX();
        // Before the first layout every position is 0, so the half length is 0 and this returns 0
        // instead of dividing by zero.
        if (halfLineLength == 0) {
            return progress;
        }

        return (mIndicator.getPosition().getX() - center.getX()) / halfLineLength;
    }

    /**
     * Divides a pixel distance by the display's densityDpi, read from the default display on each
     * call; a 14 pixel distance at 320 dpi gives 0.04375 inch.
     */
    public float _convertDistanceFromPointToInch(float distanceFromPoint) {
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        // When the reported density is 0, the pixel distance is returned unchanged, which avoids
        // dividing by zero.
        if (metrics.densityDpi == 0) {
            return distanceFromPoint;
        }

        return distanceFromPoint / metrics.densityDpi;
    }
}
