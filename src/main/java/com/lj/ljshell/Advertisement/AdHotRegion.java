/*
 * Shows an overlay advertisement described by a JSON string, either as a full-screen large image
 * with a mask, a close button and clickable hot regions, or as a positioned small image that is
 * clickable as a whole. show queues the work on the UI thread, where display parses the JSON into
 * a DisplayParam and rejects unknown types or an empty content path. It then converts small-image
 * dp values to pixels, inflates the layout and hands it to ContentViewManager. Large-image hot
 * buttons are built in a posted runnable because they need the content view's laid-out size to
 * scale the JSON rectangles. A click removes the view where the rules below allow, and sends the
 * action string back to the native side with code 4200 and the returnId given at construction.
 */
package com.lj.ljshell.Advertisement;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.R;
import com.lj.ljshell.ljshell;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class AdHotRegion {
    private View                mView;
    /**
     * Type codes match the JSON "type" field; TYPE_NULL is the default when no type was read, and
     * _isParamValid rejects it.
     */
    private final int           TYPE_NULL = -1;
    private final int           TYPE_LARGEIMAGE = 0;
    private final int           TYPE_SMALLIMAGE = 1;
    /**
     * Holds every parsed setting; each AdHotRegion owns its own instance, so every ad starts from
     * the defaults in DisplayParam.
     */
    private DisplayParam        mDisplayParam = new DisplayParam();
    /**
     * Sent back with every action in _doAction so the native caller can match a click to the show
     * request that produced it.
     */
    private int                 mReturnId;
    
    public AdHotRegion(int returnId) {
        mReturnId = returnId;
    }

    // native调用：在UI线程显示热区广告，点击的action以4200和returnId返回
    public static boolean show(final int returnId, final String jsonString) {
        final Activity activity = ljshell.thisPage;
        // Returning true only means the display was queued; parsing or loading can still fail
        // later on the UI thread without telling the caller.
        if(activity == null) return false;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A fresh instance per call, so concurrent ads each keep their own mView and
                // parameters.
                new AdHotRegion(returnId).display(activity, jsonString);
            }
        });
        return true;
    }
    
    /**
     * Validation must come before conversion and building, and dp conversion must come before
     * _initComponent because the small-image layout size is read from the converted fields.
     */
    public void display(Activity activity, String jsonString) {
        _parseJson(jsonString);
        
        if(!_isParamValid()) return;
        
        _convertParamDPToPixel(activity);
        
        _initComponent(activity);
        
    }
    
    private void _parseJson(String jsonString) {
        
        mDisplayParam.mLargeImageHotRegionList.clear();
        
        try {
            // A top-level value that is not an object throws ClassCastException, caught below;
            // nothing is read, mType stays TYPE_NULL and display stops at validation.
            JSONObject jsonObject = (JSONObject)new JSONTokener(jsonString).nextValue();
            
            if(jsonObject.has("type")) {
                mDisplayParam.mType = jsonObject.getInt("type");
            }
            
            if(jsonObject.has("mask")) {
                mDisplayParam.mMaskPath = jsonObject.getString("mask");
            }
            
            if(jsonObject.has("content")) {
                mDisplayParam.mContentPath = jsonObject.getString("content");
            }
            
            if(jsonObject.has("action")) {
                mDisplayParam.mContentAction = jsonObject.getString("action");
            }
            
            // Type-specific keys are read only for the two known types; other types leave the
            // lists and small-image fields at their defaults.
            if(mDisplayParam.mType == TYPE_LARGEIMAGE) {
                _parseJsonForLargeImage(jsonObject);
            }
            else if(mDisplayParam.mType == TYPE_SMALLIMAGE) {
                _parseJsonForSmallImage(jsonObject);
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void _parseJsonForLargeImage(JSONObject jsonObject) {
        
        try {
            // Entries lacking "action" or "rect", or whose rect does not hold exactly four
            // numbers, are skipped; an exception inside one entry ends the loop but keeps the
            // regions already added.
            if(jsonObject.has("actions")) {
                JSONArray array = jsonObject.getJSONArray("actions");
                if(array != null) {
                    for(int i=0; i<array.length(); ++i) {
                        JSONObject obj = array.getJSONObject(i);
                        
                        if(obj.has("action") && obj.has("rect")) {
                            
                            HotRegion hotRegion = new HotRegion();
                            
                            hotRegion.mAction = obj.getString("action");
                            
                            JSONArray rectArray = obj.getJSONArray("rect");
                            if(rectArray.length() == 4) {
                                // rect is [x, y, width, height] in the content image's pixels,
                                // stored as left/top/right/bottom; e.g. [10, 20, 100, 50] gives
                                // left 10, top 20, right 110, bottom 70.
                                hotRegion.mHotRect.left = (float)rectArray.getDouble(0);
                                hotRegion.mHotRect.top = (float)rectArray.getDouble(1);
                                hotRegion.mHotRect.right = hotRegion.mHotRect.left + (float)rectArray.getDouble(2);
                                hotRegion.mHotRect.bottom = hotRegion.mHotRect.top + (float)rectArray.getDouble(3);
                                
                                mDisplayParam.mLargeImageHotRegionList.add(hotRegion);
                            }
                        }
                    }
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    private void _parseJsonForSmallImage(JSONObject jsonObject) {
        
        try {
            if(jsonObject.has("clickClose")) {
                // Decides whether a click on the small ad removes it; the action is sent either
                // way.
                mDisplayParam.mCanCloseSmallImage = jsonObject.getBoolean("clickClose");
            }
            
            if(jsonObject.has("position")) {
                JSONObject obj = jsonObject.getJSONObject("position");
                
                if(obj.has("x")) {
                    mDisplayParam.mSmallImageX = obj.getInt("x");
                }
                
                if(obj.has("y")) {
                    mDisplayParam.mSmallImageY = obj.getInt("y");
                }
                
                // Keys are case-sensitive as written ("hCentre", "VCentre"); a true flag makes the
                // matching x or y unused during placement.
                if(obj.has("hCentre")) {
                    mDisplayParam.mSmallImageHCenter = obj.getBoolean("hCentre");
                }
                
                if(obj.has("VCentre")) {
                    mDisplayParam.mSmallImageVCenter = obj.getBoolean("VCentre");
                }
            }
            
            // Width and height are in dp and keep their default of 0 when absent.
            if(jsonObject.has("size")) {
                JSONObject obj = jsonObject.getJSONObject("size");
                
                if(obj.has("width")) {
                    mDisplayParam.mSmallImageWidth = obj.getInt("width");
                }
                
                if(obj.has("height")) {
                    mDisplayParam.mSmallImageHeight = obj.getInt("height");
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private boolean _isParamValid() {
        
        if(mDisplayParam.mType != TYPE_LARGEIMAGE && mDisplayParam.mType != TYPE_SMALLIMAGE) return false;
        // An empty mask path is allowed because a bundled mask is used instead, but the content
        // image path must be present.
        if(mDisplayParam.mContentPath.isEmpty()) return false;
        
        return true;
    }
    
    private void _convertParamDPToPixel(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Compound assignment on an int truncates the float product; e.g. 25 dp at density 1.5
        // becomes 37 px. Hot rectangles are not converted since they are scaled from image pixels
        // later.
        mDisplayParam.mSmallImageX *= dm.density;
        mDisplayParam.mSmallImageY *= dm.density;
        mDisplayParam.mSmallImageWidth *= dm.density;
        mDisplayParam.mSmallImageHeight *= dm.density;
    }
    
    private void _initComponent(Activity activity) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        ViewGroup.LayoutParams layoutParams = null;
        
        // Inflated without a parent, so the root's XML layout params are not applied; the params
        // chosen below set its size.
        mView = layoutInflater.inflate(R.layout.ad_hot_region, null);
        if(mView == null) return;
        
        RelativeLayout largeLayout = (RelativeLayout)mView.findViewById(R.id.largeLayout);
        RelativeLayout smallLayout = (RelativeLayout)mView.findViewById(R.id.smallLayout);
        
        if(mDisplayParam.mType == TYPE_LARGEIMAGE) {
            // Both layouts live in one inflated view; only the one for the current type is made
            // visible.
            largeLayout.setVisibility(View.VISIBLE);
            smallLayout.setVisibility(View.INVISIBLE);
            
            // _initLargeImageComponent returns true in every path, so the large ad is attached
            // even if its content image could not be loaded.
            boolean isOK = _initLargeImageComponent(mView);
            if(isOK) {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
        else if(mDisplayParam.mType == TYPE_SMALLIMAGE) {
            largeLayout.setVisibility(View.INVISIBLE);
            smallLayout.setVisibility(View.VISIBLE);
            
            boolean isOK = _initSmallImageComponent(activity, mView);
            if(isOK) {
                // The small ad's window is exactly its converted pixel size, and it is only
                // attached when its image decoded.
                layoutParams = new ViewGroup.LayoutParams(mDisplayParam.mSmallImageWidth, mDisplayParam.mSmallImageHeight);
            }
        }
        
        // When layoutParams stays null the view is never attached, and _closeSelf later just asks
        // the manager to remove a view it was not given.
        if(layoutParams != null) {
            ContentViewManager.getInstance().addContentView(mView, layoutParams, ContentViewManager.ZORDER_ADHOTREGION);
        }
    }
    
    private boolean _initLargeImageComponent(final View adView) {
        Button btnClose = (Button)adView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _closeSelf();
            }
        });

        ImageView maskImageView = (ImageView)adView.findViewById(R.id.imageMask);
        // The bundled mask is used both when no path is given and when the file cannot be decoded.
        if(mDisplayParam.mMaskPath.isEmpty()) {
            maskImageView.setImageResource(R.drawable.ad_hotregion_mask);
        }
        else {
            Bitmap maskBitmap = BitmapFactory.decodeFile(mDisplayParam.mMaskPath);
            if(maskBitmap == null) {
                maskImageView.setImageResource(R.drawable.ad_hotregion_mask);
            }
            else {
                maskImageView.setImageBitmap(maskBitmap);
            }
        }

        final GifImageView contentView = (GifImageView)adView.findViewById(R.id.imageContent);
        // The content image's own size is needed to map hot-region rectangles onto the scaled
        // image.
        final ImageSize imageSize = _setGIFImageView(adView, R.id.imageContent, mDisplayParam.mContentPath);

        if(imageSize != null) {
            // Deferred with post so that, once the view has been added and laid out, contentView
            // reports a real width and height instead of 0.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    _createHotButton(adView, contentView, imageSize.mWidth, imageSize.mHeight);
                }
            });
        }

        return true;
    }

    private void _createHotButton(View adView, View contentView, float imageWidth, float imageHeight) {
        float contentViewWidth = contentView.getWidth();
        float contentViewHeight = contentView.getHeight();
        float scaleX = contentViewWidth / imageWidth;
        float scaleY = contentViewHeight / imageHeight;
        // Takes the smaller factor so the whole image fits; e.g. a 400x200 image in an 800x600
        // view gives scaleX 2, scaleY 3, scale 2, drawn size 800x400.
        float scale = (scaleX > scaleY) ? scaleY : scaleX;

        final int contentImageWidth = (int)(imageWidth * scale);
        final int contentImageHeight = (int)(imageHeight * scale);

        RelativeLayout largeLayout = (RelativeLayout)adView.findViewById(R.id.largeContentLayout);

        Button hotButton1 = new Button(largeLayout.getContext());
        RelativeLayout.LayoutParams btnLayoutParam1 = new RelativeLayout.LayoutParams(contentImageWidth, contentImageHeight);
        // Centres the button over the drawn image; in the example the top offset is (600 - 400) /
        // 2 = 100 beyond the view's top.
        btnLayoutParam1.leftMargin = contentView.getLeft() + (contentView.getWidth() - contentImageWidth) / 2;
        btnLayoutParam1.topMargin = contentView.getTop() + (contentView.getHeight() - contentImageHeight) / 2;
        // Added first and transparent, so hot-region buttons added after it sit on top and take
        // clicks inside their areas while this one takes the rest of the image.
        hotButton1.setBackgroundColor(0x00000000);
        largeLayout.addView(hotButton1, btnLayoutParam1);
        hotButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no content action the click does nothing and the ad stays open.
                if(!mDisplayParam.mContentAction.isEmpty()) {
                    _closeSelf();
                    _doAction(mDisplayParam.mContentAction);
                }
            }
        });

        for(int i=0; i<mDisplayParam.mLargeImageHotRegionList.size(); ++i) {
            final HotRegion hotRegion = mDisplayParam.mLargeImageHotRegionList.get(i);

            Button hotButton = new Button(largeLayout.getContext());
            RelativeLayout.LayoutParams btnLayoutParam = new RelativeLayout.LayoutParams((int)(hotRegion.mHotRect.width() * scale), (int)(hotRegion.mHotRect.height() * scale));
            // The region origin is scaled, then shifted by the view position and the centring
            // offset; in the example, left 10 and top 20 with the view at 0,0 give margins 20 and
            // 20 * 2 + 100 = 140.
            btnLayoutParam.leftMargin = (int)(hotRegion.mHotRect.left * scale + contentView.getLeft() + (contentViewWidth - contentImageWidth) / 2.0f);
            btnLayoutParam.topMargin = (int)(hotRegion.mHotRect.top * scale + contentView.getTop() + (contentViewHeight - contentImageHeight) / 2.0f);
            hotButton.setBackgroundColor(0x00000000);
            largeLayout.addView(hotButton, btnLayoutParam);

            hotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A region whose action string is empty ignores clicks and leaves the ad open.
                    if(!hotRegion.mAction.isEmpty()) {
                        _closeSelf();
                        _doAction(hotRegion.mAction);
                    }
                }
            });
        }
    }

    private boolean _initSmallImageComponent(Activity activity, View adView) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        if(mDisplayParam.mSmallImageHCenter) {
            // Integer division centres the ad on screen; e.g. screen width 1080 and ad width 300
            // give x 390.
            adView.setX((dm.widthPixels - mDisplayParam.mSmallImageWidth) / 2);
        }
        else {
            adView.setX(mDisplayParam.mSmallImageX);
        }

        if(mDisplayParam.mSmallImageVCenter) {
            adView.setY((dm.heightPixels - mDisplayParam.mSmallImageHeight) / 2);
        }
        else {
            adView.setY(mDisplayParam.mSmallImageY);
        }

        RelativeLayout smallLayout = (RelativeLayout)adView.findViewById(R.id.smallLayout);

        // A transparent button filling the small layout makes the whole ad one click target.
        Button hotButton = new Button(smallLayout.getContext());
        RelativeLayout.LayoutParams btnLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        hotButton.setBackgroundColor(0x00000000);
        smallLayout.addView(hotButton, btnLayoutParam);

        hotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the large ad, the action is sent even when the ad stays open; an empty
                // action is dropped inside _doAction.
                if(mDisplayParam.mCanCloseSmallImage) {
                    _closeSelf();
                }
                _doAction(mDisplayParam.mContentAction);
            }
        });

        // init image
        return _setGIFImageView(adView, R.id.smallImageView, mDisplayParam.mContentPath) != null;
    }
    
    private void _closeSelf() {
        // Several buttons can call this, so removal goes through ContentViewManager, which owns
        // the attached view.
        if(mView != null) {
            ContentViewManager.getInstance().delContentView(mView);
        }
    }
    
    private ImageSize _setGIFImageView(View adView, int imageViewId, String path) {
        ImageSize imageSize = null;

        try {
            GifImageView contentView = (GifImageView)adView.findViewById(imageViewId);
            // The decoder is chosen from the file's header bytes, not its extension.
            if(_isImageGif(path)) {
                GifDrawable drawable = new GifDrawable(path);
                contentView.setImageDrawable(drawable);
                imageSize = new ImageSize();
                imageSize.mWidth = drawable.getIntrinsicWidth();
                imageSize.mHeight = drawable.getIntrinsicHeight();
            }
            else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // inScaled false keeps the bitmap at the file's own pixel size, which is the size
                // the hot rectangles are measured in.
                options.inScaled = false;

                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap != null) {
                    contentView.setImageBitmap(bitmap);
                    imageSize = new ImageSize();
                    imageSize.mWidth = bitmap.getWidth();
                    imageSize.mHeight = bitmap.getHeight();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null when the file cannot be decoded or any exception occurs; callers treat null as a
        // failed image.
        return imageSize;
    }

    private boolean _isImageGif(String path) {
        try {
            // read returns -1 at end of file, so a file shorter than four bytes fails the header
            // test below.
            FileInputStream in = new FileInputStream(path);
            int isGif[] = new int[4];

            isGif[0] = in.read();
            isGif[1] = in.read();
            isGif[2] = in.read();
            isGif[3] = in.read();
            in.close();

            // The prefix "GIF8" is shared by both the 87a and 89a GIF headers.
            if(isGif[0] == 'G' && isGif[1] == 'I' && isGif[2] == 'F' && isGif[3] == '8') {
                return true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private void _doAction(String actionString) {
        if(actionString.isEmpty()) return;

        int returnCode = 0;
        int returnCategory = 0;
        // String.getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] buffer = actionString.getBytes();
        int bufferLen = buffer.length;

        // 4200 tags the result as a hot-region ad click; the return code and category are always 0
        // here.
        Cocos2dxHelper.SendJavaReturnBuf(4200, mReturnId, returnCode, returnCategory, bufferLen, buffer);
    }
    
    /**
     * Non-static so its field defaults can refer to the outer TYPE_NULL constant.
     */
    private class DisplayParam {
        private int                 mType = TYPE_NULL;
        private String              mMaskPath = "";
        private String              mContentPath = "";
        private String              mContentAction = "";
        private List<HotRegion>     mLargeImageHotRegionList = new ArrayList<>();
        private boolean             mCanCloseSmallImage = false;
        private int                 mSmallImageX = 0;
        private int                 mSmallImageY = 0;
        private boolean             mSmallImageHCenter = false;
        private boolean             mSmallImageVCenter = false;
        private int                 mSmallImageWidth = 0;
        private int                 mSmallImageHeight = 0;
    }
    
    private class HotRegion {
        private RectF               mHotRect = new RectF();
        /**
         * Set from the JSON entry; an empty string makes the region inert.
         */
        private String              mAction;
    }

    /**
     * Intrinsic size in pixels of the decoded content image.
     */
    private class ImageSize {
        private int                 mWidth;
        private int                 mHeight;
    }
}
