/*
 * Base ad provider. Init and queryAD succeed only when isInit reports true, and isInit returns
 * false in this class unless a subclass overrides it. presentAD reports whether the ad info
 * already carries an attach object. presentAttachView adds a skip button to the ad's container and
 * hands it to the ad info for its countdown, and ljCountdownBtnListener routes clicks on that
 * button back to the same ad info. getProviderfromTypeID turns an integer provider ID into a new
 * ljPlainAdProvider, using the ADPROVIDER_ constants as the accepted range.
 */
package com.lj.adsystem;

import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lj.ljshell.ljshell;

public class ljAdProvider
{
    public ljAdProvider ()
    {
    }

    /**
     * Does no setup of its own; the result mirrors isInit, so it is true only for a provider that
     * already reports itself initialised.
     */
    public boolean Init()
    {
        if (this.isInit()) {
            return true;
        }
        return false;
    }

    /**
     * Fails at once when the provider is not initialised; otherwise it reports success without
     * fetching anything in this class.
     */
    public boolean queryAD(ljAdInfo adInfo)
    {
        if (!this.isInit()) {
            return false;
        }

        // draw ad slot view, get ad from provider and show this ad
        // when click event finished or the ad display end, close the ad info;
        return true;
    }

    /**
     * Success depends only on whether adInfo already holds an attach object.
     */
    public boolean presentAD(RelativeLayout layoutContainer, ljAdInfo adInfo)
    {
        if (adInfo.getADAttachObject() != null) {
            return true;
        }
        return false;
    }

    /**
     * Only closable ads get a skip button. The countdown length stays 0 unless the ad allows a
     * countdown: a closable ad with countdown enabled and 5 seconds passes 5, and one without
     * countdown passes 0. startCountdown is handed the new button and runs even when the length is
     * 0.
     */
    public void presentAttachView(RelativeLayout layoutContainer, ljAdInfo adInfo)
    {
        if (adInfo.isCanClose()){
            int nSeconds = 0;
            if (adInfo.isCanCountdown()) {
                nSeconds = adInfo.getCountdownSeconds();
            }

            Button btnSkip = createCloseBtn(layoutContainer, adInfo, nSeconds);

            // if need auto countdown after present ad attach window, start here
            adInfo.startCountdown(btnSkip);
        }
    }

    /**
     * Forwards a click on the skip button to the attached ad info's onADSkip. Clicks before
     * attachADInfo, or after attaching null, do nothing.
     */
    protected class ljCountdownBtnListener implements Button.OnClickListener {

        private ljAdInfo    m_adInfo = null;

        public void attachADInfo(ljAdInfo adInfo)
        {
            this.m_adInfo = adInfo;
        }

        public void onClick(View clickedView) {
            if (this.m_adInfo != null) {
                this.m_adInfo.onADSkip();
            }
        }
    }

    /**
     * Builds a 120x40 dp button pinned to the container's top right, with a 20 dp right margin and
     * a 10 dp top margin. The dp values are multiplied by screen density, so at density 2.0 the
     * button is 240x80 px with margins of 40 and 20. ljshell.thisPage must be set, because its
     * context and resources are used. The button is added to layoutContainer before it is styled
     * and is then returned to the caller.
     */
    public Button createCloseBtn(RelativeLayout layoutContainer, ljAdInfo adInfo, int nCountdownSeconds)
    {
        // create skip countdown button
        Button btnSkip = new Button(ljshell.thisPage);

        // adjust button params
        float scale = ljshell.thisPage.getResources().getDisplayMetrics().density;
        final RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams((int)(120*scale), (int)(40*scale));
        relParams.alignWithParent = true;
        relParams.rightMargin = (int)(20*scale);
        relParams.topMargin = (int)(10*scale);
        relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relParams.addRule(RelativeLayout.CENTER_VERTICAL);
        btnSkip.setLayoutParams(relParams);
        layoutContainer.addView(btnSkip);

        // Semi-transparent black background (alpha 0xaf) with opaque white 20 dp text.
        btnSkip.setBackgroundColor(0xaf000000);
        btnSkip.setTextColor(0xffffffff);
        btnSkip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

        // Each button gets its own listener, bound to this ad info.
        ljCountdownBtnListener btnListener = new ljCountdownBtnListener();
        btnListener.attachADInfo(adInfo);
        btnSkip.setOnClickListener(btnListener);
        return btnSkip;
    }

    /**
     * Returns true without releasing anything in this class.
     */
    public boolean destroyAD(ljAdInfo adInfo)
    {
        // release ad object and free memory here......
        // call ljAdInfo.onADClose() in the function end

        return true;
    }

    public boolean isInit()
    {
        return false;
    }

    public final static int ADPROVIDER_UNKNOWN  = -1;
    public final static int ADPROVIDER_LJLX     = 0;
    public final static int ADPROVIDER_163YOUDAO= 1;
    public final static int ADPROVIDER_BAIDU    = 2;
    public final static int ADPROVIDER_TENCENT  = 3;
    public final static int ADPROVIDER_GOOGLE   = 4;
    public final static int ADPROVIDER_ADHUB    = 5;
    public final static int ADPROVIDER_ADSNMI   = 6;
    public final static int ADPROVIDER_BYTEDANCE= 7;
    public final static int ADPROVIDER_ADINMOBI = 8;
    public final static int ADPROVIDER_BEIYE    = 9;
    public final static int ADPROVIDER_58       = 10;
    public final static int ADPROVIDER_OPPO     = 11;
    public final static int ADPROVIDER_MOBRTB   = 12;
    public final static int ADPROVIDER_SOFTAD   = 13;
    public final static int ADPROVIDER_IFLY     = 14;
    public final static int ADPROVIDER_JINYU    = 15;

    public final static int ADPROVIDER_SIMENG   = 17;

    /**
     * IDs below ADPROVIDER_LJLX or above ADPROVIDER_SIMENG give null, and that includes
     * ADPROVIDER_UNKNOWN. Every ID from 0 to 17 inclusive yields a new ljPlainAdProvider created
     * with that ID, 16 among them, although 16 has no named constant.
     */
    public static ljAdProvider getProviderfromTypeID(int nProviderID)
    {
        // create specific provider here, implements the ljAdProvider interface;
        if (nProviderID < ADPROVIDER_LJLX || nProviderID > ADPROVIDER_SIMENG) {
            return null;
        }
        return new ljPlainAdProvider(nProviderID);
    };
}
