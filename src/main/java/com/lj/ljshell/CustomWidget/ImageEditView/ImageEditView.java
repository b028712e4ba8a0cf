/*
 * Shows one bitmap inside a custom view and lets the user pan it with one finger and pinch-scale
 * it with two or more, alongside rotation, scaling, flipping and translation set from code or XML.
 * Every setter stores its value and calls _invalidateMatrix. Once attributes are loaded and a
 * bitmap exists, that runs _calculateMatrix to fit the rotated image's bounding box to the view,
 * then _buildImageMatric to centre it and add offsets. onDraw paints the bitmap through the
 * resulting matrix. Touch handling keeps a list of active pointers and splits the pan into a
 * committed offset and an in-progress one. saveImage renders a chosen region of view coordinates
 * into a JPEG file and returns its path.
 */
package com.lj.ljshell.CustomWidget.ImageEditView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lj.ljshell.R;
import com.lj.ljshell.ljshell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ImageEditView extends View {
    class Position{
        public int mX;
        public int mY;
        Position(){
            mX = 0;
            mY = 0;
        }

        Position(int x,int y){
            mX = x;
            mY = y;
        }
    }

    /**
     * Bounding box of the rotated bitmap after the fit rate and user scale, in coordinates before
     * centring; _buildImageMatric centres by its size and shifts by its left/top, and the image
     * width and height getters report its size.
     */
    private Rect mImageMatricRect = new Rect();

    public interface OnImageEditViewChangeListener{
        void isReady();
    }

    private Bitmap mImageBitmap;
    private Matrix mImageMatric;
    private Paint mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Fit-to-view factor: the largest uniform scale at which the rotated image's bounding box
     * still fits inside the view.
     */
    private float mImageAdapterScaleRate = 1.0f;

    private float mImageScaleX = 1.0f;
    private float mImageScaleY = 1.0f;
    private float mImageRote = 0;
    private boolean mImageFlipX = false;
    private boolean mImageFlipY = false;

    private Rect mViewRect = new Rect();

    private Position mLastOffset = new Position();//上次一手指抬起的结果偏移
    private Position mCurrentOffset = new Position();//当前本次操作的偏移

    private List<TouchInfo> mTouchInfoList = new ArrayList<>();

    /**
     * Distance in pixels between the first and last tracked pointers when the pinch baseline was
     * last taken; pinch scale is the current distance divided by this.
     */
    private double mMultiTouchDistance = 0;
    private boolean mFirstMultiTouch = true;
    /**
     * Image scale captured with the pinch baseline, so each move multiplies this snapshot rather
     * than compounding on the previous move's result.
     */
    private float mTouchScaleX = 0;
    private float mTouchScaleY = 0;
    OnImageEditViewChangeListener mChangeListener;

    public ImageEditView(Context context) {
        this(context, null, 0);
    }

    /**
     * _initAttribute runs before mInitedAttr is set, so the setters it calls store their values
     * without building a matrix; the first real layout happens in onSizeChanged once the view has
     * a size.
     */
    public ImageEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _initAttribute(context, attrs);
        mImagePaint.setDither(true);
        // SRC_ATOP draws the bitmap only where the destination already has coverage and keeps the
        // destination's alpha.
        mImagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
    }

    public ImageEditView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The view rect is the fit target, so the matrix must be rebuilt on every resize; the
        // listener fires after that rebuild, on each size change and not only the first.
        super.onSizeChanged(w, h, oldw, oldh);
        mViewRect.set(0, 0, w, h);
        _calculateMatrix();
        if (mChangeListener != null) {
            mChangeListener.isReady();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mImageBitmap == null) {
            return;
        }
        canvas.drawBitmap(mImageBitmap,mImageMatric,mImagePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pointers are tracked by id in mTouchInfoList in the order they went down; the first and
        // last entries define the pinch distance.
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:{
                if (mViewRect.contains((int)event.getX(),(int)event.getY())) {
                    TouchInfo point = new TouchInfo();
                    point.mTouchX = (int) event.getX(event.getActionIndex());
                    point.mTouchY = (int) event.getY(event.getActionIndex());
                    point.mTouchId = event.getPointerId(event.getActionIndex());
                    mTouchInfoList.add(point);
                    // Only when a second pointer joins a gesture are all tracked positions
                    // refreshed and the current scale snapshotted; further pointers joining reuse
                    // the same gesture until the count falls back to one.
                    if (mTouchInfoList.size() > 1 && mFirstMultiTouch) {
                        mTouchScaleX = mImageScaleX;
                        mTouchScaleY = mImageScaleY;
                        _resetTouchPoint(event);
                        mFirstMultiTouch = false;
                    }
                    // Re-taking the baseline on every pointer change keeps the scale continuous:
                    // right after it, distance over baseline is 1.
                    _resetMultiTouchDistance();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:{
                // A cancel ends the whole gesture, so every tracked pointer is dropped before the
                // single-pointer removal below runs.
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    mTouchInfoList.clear();
                }
                int touchId = event.getPointerId(event.getActionIndex());
                for (int i = 0;i < mTouchInfoList.size();++i){
                    if (mTouchInfoList.get(i).mTouchId == touchId){
                        mTouchInfoList.remove(i);
                        break;
                    }
                }
                // With at most one pointer left the drag is committed: the in-progress offset is
                // folded into the saved one and zeroed, e.g. saved 50 plus current 30 gives saved
                // 80 and current 0.
                if (mTouchInfoList.size() <= 1){
                    mFirstMultiTouch = true;
                    mLastOffset.mX += mCurrentOffset.mX;
                    mLastOffset.mY += mCurrentOffset.mY;
                    mCurrentOffset.mX = 0;
                    mCurrentOffset.mY = 0;
                }
                if (mTouchInfoList.size() < 1){
                }
                _resetMultiTouchDistance();
                break;
            }
            case MotionEvent.ACTION_MOVE:{
                if (mViewRect.contains((int)event.getX(),(int)event.getY())) {
                    // The stored down position is not updated during a one-finger drag, so the
                    // offset is measured from where the finger landed: down at x 100, now at 130,
                    // offset 30.
                    if (mTouchInfoList.size() == 1) {
                        TouchInfo lastTouch = mTouchInfoList.get(0);
                        mCurrentOffset.mX = (int) (event.getX() - lastTouch.mTouchX);
                        mCurrentOffset.mY = (int) (event.getY() - lastTouch.mTouchY);
                        _buildImageMatric();
                        this.invalidate();
                    } else if (mTouchInfoList.size() >= 2) {
                        //如果多个手指触摸，我们基于第一个手指和最后一个手指的过程中的距离变化进行缩放
                        _resetTouchPoint(event);
                        TouchInfo firstTouch = mTouchInfoList.get(0);
                        TouchInfo lastTouch = mTouchInfoList.get(mTouchInfoList.size() - 1);
                        double distance = Math.sqrt((lastTouch.mTouchX - firstTouch.mTouchX) * (lastTouch.mTouchX - firstTouch.mTouchX) + (lastTouch.mTouchY - firstTouch.mTouchY) * (lastTouch.mTouchY - firstTouch.mTouchY));
                        // Example: baseline 200 px, now 300 px, snapshot scale 1.0 gives rate 1.5
                        // and scale 1.5; a zero baseline makes the rate 0.01.
                        float adapterScaleRate = mMultiTouchDistance == 0 ? 0.01f : (float) (distance / mMultiTouchDistance);
                        float nowScaleX = mTouchScaleX * adapterScaleRate;
                        float nowScaleY = mTouchScaleY * adapterScaleRate;
                        setImageScale(nowScaleX, nowScaleY);
                    }
                }
                break;
            }
        }
        return true;
    }

    public void setOnImageEditViewChangeListener(OnImageEditViewChangeListener listener){
        mChangeListener = listener;
    }

    /**
     * Decodes a raw resource as ARGB_8888; any exception is swallowed and leaves whatever bitmap
     * was decoded so far, and the stream is closed only on the success path.
     */
    public void setImage(int imageId){
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inScaled = true;
            InputStream imageStream = getResources().openRawResource(imageId);
            if(imageStream != null){
                mImageBitmap = BitmapFactory.decodeStream(imageStream, null, options);
                if (mImageBitmap != null) {
                    _invalidateMatrix();
                }
                imageStream.close();
            }
        }catch (Exception e){
        }
    }
    /**
     * If decoding fails the bitmap field becomes null, so onDraw then draws nothing.
     */
    public void setImage(String filePath){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = true;
        mImageBitmap = BitmapFactory.decodeFile(filePath, options);
        if (mImageBitmap != null) {
            _invalidateMatrix();
        }
    }

    public int getImageWidth() {
        return mImageMatricRect.width();
    }

    public int getImageHeight() {
        return mImageMatricRect.height();
    }

    public void setImageScale(float scaleX, float scaleY){
        mImageScaleX = scaleX;
        mImageScaleY = scaleY;
        _invalidateMatrix();
    }
    public void setImageScaleX(float scaleX){
        mImageScaleX = scaleX;
        _invalidateMatrix();
    }
    public void setImageScaleY(float scaleY){
        mImageScaleY = scaleY;
        _invalidateMatrix();
    }
    public void setImageRote(float rote){
        mImageRote = rote;
        _invalidateMatrix();
    }
    public float getImageRote(){
        return mImageRote;
    }

    /**
     * Replaces the committed pan offset outright, discarding any offset built up by earlier drags.
     */
    public void setImageTranslateX(int x){
        mLastOffset.mX = x;
        _invalidateMatrix();
    }
    public void setImageTranslateY(int y){
        mLastOffset.mY = y;
        _invalidateMatrix();
    }

    public void enableImageFlipX(boolean enable){
        mImageFlipX = enable;
        _invalidateMatrix();
    }

    public boolean isImageFlipX(){
        return mImageFlipX;
    }

    public void enableImageFlipY(boolean enable){
        mImageFlipY = enable;
        _invalidateMatrix();
    }

    /**
     * viewRect is in view coordinates; the output bitmap has its size, and the matrix is shifted
     * by its top-left so that region lands at the bitmap's origin. Returns the full file path, or
     * an empty string when there is no image or the write throws.
     */
    public String saveImage(Rect viewRect){
        if (mImageBitmap == null){
            return "";
        }
        Bitmap bitmap = Bitmap.createBitmap(viewRect.width(),viewRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backPaint.setColor(Color.BLACK);
        backPaint.setStyle(Paint.Style.FILL);
        // JPEG carries no alpha, so this black fill is what shows wherever the image does not
        // cover the region.
        canvas.drawRect(0,0,viewRect.width(),viewRect.height(),backPaint);
        Matrix drawMatrix = new Matrix(mImageMatric);
        drawMatrix.postTranslate(0 - viewRect.left,0 - viewRect.top);
        canvas.drawBitmap(mImageBitmap,drawMatrix,mImagePaint);
        String savePath = ljshell.getSDCardPath() + "/" + ljshell.getAppDocRootName()+ "/" + ljshell.getAppSchemeName() + "/tmp/";
        String imageName = UUID.randomUUID().toString() + ".jpg";
        // The directory is created on demand under the shared storage path and a random UUID name,
        // so each call writes a new file.
        new File(savePath).mkdirs();
        File imageFile = new File(savePath, imageName);
        if (imageFile.exists()) {
            imageFile.delete();
        }
        try {
            FileOutputStream fout = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.flush();
            fout.close();
        }catch (Exception e){
            return "";
        }
        return savePath + imageName;
    }

    /**
     * Copies the event's current coordinates into each tracked pointer with a matching id;
     * pointers in the event that are not tracked are ignored.
     */
    protected void _resetTouchPoint(MotionEvent event){
        for (int i = 0;i < event.getPointerCount();++i){
            int touchId = event.getPointerId(i);
            for (int j = 0;j < mTouchInfoList.size();++j){
                TouchInfo point = mTouchInfoList.get(j);
                if (point.mTouchId == touchId){
                    point.mTouchX = (int)event.getX(i);
                    point.mTouchY = (int)event.getY(i);
                    break;
                }
            }
        }

    }
    /**
     * Needs at least two tracked pointers; with fewer it leaves the previous baseline and snapshot
     * untouched.
     */
    protected void _resetMultiTouchDistance(){
        if (mTouchInfoList.size() < 2){
            return;
        }
        TouchInfo firstTouch = mTouchInfoList.get(0);
        TouchInfo lastTouch = mTouchInfoList.get(mTouchInfoList.size() - 1);
        mMultiTouchDistance = Math.sqrt((lastTouch.mTouchX - firstTouch.mTouchX) * (lastTouch.mTouchX - firstTouch.mTouchX) + (lastTouch.mTouchY - firstTouch.mTouchY) * (lastTouch.mTouchY - firstTouch.mTouchY));
        mTouchScaleX = mImageScaleX;
        mTouchScaleY = mImageScaleY;
    }

    protected void _invalidateMatrix(){
        // Both conditions are required: before attributes finish loading, setters only record
        // values, and without a bitmap there is nothing to fit.
        if (mInitedAttr && mImageBitmap != null) {
            _calculateMatrix();
            invalidate();
        }
    }
    protected void _calculateMatrix(){
        if (mImageBitmap == null){
            return;
        }
        //根据旋转角度,算出图片旋转后的宽度和高度根据宽度和高度来设置初始比例
        Position p0 = _calculatePosBaseOnAngle(new Position(0,0),mImageRote);
        Position p1 = _calculatePosBaseOnAngle(new Position(0,mImageBitmap.getHeight()),mImageRote);
        Position p2 = _calculatePosBaseOnAngle(new Position(mImageBitmap.getWidth(),0),mImageRote);
        Position p3 = _calculatePosBaseOnAngle(new Position(mImageBitmap.getWidth(),mImageBitmap.getHeight()),mImageRote);

        int minX = Math.min(Math.min(Math.min(p0.mX, p1.mX), p2.mX), p3.mX);
        int maxX = Math.max(Math.max(Math.max(p0.mX, p1.mX), p2.mX), p3.mX);
        int minY = Math.min(Math.min(Math.min(p0.mY, p1.mY), p2.mY), p3.mY);
        int maxY = Math.max(Math.max(Math.max(p0.mY, p1.mY), p2.mY), p3.mY);

        int adapterWidth = maxX - minX;
        int adapterHeight = maxY - minY;

        float viewRateDef = 1.0f;
        float imageRateDef = 1.0f;
        if (adapterWidth > 0){
            viewRateDef = (float)mViewRect.width() / (float)adapterWidth;
        }
        if (adapterHeight > 0){
            imageRateDef = (float) mViewRect.height() / (float) adapterHeight;
        }
        // Example, 400x200 bitmap unrotated in an 800x800 view: width rate 2, height rate 4, so
        // the fit rate is 2.
        float minRate = viewRateDef < imageRateDef ? viewRateDef : imageRateDef;

        // the fit scale is only recomputed while the image is not rotated
        if (mImageRote == 0){
            mImageAdapterScaleRate = minRate;
        }

        mImageMatricRect.left = (int) (minX * mImageAdapterScaleRate);
        mImageMatricRect.right = mImageMatricRect.left + (int) (adapterWidth * mImageAdapterScaleRate);
        mImageMatricRect.top = (int) (minY * mImageAdapterScaleRate);
        mImageMatricRect.bottom = mImageMatricRect.top + (int) (adapterHeight * mImageAdapterScaleRate);

        // With a flip the scale is negative, so these edges change sign along with the matrix
        // scale used in _buildImageMatric.
        mImageMatricRect.left *= _getScaleX();
        mImageMatricRect.top *= _getScaleY();
        mImageMatricRect.right *= _getScaleX();
        mImageMatricRect.bottom *= _getScaleY();
        _buildImageMatric();
    }
    /**
     * Rotation and scale are applied about the bitmap's origin, then the translation moves the
     * bounding box's top-left to the centring point plus both pan offsets. Example: 800x800 view,
     * 400x200 bitmap at fit rate 2 gives a box of 800x400, so translateX is 0 and translateY is
     * 200.
     */
    protected void _buildImageMatric(){
        int translateX = (mViewRect.width() - mImageMatricRect.width()) / 2;
        int translateY = (mViewRect.height() - mImageMatricRect.height()) / 2;
        mImageMatric = new Matrix();
        mImageMatric.postRotate(mImageRote);
        mImageMatric.postScale(mImageAdapterScaleRate * _getScaleX(),mImageAdapterScaleRate * _getScaleY());
        mImageMatric.postTranslate(translateX - mImageMatricRect.left + mLastOffset.mX + mCurrentOffset.mX,translateY - mImageMatricRect.top + mLastOffset.mY + mCurrentOffset.mY);
    }

    /**
     * Rotates a point about the origin by angle degrees using the standard rotation formula;
     * results are truncated to int, so tiny floating-point terms such as cos of 90 degrees become
     * 0.
     */
    protected Position _calculatePosBaseOnAngle(Position pos,float angle){
        Position result = new Position();
        double radion = (angle / 360.0) * 2.0 * Math.PI;
        result.mX = (int) (pos.mX * Math.cos(radion) - pos.mY * Math.sin(radion));
        result.mY = (int) (pos.mX * Math.sin(radion) + pos.mY * Math.cos(radion));
        return result;
    }

    protected boolean _isTouchInView(float x,float y) {
        return !(x < mViewRect.left || x > mViewRect.right || y < mViewRect.top || y > mViewRect.bottom);
    }

    /**
     * A flip is expressed as a negative scale, so the same matrix path handles mirrored and plain
     * images.
     */
    protected float _getScaleX(){
        return mImageFlipX ? 0.0f - mImageScaleX : mImageScaleX;
    }
    protected float _getScaleY(){
        return mImageFlipY ? 0.0f - mImageScaleY : mImageScaleY;
    }

    boolean mInitedAttr = false;
    /**
     * Each attribute is read in its own try so one bad value does not stop the rest; scales
     * default to 1, rotation to 0, and translations are read as pixel dimensions.
     */
    protected void _initAttribute(Context context, AttributeSet attributeSet){
        try{
            TypedArray attr = context.obtainStyledAttributes(attributeSet, R.styleable.ImageEditView);
            for (int i = 0; i < attr.getIndexCount(); ++i) {
                int attributeIndex = attr.getIndex(i);
                switch (attributeIndex) {
                    case R.styleable.ImageEditView_imageFlipX: {
                        try {
                            boolean value = attr.getBoolean(attributeIndex,false);
                            enableImageFlipX(value);
                        }catch (Exception e){
                        }
                        break;
                    }
                    case R.styleable.ImageEditView_imageFlipY: {
                        try {
                            boolean value = attr.getBoolean(attributeIndex,false);
                            enableImageFlipY(value);
                        }catch (Exception e){
                        }
                        break;
                    }
                    case R.styleable.ImageEditView_imageRote: {
                        try {
                            float value = attr.getFloat(attributeIndex,0);
                            setImageRote(value);
                        }catch (Exception e){
                        }
                        break;
                    }
                    case R.styleable.ImageEditView_imageScaleX: {
                        try {
                            float value = attr.getFloat(attributeIndex,1);
                            setImageScaleX(value);
                        }catch (Exception e){
                        }
                        break;
                    }
                    case R.styleable.ImageEditView_imageScaleY: {
                        try {
                            float value = attr.getFloat(attributeIndex,1);
                            setImageScaleY(value);
                        }catch (Exception e){
                        }
                        break;
                    }
                    case R.styleable.ImageEditView_imageSrc: {
                        try {
                            int value = attr.getResourceId(attributeIndex,0);
                            setImage(value);
                        }catch (Exception e){
                        }
                        break;
                    }
                    case R.styleable.ImageEditView_imageTransX: {
                        try {
                            int value = attr.getDimensionPixelSize(attributeIndex,0);
                            setImageTranslateX(value);
                        }catch (Exception e){
                        }
                        break;
                    }
                    case R.styleable.ImageEditView_imageTransY: {
                        try {
                            int value = attr.getDimensionPixelSize(attributeIndex,0);
                            setImageTranslateY(value);
                        }catch (Exception e){
                        }
                        break;
                    }

                    default:
                        break;

                }

            }
            attr.recycle();
            // Set only after the loop and recycle complete; if the outer block throws, the flag
            // stays false and later calls to _invalidateMatrix do nothing.
            mInitedAttr = true;
        }catch (Exception e){
        }
    }

    /**
     * One tracked pointer: its id from the MotionEvent and its last recorded position in view
     * pixels, truncated to int.
     */
    class TouchInfo{
        public int mTouchX = 0;
        public int mTouchY = 0;
        public int mTouchId = 0;

        public TouchInfo() {
        }
    }
}
