/*
 * Draws a camera shutter button: a gradient outline ring with a gradient rounded square centred
 * inside it. The square's side (mWidth) and corner radius (mRadius) start at their maxima, 48dp
 * and 24dp. Since the radius is half the side, the square first looks like a circle. Two 300 ms
 * linear ValueAnimators drive these values towards 24dp and 4dp; each update stores the value and
 * calls invalidate so onDraw repaints with it. animate(false) runs both forward, animate(true)
 * reverses them, and isAnimating is true while either one runs.
 */
package com.eldeza;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The shutter panel when user click the shutter button.
 * <p>
 * Use drawRoundRect to draw a rect with gradient.
 * The size change with Animator and listen with AnimatorUpdateListener.
 * The the view will invalidate when Animator updating.
 * <p>
 * You can call animate to trigger the panel go to some direction.
 * Detect the status with isAnimating
 */
public class Shutter extends View {
	private final String TAG = "Shutter";

	private boolean mToggle = false;
	private Paint mPainter;
	private Paint mOutlinePainter;

	private ValueAnimator mSizeAnimator = null;
	private ValueAnimator mRadiusAnimator = null;

	private float mWidth;
	private float mRadius;

	private float mMaxWidth;
	private float mMinWidth;

	private float mMaxRadius;
	private float mMinRadius;

	private int mOutlineWidth;


	public Shutter(Context context) {
		this(context, null);
	}

	public Shutter(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Shutter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context, attrs);
	}

	/**
	 * All sizes are converted from dp once here. mWidth and mRadius must be set before the fill
	 * gradient is built, because that gradient spans 0 to mWidth horizontally and mirrors beyond
	 * it.
	 */
	private void init(Context context, AttributeSet attrs) {
		mOutlineWidth = dp2px(context, 5);

		mMaxWidth = dp2px(context, 48);
		mMinWidth = dp2px(context, 24);

		mMaxRadius = dp2px(context, 24);
		mMinRadius = dp2px(context, 4);

		mWidth = mMaxWidth;
		mRadius = mMaxRadius;

		setToggle(mToggle);

		Shader outlineGradient = new LinearGradient(0,0,dp2px(context,70),0,Color.parseColor("#5a03c0ab"),Color.parseColor("#5a0ddcbd"),Shader.TileMode.MIRROR);
		Shader gradient = new LinearGradient(0,0,mWidth,0,Color.parseColor("#03c0ab"),Color.parseColor("#0ddcbd"),Shader.TileMode.MIRROR);

		mPainter = new Paint();
		mPainter.setAntiAlias(true);
		mPainter.setStyle(Paint.Style.FILL);
		mPainter.setShader(gradient);

		mOutlinePainter = new Paint();
		mOutlinePainter.setAntiAlias(true);
		mOutlinePainter.setStyle(Paint.Style.STROKE);
		mOutlinePainter.setStrokeWidth(mOutlineWidth);
		mOutlinePainter.setShader(outlineGradient);

		mSizeAnimator = new ValueAnimator();
		mSizeAnimator.setDuration(300);
		mSizeAnimator.setInterpolator(new LinearInterpolator());
		mSizeAnimator.setFloatValues(mMaxWidth,mMinWidth);
		// Keeps the animated side length and repaints; any value below mMinWidth is ignored, so
		// the square never shrinks past the minimum.
		mSizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float)animation.getAnimatedValue();
				if ( value >= mMinWidth) {
					mWidth = value;
					invalidate();
				}
			}
		});
		mRadiusAnimator = new ValueAnimator();
		mRadiusAnimator.setDuration(300);
		mRadiusAnimator.setInterpolator(new LinearInterpolator());
		mRadiusAnimator.setFloatValues(mMaxRadius,mMinRadius);
		// Same pattern for the corner radius, which is clamped from below by mMinRadius.
		mRadiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float)animation.getAnimatedValue();
				if (value >= mMinRadius) {
					mRadius = value;
					invalidate();
				}
			}
		});
	}

	/**
	 * Makes the view square by using the smaller of the two offered sizes; the measure modes are
	 * not read. For example, 200x300 becomes 200x200.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		if (width < height) {
			height = width;
		} else {
			width = height;
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 绘制背景轮廓线
		RectF oval = new RectF(mOutlineWidth/2,mOutlineWidth/2,getWidth()-mOutlineWidth/2,getHeight()-mOutlineWidth/2);
		canvas.drawArc(oval,0,360,false,mOutlinePainter);
		// 绘制图标中间按钮
		float x = (getWidth() - mWidth) / 2;
		float y = (getWidth() - mWidth) / 2;
		RectF rect = new RectF(x, y, x + mWidth, y + mWidth);
		canvas.drawRoundRect(rect, mRadius, mRadius, mPainter);
		Log.d(TAG, "width: " + mWidth + " radius: " + mRadius);
	}

	public void setToggle(boolean isToggle) {
		mToggle = isToggle;
	}

	public void animate(boolean isReverse) {
		if (!isReverse) {
			mSizeAnimator.start();
			mRadiusAnimator.start();
		} else {
			mSizeAnimator.reverse();
			mRadiusAnimator.reverse();
		}
	}

	public boolean isAnimating() {
		return mSizeAnimator.isRunning() || mRadiusAnimator.isRunning();
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 5dp at density 1.5
	 * gives 7.5 + 0.5, which becomes 8.
	 */
	public static int dp2px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
}
