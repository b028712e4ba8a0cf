/*
 * Manages one advertisement slot. init picks a provider by type ID, parses optional JSON options
 * and assigns an increasing, process-wide ad ID, and queryADFromProvider asks the provider to load
 * the ad. Provider callbacks report load, failure and close to native code through
 * Cocos2dxHelper.SendJavaReturnBuf. Display can be requested before or after loading, because
 * onADLoaded presents the ad if a container is already attached. Countdown ticks arrive as message
 * 0 on ljAdSystem.m_handler, expiry or skip posts message 1 with the ad ID so that ljAdSystem
 * releases the ad, and destroy cancels pending ticks and has the provider destroy the ad.
 */
package com.lj.adsystem;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

// 一个广告位：向提供商请求广告，显示在容器中，倒计时、跳过、关闭；
// 事件以 SendJavaReturnBuf(4100, waitId, 事件, 0, 广告ID的十进制字符串) 返回native
public class ljAdInfo
{
    public final static int RETURN_ID        = 4100;
    public final static int AD_EVENT_LOADED  = 0;
    public final static int AD_EVENT_FAILED  = 1;
    public final static int AD_EVENT_SKIP    = 2;
    public final static int AD_EVENT_CLOSE   = 3;

    /**
     * Shared counter, guarded by the class lock; IDs start at 1.
     */
    private static long     s_lLastAdId = 0;

    private long            m_lAdId = 0;
    private int             m_nWaitId = 0;
    private String          m_strSlotId = "";
    private ljAdProvider    m_provider = null;
    /**
     * Set to 1 when the JSON omits adtype.
     */
    private int             m_nAdType = 1;          // 0: 开屏广告
    private boolean         m_bCanClose = false;
    private int             m_nCountdownSeconds = 0;
    private int             m_nCountdownLeft = 0;
    private Button          m_btnSkip = null;
    private RelativeLayout  m_container = null;
    private Object          m_attachObject = null;

    // strParam: {"adtype":0,"canclose":true,"countdown":5}，都可省略
    public boolean init(int nWaitId, int nProvider, String strSlotId, String strParam)
    {
        m_provider = ljAdProvider.getProviderfromTypeID(nProvider);
        // Fails when the provider type is unknown or the provider's own Init fails, before any
        // option is parsed.
        if (m_provider == null || !m_provider.Init()) {
            return false;
        }

        try {
            // Null or empty parameters are treated as {}, so every option takes its default;
            // malformed JSON makes init return false without assigning an ID.
            JSONObject param = new JSONObject(strParam == null || strParam.isEmpty() ? "{}" : strParam);
            m_nAdType = param.optInt("adtype", 1);
            m_bCanClose = param.optBoolean("canclose", false);
            m_nCountdownSeconds = param.optInt("countdown", 0);
        } catch (Exception e) {
            return false;
        }

        synchronized (ljAdInfo.class) {
            // Only an init that succeeds uses up an ID.
            m_lAdId = ++s_lLastAdId;
        }
        m_nWaitId = nWaitId;
        m_strSlotId = strSlotId == null ? "" : strSlotId;
        return true;
    }

    public long getAdId() { return m_lAdId; }
    public String getSlotId() { return m_strSlotId; }
    public int getAdType() { return m_nAdType; }
    public boolean isCanClose() { return m_bCanClose; }
    public boolean isCanCountdown() { return m_nCountdownSeconds > 0; }
    public int getCountdownSeconds() { return m_nCountdownSeconds; }
    public Object getADAttachObject() { return m_attachObject; }
    public View getADContainerView() { return m_container; }

    public void queryADFromProvider()
    {
        // A provider that refuses the query right away is reported as a load failure.
        if (!m_provider.queryAD(this)) {
            onADLoadFailed();
        }
    }

    // 提供商的回调：广告已载入（attachObject是要显示的广告）
    public void onADLoaded(Object attachObject)
    {
        m_attachObject = attachObject;
        sendEvent(AD_EVENT_LOADED);

        // 载入前已经present过，现在显示
        if (m_container != null) {
            onADShow();
        }
    }

    public void onADLoadFailed()
    {
        sendEvent(AD_EVENT_FAILED);
    }

    public void onADClose()
    {
        sendEvent(AD_EVENT_CLOSE);
    }

    public void attachADContainer(RelativeLayout container)
    {
        m_container = container;
    }

    public void onADShow()
    {
        // The attach view is added only after the provider has presented the ad.
        if (m_container != null && m_provider.presentAD(m_container, this)) {
            m_provider.presentAttachView(m_container, this);
        }
    }

    public void setTransparentAlpha(int nAlpha)
    {
        if (m_container != null) {
            if (nAlpha == 0) {
                m_container.setVisibility(View.GONE);
            } else {
                m_container.setVisibility(View.VISIBLE);
                // Alpha values 0 to 255 map to 0.0 to 1.0, so 128 gives about 0.50; an alpha of 0
                // hides the container instead.
                m_container.setAlpha((float) nAlpha / 255.0f);
            }
        }
    }

    public void startCountdown(Button btnSkip)
    {
        m_btnSkip = btnSkip;
        // A countdown of 0 or less shows a plain skip label and schedules no ticks.
        m_nCountdownLeft = m_nCountdownSeconds;
        btnSkip.setText(isCanCountdown() ? "跳过 " + m_nCountdownLeft : "跳过");
        if (isCanCountdown()) {
            // Message 0 carries this object, so destroy can remove only this ad's ticks.
            ljAdSystem.m_handler.sendMessageDelayed(ljAdSystem.m_handler.obtainMessage(0, this), 1000);
        }
    }

    // 每秒一次（ljAdSystem.m_handler what 0），倒计时结束时关闭广告
    public void onCountdown()
    {
        if (m_btnSkip == null) {
            return;     // 已经销毁
        }

        // Example with countdown 5: the ticks show 4, 3, 2 and 1, and the fifth tick, 5 seconds
        // after start, frees the ad.
        m_nCountdownLeft--;
        if (m_nCountdownLeft <= 0) {
            free();
            return;
        }
        m_btnSkip.setText("跳过 " + m_nCountdownLeft);
        ljAdSystem.m_handler.sendMessageDelayed(ljAdSystem.m_handler.obtainMessage(0, this), 1000);
    }

    public void onADSkip()
    {
        sendEvent(AD_EVENT_SKIP);
        // Skip reports its event first and then requests release, whereas countdown expiry
        // releases the ad without sending an event.
        free();
    }

    public void destroy()
    {
        if (ljAdSystem.m_handler != null) {
            ljAdSystem.m_handler.removeMessages(0, this);
        }
        m_btnSkip = null;
        m_provider.destroyAD(this);
        m_attachObject = null;
        m_container = null;
    }

    // 由ljAdSystem释放（m_handler what 1）
    private void free()
    {
        // Clearing the button makes any tick already queued return early in onCountdown.
        m_btnSkip = null;
        ljAdSystem.m_handler.obtainMessage(1, String.valueOf(m_lAdId)).sendToTarget();
    }

    private void sendEvent(int nEvent)
    {
        // The ID is sent as decimal text bytes, so ad 12 sends two bytes, passed as the length and
        // buffer arguments.
        byte[] bId = String.valueOf(m_lAdId).getBytes();
        Cocos2dxHelper.SendJavaReturnBuf(RETURN_ID, m_nWaitId, nEvent, 0, bId.length, bId);
    }
}
