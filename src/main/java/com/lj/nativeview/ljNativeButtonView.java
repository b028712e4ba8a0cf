/*
 * Shows a clickable button inside a transparent RelativeLayout that the button fills, and reports
 * clicks back to the native side. createView builds the layout and the Button, then attaches an
 * inner listener that forwards each click to onClick. onClick sends a small JSON message holding
 * the view ID through Cocos2dxHelper.SendJavaReturnBuf. setParams reads text, font size, colours
 * and image paths from JSON and applies the normal image as the button background. createView has
 * to run before setParams, because setParams works on the Button that createView creates.
 */
package com.lj.nativeview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.ljshell;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

import java.io.InputStream;

public class ljNativeButtonView extends ljNativeView {
    private String m_strShowText = "";            // 按钮显示文字
    private float m_fFontSize = 20.0f;        // 字体大小
    private String m_strNormalImage = "";        // 正常情况图片
    private String m_strClickImage = "";            // 点击图片
    private String m_strDisableImage = "";        // 禁用图标
    private int m_clrText = Color.WHITE;                // 字体颜色
    private int m_clrBackground = Color.BLACK;            // 背景颜色
    private Button m_btnView = null;                // 真实的按钮view

    public boolean Init()
    {
        // The ID is "button_" plus the shared counter value, for example "button_3"; returning
        // true lets the factory keep the object.
        m_strViewID = "button_" + ljNativeViewMgr.createViewID();
        return true;
    }

    @Override
    public boolean createView()
    {
        ContentViewManager viewMgr = ContentViewManager.getInstance();
        if (viewMgr == null)
            return false;

        m_btnView = new Button(viewMgr.getContex());
        // m_view is the outer layout, so the position, size and alpha set through the base class
        // apply to it while the Button fills it.
        m_view = new RelativeLayout(viewMgr.getContex());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ((RelativeLayout) m_view).addView(m_btnView, params);
        m_view.setBackgroundColor(Color.TRANSPARENT);

        ljNativeButtonListener listener = new ljNativeButtonListener();
        // The listener keeps a reference back to this object so that clicks reach its onClick.
        listener.attachView(this);

        m_btnView.setOnClickListener(listener);
        return true;
    }

    @Override
    public boolean setParams(JSONObject infoParams)
    {
        // Every key is fetched with getString or getDouble, which throw when the key is missing,
        // so each key must be present; a missing one skips the remaining steps and returns false,
        // and fields already assigned keep their new values.
        try {
            m_strShowText = infoParams.getString("text");
            m_fFontSize = (float) infoParams.getDouble("fontsize");

            m_clrText = parseColor(infoParams.getString("textcolor"));
            m_clrBackground = parseColor(infoParams.getString("backgroundcolor"));

            m_strNormalImage = infoParams.getString("normalimage");
            // A path starting with "assets/" loses those seven characters, so "assets/ui/ok.png"
            // is looked up as "ui/ok.png" in the asset manager.
            if (m_strNormalImage.indexOf("assets/") == 0) {
                m_strNormalImage = m_strNormalImage.substring(7);
            }

            m_strClickImage = infoParams.getString("clickimage");
            if (m_strClickImage.indexOf("assets/") == 0) {
                m_strClickImage = m_strClickImage.substring(7);
            }

            m_strDisableImage = infoParams.getString("disableimage");
            if (m_strDisableImage.indexOf("assets/") == 0) {
                m_strDisableImage = m_strDisableImage.substring(7);
            }

            if (!m_strNormalImage.isEmpty()) {
                InputStream stream = ljshell.thisPage.getResources().getAssets().open(m_strNormalImage);
                Bitmap bmp = BitmapFactory.decodeStream(stream);
                stream.close();
                BitmapDrawable dr = new BitmapDrawable(ljshell.thisPage.getResources(), bmp);

                m_btnView.setBackground(dr);
            }

            // With empty text, the text colour and font size are not applied either.
            if (!m_strShowText.isEmpty()) {
                m_btnView.setText(m_strShowText);
                m_btnView.setTextColor(m_clrText);
                // The font size is taken as raw pixels, not scaled units.
                m_btnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_fFontSize);
            }

            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            m_btnView.setPadding(0, 0, 0, 0);
            buttonParams.setMargins(0, 0, 0, 0);
            buttonParams.setMarginStart(0);
            buttonParams.setMarginEnd(0);
            m_btnView.setLayoutParams(buttonParams);
            return true;
        }
        catch (Exception e)
        {
            Log.e("error", e.toString());
        }
        return false;
    }

    public void onClick()
    {
        // The message body is {"id": m_strViewID}, for example {"id":"button_3"}, and it is sent
        // as UTF-8 bytes together with its length; any exception here is dropped without logging.
        JSONObject	msg = new JSONObject();
        try {
            msg.put("id", m_strViewID);

            byte data[] = msg.toString().getBytes("UTF8");
            Cocos2dxHelper.SendJavaReturnBuf(400, 0, 0, 0, data.length, data);
        }
        catch (Exception e) {
        }
    }

    protected class ljNativeButtonListener implements View.OnClickListener {
        private ljNativeButtonView m_pView = null;

        public void attachView(ljNativeButtonView pView)
        {
            m_pView = pView;
        }

        @Override
        public void onClick(View v) {
            m_pView.onClick();
        }
    }
}
